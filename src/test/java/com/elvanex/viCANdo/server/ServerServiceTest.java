/*
 * Checks the services the main activity starts, over real sockets: the TCP request server on port
 * 10004, HTTP file serving on 8080 and the UDP browse reply on 10003. The storage root holds one
 * session with a small log and one folder that is not a session. Each TCP request is a magic int,
 * a request id and an optional length-prefixed payload. One test also checks that a repeated start
 * keeps the server thread and that teardown ends even when the port is taken.
 */
package com.elvanex.viCANdo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Build;
import android.os.Looper;

import com.elvanex.viCANdo.AppHost;
import com.elvanex.viCANdo.Recorder;
import com.elvanex.viCANdo.TriggerFactory;
import com.elvanex.viCANdo.ViCANdoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The PC link, through the services the main activity starts, over real sockets. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
	/**
	 * Every TCP request starts with this magic; the last test shows a wrong value closes the
	 * connection.
	 */
	private static final int MAGIC = 0x55771114;
	private static final String SESSION = "session_20240102_030405";
	private static final byte[] CAN_LOG = "can log bytes".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private ActivityController<ViCANdoActivity> activity;
	private List<ServiceController<? extends Service>> services;

	@Before
	public void startApp() throws Exception {
		Recorder.storage_folder_location = storage.getRoot().getAbsolutePath();
		File session = storage.newFolder(SESSION);
		Files.write(new File(session, "can0.log.gz").toPath(), CAN_LOG);
		// A folder without the session prefix must not be listed.
		storage.newFolder("not_a_session");
		AppHost.setUpHost();
		activity = Robolectric.buildActivity(ViCANdoActivity.class).setup();
		// The half-second wait gives the services time to open their sockets before a test
		// connects.
		services = AppHost.startServices();
		Thread.sleep(500);
	}

	@After
	public void stopApp() {
		activity.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services)
			service.destroy();
	}

	/**
	 * Writes magic, request id and, when there is a payload, its length then bytes, all as
	 * big-endian ints through DataOutputStream.
	 */
	private DataInputStream request(Socket socket, int request_id, byte[] payload) throws Exception {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(MAGIC);
		out.writeInt(request_id);
		if (payload != null) {
			out.writeInt(payload.length);
			out.write(payload);
		}
		return new DataInputStream(socket.getInputStream());
	}

	/* onDestroy on another thread, so that a teardown which hangs fails the test */
	private static boolean destroysWithin(Service service, long ms) throws InterruptedException {
		// A daemon thread cannot keep the JVM alive if onDestroy hangs.
		Thread destroy = new Thread(service::onDestroy);
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(ms);
		return !destroy.isAlive();
	}

	@Test
	public void repeatedStartsKeepTheTcpServerAndTeardownFinishes() throws Exception {
		ServiceController<? extends Service> tcp = null;
		for (ServiceController<? extends Service> service : services)
			if (service.get() instanceof TCPServerService)
				tcp = service;
		// Removed so stopApp does not destroy it again; destroysWithin in the finally block tears
		// it down.
		services.remove(tcp);
		TCPServerService server = (TCPServerService) tcp.get();
		Thread server_thread = server.server_thread;
		try {
			// A redelivered start command keeps the running server.
			tcp.startCommand(0, 9);
			assertSame(server_thread, server.server_thread);
			// A second service finds the port taken; its teardown finishes all the same.
			TCPServerService second = Robolectric.buildService(TCPServerService.class).create()
					.startCommand(0, 1).get();
			// The second server cannot bind 10004, so its thread is expected to end; the join
			// waits up to 5000 ms.
			second.server_thread.join(5000);
			assertTrue(destroysWithin(second, 5000));
		} finally {
			assertTrue(destroysWithin(server, 5000));
		}
	}

	@Test
	public void listsSessionsAndTransfersAFileOverTcp() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			// Request 8194 answers with a length-prefixed XML list of sessions, which the client
			// acknowledges with ACK_CMD.
			DataInputStream in = request(socket, 8194, null);
			byte[] xml = new byte[in.readInt()];
			in.readFully(xml);
			new DataOutputStream(socket.getOutputStream()).writeInt(ServerRequestHandler.ACK_CMD);
			String list = new String(xml, StandardCharsets.UTF_8);
			assertTrue(list, list.contains("dirname=\"" + SESSION + "\""));
			assertTrue(list, list.contains("<File name=\"can0.log.gz\" size=\"" + CAN_LOG.length + "\"/>"));
			assertTrue(list, !list.contains("not_a_session"));
		}
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			DataInputStream in = request(socket, 8195, (SESSION + "/can0.log.gz").getBytes(StandardCharsets.UTF_8));
			assertEquals(ServerRequestHandler.ACK_CMD, in.readInt());
			byte[] data = new byte[(int) in.readLong()];
			in.readFully(data);
			new DataOutputStream(socket.getOutputStream()).writeInt(ServerRequestHandler.ACK_CMD);
			assertArrayEquals(CAN_LOG, data);
		}
	}

	@Test
	public void refusesOutsideNamesUnknownRequestsAndWrongMagic() throws Exception {
		// The root path plus "x" names a sibling of the storage folder, so "../" plus its name
		// leaves the root.
		File outside = new File(storage.getRoot().getPath() + "x");
		Files.write(outside.toPath(), CAN_LOG);
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			DataInputStream in = request(socket, 8195, ("../" + outside.getName()).getBytes(StandardCharsets.UTF_8));
			assertEquals(ServerRequestHandler.ACK_CMD, in.readInt());
			// Such a name gets an ACK and a zero length, so no bytes follow.
			assertEquals(0, in.readLong());
		} finally {
			outside.delete();
		}
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			// Unknown id 9999 gets an int 0 and then NACK_CMD.
			DataInputStream in = request(socket, 9999, null);
			assertEquals(0, in.readInt());
			assertEquals(ServerRequestHandler.NACK_CMD, in.readInt());
		}
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			new DataOutputStream(socket.getOutputStream()).writeInt(0x12345678);
			// After a wrong magic the server closes the socket, so read returns -1.
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void synchTriggersStoresAndReloadsTheDocument() throws Exception {
		String document = "<ViCANdoTriggers><Trigger nick-name=\"speed\" script-body=\"return value &gt; 5;\""
				+ " action=\"1\" action-delay=\"0\"/></ViCANdoTriggers>";
		try (Socket socket = new Socket("127.0.0.1", 10004)) {
			// Request 4097 carries a triggers document and is answered with ACK.
			DataInputStream in = request(socket, 4097, document.getBytes(StandardCharsets.UTF_8));
			assertEquals(ServerRequestHandler.ACK_CMD, in.readInt());
		}
		// The document is stored verbatim as ViCANdo.triggers in the storage root.
		assertEquals(document, new String(Files.readAllBytes(new File(storage.getRoot(), "ViCANdo.triggers").toPath()),
				StandardCharsets.UTF_8));
		// The reload and its toast are checked only after 300 ms of looper time.
		AppHost.runLooper(300);
		assertEquals(1, TriggerFactory.instance().getTriggerList().size());
		assertEquals("1 triggers synchronized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void servesASessionFileOverHttp() throws Exception {
		// The HTTP path is the session folder then the file name, relative to the storage root.
		try (InputStream in = new URL("http://127.0.0.1:8080/" + SESSION + "/can0.log.gz").openStream()) {
			assertArrayEquals(CAN_LOG, in.readAllBytes());
		}
	}

	@Test
	public void answersABrowseDatagramToTheSendersPort() throws Exception {
		// Takes the last IPv4 address that has a broadcast address, so the datagram goes out on a
		// real link.
		InterfaceAddress link = null;
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress address : intf.getInterfaceAddresses())
				if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null)
					link = address;
		// Binding port 10003 on that address means the reply, sent to the sender's port, comes
		// back here.
		try (DatagramSocket socket = new DatagramSocket(10003, link.getAddress())) {
			socket.setBroadcast(true);
			socket.setSoTimeout(10000);
			byte[] browse = "vxBrowse".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(browse, browse.length, link.getBroadcast(), 10003));
			DatagramPacket reply = new DatagramPacket(new byte[1000], 1000);
			socket.receive(reply);
			// The reply is comma-separated: name, an address ending in this host's, the model and
			// the serial.
			String[] fields = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split(",");
			assertEquals("viCANdroid", fields[0]);
			assertTrue(fields[1], fields[1].endsWith(link.getAddress().getHostAddress()));
			assertEquals(Build.MODEL, fields[2]);
			assertEquals(Build.SERIAL, fields[3]);
		}
	}
}
