/*
 * Android service that answers discovery broadcasts sent to UDP port 10003 on the Wi-Fi network. A
 * background thread repeatedly works out the broadcast address, from DHCP data or else from the
 * network interfaces, and binds a socket to it. It then waits up to six seconds for one datagram.
 * A received datagram is re-sent inside the app as a "UDPBroadcast" intent, and the sender gets a
 * comma-separated reply naming this device. With no broadcast address the thread sleeps 30 seconds
 * and retries. stopListen clears the loop flag, closes the socket and joins the thread.
 */
package com.elvanex.viCANdo.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

public class UDPListenerService extends Service {
	static String TAG = "viListenerSVC";
	static String UDP_BROADCAST = "UDPBroadcast";

	DatagramSocket listen_socket = null;
	Thread udp_broadcast_thread;
	private Handler handler;

	/**
	 * Address the current socket is bound to; a different address on the next call forces a
	 * rebind.
	 */
	private InetAddress last_broadcast_address_used = null;

	/**
	 * Volatile so the listener thread sees the stop written by stopListen.
	 */
	private volatile boolean should_restart_socket_listen = true;

	private int listen_port = 10003;
	/**
	 * Non-loopback IPv4 address found together with the broadcast address during an interface
	 * scan, reused as the address in discovery replies.
	 */
	InetAddress local_ipv4_address = null;

	private void listenAndgenerateIntent(InetAddress broadcast_address,
			Integer port) throws Exception {
		boolean create_socket = false;
		byte[] message = new byte[1000];

		// The socket is closed after every received packet, so in practice it survives between
		// calls only after a receive timed out.
		if (listen_socket == null || listen_socket.isClosed()) {
			create_socket = true;
		} else {
			// if socket is not closed, check if the broadcast address has been
			// changed -if yes, this will force recreation of the socket
			if (listen_socket != null && last_broadcast_address_used != null
					&& !broadcast_address.equals(last_broadcast_address_used)) {
				Log.d(TAG, "Broadcast address changed");
				listen_socket.close();
				create_socket = true;
			}
		}

		if (create_socket) {
			last_broadcast_address_used = broadcast_address;

			listen_socket = new DatagramSocket(port, broadcast_address);
			listen_socket.setBroadcast(true);
			listen_socket.setReuseAddress(true);
			// receive throws SocketTimeoutException after 6000 ms of silence; the thread loop
			// catches it and calls again.
			listen_socket.setSoTimeout(6000);
		}

		DatagramPacket packet = new DatagramPacket(message, message.length);

		listen_socket.receive(packet);

		String sender = packet.getAddress().getHostAddress();

		// getData returns the whole 1000-byte buffer. trim strips the trailing zero bytes past the
		// packet's length, because it removes characters at or below a space.
		String str_message = new String(packet.getData()).trim();
		Log.e(TAG, "Received UDP broadcast from " + sender + ", message: "
				+ str_message);
		broadcastIntent(sender, str_message);

		sendvxBrowseReply(packet);
		listen_socket.close();
	}

	public void sendvxBrowseReply(DatagramPacket packet) throws Exception {
		DatagramSocket s = new DatagramSocket();
		InetAddress local_address = getNetworkInterfaceIP4Adress();
		if (local_address == null) {
			s.close();
			return;
		}
		String reply_str = "viCANdroid," + local_address.toString() + ","
				+ Build.MODEL + "," + Build.SERIAL;
		int reply_length = reply_str.length();
		byte[] reply_data = reply_str.getBytes();
		DatagramPacket reply_paket = new DatagramPacket(reply_data,
				reply_length, packet.getAddress(), 10003);
		try {
			s.send(reply_paket);
		} finally {
			s.close();
		}
	}

	private void broadcastIntent(String senderIP, String message) {
		Intent intent = new Intent(UDP_BROADCAST);
		intent.putExtra("sender", senderIP);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	private InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			Log.e(TAG, "failed to get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask)
				| ~dhcp.netmask;

		// all ones when no netmask is known; ask the network interfaces instead
		if (broadcast == -1) {
			return getBroadcastAddressFromNetworkInterface();
		}
		byte[] quads = new byte[4];
		// The lowest byte of the int becomes the first octet of the address.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	private InetAddress getBroadcastAddressFromNetworkInterface()
			throws IOException {
		List<NetworkInterface> interfaces = Collections
				.list(NetworkInterface.getNetworkInterfaces());
		// Reset first, so an address from an earlier scan is not kept when no interface qualifies
		// now.
		local_ipv4_address = null;
		for (NetworkInterface intf : interfaces) {
			List<InterfaceAddress> interface_addresses = intf
					.getInterfaceAddresses();

			for (InterfaceAddress address : interface_addresses) {
				InetAddress local_address = address.getAddress();
				// The first non-loopback IPv4 address whose interface reports a broadcast address
				// wins, and the scan stops there.
				if (local_address.isLoopbackAddress()) {
					continue;
				}
				if (local_address instanceof Inet4Address) {
					InetAddress broadcast = address.getBroadcast();

					if (broadcast != null) {
						local_ipv4_address = local_address;
						return broadcast;
					}
				}
			}
		}
		return null;
	}

	private InetAddress getNetworkInterfaceIP4Adress() throws IOException {
		// The DHCP path does not set the local address, so an interface scan fills it on first
		// use.
		if (local_ipv4_address == null) {
			getBroadcastAddressFromNetworkInterface();
		}
		return local_ipv4_address;
	}

	void startListenForUDPBroadcast() {
		udp_broadcast_thread = new Thread(new Runnable() {
			public void run() {
				WifiManager wifi = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				// The multicast lock is held only while a receive is pending and is released on
				// each exit path, including timeouts and errors.
				WifiManager.MulticastLock lock = wifi
						.createMulticastLock(UDPListenerService.TAG);
				while (should_restart_socket_listen) {
					try {
						InetAddress broadcast = getBroadcastAddress();
						if (broadcast != null) {
							lock.acquire();
							listenAndgenerateIntent(broadcast, listen_port);
							lock.release();
						} else {
							Thread.sleep(30000);
						}
					} catch (SocketTimeoutException se) {
						// A timeout is the normal idle case: release the lock and listen again.
						if (lock.isHeld() == true)
							lock.release();
					} catch (Exception e) {
						if (lock.isHeld() == true)
							lock.release();
						Log.i(TAG, "encountered exception " + e.getMessage());
					}
				}
			}
		});
		udp_broadcast_thread.start();
	}

	void stopListen() {
		should_restart_socket_listen = false;
		// Closing the socket makes a blocked receive throw, so the thread can reach the loop check
		// and join can return.
		if (listen_socket != null)
			listen_socket.close();
		if (udp_broadcast_thread != null) {
			udp_broadcast_thread.interrupt();
			try {
				udp_broadcast_thread.join();
			} catch (InterruptedException e) {
			}
			udp_broadcast_thread = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command keeps the listener already running.
		if (udp_broadcast_thread != null)
			return START_STICKY;
		should_restart_socket_listen = true;
		// onStartCommand runs on the main thread, so this Handler posts there; sendMessage depends
		// on it being set before it is called.
		handler = new Handler();		
		startListenForUDPBroadcast();
		Log.i(TAG, "start listen service");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
	}

	public void onDestroy() {
		stopListen();
	}

	/**
	 * Shows text as a short toast by posting to the handler set in onStartCommand, so it can be
	 * called from the listener thread.
	 */
	private void sendMessage(final String text) {

		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}
}
