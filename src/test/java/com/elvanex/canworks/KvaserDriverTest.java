/*
 * Drives KvaserDriver under Robolectric with USB devices attached and detached through
 * ShadowKvaserUsbConnection, and with in-process KvaserBlackbird servers answering network
 * discovery and the TCP link. USB tests idle the main looper after each step so the driver handles
 * the attach, detach or permission broadcast; network tests call awaitDiscovery until the driver
 * reports a finished discovery. Every interface event type the driver reports is appended to
 * changes, which the tests count. tearDown closes the driver and any server, so each test starts
 * with no open sockets or listed devices.
 */
package com.elvanex.canworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elvanex.stubs.kvaser.KvaserBlackbird;
import com.elvanex.stubs.kvaser.KvaserDevice;
import com.elvanex.stubs.kvaser.ShadowKvaserUsbConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The Blackbird stand-in runs in this JVM on the test namespace's own address (build-tools/netns.sh):
 * the discoverer's broadcast to 192.168.231.255 is delivered locally to its wildcard UDP socket,
 * and the reply's source address leads the TCP link back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKvaserUsbConnection.class)
public class KvaserDriverTest {
	/**
	 * The address the server is started on in tests where its link must be reachable.
	 */
	private static final String TEST_NS_ADDRESS = "192.168.231.1";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Event 1 comes with each USB list change; one discovery that finds a device yields exactly
	 * one event 2.
	 */
	private final List<Integer> changes = new ArrayList<Integer>();
	private KvaserDriver driver;
	private KvaserBlackbird blackbird;

	@Before
	public void setUp() {
		// a zero lease adds no broadcast address of its own
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
	}

	/**
	 * Either may be null, as some tests create no server or fail before creating the driver.
	 */
	@After
	public void tearDown() throws Exception {
		if (driver != null)
			driver.close();
		if (blackbird != null)
			blackbird.close();
	}

	private KvaserDriver newDriver() throws Exception {
		// The listener is registered before any looper idling, so no event from the driver's start
		// is missed.
		KvaserDriver kvaser_driver = new KvaserDriver(context);
		kvaser_driver.registerInterfaceListener(changes::add);
		return kvaser_driver;
	}

	/** Idles the main looper until the driver reports a finished discovery (about 4.4 s). */
	private static void awaitDiscovery(KvaserDriver kvaser_driver) throws Exception {
		final boolean[] done = { false };
		// The array lets the lambda set the flag; the or keeps it set if later events follow.
		CANInterfaceListener listener = type -> done[0] |= type == 2;
		kvaser_driver.registerInterfaceListener(listener);
		// Listener events only arrive when the paused main looper is idled, so this polls every
		// 100 ms for up to 15 s.
		for (long end = System.currentTimeMillis() + 15000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(100))
			shadowOf(Looper.getMainLooper()).idle();
		// Removed so a later discovery on the same driver starts with a fresh flag.
		kvaser_driver.unRegisterInterfaceListener(listener);
		assertTrue("discovery finished", done[0]);
	}

	private static void assertNoLicence(KvaserChannel channel) {
		try {
			// Channels in these tests open and take settings, but going bus on must fail with the
			// licence error.
			channel.busOn();
			fail("bus on without licence");
		} catch (KvaserDriverException e) {
			assertEquals(KvaserDriverException.ERROR_INVALID_LICENSE, e.errorCode());
		}
	}

	@Test
	public void usbAttachListsFiloAndHydraWithTheirChannelsAndDetachEmptiesTheList() throws Exception {
		driver = newDriver();
		UsbDevice filo_usb = ShadowKvaserUsbConnection.attach(288, new KvaserDevice(false, "Kvaser Leaf Light v2", 4711, "73-30130-00441-2", 1));
		// Idled after each attach so the first device is listed before the second arrives, which
		// fixes their order in the list.
		shadowOf(Looper.getMainLooper()).idle();
		UsbDevice hydra_usb = ShadowKvaserUsbConnection.attach(264,
				new KvaserDevice(true, "Kvaser USBcan Pro 2xHS v2", 4712, "73-30130-00671-3", 2));
		shadowOf(Looper.getMainLooper()).idle();

		List<KvaserInterface> usb = driver.getUSBInterfaceList();
		assertEquals(2, usb.size());
		KvaserInterface filo = usb.get(0), hydra = usb.get(1);
		assertTrue(filo instanceof KvaserFiloUSBDevice);
		assertEquals("Kvaser Leaf Light v2", filo.getInterfaceName());
		assertEquals(1, filo.getChannelCount());
		assertEquals(4711, filo.getInterfaceInfo().getSerialNumber());
		assertEquals("73-30130-00441-2", filo.getInterfaceInfo().getEANString());
		assertTrue(filo.getChannel(0).getDeviceClockInUs() >= 0);
		assertTrue(hydra instanceof KvaserHydraUSBDevice);
		assertEquals("Kvaser USBcan Pro 2xHS v2", hydra.getInterfaceDisplayName());
		assertEquals(2, hydra.getChannelCount());
		assertEquals("73-30130-00671-3", hydra.getInterfaceInfo().getEANString());
		// Each attach is reported once with event 1.
		assertEquals(2, Collections.frequency(changes, 1));

		// channel 1 reaches the device through the HE the channel map gave it
		KvaserChannel channel = hydra.getChannel(1);
		channel.open(KvaserChannel.OPEN_NORMAL);
		channel.setBitrate(500000);
		// readStatus reports bus off before busOn has been tried.
		assertEquals(KvaserChannel.STAT_BUS_OFF, channel.readStatus());
		assertNoLicence(channel);
		channel.close();

		ShadowKvaserUsbConnection.detach(filo_usb);
		ShadowKvaserUsbConnection.detach(hydra_usb);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.getUSBInterfaceList().isEmpty());
		// The detaches add further event 1 reports.
		assertTrue(Collections.frequency(changes, 1) > 2);
	}

	/** Opens the channel on a thread of its own, and expects the open to fail within 20 s. */
	private static void assertOpenFails(final KvaserChannel channel) throws Exception {
		// Run on a daemon thread so an open that hangs neither blocks the test beyond the timeout
		// nor keeps the JVM alive.
		FutureTask<Void> open = new FutureTask<Void>(() -> {
			channel.open(KvaserChannel.OPEN_NORMAL);
			return null;
		});
		Thread thread = new Thread(open);
		thread.setDaemon(true);
		thread.start();
		try {
			// A timeout throws TimeoutException, which also fails the test.
			open.get(20, TimeUnit.SECONDS);
			fail("opened without a link");
		} catch (ExecutionException e) {
			// The open must fail with an IOException, not with some other error.
			assertTrue(e.getCause() instanceof IOException);
		}
		assertFalse(channel.isOpen());
	}

	@Test
	public void usbPermissionDeniedLeavesTheDeviceClosed() throws Exception {
		driver = newDriver();
		UsbDevice usb = ShadowKvaserUsbConnection.attach(288, new KvaserDevice(false, "Kvaser Leaf Light v2", 4714, "73-30130-00441-2", 1));
		// The permission is revoked before idling, so the driver cannot open the device when it
		// handles the attach.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).revokePermission(usb, context.getPackageName());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.getUSBInterfaceList().isEmpty());

		// the user answers the permission request with no
		context.sendBroadcast(new Intent("com.elvanex.canworks.KvaserDriver.action.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.getUSBInterfaceList().isEmpty());
		// No event 1 at all, so the refused device was never listed even briefly.
		assertFalse(changes.contains(1));
	}

	@Test
	public void usbDeviceWithUnknownProductIdIsRefused() throws Exception {
		driver = newDriver();
		// Product id 256 is not one the driver accepts, so nothing is listed.
		ShadowKvaserUsbConnection.attach(256, new KvaserDevice(true, "Kvaser Unknown", 4713, "73-30130-00671-3", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(driver.getUSBInterfaceList().isEmpty());
		assertFalse(changes.contains(1));
	}

	@Test
	public void discoveryListsBlackbirdV2ItsLinkAnswersAndInUseItIsNotAddedElsewhere() throws Exception {
		blackbird = KvaserBlackbird.of(true, InetAddress.getByName(TEST_NS_ADDRESS));
		driver = newDriver();
		awaitDiscovery(driver);

		List<KvaserInterface> wlan = driver.getWLanInterfaceList();
		assertEquals(1, wlan.size());
		KvaserInterface bb = wlan.get(0);
		assertTrue(bb instanceof KvaserBlackbirdV2Device);
		assertEquals("Blackbird v2", bb.getInterfaceName());
		assertEquals(2, bb.getChannelCount());
		assertEquals(22002, bb.getSerialNumber());
		// Only the finished-discovery event, and no list-change event.
		assertEquals(Arrays.asList(2), changes);

		KvaserChannel channel = bb.getChannel(1);
		channel.open(KvaserChannel.OPEN_NORMAL);
		// Checked after the open, as the interface info is read over the link.
		assertEquals("73-30130-00671-3", bb.getInterfaceInfo().getEANString());
		assertEquals(KvaserChannel.STAT_BUS_OFF, channel.readStatus());
		assertNoLicence(channel);

		// the link is held, so the ident reports usage 1
		KvaserDriver other = new KvaserDriver(context);
		try {
			// The second driver's discovery runs while the first holds the link, and it must not
			// list the device.
			awaitDiscovery(other);
			assertTrue(other.getWLanInterfaceList().isEmpty());
		} finally {
			other.close();
		}
		// Closed only after the other driver, so the link stays held during that discovery.
		channel.close();
	}

	@Test
	public void rescanListsBlackbirdV1AndItsLinkAnswers() throws Exception {
		driver = newDriver();
		awaitDiscovery(driver);
		// No server is running yet, so the first discovery finds nothing.
		assertTrue(driver.getWLanInterfaceList().isEmpty());

		blackbird = KvaserBlackbird.of(false, InetAddress.getByName(TEST_NS_ADDRESS));
		driver.rescanInterfaces();
		awaitDiscovery(driver);
		List<KvaserInterface> wlan = driver.getWLanInterfaceList();
		assertEquals(1, wlan.size());
		KvaserInterface bb = wlan.get(0);
		assertTrue(bb instanceof KvaserBlackbirdDevice);
		// The driver's channel list gains both channels of the device found.
		assertEquals(2, driver.getChannelList().size());

		KvaserChannel channel = bb.getChannel(0);
		channel.open(KvaserChannel.OPEN_NORMAL);
		assertEquals(11001, bb.getInterfaceInfo().getSerialNumber());
		assertEquals("73-30130-00441-2", bb.getInterfaceInfo().getEANString());
		assertEquals(KvaserChannel.STAT_BUS_OFF, channel.readStatus());
		assertNoLicence(channel);
		channel.close();
	}

	@Test
	public void blackbirdV2WhoseLinkIsRefusedFailsToOpen() throws Exception {
		// discovery and start are answered, but the link is served on the loopback address only
		blackbird = KvaserBlackbird.of(true, InetAddress.getLoopbackAddress());
		driver = newDriver();
		awaitDiscovery(driver);
		// The discovery answer leads the link to an address the server does not listen on, so the
		// open cannot connect.
		assertOpenFails(driver.getWLanInterfaceList().get(0).getChannel(0));
	}

	@Test
	public void blackbirdV1WhoseLinkIsRefusedFailsToOpen() throws Exception {
		blackbird = KvaserBlackbird.of(false, InetAddress.getLoopbackAddress());
		driver = newDriver();
		awaitDiscovery(driver);
		assertOpenFails(driver.getWLanInterfaceList().get(0).getChannel(0));
	}

	@Test
	public void blackbirdV1WhoseLinkEndsAnswersNoMore() throws Exception {
		blackbird = KvaserBlackbird.of(false, InetAddress.getByName(TEST_NS_ADDRESS));
		driver = newDriver();
		awaitDiscovery(driver);
		KvaserBlackbirdDevice bb = (KvaserBlackbirdDevice) driver.getWLanInterfaceList().get(0);
		KvaserChannel channel = bb.getChannel(0);
		channel.open(KvaserChannel.OPEN_NORMAL);
		assertEquals(KvaserChannel.STAT_BUS_OFF, channel.readStatus());

		// the device ends its side of the connections normally
		Set<Socket> links = ReflectionHelpers.getField(blackbird, "links");
		for (Socket link : links) {
			try {
				link.shutdownOutput();
			} catch (SocketException closed) {
				// the app closed it already, with the connection it goes with
			}
		}
		// Waits up to 5 s for the driver to notice the end of the link and clear its output.
		for (long end = System.currentTimeMillis() + 5000; bb.device_output2 != null && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals(null, bb.device_output2);
		// With the link gone, readStatus returns -1.
		assertEquals(-1, channel.readStatus());
		channel.close();
	}

	@Test
	public void identEanOverridesTheTypeAndASilentBlackbirdIsDroppedAtTheNextDiscovery() throws Exception {
		// type 2 in the ident, but the EAN is a V1 one
		blackbird = new KvaserBlackbird(true, InetAddress.getByName(TEST_NS_ADDRESS), "73-30130-00441-2");
		driver = newDriver();
		awaitDiscovery(driver);
		assertEquals(1, driver.getWLanInterfaceList().size());
		// The EAN in the answer decides the class, whatever the type field says.
		assertTrue(driver.getWLanInterfaceList().get(0) instanceof KvaserBlackbirdDevice);

		blackbird.close();
		blackbird = null;
		driver.rescanInterfaces();
		awaitDiscovery(driver);
		// A device that no longer answers is removed at the next discovery, together with its
		// channels.
		assertTrue(driver.getWLanInterfaceList().isEmpty());
		assertTrue(driver.getChannelList().isEmpty());
	}
}
