/*
 * Android service that accepts TCP clients on port 10004 on one background thread, serving one
 * connection at a time. Each connection must open with MAGIC and a request id. The id selects a
 * registered ServerRequestHandler, which then owns the rest of the exchange. onStartCommand
 * registers the handlers and starts the thread. onDestroy clears running, closes the listening
 * socket to unblock accept, and waits on the latch until the thread has left its loop.
 */
package com.elvanex.viCANdo.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

public class TCPServerService extends Service {
	static final private String TAG = "viTCPSvrSvc";
	final static private int TCP_SERVER_PORT = 10004;

	private static final int MAGIC = 0x55771114;

	/**
	 * Volatile so the accept thread sees the stop written by onDestroy on the main thread.
	 */
	volatile boolean running = false;
	/**
	 * Counted down exactly once when the server thread ends, including when binding the port
	 * fails, so onDestroy's await cannot hang on a thread that never started listening.
	 */
	CountDownLatch server_finish_latch = null;
	Thread server_thread = null;
	ServerSocket server_socket = null;

	SparseArray<ServerRequestHandler> request_map = new SparseArray<ServerRequestHandler>();

	void addServerRequestHandler(ServerRequestHandler handler) {
		// Keys by request id; registering a second handler with the same id replaces the first.
		request_map.append(handler.getRequestID(), handler);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroy TCP server service");
		if (server_thread != null) {
			// Interrupting does not end a blocked accept; closing the server socket below is what
			// makes accept throw and lets the loop see running == false.
			running = false;
			server_thread.interrupt();
			server_thread = null;
		}

		if (server_socket != null) {
			try {
				server_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			server_socket = null;
		}

		if (server_finish_latch != null) {
			try {
				server_finish_latch.await();
			} catch (InterruptedException e) {
			}
			server_finish_latch = null;
		}

		request_map.clear();
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Starting TCP server service");
		// A repeated start command keeps the server already running.
		if (server_thread != null && server_thread.isAlive())
			return START_REDELIVER_INTENT;

		// Handlers are registered each time a new thread is started; their fixed ids replace any
		// earlier entries instead of duplicating them.
		addServerRequestHandler(new SynchTriggersRequestHandler());
		addServerRequestHandler(new ListSessionsRequestHandler());
		addServerRequestHandler(new TransferSessionFileRequestHandler());

		server_finish_latch = new CountDownLatch(1);
		server_thread = new Thread(new ServerThread());
		running = true;
		server_thread.start();

		return START_REDELIVER_INTENT;
	}

	class ServerThread implements Runnable {
		public void run() {
			try {
				server_socket = new ServerSocket(TCP_SERVER_PORT);
				// The preferences rank bandwidth highest, with connection time and latency at 0.
				server_socket.setPerformancePreferences(0, 0, 2);
			} catch (IOException e1) {
				Log.e(TAG,
						"failed to start TCP server service: " + e1.getMessage());
				e1.printStackTrace();
				server_finish_latch.countDown();
				return;
			}

			while (running) {
				// try-with-resources closes the client socket after handleClientRequest returns,
				// so each connection carries exactly one request.
				try (Socket client = server_socket.accept()) {
					client.setTcpNoDelay(false);
					client.setSendBufferSize(1048576);
					client.setReceiveBufferSize(1048576);

					handleClientRequest(client);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			server_finish_latch.countDown();
		}
	}

	private void handleClientRequest(Socket client) throws IOException {
		DataInputStream dis = new DataInputStream(client.getInputStream());
		DataOutputStream dos = new DataOutputStream(client.getOutputStream());

		int magic = dis.readInt();
		// A client with the wrong magic gets no reply; the caller simply closes the connection.
		if (magic != MAGIC) {
			Log.d(TAG, "wrong magic on client request");
			return;
		}

		int reqest_id = dis.readInt();
		Log.d(TAG, " reqeust command " + reqest_id);

		ServerRequestHandler handler = request_map.get(reqest_id);
		if (handler != null) {
			handler.handleRequest(this.getApplicationContext(), dis, dos);
		} else {
			// An unknown id gets the same zero-then-NACK reply that ListSessionsRequestHandler
			// sends on failure.
			dos.writeInt(0);
			dos.writeInt(ServerRequestHandler.NACK_CMD);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
