/*
 * Shared set-up for the app's Robolectric tests. Before each test it installs the host devices
 * through AppHost.setUpHost, clears the static main-activity reference, points the recorder's
 * static storage folder at a fresh temporary folder, and turns camera recording off in the main
 * activity's preferences. A subclass calls startMain to build the activity, then uses click and
 * idle to drive it, and tearDownApp takes that activity through pause, stop and destroy.
 * startFtpServer and sessions let tests check uploaded and recorded session folders.
 */
package com.elvanex.viCANdo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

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
		// The static field can still hold an activity from an earlier test in the same JVM, so it
		// is cleared before the next activity is built.
		ViCANdoActivity.main_activity = null;
		Recorder.storage_folder_location = storage.getRoot().getAbsolutePath();
		// commit writes synchronously, so the setting is stored before startMain builds the
		// activity that reads it.
		prefs().edit().putBoolean("CAMERA_RECORDING", false).commit();
	}

	@After
	public void tearDownApp() {
		if (main_controller != null)
			main_controller.pause().stop().destroy();
	}

	/** An FTP server on 127.0.0.1:21, user vicando with password secret, at home. */
	static FtpServer startFtpServer(File home) throws FtpException {
		FtpServerFactory server_factory = new FtpServerFactory();
		ListenerFactory listener_factory = new ListenerFactory();
		listener_factory.setServerAddress("127.0.0.1");
		listener_factory.setPort(21);
		server_factory.addListener("default", listener_factory.createListener());
		BaseUser user = new BaseUser();
		user.setName("vicando");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		server_factory.getUserManager().save(user);
		FtpServer server = server_factory.createServer();
		server.start();
		return server;
	}

	/** The main activity's own preferences (Activity.getPreferences). */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ViCANdoActivity", Context.MODE_PRIVATE);
	}

	void startMain() {
		main_controller = Robolectric.buildActivity(ViCANdoActivity.class).setup();
		main = main_controller.get();
		// idleFor with zero runs the tasks already due without moving the looper clock forward.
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
