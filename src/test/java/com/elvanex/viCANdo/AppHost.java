package com.elvanex.viCANdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvanex.host.ShadowGpsStatusLocationManager;
import com.elvanex.stubs.kvaser.KvaserDevice;
import com.elvanex.stubs.kvaser.ShadowKvaserUsbConnection;
import com.elvanex.viCANdo.splashscreen.Splashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The host that runs the app under Robolectric (the start command, see README): sets up the
 * device stand-ins, launches the launcher activity, and then follows the commands of the file
 * named by -Dhost.commands (a script or a FIFO), one per line:
 *   click ID | check ID | select ID POSITION | text ID VALUE | menu ID | back | wait SECONDS
 *   item ID POSITION | longitem ID POSITION (list rows) | dialog POSITION (item of the open dialog)
 *   screenshot NAME | state | toast (prints the latest toast) | show ID (scrolls it into sight)
 *   tap N TEXT (the N-th view whose text starts with TEXT) | spin N POSITION (the N-th spinner)
 *   enter N VALUE (the N-th text field) | notify (prints the notifications)
 *   gps LAT LON [ALT] (a satellite status, then a fix with the current time)
 *   sensor TYPE VALUE... (a reading of the host's sensor of that Sensor.TYPE_ number, now)
 * IDs are the names of R.id. Afterwards the main looper runs -Dhost.seconds more, and
 * target/NAME.png (target/main_screen.png at the end) shows the screen. Sessions are recorded
 * into -Dhost.storage (target/storage).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppHost {
	private final ArrayDeque<ActivityController<? extends Activity>> activity_stack = new ArrayDeque<>();

	/**
	 * A back camera with a CamcorderProfile, an enabled GPS provider, an accelerometer, a gyroscope,
	 * a Kvaser Leaf (Filo, one channel) on USB, and Wi-Fi DHCP info that knows no netmask (the app then
	 * asks the network interfaces).
	 */
	public static void setUpHost() {
		Camera.CameraInfo camera_info = new Camera.CameraInfo();
		camera_info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, camera_info);
		for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW}) {
			ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
					0, quality, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
		}
		Context context = RuntimeEnvironment.getApplication();
		LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SensorManager sensor_manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
			Sensor sensor = ShadowSensor.newInstance(type);
			shadowOf(sensor).setName(type == Sensor.TYPE_GYROSCOPE ? "Gyroscope" : "Accelerometer");
			ReflectionHelpers.setField(sensor, "mVendor", "Host");
			shadowOf(sensor_manager).addSensor(sensor);
		}
		ShadowKvaserUsbConnection.attach(288, new KvaserDevice(false, "Kvaser Leaf Light v2", 10001, "73-30130-00441-2", 1));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
	}

	/** Creates and starts the services started so far (Robolectric only records startService). */
	@SuppressWarnings("unchecked")
	public static List<ServiceController<? extends Service>> startServices() throws Exception {
		List<ServiceController<? extends Service>> services = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = Robolectric.buildService(
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
			services.add(service.create().startCommand(0, services.size() + 1));
		}
		return services;
	}

	/** Runs the main looper in step with real time. */
	public static void runLooper(long time_in_ms) throws InterruptedException {
		for (long t = 0; t < time_in_ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		setUpHost();
		Recorder.storage_folder_location = new File(System.getProperty("host.storage", "target/storage")).getAbsolutePath();
		new File(Recorder.storage_folder_location).mkdirs();
		start(Splashscreen.class, null);
		runLooper(3500);
		startNextActivity();
		startServices();
		String commands = System.getProperty("host.commands", "");
		if (!commands.isEmpty()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(commands))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty())
						command(line.trim().split("\\s+", 3));
				}
			}
		}
		runLooper(1000L * Long.parseLong(System.getProperty("host.seconds", "5")));
		screenshot("main_screen");
		System.out.println("host: sessions in " + Recorder.storage_folder_location + ": "
				+ String.join(" ", new File(Recorder.storage_folder_location).list()));
	}

	private void start(Class<? extends Activity> activity_class, Intent intent) {
		if (!activity_stack.isEmpty())
			activity_stack.peek().pause().stop();
		activity_stack.push(Robolectric.buildActivity(activity_class, intent).setup());
	}

	@SuppressWarnings("unchecked")
	private void startNextActivity() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return;
		if (activity_stack.peek().get().isFinishing())
			activity_stack.pop().pause().stop().destroy();
		start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	private void command(String[] words) throws Exception {
		System.out.println("host> " + String.join(" ", words));
		Activity activity = activity_stack.peek().get();
		View view = words.length > 1 ? activity.findViewById(
				activity.getResources().getIdentifier(words[1], "id", activity.getPackageName())) : null;
		switch (words[0]) {
			case "click": view.performClick(); break;
			case "check": ((CompoundButton) view).toggle(); break;
			case "select": ((Spinner) view).setSelection(Integer.parseInt(words[2])); break;
case "item": case "longitem": {
				ListView list = (ListView) view;
				int position = Integer.parseInt(words[2]);
				View row = list.getAdapter().getView(position, null, list);
				if (words[0].equals("item"))
					list.performItemClick(row, position, position);
				else
					list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
				break;
			}
			case "dialog": {
				Dialog dialog = ShadowDialog.getLatestDialog();
				ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
						: ((android.app.AlertDialog) dialog).getListView();
				int position = Integer.parseInt(words[1]);
				list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
				dialog.dismiss();
				break;
			}
			case "text": ((TextView) view).setText(words.length > 2 ? words[2] : ""); break;
			case "menu": shadowOf(activity).clickMenuItem(
					activity.getResources().getIdentifier(words[1], "id", activity.getPackageName())); break;
			case "back":
				activity.onBackPressed();
				if (activity.isFinishing()) {
					activity_stack.pop().pause().stop().destroy();
					activity_stack.peek().restart().resume();
				}
				break;
			case "wait": runLooper((long) (1000 * Double.parseDouble(words[1]))); break;
			case "screenshot": screenshot(words[1]); break;
			case "show": view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true); break;
			case "tap": find(activity.getWindow().getDecorView(), TextView.class, words[2],
					Integer.parseInt(words[1])).performClick(); break;
			case "spin": find(activity.getWindow().getDecorView(), Spinner.class, null,
					Integer.parseInt(words[1])).setSelection(Integer.parseInt(words[2])); break;
			case "state": System.out.println("host: recorder state " + ViCANdoActivity.main_activity.recorder.getState()); break;
			case "toast": System.out.println("host: toast " + ShadowToast.getTextOfLatestToast()); break;
			case "enter": find(activity.getWindow().getDecorView(), EditText.class, null,
					Integer.parseInt(words[1])).setText(words.length > 2 ? words[2] : ""); break;
			case "notify":
				for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(
						Context.NOTIFICATION_SERVICE)).getAllNotifications())
					System.out.println("host: notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
				break;
			case "gps": {
				String[] numbers = words[2].split("\\s+");
				LocationManager location_manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				// The app drops fixes until a satellite status has arrived.
				((ShadowGpsStatusLocationManager) Shadow.extract(location_manager)).sendGpsStatus(new GnssStatus.Builder()
						.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38.5f, 45f, 120f, true, true, true, false, 0, false, 0)
						.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 21f, 10f, 300f, true, true, true, false, 0, false, 0)
						.build());
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(Double.parseDouble(words[1]));
				location.setLongitude(Double.parseDouble(numbers[0]));
				if (numbers.length > 1)
					location.setAltitude(Double.parseDouble(numbers[1]));
				location.setTime(System.currentTimeMillis());
				shadowOf(location_manager).simulateLocation(location);
				break;
			}
			case "sensor": {
				String[] numbers = words[2].split("\\s+");
				float[] values = new float[numbers.length];
				for (int i = 0; i < values.length; i++)
					values[i] = Float.parseFloat(numbers[i]);
				SensorManager sensor_manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
				shadowOf(sensor_manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensor_manager.getDefaultSensor(Integer.parseInt(words[1])))
						.setTimestamp(System.nanoTime()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
						.setValues(values).build());
				break;
			}
			default: System.out.println("host: unknown command " + words[0]);
		}
		runLooper(200);
		// A toggled box is drawn in its new state by the next screenshot, without its animation.
		activity_stack.peek().get().getWindow().getDecorView().jumpDrawablesToCurrentState();
		startNextActivity();
		startServices();
	}

	/** The index-th view of the class, in layout order, whose text starts with prefix (any with null). */
	private static <T extends View> T find(View root, Class<T> view_class, String prefix, int index) {
		ArrayDeque<View> views = new ArrayDeque<>();
		views.add(root);
		int found = 0;
		while (!views.isEmpty()) {
			View view = views.pollFirst();
			if (view_class.isInstance(view) && (prefix == null
					|| ((TextView) view).getText().toString().startsWith(prefix)) && found++ == index)
				return view_class.cast(view);
			if (view instanceof ViewGroup)
				for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
					views.addFirst(((ViewGroup) view).getChildAt(i));
		}
		throw new IllegalArgumentException("no view " + index + " " + prefix);
	}

	private void screenshot(String name) throws Exception {
		View root = activity_stack.peek().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("host: wrote target/" + name + ".png");
	}
}
