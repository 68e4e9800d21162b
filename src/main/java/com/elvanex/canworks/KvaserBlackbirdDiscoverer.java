/*
 * Finds Kvaser Blackbird devices on the local network over UDP broadcast and keeps a map of the
 * free ones, keyed by serial number. start() runs a single discovery pass on a background thread.
 * That pass holds a multicast lock, gathers IPv4 broadcast addresses from the interfaces and from
 * DHCP, and sends the prebuilt identify request up to four times. After each send it reads replies
 * until a 500 ms receive timeout, parses each reply, adds new free devices as V1 or V2 objects and
 * drops devices that did not answer. The pass then posts the optional list handler, and irisStart
 * reuses the same socket to claim one device.
 */
package com.elvanex.canworks;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class KvaserBlackbirdDiscoverer implements Runnable {
	/**
	 * Also names the multicast lock created in the constructor.
	 */
	private static final String TAG = "kvBlackbirdDiscoverer ";

	private static final int DISCOVERY_PORT = 11416;

	/**
	 * Length of the identify request, and also the minimum reply length accepted, so processIdent
	 * can read every offset up to 69 without going past the data.
	 */
	private static final int IRIS_IDENT_PACKET_SIZE = 76;
	private static final int IRIS_START_PACKET_SIZE = 60;
	private static final int IRIS_USAGE_NONE = 0;

	/**
	 * Bounds each receive on the shared socket, which ends both the reply loop in discoverDevices
	 * and the wait in irisStart.
	 */
	private static final int TIMEOUT_MS = 500;

    private WifiManager wifi_manager = null;
	/**
	 * Cleared by stop() and at the end of run(); the send and receive loops test it between steps.
	 */
	private boolean running = true;
	private Thread discover_thread = null;
	private Set<String> blackbird_v1_ean_list = null;
	private Set<String> blackbird_v2_ean_list = null;
	/**
	 * Keyed by the device serial number cast to int; holds only devices that were free when first
	 * seen.
	 */
	SparseArray<KvaserInterface> device_map;
	private DatagramSocket socket = null;
	/**
	 * Built once and sent as-is from its backing array, so the array must stay a full 76 bytes.
	 */
	ByteBuffer iris_ident;
	private Handler handler;
	private Runnable device_list_handler;
	/**
	 * Serials heard during the current doDiscover pass, used to decide removals; null outside a
	 * pass.
	 */
	Set<Integer> last_discovered_device_list;

	WifiManager.MulticastLock multicast_lock = null;

	/**
	 * The Handler is created here, so the list handler later runs on the Looper of the thread that
	 * builds the discoverer; socket setup may throw SocketException.
	 */
	public KvaserBlackbirdDiscoverer(WifiManager wiFiMgr) throws SocketException {
		this.blackbird_v2_ean_list = new HashSet<String>();
		this.blackbird_v2_ean_list.add("73-30130-00671-3");
		this.blackbird_v2_ean_list.add("73-30130-00634-8");
		this.blackbird_v1_ean_list = new HashSet<String>();
		this.blackbird_v1_ean_list.add("73-30130-00441-2");
		this.blackbird_v1_ean_list.add("73-30130-00453-5");
		this.device_map = new SparseArray<KvaserInterface>();
		this.handler = new Handler();
		this.wifi_manager = wiFiMgr;
		this.multicast_lock = this.wifi_manager.createMulticastLock(TAG);
		// Unbound, so the system picks a local port; identify replies and IRIS start replies all
		// arrive on this one socket.
		this.socket = new DatagramSocket();
		this.socket.setBroadcast(true);
		this.socket.setSoTimeout(TIMEOUT_MS);

		/* encode request
		 */
		this.iris_ident = ByteBuffer.allocate(IRIS_IDENT_PACKET_SIZE);
		this.iris_ident.order(ByteOrder.LITTLE_ENDIAN);
		// The 8 signature bytes fill offsets 0-7 and the four header bytes fill offsets 8-11.
		this.iris_ident.put("IRIS QSL".getBytes());
		this.iris_ident.put((byte) 1);	/* version */
		this.iris_ident.put((byte) 1);	/* command */
		this.iris_ident.put((byte) 0);	/* flags */
		this.iris_ident.put((byte) 2);	/* plugin */
		/* remaining bytes are reserved set to zero */
		while (this.iris_ident.position() < IRIS_IDENT_PACKET_SIZE) {
			this.iris_ident.put((byte) 0);
		}
	}

	public void setDevicelistHandler(Runnable handler) {
		this.device_list_handler = handler;
	}

	/**
	 * Any earlier thread is interrupted and joined before a new one starts, so two passes never
	 * share the socket; running is set before start() so the new pass's loops run.
	 */
	public void start() {
		if (this.discover_thread != null) {
			this.discover_thread.interrupt();
			try {
				this.discover_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.discover_thread = null;
		}
		this.discover_thread = new Thread(this);
		this.running = true;
		this.discover_thread.start();
	}

	/**
	 * Sets running before the interrupt so the discovery loop ends even when the interrupt only
	 * cuts short its sleep.
	 */
	public void stop() {
		if (this.discover_thread == null)
			return;
		this.running = false;
		try {
			this.discover_thread.interrupt();
			this.discover_thread.join();
			this.discover_thread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stops discovery first so no pass can add to device_map while its devices are stopped and the
	 * map is cleared.
	 */
	public void stopDevices() {
		this.stop();

		for (int i=0; i<this.device_map.size(); i++) {
			KvaserInterface interf = device_map.valueAt(i);
			interf.stop();
		}
		this.device_map.clear();
	}

	/**
	 * Snapshot in SparseArray key order, that is by ascending int serial.
	 */
	public KvaserInterface[] getDeviceList() {
		KvaserInterface[] device_list = new KvaserInterface[this.device_map.size()];
		for (int i = 0; i < this.device_map.size(); i++) {
			KvaserInterface device = this.device_map.valueAt(i);
			device_list[i] = device;
		}
		return device_list;
	}

	void removeDevice(KvaserBlackbirdDevice device) {
		Log.i(TAG, "removing device, serial " + device.getSerialNumber());
		this.device_map.remove((int)device.getSerialNumber());
	}


	/**
	 * Runs one discovery pass; the list handler is posted even when no broadcast address was
	 * found, but not when an IOException ends the pass.
	 */
	@Override
	public void run() {
		try {
			this.multicast_lock.acquire();

			InetAddress[] broadcast_address_list = getBroadcastAddressList();
			if (broadcast_address_list == null || broadcast_address_list.length == 0) {
				Log.w(TAG, "No broadcast address discovered");
			} else {
				doDiscover(broadcast_address_list);
			}

			if (this.device_list_handler != null) {
				this.handler.post(this.device_list_handler);
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to send IRIS request", e);
		}
		// Runs after both normal completion and a caught IOException, so the lock taken above is
		// released either way.
		this.multicast_lock.release();
		this.running = false;
	}

	private void doDiscover(InetAddress[] broadcast_address_list) throws IOException {
		this.last_discovered_device_list = new HashSet<Integer>();

		/* send the identify request several times to make sure all
		 * Blackbird devices respond.
		 */
		int max_iterations = 4;
		// Each round sends to every address, reads replies until the socket times out, then sleeps
		// 600 ms; an interrupt during the sleep only skips the rest of the sleep, and the loop
		// then stops if running was cleared.
		for (int i = 0; i < max_iterations && this.running == true; i++) {
			try {
				this.sendIrisStart(this.socket, broadcast_address_list);
				this.discoverDevices(this.socket);
				Thread.sleep(500+100);
			} catch (InterruptedException e) {
			}
		}

		/* remove any unresponsive devices that haven't replied
		 * during this discovery.
		 */
		for (int i=0; i<this.device_map.size(); i++) {
			KvaserInterface device = device_map.valueAt(i);
			// removeAt shifts later entries down, so i-- makes the loop look at the same index
			// again; with three entries, removing index 1 moves the old index 2 to index 1.
			if (!this.last_discovered_device_list.contains((int)device.getSerialNumber())) {
				Log.d(TAG, " --- Removing BB device with serial: " + device.getSerialNumber());
				device_map.removeAt(i);
				i--;
			}
		}
		this.last_discovered_device_list = null;
	}

	/**
	 * Sends the same 76-byte request to each broadcast address in turn.
	 */
	void sendIrisStart(DatagramSocket socket, InetAddress[] broadcast_address_list) throws IOException {
		for (InetAddress address : broadcast_address_list) {
		    DatagramPacket datagram = 
			    new DatagramPacket(this.iris_ident.array(), IRIS_IDENT_PACKET_SIZE,
				    address, DISCOVERY_PORT);
		    socket.send(datagram);
		}
	}

	/**
	 * One buffer is reused for every reply, so processIdent must copy anything it keeps before the
	 * next receive overwrites it.
	 */
	void discoverDevices(DatagramSocket socket) throws IOException {
		byte[] response_data = new byte[1024];
		try {
			while (this.running) {
				DatagramPacket datagram =
					new DatagramPacket(response_data, response_data.length);
				socket.receive(datagram);
				Log.i(TAG, "IRIS response " + datagram.getLength() +
						" addr: " + datagram.getAddress());

				// Shorter replies are logged and ignored.
				if (datagram.getLength() >= IRIS_IDENT_PACKET_SIZE) {
					processIdent(datagram.getAddress(), datagram.getData());
				}
			}
		} catch (SocketTimeoutException e) {
			// A timeout is the normal end of a round, not an error.
			return;
		}
	}

	/**
	 * Counts the bytes before the first zero, capped at size; an 8-byte field with no zero, such
	 * as "IRIS QSL", gives 8.
	 */
	private int findNUL(byte[] data, int offset, int size) {
	    int length = 0;
	    while (length < size && data[offset+length] != 0) {
		length++;
	    }
	    return length;
	}

	private void processIdent(InetAddress address, byte[] data) throws IOException {
		int serial;
		int usage;
		int channel_count;

		// ident comes from bytes 0-7 and the name from bytes 32-63, each cut at its first zero
		// byte.
		int length = this.findNUL(data, 0, 8);
	    String ident = new String(data, 0, length, "ISO-8859-1");
	    length = this.findNUL(data, 32, 32);
	    String name = new String(data, 32, length, "ISO-8859-1");

	    /* struct version + Blackbird type
	     */
	    int struct_version = 0xFF & (int)data[9];
	    int blackbird_type =  0xFF & (int)data[11];

	    /* EAN
	     */
	    String ean = this.parseBCDDigit((0xF0 & (int)data[18]) >> 4);
	    ean += this.parseBCDDigit(0x0F & (int)data[18]);
	    ean += this.parseBCDDigit((0xF0 & (int)data[17]) >> 4);
	    ean += "-";
	    ean += this.parseBCDDigit(0x0F & (int)data[17]);
	    ean += this.parseBCDDigit((0xF0 & (int)data[16]) >> 4);
	    ean += this.parseBCDDigit(0x0F & (int)data[16]);
	    ean += this.parseBCDDigit((0xF0 & (int)data[15]) >> 4);
	    ean += this.parseBCDDigit(0x0F & (int)data[15]);
	    ean += "-";
	    ean += this.parseBCDDigit((0xF0 & (int)data[14]) >> 4);
	    ean += this.parseBCDDigit(0x0F & (int)data[14]);
	    ean += this.parseBCDDigit((0xF0 & (int)data[13]) >> 4);
	    ean += this.parseBCDDigit(0x0F & (int)data[13]);
	    ean += this.parseBCDDigit((0xF0 & (int)data[12]) >> 4);
	    ean += "-";
	    ean += this.parseBCDDigit(0x0F & (int)data[12]);
	    if (ean.startsWith("0"))
	    	ean = ean.substring(1);

	    /* firmware revision
	     */
	    int firmware_major = 0xFF & (int)data[64];
	    int firmware_minor = 0xFF & (int)data[65];
	    // Little-endian 16 bits: byte 66 = 0x34 and byte 67 = 0x12 give 0x1234, which is 4660.
	    int firmware_build = (0xFFFF) & (((int)data[66] & 0xFF) | ((((int)data[67]) & 0xFF) << 8));
	    usage = 0xFF & data[68];
	    channel_count = 0xFF & data[69];

	    // Little-endian 32 bits from bytes 20-23; the result is negative when byte 23 is 0x80 or
	    // above.
	    serial = ((int)data[20] & 0xFF) | (((int)data[21] & 0xFF) << 8) |
	    	(((int)data[22] & 0xFF) << 16) | (((int)data[23] & 0xFF) << 24);

	    // Recorded before the existing-device check, so known devices and in-use devices still
	    // count as responsive in this pass.
	    this.last_discovered_device_list.add(serial);

	    /* Was the device already discovered, no need to further process it then.
	     */
	    KvaserInterface existing_device = this.device_map.get(serial);
	    if (existing_device != null) {
	    	return;
	    }

	    // Only devices reporting usage 0 are created; devices already in use are heard but not
	    // added.
	    if (usage == IRIS_USAGE_NONE)
	    {
	    	String firmware_version = firmware_major + "." + firmware_minor +
	    			"." + firmware_build;
	    	KvaserInterface device = null;
	    	Log.i(TAG, "Found free device " + ident + " name " + name + " serial " + serial +
	    			" channels " + channel_count);
	    	Log.d(TAG, " firmware " + firmware_version);
	    	Log.d(TAG, " Struct version " + struct_version + " Blackbird type " + blackbird_type);
	    	Log.d(TAG, " EAN " + ean + " usage: " + usage);

	    	// V2 when the EAN is in the V2 list, or when it is in neither list and the type is 2
	    	// or more. An unknown EAN with type 1 becomes a KvaserBlackbirdDevice. data is cloned
	    	// because it is the shared receive buffer.
	    	if (this.blackbird_v2_ean_list.contains(ean) ||
	    			(!this.blackbird_v1_ean_list.contains(ean) && blackbird_type >= 2)) {
	    		device = new KvaserBlackbirdV2Device(this, name, serial,
	    				channel_count, address, DISCOVERY_PORT, data.clone());
	    	} else {
	    		device = new KvaserBlackbirdDevice(this, name, serial,
	    				channel_count, address, DISCOVERY_PORT, data.clone());
	    	}
	    	device.setDiscoverFirmvareVersion(firmware_major, firmware_minor, firmware_build);
	    	this.device_map.put(serial, device);
		}
	}

	/**
	 * Builds the 60-byte request from 8 signature bytes, 4 header bytes, EAN bytes 12-19, serial
	 * bytes 20-23, then bytes 28-31 before bytes 24-27, 4 heartbeat bytes, two 2-byte ports and 20
	 * zero bytes.
	 */
	void irisStart(InetAddress address, byte[] response_data) throws IOException {
		String QRV = "IRIS QRV";
		ByteBuffer buffer = ByteBuffer.allocate(IRIS_START_PACKET_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(QRV.getBytes());
		buffer.put((byte)1); 					// Version
		buffer.put((byte)0); 					// CMD
		buffer.put((byte)0);					// flags
		buffer.put((byte)2); 					// plugin
		buffer.put(response_data[12]);			// EAN
		buffer.put(response_data[13]);
		buffer.put(response_data[14]);
		buffer.put(response_data[15]);
		buffer.put(response_data[16]);
		buffer.put(response_data[17]);
		buffer.put(response_data[18]);
		buffer.put(response_data[19]);
		buffer.put(response_data[20]);			// Serial
		buffer.put(response_data[21]);
		buffer.put(response_data[22]);
		buffer.put(response_data[23]);
		buffer.put(response_data[28]);			// IPv4
		buffer.put(response_data[29]);
		buffer.put(response_data[30]);
		buffer.put(response_data[31]);
		buffer.put(response_data[24]);			// Netmask
		buffer.put(response_data[25]);
		buffer.put(response_data[26]);
		buffer.put(response_data[27]);

		// putInt and putShort follow the little-endian order set above; the Rx port written is the
		// same value as DISCOVERY_PORT.
		buffer.putInt(30000);	// Heartbeat
		buffer.putShort((short)11416);			// Rx port
		buffer.putShort((short)0);				// Tunnel port

		byte[] reserved = new byte[20];
		for (int i = 0; i < reserved.length; i++)
			reserved[i] = 0x00;
		buffer.put(reserved);

		DatagramPacket datagram = new DatagramPacket(buffer.array(), IRIS_START_PACKET_SIZE, address,
				DISCOVERY_PORT);
		Log.i(TAG, "Send IRIS start " + address.toString());
		this.socket.send(datagram);

		/* receive response
		 */
		byte[] response = new byte[1024];
		datagram = new DatagramPacket(response, response.length);
		// Takes whatever datagram arrives next on the shared socket and throws
		// SocketTimeoutException after 500 ms without one.
		this.socket.receive(datagram);
		if (datagram.getLength() < IRIS_START_PACKET_SIZE) {
			throw new IOException("IRIS start response has invalid length");
		}

		/* read status code
		 */
		int status = datagram.getData()[9] & 0xFF;
		Log.i(TAG, "IRIS status: " + status);
		if (status != 0) {
			throw new IOException("IRIS start failed, status code: " + status);
		}
	}

	private InetAddress[] getBroadcastAddressList() throws IOException {
		ArrayList<InetAddress> broadcast_address_list = new ArrayList<InetAddress>();

		/* Add all broadcast addresses.
		 */
		broadcast_address_list.addAll(this.getBroadcastAddressListFromInterfaces());

		/* Fetch broadcast address from DHCP info
		 */
		DhcpInfo dhcp_info = this.wifi_manager.getDhcpInfo();
		if (dhcp_info == null) {
			Log.e(TAG, "failed to get dhcp info");
			// The addresses found from the interfaces are still used.
			return broadcast_address_list.toArray(new InetAddress[broadcast_address_list.size()]);
		}
		// DhcpInfo packs the first octet in the low byte. For ip 0x0A01A8C0 and netmask 0x00FFFFFF
		// this gives 0xFF01A8C0, and the loop below turns that into 192.168.1.255. A result of -1,
		// as with netmask 0, is skipped.
		int broadcast = (dhcp_info.ipAddress & dhcp_info.netmask) | ~dhcp_info.netmask;
		if (broadcast != -1) {
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte)((broadcast >> k*8) & 0xFF);
			}
			InetAddress addr = InetAddress.getByAddress(quads);
			Log.i(TAG, "Using broadcast address from DHCP info " + addr.toString());

			/* Only add dhcp broadcast address if not already listed
			 */
			boolean add_dhcp_broadcast_address = true;
			// InetAddress.equals compares raw addresses, so an interface broadcast equal to the
			// DHCP one is not sent twice.
			for (Iterator<InetAddress> i = broadcast_address_list.iterator(); i.hasNext(); ) {
			    InetAddress item = i.next();
			    if (item.equals(addr)) {
			    	add_dhcp_broadcast_address = false;
			    	break;
			    }
			}
			if (add_dhcp_broadcast_address) {
				broadcast_address_list.add(addr);
			}
		}
		return broadcast_address_list.toArray(new InetAddress[broadcast_address_list.size()]);
	}

	private ArrayList<InetAddress> getBroadcastAddressListFromInterfaces() throws IOException {
		ArrayList<InetAddress> broadcast_addresses = new ArrayList<InetAddress>();

		/* Find all broadcast addresses
		 */
	    Enumeration<NetworkInterface> interfaces =
	        NetworkInterface.getNetworkInterfaces();
	    for (NetworkInterface networkInterface : Collections.list(interfaces))
	    {
	        for (InterfaceAddress interfaceAddress :
	                networkInterface.getInterfaceAddresses()) {
	        	
	        	InetAddress address = interfaceAddress.getAddress();
	        	/* skip loop back devices
	        	 */
	        	if (address.isLoopbackAddress())
	        		continue;

	        	/* Only IPv4
	        	 */
	            if (address instanceof Inet4Address) {
	            	// getBroadcast can return null, for example on interfaces without broadcast,
	            	// and such addresses are skipped.
	            	InetAddress broadcast = interfaceAddress.getBroadcast();
	            	if (broadcast != null) {
	            		broadcast_addresses.add(broadcast);
	            	}
	            }
	        }
	    }
	    return broadcast_addresses;
	}


	/**
	 * Nibble values 10-15 give "X", so an EAN containing one matches neither list and falls back
	 * to the Blackbird type check.
	 */
	private String parseBCDDigit(int digit) {
		switch (digit) {
		case 0x00:
			return "0";
		case 0x01:
				return "1";
		case 0x02:
			return "2";
		case 0x03:
			return "3";
		case 0x04:
			return "4";
		case 0x05:
			return "5";
		case 0x06:
			return "6";
		case 0x07:
			return "7";
		case 0x08:
			return "8";
		case 0x09:
			return "9";
		default:
			return "X"; // not a BCD digit
		}
	}
}
