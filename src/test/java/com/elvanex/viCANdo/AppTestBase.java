package com.elvanex.viCANdo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Shared set-up of the app tests: the host, a temporary storage folder, video off (the camera sends
 * no frames under Robolectric) and the main screen.
 */
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	ActivityController<ViCANdoActivity> main_controller;
	ViCANdoActivity main;

	@Before
	public void setUpApp() {
		AppHost.setUpHost();
		ViCANdoActivity.main_activity = null;
		Recorder.storage_folder_location = storage.getRoot().getAbsolutePath();
		prefs().edit().putBoolean("CAMERA_RECORDING", false).commit();
	}

	@After
	public void tearDownApp() {
		if (main_controller != null)
			main_controller.pause().stop().destroy();
	}

	/** The main activity's own preferences (Activity.getPreferences). */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ViCANdoActivity", Context.MODE_PRIVATE);
	}

	void startMain() {
		main_controller = Robolectric.buildActivity(ViCANdoActivity.class).setup();
		main = main_controller.get();
		idle(0);
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle(0);
	}

	static void idle(long time_in_ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time_in_ms));
	}

	static File[] sessions() {
		return new File(Recorder.storage_folder_location).listFiles((dir, name) -> name.startsWith("session_"));
	}
}
