/*
 * Checks that the camera facing, camera recording and video quality chosen on the settings screen
 * reach the main screen's video recorder, and that a rebuilt main screen reads them back. Each
 * test starts the main activity over a temporary storage folder. openSettings clicks the settings
 * menu item, stops the main activity and builds the settings activity from the intent that click
 * started. closeSettings tears settings down, restarts the main activity and drains the main
 * looper, so the two helpers are meant to be called in pairs.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * A new folder for each test; its path goes into the static storage location before the
	 * activity is built.
	 */
	@Rule public TemporaryFolder storage = new TemporaryFolder();
	private ActivityController<ViCANdoActivity> main;

	@Before
	public void setUp() {
		// Set before host setup and the activity build, so that anything the activity creates sees
		// this test's folder.
		Recorder.storage_folder_location = storage.getRoot().getPath();
		AppHost.setUpHost();
		main = Robolectric.buildActivity(ViCANdoActivity.class).setup();
	}

	private ActivityController<SettingsActivity> openSettings() {
		// The shadow only records the started intent; the settings activity is built below from
		// getNextStartedActivity, so this click must come first.
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		// Mirrors the system pausing and stopping the main screen while settings covers it.
		main.pause().stop();
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	private void closeSettings(ActivityController<SettingsActivity> settings) {
		// Settings is torn down before the main screen restarts and resumes; idling the main
		// looper then runs the work it posted, so the camera checks that follow see the new
		// settings.
		settings.pause().stop().destroy();
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facingRecordingAndQualityAreKept() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 1 is registered as a front camera; the front camera is chosen below by this id.
		ShadowCamera.addCameraInfo(1, front);
		// Gives camera 0, the back camera, a 640x480 profile for 480P.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
		// Camera 1 gets HIGH at 800x240 and LOW at 320x240 but no 480P, so LOW differs in size
		// from HIGH there, and 800 is the preview width expected after the switch.
		for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
			ShadowCamcorderProfile.addProfile(1, quality, ShadowCamcorderProfile.createProfile(
					0, quality, 2, 2, 1000000, 30, quality == CamcorderProfile.QUALITY_HIGH ? 800 : 320, 240, 3, 96000, 44100, 1));
		}

		ActivityController<SettingsActivity> settings = openSettings();
		RadioGroup quality = (RadioGroup) settings.get().findViewById(R.id.video_quality);
		// The back camera's LOW is the size of its HIGH, so HIGH and 480P are offered.
		assertEquals(2, quality.getChildCount());
		// Radio button ids are the quality constants themselves, so check and
		// getCheckedRadioButtonId take quality values directly.
		assertEquals(CamcorderProfile.QUALITY_HIGH, quality.getCheckedRadioButtonId());
		quality.check(CamcorderProfile.QUALITY_480P);
		// The front camera has no 480P: its quality falls back to HIGH.
		((RadioGroup) settings.get().findViewById(R.id.camera_facing)).check(1);
		assertEquals(CamcorderProfile.QUALITY_HIGH, quality.getCheckedRadioButtonId());
		closeSettings(settings);
		// After closing, the main screen opened camera 1 and previews at its HIGH size, 800 wide.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(800, main.get().video_recorder.video_recorder.getCamera().getParameters().getPreviewSize().width);

		settings = openSettings();
		// The box starts checked, so this click turns camera recording off, which hides the camera
		// layout.
		settings.get().findViewById(R.id.camera_recording).performClick();
		quality = (RadioGroup) settings.get().findViewById(R.id.video_quality);
		// LOW is offered now because the front camera's LOW has a size of its own.
		quality.check(CamcorderProfile.QUALITY_LOW);
		closeSettings(settings);
		assertEquals(View.GONE, main.get().findViewById(R.id.camera_layout).getVisibility());

		// A new main screen reads them back from the preferences.
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(ViCANdoActivity.class).setup();
		settings = openSettings();
		assertFalse(((CheckBox) settings.get().findViewById(R.id.camera_recording)).isChecked());
		assertEquals(1, ((RadioGroup) settings.get().findViewById(R.id.camera_facing)).getCheckedRadioButtonId());
		assertEquals(CamcorderProfile.QUALITY_LOW,
				((RadioGroup) settings.get().findViewById(R.id.video_quality)).getCheckedRadioButtonId());
	}
}
