/*
 * Tests how recorder preferences and readiness govern the move between idle (0), active (1) and
 * recording (2). Each test sets preferences before the main screen starts, then drives the
 * activate, record and stop buttons and checks the state and the session folders. A shared check
 * asserts a refused record: disabled button, unchanged state, a toast and no session.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest extends AppTestBase {
	/**
	 * Clicks record even though the button is disabled, so a refusal is checked in the recorder as
	 * well as in the view.
	 */
	void assertRecordRefused(int state) {
		assertFalse(main.findViewById(R.id.record_button).isEnabled());
		click(R.id.record_button);
		assertEquals(state, main.recorder.getState());
		assertEquals("Not ready for record", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sessions().length);
	}

	@Test
	public void maximumRecordingTimeStopsTheRecord() {
		prefs().edit().putLong("MAXIMUM_RECORDING_TIME", 15000).commit();
		startMain();
		click(R.id.activate_button);
		click(R.id.record_button);
		// With a 15000 ms limit, the recording is still running at 14900 ms.
		idle(14900);
		assertEquals(2, main.recorder.getState());
		// 14900 plus 200 passes the limit, so the recorder is back at idle.
		idle(200);
		assertEquals(0, main.recorder.getState());
		// A session stopped by the limit is still closed with its ViCANdo.session file.
		assertTrue(new File(sessions()[0], "ViCANdo.session").exists());
	}

	@Test
	public void backToActiveAfterRecord() {
		prefs().edit().putBoolean("BACK_TO_ACTIVE_AFTER_RECORD", true).commit();
		startMain();
		click(R.id.activate_button);
		click(R.id.record_button);
		// Stopping returns to active (1), not idle, with record enabled again.
		click(R.id.stop_button);
		assertEquals(1, main.recorder.getState());
		assertTrue(main.findViewById(R.id.record_button).isEnabled());
	}

	@Test
	public void directlyActiveOnStartup() {
		prefs().edit().putBoolean("DIRECTLY_ACTIVE_ON_STARTUP", true).commit();
		startMain();
		// State 1 straight after start-up, with no activate click.
		assertEquals(1, main.recorder.getState());
		assertTrue(main.findViewById(R.id.record_button).isEnabled());
	}

	@Test
	public void recordRefusedWhileNotActiveOrNotReady() {
		// Video on: the camera sends no frames, so the video source never gets ready
		prefs().edit().putBoolean("CAMERA_RECORDING", true).commit();
		startMain();
		// Refused from idle, and again after activation, because the video source is never ready.
		assertRecordRefused(0);
		click(R.id.activate_button);
		assertEquals(1, main.recorder.getState());
		assertRecordRefused(1);
	}

	@Test
	public void gpsDisabledAsksToEnableItAndRecordsNothing() {
		// GPS is disabled on the shadow before the main screen starts, so activation finds it off.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startMain();
		click(R.id.activate_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage().toString());
		// The positive answer must open the system location settings screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// The GPS status view stays hidden, and record is refused while GPS is off.
		assertEquals(View.GONE, main.findViewById(R.id.gps_status).getVisibility());
		assertRecordRefused(1);
	}

	@Test
	public void noSensorChosenRecordsNoSensorFile() {
		// The keys carry Sensor.TYPE_ACCELEROMETER (1) and Sensor.TYPE_GYROSCOPE (4); clearing
		// both leaves no sensor chosen.
		prefs().edit().putBoolean("SENSOR_1", false).putBoolean("SENSOR_4", false).commit();
		startMain();
		click(R.id.activate_button);
		SensorManager sensor_manager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// No sensor is chosen, so activation registers no listener.
		assertTrue(shadowOf(sensor_manager).getListeners().isEmpty());
		assertEquals(View.GONE, main.findViewById(R.id.sensors_status).getVisibility());
		click(R.id.record_button);
		click(R.id.stop_button);
		// The locations log is still written; only the sensors log is left out.
		assertTrue(new File(sessions()[0], "locations.log.gz").exists());
		assertFalse(new File(sessions()[0], "sensors.log.gz").exists());
	}
}
