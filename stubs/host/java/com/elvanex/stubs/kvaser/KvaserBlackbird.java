// Stand-in for a Kvaser Blackbird on WLAN (a device, not the maker's code): a KvaserDevice that answers
// the IRIS discovery and start datagrams on UDP 11416 and serves its TCP link on 11416.
package com.elvanex.stubs.kvaser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KvaserBlackbird {
	static final int PORT = 11416;

	final KvaserDevice device;
	private final boolean v2;
	private final InetAddress address;
	private final DatagramSocket udp_socket;
	private final ServerSocket tcp_socket;
	private final Set<Socket> links = ConcurrentHashMap.newKeySet();
	private final Thread udp_thread = new Thread(this::answerDatagrams, "blackbird udp");
	private final Thread tcp_thread = new Thread(this::acceptLinks, "blackbird tcp");

	/** args: V1|V2 and the address to serve the TCP link on, e.g. V2 192.168.231.2 */
	public static void main(String[] args) throws IOException {
		of(args[0].equals("V2"), InetAddress.getByName(args[1]));
	}

	/** A Blackbird V2 (Hydra, EAN 73-30130-00671-3) or V1 (Filo, EAN 73-30130-00441-2). */
	public static KvaserBlackbird of(boolean v2, InetAddress address) throws IOException {
		return new KvaserBlackbird(v2, address, v2 ? "73-30130-00671-3" : "73-30130-00441-2");
	}

	/**
	 * v2 picks the Hydra command set, one TCP connection and type 2 in the ident; V1 speaks Filo
	 * and type 1. Discovery is answered on UDP 11416 of every address (broadcasts reach only a
	 * socket bound to the wildcard), the link on address:11416.
	 */
	public KvaserBlackbird(boolean v2, InetAddress address, String ean) throws IOException {
		this.v2 = v2;
		this.address = address;
		device = new KvaserDevice(v2, v2 ? "Blackbird v2" : "Blackbird", v2 ? 22002 : 11001, ean, 2);
		udp_socket = new DatagramSocket(null);
		udp_socket.setReuseAddress(true);
		udp_socket.bind(new InetSocketAddress(PORT));
		tcp_socket = new ServerSocket();
		tcp_socket.setReuseAddress(true);
		tcp_socket.bind(new InetSocketAddress(address, PORT));
		udp_thread.start();
		tcp_thread.start();
	}

	/**
	 * Stops answering: closes both ports and every link. A closed port stays taken until the thread
	 * blocked on it has left, so both threads are awaited and a new Blackbird can bind at once.
	 */
	public void close() throws IOException {
		udp_socket.close();
		tcp_socket.close();
		for (Socket link : links)
			link.close();
		try {
			udp_thread.join();
			tcp_thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void answerDatagrams() {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				udp_socket.receive(request);
				String kind = new String(buffer, 0, 8, StandardCharsets.ISO_8859_1);
				byte[] reply = kind.equals("IRIS QSL") ? ident(buffer)
						: kind.equals("IRIS QRV") ? started(Arrays.copyOf(buffer, request.getLength())) : null;
				if (reply != null)
					udp_socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
		} catch (IOException closed) {
		}
	}

	// 76 bytes: the request's 12 header bytes with the Blackbird type at 11, EAN at 12-19, serial
	// 20-23, netmask 24-27, IPv4 28-31, name 32-63, firmware 64-67, usage 68, channel count 69.
	private byte[] ident(byte[] request) throws IOException {
		ByteBuffer ident = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
		ident.put(request, 0, 12).put(11, (byte) (v2 ? 2 : 1));
		ident.putLong(12, device.ean).putInt(20, device.serial);
		for (InterfaceAddress a : NetworkInterface.getByInetAddress(address).getInterfaceAddresses()) {
			if (a.getAddress().equals(address))
				ident.putInt(24, Integer.reverseBytes(-1 << (32 - a.getNetworkPrefixLength())));
		}
		ident.position(28);
		ident.put(address.getAddress()).position(32);
		ident.put(device.name.getBytes(StandardCharsets.ISO_8859_1));
		ident.put(64, (byte) KvaserDevice.FW_MAJOR).put(65, (byte) KvaserDevice.FW_MINOR)
				.putShort(66, (short) KvaserDevice.FW_BUILD);
		// in use (1) while a host holds the link
		ident.put(68, (byte) (links.isEmpty() ? 0 : 1)).put(69, (byte) device.channels);
		return ident.array();
	}

	// The start request comes back with status 0 at byte 9 when it names this device's serial.
	private byte[] started(byte[] request) {
		int serial = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getInt(20);
		request[9] = (byte) (serial == device.serial ? 0 : 1);
		return request;
	}

	private void acceptLinks() {
		try {
			while (true) {
				Socket link = tcp_socket.accept();
				links.add(link);
				new Thread(() -> serve(link), "blackbird link").start();
			}
		} catch (IOException closed) {
		}
	}

	// V2: 32-byte Hydra commands; V1: Filo commands, each led by its length byte. Replies go back
	// on the connection the command came in on.
	private void serve(Socket link) {
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			OutputStream out = link.getOutputStream();
			while (true) {
				byte[] cmd;
				if (v2) {
					cmd = new byte[32];
					in.readFully(cmd);
				} else {
					cmd = new byte[in.readUnsignedByte()];
					cmd[0] = (byte) cmd.length;
					in.readFully(cmd, 1, cmd.length - 1);
				}
				for (byte[] reply : device.answer(cmd))
					out.write(reply);
			}
		} catch (IOException closed) {
		} finally {
			links.remove(link);
			try {
				link.close();
			} catch (IOException e) {
			}
		}
	}
}
