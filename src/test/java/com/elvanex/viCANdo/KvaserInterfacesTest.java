/*
 * Drives the app's CAN interface handling through Robolectric. It covers USB devices attached and
 * detached through ShadowKvaserUsbConnection, a network device found by the discoverer's
 * broadcast, the settings screen's per-channel controls, activation up to the licence check, the
 * binary CAN log, and the J1979 details dialog. AppTestBase supplies the main activity and its
 * controller, idle, click, prefs and the storage folder. The main activity keeps running while
 * settings is open, so a control changed there is read back through the channel's
 * CANTrafficRecorder. Work on other threads is awaited with idleUntil, which idles the main looper
 * until a condition holds or 15 s have passed.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvanex.canworks.KvaserChannel;
import com.elvanex.canworks.TestFrames;
import com.elvanex.diagnos.DiagnosConnection;
import com.elvanex.diagnos.DiagnosRequestRunner;
import com.elvanex.diagnos.DiagnosWorkerThread;
import com.elvanex.stubs.kvaser.KvaserBlackbird;
import com.elvanex.stubs.kvaser.KvaserDevice;
import com.elvanex.stubs.kvaser.ShadowKvaserUsbConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * The Kvaser interfaces as the app shows and records them: the host (AppHost.setUpHost) has a
 * Kvaser Leaf on USB; a Blackbird runs in this JVM on the test namespace's own address
 * (build-tools/netns.sh), where the discoverer's broadcast reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class KvaserInterfacesTest extends AppTestBase {
	/**
	 * The first entry a device shows: its product name, then firmware and serial on a second line.
	 */
	private static final String LEAF = "Kvaser Leaf Light v2\nfirmware 3.1.250 serial 10001";
	/**
	 * The texts a channel's three spinners show before any choice is made.
	 */
	private static final List<String> CHANNEL = Arrays.asList("J1979/ISO15031 Mode", "500 kbit/s", "Silent");

	private final Context context = RuntimeEnvironment.getApplication();
	private KvaserBlackbird blackbird;

	/** The host's Leaf, keeping the commands it was sent. */
	private static class Leaf extends KvaserDevice {
		/**
		 * A concurrent list, because answer may run on another thread while the test clears and
		 * reads the list.
		 */
		final List<byte[]> commands = new CopyOnWriteArrayList<byte[]>();

		Leaf() {
			super(false, "Kvaser Leaf Light v2", 10001, "73-30130-00441-2", 1);
		}

		@Override
		public List<byte[]> answer(byte[] cmd) {
			// Cloned so that a buffer the caller later reuses can't change the stored command.
			commands.add(cmd.clone());
			return super.answer(cmd);
		}
	}

	@After
	public void closeBlackbird() throws Exception {
		// Only the discovery test starts a network device, so null means there is nothing to
		// close.
		if (blackbird != null)
			blackbird.close();
	}

	private SettingsActivity openSettings() {
		// The main activity is not paused here, so changes made on the settings screen reach it at
		// once.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	private List<UsbDevice> usbDevices() {
		// A copy of the attached devices, so detaching them while looping over the result leaves
		// the loop unaffected.
		return new ArrayList<UsbDevice>(((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values());
	}

	/** What a device list of the settings screen shows: texts, check box labels, spinner choices. */
	private static List<String> shown(ViewGroup list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			// Spinners contribute their selected item; every other child is read as a TextView,
			// which includes CheckBox.
			shown.add(view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
					: ((TextView) view).getText().toString());
		}
		return shown;
	}

	/**
	 * The expected listing: the device line, then for each channel a "Channel i" check box and the
	 * three spinner texts. With 2 channels that gives 1 + 2 * 4 = 9 entries.
	 */
	private static List<String> device(String line, int channels) {
		List<String> shown = new ArrayList<String>(Arrays.asList(line));
		for (int i = 1; i <= channels; i++) {
			shown.add("Channel " + i);
			shown.addAll(CHANNEL);
		}
		return shown;
	}

	private static CANTrafficRecorder recorderOf(KvaserChannel channel) {
		return (CANTrafficRecorder) channel.getApplicationObject();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms, failing once 15000 ms pass without the condition holding.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(100);
		}
	}

	@Test
	public void usbInterfacesAreListedWithTheirChannelSettingsAndDetachEmptiesTheList() throws Exception {
		startMain();
		ViewGroup usb = openSettings().findViewById(R.id.can_devices_settings);
		ViewGroup can_status = main.findViewById(R.id.can_status_layout);
		// the Leaf (Filo) was plugged in before the start
		assertEquals(device(LEAF, 1), shown(usb));
		// Each channel has two status views: one channel gives 2, the two-channel device 4, and
		// one plus two channels 6.
		assertEquals(2, can_status.getChildCount());

		for (UsbDevice usb_device : usbDevices())
			ShadowKvaserUsbConnection.detach(usb_device);
		// Idling lets the main screen and the settings screen handle the detach before their lists
		// are checked.
		idle(0);
		assertEquals(0, usb.getChildCount());
		assertEquals(0, can_status.getChildCount());

		ShadowKvaserUsbConnection.attach(264, new KvaserDevice(true, "Kvaser USBcan Pro 2xHS v2", 4712, "73-30130-00671-3", 2));
		idle(0);
		assertEquals(device("Kvaser USBcan Pro 2xHS v2\nfirmware 3.1.250 serial 4712", 2), shown(usb));
		assertEquals(4, can_status.getChildCount());
		// "Channel 2" enables the second channel only
		((CheckBox) usb.getChildAt(5)).setChecked(true);
		// Child 5 is "Channel 2" (0 is the device line, 1 "Channel 1", 2 to 4 its spinners).
		// Checking it enables only the second recorder, which keeps logical index 1.
		List<KvaserChannel> channels = main.kvaser_driver.getChannelList();
		assertFalse(recorderOf(channels.get(0)).isEnabled());
		assertTrue(recorderOf(channels.get(1)).isEnabled());
		assertEquals(1, recorderOf(channels.get(1)).logical_channel_index);
	}

	@Test
	public void discoveryListsABlackbirdV2AndRescanFindsAV1() throws Exception {
		// Started before the main activity so that the discoverer's broadcast finds it.
		blackbird = KvaserBlackbird.of(true, InetAddress.getByName("192.168.231.1"));
		startMain();
		SettingsActivity settings = openSettings();
		ViewGroup wlan = settings.findViewById(R.id.blackbird_can_devices_settings);
		// Discovery answers arrive on another thread, so the test waits until the list has any
		// entry.
		idleUntil(() -> wlan.getChildCount() > 0);
		assertEquals(device("Blackbird v2\nfirmware 3.1.250 serial 22002", 2), shown(wlan));
		// the Leaf's and the Blackbird's channels have their status indicators
		assertEquals(6, ((ViewGroup) main.findViewById(R.id.can_status_layout)).getChildCount());

		blackbird.close();
		blackbird = KvaserBlackbird.of(false, InetAddress.getByName("192.168.231.1"));
		// Rescan replaces the list with a single scanning line at once; the new device is listed
		// when more than that one child is present.
		shadowOf(settings).clickMenuItem(R.id.action_rescan_network);
		assertEquals(Arrays.asList("Scanning network ..."), shown(wlan));
		idleUntil(() -> wlan.getChildCount() > 1);
		assertEquals(device("Blackbird\nfirmware 3.1.250 serial 11001", 2), shown(wlan));
	}

	@Test
	public void activateOpensTheEnabledChannelWithItsSettingsAndEndsAtTheLicence() throws Exception {
		// The host's device is replaced by a Leaf that records its commands, so only commands sent
		// to this fresh device are counted.
		for (UsbDevice usb_device : usbDevices())
			ShadowKvaserUsbConnection.detach(usb_device);
		Leaf leaf = new Leaf();
		ShadowKvaserUsbConnection.attach(288, leaf);
		startMain();
		ViewGroup usb = openSettings().findViewById(R.id.can_devices_settings);
		((CheckBox) usb.getChildAt(1)).setChecked(true);
		((Spinner) usb.getChildAt(3)).setSelection(2); // 250 kbit/s
		((Spinner) usb.getChildAt(4)).setSelection(1); // Normal
		// Lets the settings changes reach the device, then drops the commands sent so far, so only
		// those sent on activation are checked.
		idle(100);
		leaf.commands.clear();

		click(R.id.activate_button);
		KvaserChannel channel = main.kvaser_driver.getChannelList().get(0);
		assertTrue(channel.isOpen());
		// Filo: byte 1 the command, 3 the channel, the value from byte 4
		List<String> settings_sent = new ArrayList<String>();
		// Keeps the driver-mode and bitrate commands in the order they were sent. The expected
		// list shows that the Normal choice is sent as driver mode 1 and spinner position 2 as
		// 250000, with driver mode set first.
		for (byte[] cmd : leaf.commands) {
			ByteBuffer value = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
			if (cmd[1] == 21)
				settings_sent.add("driver mode " + cmd[4]);
			if (cmd[1] == 16)
				settings_sent.add("bitrate " + value.getInt(4));
		}
		assertEquals(Arrays.asList("driver mode 1", "bitrate 250000"), settings_sent);
		// Activation opens the channel but ends at the licence check; the state still reads Active
		// while recording stays unavailable.
		assertEquals("No valid license found on CAN0", ShadowToast.getTextOfLatestToast());
		assertEquals("Active", ((TextView) main.findViewById(R.id.state_text)).getText().toString());
		assertFalse(main.findViewById(R.id.record_button).isEnabled());

		// A second click deactivates and closes the channel.
		click(R.id.activate_button);
		assertFalse(channel.isOpen());
	}

	@Test
	public void j1979ModeEndsAtTheLicenceWithItsStatusLine() throws Exception {
		startMain();
		ViewGroup usb = openSettings().findViewById(R.id.can_devices_settings);
		((CheckBox) usb.getChildAt(1)).setChecked(true);
		((CheckBox) usb.getChildAt(2)).setChecked(true);

		// With channel 1 and J1979 mode checked, the J1979 work fails on the licence away from the
		// main thread, so the test waits for the status line's text.
		click(R.id.activate_button);
		KvaserChannel channel = main.kvaser_driver.getChannelList().get(0);
		TextView status_line = recorderOf(channel).j1979_status_text_view;
		idleUntil(() -> status_line.getText().toString().startsWith("ERROR"));
		assertEquals("ERROR: J1979 disconnected: No valid license available", status_line.getText().toString());
		assertEquals(View.VISIBLE, status_line.getVisibility());

		click(R.id.activate_button);
		assertFalse(channel.isOpen());
		// Deactivating hides the status line again.
		assertEquals(View.GONE, status_line.getVisibility());
	}

	/**
	 * Behind the licence: in J1979 mode prepare gets past the bus (the worker alone meets the
	 * licence), so the info line runs; frames are handed to the recorder as its channel would.
	 */
	@Test
	public void framesBetweenPrepareAndRecordLandInTheLogWithinThePreTriggerWindow() throws Exception {
		startMain();
		CANTrafficRecorder can = recorderOf(main.kvaser_driver.getChannelList().get(0));
		// Set on the recorder directly rather than through the settings screen.
		can.j1979_mode_enabled = true;
		long prepare_time_ns = System.nanoTime();
		// 200 ms pre-trigger window.
		assertTrue(can.prepare(200));
		can.canFrameReceived(TestFrames.frame(0x7e8, 1, 1, 2, 3));
		// the first info tick, 500 ms after prepare, puts the early frame out of the 200 ms window
		idleUntil(() -> can.info_text.getText().toString().contains("Rx 1 "));
		// 100 standard frames with id 0x100 + i and device times 1000 + i, and 100 extended frames
		// with device times 2000 + i; these 200 are what the log must hold.
		for (int i = 0; i < 100; i++) {
			can.canFrameReceived(TestFrames.frame(0x100 + i, 1000 + i, i, 0, 0, 0, 0, 0, 0, 0xff));
			can.canFrameReceived(TestFrames.frame(0x80000000 | 0x18db33f1, 2000 + i, i, 1, 2, 3, 4, 5, 6, 7));
		}
		File session = storage.newFolder("session");
		long sync_time_ns = System.nanoTime();
		// Frames received within the 200 ms before sync_time_ns go into the log.
		assertTrue(can.record(session.getPath(), sync_time_ns, System.currentTimeMillis()));
		// bits in the interval: 100 * (44 + 64) + 100 * (63 + 64) = 23500; 23500 * 1000 / 250000 = 94
		idleUntil(() -> can.info_text.getText().toString().contains("Rx 201 "));
		// Rx counts all 201 frames received, the early one included, although only 200 reach the
		// log.
		assertEquals(" CAN0 Rx 201 Load 9", can.info_text.getText().toString());
		can.stop(null);

		// Log layout: a 4-byte int and the 8-byte sync time (12 bytes), then one 31-byte record
		// per frame.
		try (GZIPInputStream log = new GZIPInputStream(new FileInputStream(new File(session, "can0.log.gz")))) {
			ByteBuffer file = ByteBuffer.wrap(log.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(1, file.getInt());
			assertEquals(sync_time_ns, file.getLong());
			// A record is 8 app time + 8 device time + 2 flags + 4 id + 1 DLC + 8 data = 31 bytes,
			// so 200 records take 6200 bytes.
			assertEquals(200 * 31, file.remaining());
			// the first record: app time (the system time it came at), device time, flags, id, DLC, data
			long app_time_ns = file.getLong();
			// The app time is the system time at arrival, so it falls between prepare and the sync
			// time.
			assertTrue(app_time_ns > prepare_time_ns && app_time_ns < sync_time_ns);
			assertEquals(1000, file.getLong());
			assertEquals(0, file.getShort());
			assertEquals(0x100, file.getInt());
			assertEquals(8, file.get());
			byte[] data = new byte[8];
			file.get(data);
			assertEquals(0xff, data[7] & 0xff);
			// the last one, an extended frame
			file.position(12 + 199 * 31 + 18);
			assertEquals(0x80000000 | 0x18db33f1, file.getInt());
		}
	}

	private J1979DetailsDialog detailsDialog() {
		// Returns the first J1979DetailsDialog among the main screen's fragments, or null when
		// none is shown.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof J1979DetailsDialog) return (J1979DetailsDialog) fragment;
		return null;
	}

	/**
	 * The details dialog of a J1979 status line, its worker keeping the requests for the test to
	 * run; the connection has no ECU. Requests and their UI tasks that come after the dialog was
	 * closed do nothing, and a dialog the system rebuilds closes.
	 */
	@Test
	public void theJ1979DetailsDialogLeavesLateWorkAloneAndClosesWhenRebuilt() throws Exception {
		startMain();
		KvaserChannel channel = main.kvaser_driver.getChannelList().get(0);
		CANTrafficRecorder can = recorderOf(channel);
		final List<DiagnosRequestRunner> requests = new ArrayList<DiagnosRequestRunner>();
		// queueRequest only collects the requests, so the test itself runs them, on threads it
		// chooses.
		can.diagnos_worker_thread = new DiagnosWorkerThread(null, prefs()) {
			@Override
			public void queueRequest(DiagnosRequestRunner request) {
				requests.add(request);
			}
		};
		// the worker reads the VIN while back closes the dialog
		final CountDownLatch asked = new CountDownLatch(1), closed = new CountDownLatch(1);
		// readVehicleVIN signals that it was reached and then blocks until the dialog has been
		// closed, so its result arrives after the close.
		final DiagnosConnection connection = new DiagnosConnection(channel) {
			@Override
			public String readVehicleVIN() throws IOException {
				asked.countDown();
				try {
					closed.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return "WVWZZZ1JZXW000001";
			}
		};
		can.j1979_status_text_view.performClick();
		idle(0);
		assertEquals(2, requests.size()); // the PID list, then VIN and DTCs
		// Runs the VIN and DTC request off the main thread, as the worker would.
		Thread worker = new Thread(() -> {
			try {
				requests.get(1).runReuqest(connection);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Waits until the request is blocked inside readVehicleVIN before the dialog is closed.
		asked.await();
		main.getSupportFragmentManager().popBackStackImmediate();
		idle(0);
		assertEquals(null, detailsDialog());
		// Releases the read; its result, and any UI task it posts, come after the close and must
		// not fail.
		closed.countDown();
		worker.join();
		idle(0);
		// The PID-list request also runs after the close and must complete without an exception.
		requests.get(0).runReuqest(connection);
		idle(0);

		can.j1979_status_text_view.performClick();
		idle(0);
		// Rebuilds the main activity as the system would; the restored dialog closes itself, so
		// none is found afterwards.
		main_controller.recreate();
		main = main_controller.get();
		idle(0);
		assertEquals(null, detailsDialog());
	}
}
