/*
 * Runs the recording cycle of every registered DataSource as a three-state machine: activate()
 * prepares the enabled sources and engages the triggers, record() starts them writing into a new
 * session folder, and stop() ends the record and saves the session's length, size and metadata.
 * The prepared and engaged lists are filled by activate() and emptied by deactivate() or stop(),
 * so the calls must follow idle, active, recording, and each method returns at once in any other
 * state. Every change ends in checkIfReadyForRecord(), which redraws the main screen's controls.
 * The pre-trigger, maximum recording time and startup options are read from preferences once and
 * written back by their setters.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Drives every DataSource through the states 0 idle, 1 active (prepared with the pre-trigger time)
 * and 2 recording into a session folder session_yyyyMMdd_HHmmss of storage_folder_location. Runs
 * on the UI thread; the settings are kept in the main activity's preferences.
 */
public class Recorder {
	private static final String TAG = "Recorder";

	/**
	 * Static because the session list, the trigger loader, the free-space check and the file
	 * server read it too; the constructor replaces this default with the stored STORAGE_FOLDER
	 * value.
	 */
	public static String storage_folder_location =
			Environment.getExternalStorageDirectory().toString() + "/elvanex";

	private final ViCANdoActivity main_activity;
	private final SharedPreferences shared_preferences_settings;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ArrayList<DataSource> data_source_list = new ArrayList<DataSource>();
	// The enabled sources that were prepared, and whether each of them accepted
	private final ArrayList<DataSource> prepared_source_list = new ArrayList<DataSource>();
	/**
	 * Set to false by activate() when any enabled source's prepare() returns false; it stays false
	 * until the next activate(), so record() refuses even if that source later says it is ready.
	 */
	private boolean all_sources_prepared = false;
	private final ArrayList<DataTrigger> engaged_trigger_list = new ArrayList<DataTrigger>();

	/**
	 * 0 idle, 1 active, 2 recording; showRecorderState indexes its state names with this value.
	 */
	private int state = 0;
	private SessionData current_session_data = null;
	/**
	 * Kept in nanoTime so stop() can tell how much pre-trigger data can exist: a source active for
	 * only 3 s cannot hold 10 s of history.
	 */
	private long activate_time_in_ns;
	private long record_start_time_in_ns;

	private long pre_trigger_time_in_ms;
	private long maximum_recording_time_in_ms;
	private boolean back_to_prepare_state_after_record;
	private boolean directly_goto_prepare_state_on_startup;

	/**
	 * Posted by record() only when the maximum is above zero, and removed by stop(), so a stop by
	 * button or trigger does not run stop() a second time later.
	 */
	private final Runnable maximum_recording_time_task = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "maximum recording time reached");
			stop();
		}
	};

	// Redraws the trigger lines twice a second while triggers are engaged
	private final Runnable trigger_display_task = new Runnable() {
		@Override
		public void run() {
			for (DataTrigger trigger : engaged_trigger_list)
				trigger.renderDisplayText(null);
			handler.postDelayed(this, 500);
		}
	};

	Recorder(ViCANdoActivity activity) {
		main_activity = activity;
		shared_preferences_settings = activity.getPreferences(Context.MODE_PRIVATE);
		storage_folder_location = shared_preferences_settings.getString("STORAGE_FOLDER", storage_folder_location);
		pre_trigger_time_in_ms = shared_preferences_settings.getLong("PRE_TRIGGER_TIME", 0);
		// The default -1 means no limit, since record() posts the timeout only for values above
		// zero.
		maximum_recording_time_in_ms = shared_preferences_settings.getLong("MAXIMUM_RECORDING_TIME", -1);
		back_to_prepare_state_after_record = shared_preferences_settings.getBoolean("BACK_TO_ACTIVE_AFTER_RECORD", false);
		directly_goto_prepare_state_on_startup = shared_preferences_settings.getBoolean("DIRECTLY_ACTIVE_ON_STARTUP", false);
	}

	void addDataSource(DataSource data_source) {
		data_source_list.add(data_source);
	}

	void removeDataSource(DataSource data_source) {
		data_source_list.remove(data_source);
	}

	public int getState() {
		return state;
	}

	public SessionData getCurrentSessionData() {
		return current_session_data;
	}

	/**
	 * Prepares every enabled source with the pre-trigger time and engages the enabled triggers on
	 * every source.
	 */
	public void activate() {
		// Only from idle; a second press or a call while recording does nothing.
		if (state != 0)
			return;
		activate_time_in_ns = System.nanoTime();
		all_sources_prepared = true;
		for (DataSource data_source : data_source_list) {
			if (!data_source.isEnabled())
				continue;
			// Listed before prepare() is called, so a source that fails to prepare is still
			// stopped by deactivate() or stop().
			prepared_source_list.add(data_source);
			if (!data_source.prepare(pre_trigger_time_in_ms))
				all_sources_prepared = false;
		}
		// Active is set before the triggers are engaged, so a trigger that fires at once finds the
		// recorder ready to record.
		state = 1;
		engageTriggers();
		checkIfReadyForRecord();
	}

	public void deactivate() {
		if (state != 1)
			return;
		stopTriggers();
		for (DataSource data_source : prepared_source_list)
			data_source.stop(null);
		prepared_source_list.clear();
		state = 0;
		checkIfReadyForRecord();
	}

	public boolean record() {
		if (state != 1 || !isReadyForRecord()) {
			Toast.makeText(main_activity, "Not ready for record", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The folder name has one-second resolution: a second record within the same second finds
		// the folder there, mkdirs() returns false and the record is refused with a toast.
		File session_dir = new File(storage_folder_location, "session_" +
				new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
		if (!session_dir.mkdirs()) {
			Toast.makeText(main_activity, "Failed to create " + session_dir, Toast.LENGTH_LONG).show();
			return false;
		}
		// A monotonic start for durations and a wall-clock start for the files, taken together so
		// every source gets the same pair.
		record_start_time_in_ns = System.nanoTime();
		long record_start_time_in_ms = System.currentTimeMillis();
		for (DataSource data_source : prepared_source_list)
			data_source.record(session_dir.getPath(), record_start_time_in_ns, record_start_time_in_ms);
		current_session_data = new SessionData(session_dir);
		state = 2;
		if (maximum_recording_time_in_ms > 0)
			handler.postDelayed(maximum_recording_time_task, maximum_recording_time_in_ms);
		checkIfReadyForRecord();
		return true;
	}

	/**
	 * Ends a record: the sources stop into the session, whose time length (pre-trigger data
	 * included), size and metadata are saved.
	 */
	public void stop() {
		if (state != 2)
			return;
		handler.removeCallbacks(maximum_recording_time_task);
		boolean push_to_ftp = false;
		// Read before stopTriggers() clears the list: the session is pushed to FTP only when a
		// stop-record trigger fired and the push setting is on.
		for (DataTrigger trigger : engaged_trigger_list)
			if (trigger.getAction() == DataTrigger.ACTION_STOP_RECORD && trigger.isTriggered())
				push_to_ftp = TriggerFactory.instance().push_to_ftp_on_stop_trigger;
		stopTriggers();
		// The field is cleared before the sources stop, so a UI refresh during the stop no longer
		// sees a current session.
		SessionData session_data = current_session_data;
		current_session_data = null;
		for (DataSource data_source : prepared_source_list)
			data_source.stop(session_data);
		prepared_source_list.clear();
		long stop_time_in_ns = System.nanoTime();
		// The pre-trigger part is capped by the time actually spent active: with a pre-trigger of
		// 10000 ms and record() 4 s after activate(), 4e9 ns are counted, so a 60 s record gives a
		// length of (60e9 + 4e9) / 1000 = 64,000,000 us.
		long pre_trigger_in_ns = Math.min(pre_trigger_time_in_ms * 1000000, record_start_time_in_ns - activate_time_in_ns);
		session_data.setTimeLenghInUs((stop_time_in_ns - record_start_time_in_ns + pre_trigger_in_ns) / 1000);
		session_data.updateSizeInfo();
		session_data.saveMetadata();
		// Idle must be set before activate() below, which returns unless the state is 0.
		state = 0;
		if (push_to_ftp)
			new PushToFTPActivity(main_activity, session_data);
		if (back_to_prepare_state_after_record)
			activate();
		else
			checkIfReadyForRecord();
	}

	/**
	 * Ready only when every enabled source accepted prepare() and each of them now reports itself
	 * ready; with no enabled source at all the result is true.
	 */
	private boolean isReadyForRecord() {
		if (!all_sources_prepared)
			return false;
		for (DataSource data_source : prepared_source_list)
			if (!data_source.isReadyForRecord())
				return false;
		return true;
	}

	/**
	 * Shows the state and enables the record control only when every enabled source is ready.
	 * Sources may call it from any thread.
	 */
	public void checkIfReadyForRecord() {
		// Sources call this from their own threads, so the controls are updated on the UI thread;
		// state is read when the runnable runs, not when it was posted.
		main_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main_activity.showRecorderState(state, state == 1 && isReadyForRecord());
			}
		});
	}

	private void engageTriggers() {
		LinearLayout trigger_status_layout = (LinearLayout) main_activity.findViewById(R.id.trigger_status_layout);
		// The list is read again from the file on each activation, so triggers synced from the PC
		// apply from the next activate().
		TriggerFactory.instance().loadTriggers(); // the stored document, also after a restart
		for (DataTrigger trigger : TriggerFactory.instance().getTriggerList()) {
			if (!trigger.isEnabled())
				continue;
			// Each trigger is engaged on every registered source, enabled or not, and gets its own
			// status line in the trigger layout.
			for (DataSource data_source : data_source_list)
				trigger.engage(this, data_source);
			engaged_trigger_list.add(trigger);
			TextView trigger_text = new TextView(main_activity);
			trigger_status_layout.addView(trigger_text);
			trigger.renderDisplayText(trigger_text);
		}
		if (!engaged_trigger_list.isEmpty())
			handler.postDelayed(trigger_display_task, 500);
	}

	private void stopTriggers() {
		// The display task is removed first, so no redraw runs on triggers that are already
		// stopped.
		handler.removeCallbacks(trigger_display_task);
		for (DataTrigger trigger : engaged_trigger_list)
			trigger.stop();
		engaged_trigger_list.clear();
		((LinearLayout) main_activity.findViewById(R.id.trigger_status_layout)).removeAllViews();
	}

	public void setupSettingsUI(Context context, View root_view) {
		for (DataSource data_source : data_source_list)
			data_source.setupSettingsUI(context, root_view);
	}

	public void resumeSettingsUI() {
		for (DataSource data_source : data_source_list)
			data_source.resumeSettingsUI();
	}

	void saveStorageFolder() {
		// Writes whatever the static folder holds now, including a value changed elsewhere since
		// the constructor read it.
		shared_preferences_settings.edit().putString("STORAGE_FOLDER", storage_folder_location).apply();
	}

	public long getPreTriggerTimeInMs() {
		return pre_trigger_time_in_ms;
	}

	/**
	 * Takes effect at the next activate(); sources already prepared keep the time they were given,
	 * but stop() computes the length with the value current then.
	 */
	public void setPreTriggerTimeInMs(long time_in_ms) {
		pre_trigger_time_in_ms = time_in_ms;
		shared_preferences_settings.edit().putLong("PRE_TRIGGER_TIME", time_in_ms).apply();
	}

	public long getMaximumRecordingTimeInMs() {
		return maximum_recording_time_in_ms;
	}

	/**
	 * A value of zero or below turns the limit off for the next record().
	 */
	public void setMaximumRecordingTimeInMs(long time_in_ms) {
		maximum_recording_time_in_ms = time_in_ms;
		shared_preferences_settings.edit().putLong("MAXIMUM_RECORDING_TIME", time_in_ms).apply();
	}

	public boolean getBackToPrepareStateAfterRecord() {
		return back_to_prepare_state_after_record;
	}

	public void setBackToPrepareStateAfterRecord(boolean enabled) {
		back_to_prepare_state_after_record = enabled;
		shared_preferences_settings.edit().putBoolean("BACK_TO_ACTIVE_AFTER_RECORD", enabled).apply();
	}

	public boolean getDirectlyGotoPrepareStateOnStartup() {
		return directly_goto_prepare_state_on_startup;
	}

	public void setDirectlyGotoPrepareStateOnStartup(boolean enabled) {
		directly_goto_prepare_state_on_startup = enabled;
		shared_preferences_settings.edit().putBoolean("DIRECTLY_ACTIVE_ON_STARTUP", enabled).apply();
	}
}
