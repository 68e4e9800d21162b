// Robolectric shadow of UsbDeviceConnection for the Kvaser device stand-in (not the maker's code): bulk
// OUT data goes to the KvaserDevice plugged in under that USB device, bulk IN reads take its replies.
package com.elvanex.stubs.kvaser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Register with @Config(shadows = ShadowKvaserUsbConnection.class); plug devices in with attach(). */
@Implements(UsbDeviceConnection.class)
public class ShadowKvaserUsbConnection extends ShadowUsbDeviceConnection {
	private static final Map<String, KvaserDevice> plugged = new ConcurrentHashMap<String, KvaserDevice>();
	private static int next_address = 2;

	@RealObject
	private UsbDeviceConnection real_connection;
	private KvaserDevice device;
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

	/**
	 * Plugs the device in as USB product product_id (named after the device): ShadowUsbManager
	 * lists it with permission granted, and ACTION_USB_DEVICE_ATTACHED is broadcast; the
	 * receiver runs when the main looper idles. One interface with a bulk IN and a bulk OUT
	 * endpoint.
	 */
	public static UsbDevice attach(int product_id, KvaserDevice device) {
		UsbInterface usb_interface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usb_interface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 100);
		configuration.setInterfaces(new Parcelable[] { usb_interface });
		String name = "/dev/bus/usb/001/" + String.format("%03d", next_address++);
		UsbDevice usb_device = new UsbDevice.Builder(name, 0x0bfd, product_id, 0, 0, 0, "Kvaser AB", device.name,
				"1.0", new UsbConfiguration[] { configuration }, String.valueOf(device.serial),
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		plugged.put(name, device);
		shadowOf(usbManager()).addOrUpdateUsbDevice(usb_device, true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, usb_device);
		return usb_device;
	}

	/** Unplugs: the manager no longer lists it and ACTION_USB_DEVICE_DETACHED is broadcast. */
	public static void detach(UsbDevice usb_device) {
		plugged.remove(usb_device.getDeviceName());
		shadowOf(usbManager()).removeUsbDevice(usb_device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, usb_device);
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static void broadcast(String action, UsbDevice usb_device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usb_device));
	}

	/** OUT: the device takes the command; IN: waits up to timeout ms for a reply, -1 if none. */
	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (this) {
			if (device == null) {
				UsbDevice usb_device = ReflectionHelpers.getField(real_connection, "mDevice");
				device = plugged.get(usb_device.getDeviceName());
			}
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			if (device != null)
				replies.addAll(device.answer(Arrays.copyOf(buffer, length)));
			return length;
		}
		try {
			byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
			if (reply == null)
				return -1;
			System.arraycopy(reply, 0, buffer, 0, reply.length);
			return reply.length;
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
