/*
 * Contract for a recordable source: prepare with a pre-trigger time, record into a logging
 * directory, stop into session data, plus settings UI hooks.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.view.View;

public interface DataSource {
	public boolean isEnabled();
	public boolean isReadyForRecord();
	public boolean prepare(long pre_trigger_time_in_ms);
	public boolean record(String logging_dir, long trigger_id, long trigger_time_in_ms);
	public void stop(SessionData session_data);
	void setupSettingsUI(Context context, View rootView);
	void resumeSettingsUI();
}
