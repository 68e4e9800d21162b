/*
 * Sets each kind of setting through the settings screen's views, then restarts the main screen and
 * checks the recorder's values, its start-up state and the views shown when settings are opened
 * again. FTP and SMTP fields live on pages reached through the settings menu, filled from parallel
 * id and value arrays. The settings activity is opened from the main screen's menu intent and is
 * destroyed before the restart.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
	/**
	 * The id and value arrays are parallel: index i of the ids takes index i of the values.
	 */
	static final int[] FTP_FIELDS = {R.id.ftp_edit_host_address, R.id.ftp_edit_server_directory, R.id.ftp_edit_user_id, R.id.ftp_edit_password};
	static final int[] SMTP_FIELDS = {R.id.smtp_edit_host_address, R.id.smtp_edit_port, R.id.smtp_edit_user_id, R.id.smtp_edit_password};
	static final String[] FTP_VALUES = {"ftp.test", "up", "ftp_user", "ftp_pw"};
	static final String[] SMTP_VALUES = {"smtp.test", "2525", "smtp_user", "smtp_pw"};

	ActivityController<SettingsActivity> settings_controller;
	SettingsActivity settings;

	/** The settings screen as the main screen's menu opens it. */
	void openSettings() {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Builds the settings activity from the intent the menu click started.
		settings_controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		settings = settings_controller.get();
		idle(0);
	}

	void menu(int id) {
		shadowOf(settings).clickMenuItem(id);
		idle(0);
	}

	/**
	 * Runs the full pause, stop and destroy cycle before the restart.
	 */
	void closeSettings() {
		settings_controller.pause().stop().destroy();
	}

	CompoundButton checkBox(int id) {
		return (CompoundButton) settings.findViewById(id);
	}

	/**
	 * Each sensor check box uses its sensor type number as its view id inside the sensors list.
	 */
	CompoundButton sensorCheckBox(int type) {
		return (CompoundButton) settings.findViewById(R.id.sensorsList).findViewById(type);
	}

	void assertFields(int[] ids, String[] values) {
		for (int i = 0; i < ids.length; i++)
			assertEquals(values[i], ((TextView) settings.findViewById(ids[i])).getText().toString());
	}

	@Test
	public void settingsWrittenThroughTheViewsAreReadBackAfterRestart() {
		startMain();
		openSettings();
		((Spinner) settings.findViewById(R.id.pre_trigger_select_spinner)).setSelection(3);
		((Spinner) settings.findViewById(R.id.maximum_recording_time)).setSelection(2);
		idle(0);
		// Each click toggles a box: both recorder options end on, GPS recording ends off.
		checkBox(R.id.backToActiveAfterRecord).performClick();
		checkBox(R.id.directlyToActiveStateOnStartup).performClick();
		checkBox(R.id.recordGPS).performClick();
		// Only the gyroscope is turned off; the accelerometer box is left as it was, checked.
		sensorCheckBox(Sensor.TYPE_GYROSCOPE).performClick();
		menu(R.id.action_ftp_settings);
		for (int i = 0; i < FTP_FIELDS.length; i++)
			((TextView) settings.findViewById(FTP_FIELDS[i])).setText(FTP_VALUES[i]);
		menu(R.id.action_smtp_settings);
		for (int i = 0; i < SMTP_FIELDS.length; i++)
			((TextView) settings.findViewById(SMTP_FIELDS[i])).setText(SMTP_VALUES[i]);
		// Leaves the settings screen through the action bar home item before it is destroyed.
		menu(android.R.id.home);
		closeSettings();

		// Restart the app
		main_controller.pause().stop().destroy();
		// The static is cleared so startMain builds a new main activity that reads the stored
		// preferences.
		ViCANdoActivity.main_activity = null;
		startMain();
		assertEquals(10000, main.recorder.getPreTriggerTimeInMs());
		assertEquals(30000, main.recorder.getMaximumRecordingTimeInMs());
		assertTrue(main.recorder.getBackToPrepareStateAfterRecord());
		assertTrue(main.recorder.getDirectlyGotoPrepareStateOnStartup());
		// Directly active: GPS is not recorded, the sensors are
		assertEquals(1, main.recorder.getState());
		assertEquals(View.GONE, main.findViewById(R.id.gps_status).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sensors_status).getVisibility());

		openSettings();
		// The spinners and check boxes must show the stored choices again.
		assertEquals(3, ((Spinner) settings.findViewById(R.id.pre_trigger_select_spinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) settings.findViewById(R.id.maximum_recording_time)).getSelectedItemPosition());
		assertFalse(checkBox(R.id.recordGPS).isChecked());
		assertTrue(sensorCheckBox(Sensor.TYPE_ACCELEROMETER).isChecked());
		assertFalse(sensorCheckBox(Sensor.TYPE_GYROSCOPE).isChecked());
		menu(R.id.action_ftp_settings);
		assertFields(FTP_FIELDS, FTP_VALUES);
		menu(R.id.action_smtp_settings);
		assertFields(SMTP_FIELDS, SMTP_VALUES);
		closeSettings();
	}
}
