/*
 * Contract for a trigger tied to a channel. It reports when it has fired, names one of the three
 * actions below with a delay, renders its status text, and is engaged with a Recorder and a
 * DataSource.
 */
package com.elvanex.viCANdo;

import android.widget.TextView;

public interface DataTrigger
{
	/**
	 * Values that getAction returns.
	 */
	final static int ACTION_START_RECORD = 0;
	final static int ACTION_STOP_RECORD = 1;
	final static int ACTION_LOG_EVENT = 2;
	
	
	public boolean isTriggered();
	public void attachToChannel(int channel_id);
	public int getAttachedChannel();
	public String getDescription();
	public int getAction();
	public int getActionDelay();
	public DataSource getTriggerSource();
	public void renderDisplayText(TextView text_element);
	public void stop();
	public void engage(Recorder record_handler,DataSource data_source);
	public boolean isEnabled();
	public void setEnabled(boolean b);

}
