/*
 * Drives a CAN interface reached over TCP: start() has the discoverer start the device, then two
 * worker threads open three sockets to one address and port and run processSocket on two of them.
 * Commands from send and sendAndWaitReply go out only on the second connection, which is also the
 * only one sending periodic keep-alives. Incoming commands from either connection reach
 * handleIncommingData once the device is marked open. The running, interface_alive and
 * device_is_open flags are shared by callers and both workers, and they gate sending and
 * receiving. stop() or close() clears the flags, shuts down socket input and waits on a latch
 * until all three sockets are closed.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

class KvaserBlackbirdDevice extends KvaserFiloInterface {
	private static final String TAG = "kvBlackbird ";
	/**
	 * One timeout counter serves both connections and is reset by any received byte, so the sixth
	 * one-second timeout in a row on either link ends that receive loop.
	 */
	private static int MAX_RECEIVE_TIMEOUT_COUNT = 5;
	/**
	 * Serves both as the socket read timeout in milliseconds and as the keep-alive period.
	 */
	private static int TCP_TIMEOUT = 1000;	
	KvaserBlackbirdDiscoverer discoverer;
	private InetAddress bb_device_address;
	private int bb_port;
	private byte[] ident_data;
	private int discover_firmware_version_major;
	private int discover_firmware_version_minor;
	private int discover_firmware_version_build;
	private int discover_serial_number;
	private int number_of_channels;
	
	OutputStream device_output2 = null;
	Thread worker_thread_socket1 = null;
	Thread worker_thread_socket2 = null;
	Socket device_socket_conn1 = null;
	Socket device_socket_conn2 = null;
	/**
	 * start() sets this to 3, one count per closeTCPConnection call: once by worker 1 and twice by
	 * worker 2, so awaiting it waits for all three sockets.
	 */
	CountDownLatch connection_closed_latch = null;
	private AtomicInteger receive_timeout_count = new  AtomicInteger();
	private boolean device_is_open = false;
	/**
	 * Shared by both connections; only its low byte goes on the wire.
	 */
	int tcp_alive_sequence_number = 0;
	
	 KvaserBlackbirdDevice(KvaserBlackbirdDiscoverer discoverer,String interface_name,int serial_number,
			 int number_of_channels,InetAddress device_address,int port,byte[] ident_data) throws IOException {
		super();	
		this.discoverer = discoverer;
		this.setInterfaceName(interface_name);
		this.setInterfaceDisplayName(interface_name);
		this.discover_serial_number = serial_number;
		this.number_of_channels = number_of_channels;
		this.bb_port = port;
		this.bb_device_address = device_address;
		this.ident_data = ident_data;
		setupChannels();
		Log.i(TAG," created Blackbird device " + this.getInterfaceDisplayName()); 
	}

	 @Override
	 protected void setDiscoverFirmvareVersion(int major,int minor,int build) {
		 this.discover_firmware_version_major = major;
		 this.discover_firmware_version_minor = minor;
		 this.discover_firmware_version_build = build;
	}
	
	
	private Socket openTCPConnection() throws IOException {
		Log.i(TAG,"setup TCP connection");
		Socket sock = new Socket(bb_device_address,bb_port);
		sock.setSoTimeout(TCP_TIMEOUT);
		return sock;
	}
	
	/**
	 * Close errors are only logged, so the latch countdown at the end is still reached;
	 * connection_closed_latch must already have been created by start().
	 */
	private void closeTCPConnection(Socket sock,OutputStream output) {
		Log.i(TAG,"closing TCP connection");
		if (output != null) {
		  try {
		   output.close();
		  } catch (IOException e) {
			  Log.d(TAG, " exception on close output " + e);
		  }
		}
		
		if (sock != null){
		 try {
		  sock.close();
		 } catch (IOException e) {
			 Log.d(TAG, " exception on close socket " + e);
		 }
		}
		
		connection_closed_latch.countDown();	
	}
	
	/**
	 * Channel indices run from 0 to number_of_channels - 1; a count of 0 gives an empty list, so
	 * stop() has nothing to bus off.
	 */
	private void setupChannels() {
		Log.i(TAG,"creating blackbird channels " + this.number_of_channels);
		channel_list = new KvaserChannel[this.number_of_channels];
		
		for (int i = 0; i < channel_list.length; i++) {
			channel_list[i] = new KvaserChannel(this,i);
		}
	}
	
	public long getSerialNumber() {
		return discover_serial_number;
	}
		
	public String getFWVersionString() {
		return discover_firmware_version_major + "." + 
				discover_firmware_version_minor + "." + 
				discover_firmware_version_build;
	}
	
	public int getNumberOfChannels() {
		return number_of_channels;
	}

	/**
	 * device_is_open is set only after start() sees both connections up, while running is cleared
	 * by any worker failure, so either one alone blocks sending.
	 */
	private boolean isDeviceActive() {
		return (device_is_open && running); 	
	}
	
	/**
	 * Stores reply_cmd_code and clears kv_reply_cmd before writing on connection 2. The result is
	 * whatever kv_reply_cmd holds when the wait ends, or null when the device is inactive or an
	 * error occurs.
	 */
	synchronized KvaserCommand sendAndWaitReply(KvaserCommand cmd,int reply_cmd_code) {
		
		if (!this.isDeviceActive()) return null;
		
		try {
			kv_reply_cmd = null;
			waiting_for_reply = true;
			kv_reply_cmd_code = reply_cmd_code;
			device_output2.write(cmd.getCmdBuffer().array(),0, cmd.getCommandLen());
			// Returns on notify or after 8000 ms and releases the monitor while waiting; without a
			// reply the result stays null.
			wait(8000);
			waiting_for_reply = false;
		} catch (InterruptedException e) {
		  Log.d(TAG, "interrupted " + e);
		  kv_reply_cmd = null;
		  // Clearing running makes the device inactive, so later sends return at once and both
		  // receive loops stop at their next check.
		  running = false;
		} catch (IOException e) {
		  Log.w(TAG, "IO Exception " + e);
		  kv_reply_cmd = null;
		  running = false;
		}
		
		return kv_reply_cmd;
		
	}
	
	/**
	 * Returns false without writing when the device is inactive; a write failure also clears
	 * interface_alive.
	 */
	boolean send(KvaserCommand cmd) {
	 if (!this.isDeviceActive()) return false;	
	 try {
		 device_output2.write(cmd.getCmdBuffer().array(),0, cmd.getCommandLen());
	 } catch (IOException e) {
		running = false;
		interface_alive = false;
		Log.w(TAG, "IO exception in send " + e);
		return false;
	 }
		return true;
	}
	
	
  public synchronized void start() throws IOException {
	Log.i(TAG,"Blackbird V1 start command ");
	// Both worker fields stay non-null from a start until the next stopWorkingThread, so a
	// repeated start returns here.
	if ((worker_thread_socket1 != null) && (worker_thread_socket2 != null)) {
		Log.i(TAG,"Blackbird V1 device already started ");
		return;
	}
	
	// Four attempts in all: retry goes 3→2, 2→1 and 1→0 with a one-second sleep after each
	// failure, and a failure at 0→-1 rethrows the last IOException.
	int retry = 3;
	
	while (retry >= 0) {
		retry--;
		try {
			discoverer.irisStart(bb_device_address, ident_data);
			break;
		} catch (IOException e) {
			if (retry < 0) {
				throw e;
			}
		}
		try {
			Log.d(TAG, "IRIS start failed, trying again ...");
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IOException("IRIS start failed, interrupted", e);
		}
	}

	receive_timeout_count.set(0);
	// Set before the workers start, so the info requests below do not find the device inactive.
	running = true;
	
	// Each worker counts down once its sockets are open, or once it has ended and closed them, so
	// start() blocks until both connections are up or one has failed.
	final CountDownLatch connection_wait_latch = new CountDownLatch(2);	
		
	connection_closed_latch = new CountDownLatch(3);
						
	worker_thread_socket1 = new Thread(new Runnable() {
			
			@Override
			public void run() {
				OutputStream output = null;
			   try {					
				if (interface_event_listener!= null) {
					interface_event_listener.interfaceConnected(KvaserBlackbirdDevice.this);
				}					
				// The connected event fires before this socket opens, so a listener can see
				// connected followed by disconnected when the connect fails.
				device_socket_conn1 = openTCPConnection();
				output = device_socket_conn1.getOutputStream();
				connection_wait_latch.countDown();	
			    // Connection 1 gets one keep-alive at its start and is not used for commands.
			    processSocket(device_socket_conn1,output,false); 
			   } catch (EOFException e) {
			    Log.d(TAG, " TCP connection 1 closed " + e);
			   } catch (IOException e) {
				running = false;
				Log.w(TAG, " TCP Worker thread 1 IO Exception " + e);
			   } finally {
				 closeTCPConnection(device_socket_conn1,output); 
				 interface_alive = false;
				 if (interface_event_listener!= null) {
					 interface_event_listener.interfaceDisconnected(KvaserBlackbirdDevice.this);
				 }					
				 connection_wait_latch.countDown();
			   }
			}
		});
	
	worker_thread_socket1.start();
		
	worker_thread_socket2 = new Thread(new Runnable() {
		
		@Override
		public void run() {
			Socket device_keep_alive_conn = null;
		   try {						
			device_socket_conn2 = openTCPConnection();
			device_output2 = device_socket_conn2.getOutputStream();					
			// This third connection is only opened and later closed; nothing is read from or
			// written to it here.
			device_keep_alive_conn = openTCPConnection();
			connection_wait_latch.countDown();
		    processSocket(device_socket_conn2,device_output2,true); 
		   } catch (EOFException e) {
			Log.d(TAG, " TCP connection 2 & 3 closed " + e);
		   } catch (IOException e) {
			running = false;
			Log.w(TAG, " TCP Worker thread 2 IO Exception " + e);
		   } finally {
			// Commands go out on connection 2 only, so the device is inactive once it ends.
			running = false;
			closeTCPConnection(device_socket_conn2,device_output2);
		    device_output2 = null;
		    interface_alive = false;
		    closeTCPConnection(device_keep_alive_conn,null);
		    connection_wait_latch.countDown();
		   }
		}
	});
	
	worker_thread_socket2.start();
	
	// An interrupt fails the start too, but only once both workers are past their connects, so
	// stopWorkingThread finds the sockets to shut down.
	boolean interrupted = false;
	// An interrupt leaves the count unchanged, so await is retried until both workers have counted
	// down.
	while (connection_wait_latch.getCount() > 0) {
		try {
			connection_wait_latch.await();
		} catch (InterruptedException e) {
			interrupted = true;
		}
	}
	// Worker 2 resets device_output2 to null when it ends and worker 1 closes socket 1 when it
	// ends, so either sign means a worker already finished.
	if (interrupted || device_output2 == null || device_socket_conn1 == null || device_socket_conn1.isClosed()) {
		stopWorkingThread();
		throw new IOException(interrupted ? "Blackbird V1 start interrupted" : "Blackbird V1 connection failed");
	}
	
	//connection is established - mark the device as open.
	device_is_open = true;
	// Created only on the first successful start and kept across restarts.
	if (this.kv_interface_info == null) {
		this.kv_interface_info  = new KvaserFiloInterfaceInfo(this);
	}
	setTxQueueLength();
  }
  
  public void stop()  {
	//send Bus off on all channels
	Log.i(TAG,"BB V1 stop");  
	// Bus off goes out before the threads stop because send needs the device active; driver errors
	// are ignored so one failing channel does not skip the rest.
	for(int i = 0 ; i < channel_list.length ; i++) {		
		try {
		 if (channel_list[i].isBusOn()) {
			 channel_list[i].busOff();			 
		 }
		} catch (KvaserDriverException e) {
		 //NOP
		}
	}
	stopWorkingThread(); 
  }
  
  private void stopWorkingThread() {
	Log.i(TAG, "BBV1 shuting down interface: " + getInterfaceDisplayName());  
	// Clearing these first makes send and sendAndWaitReply return at once during shutdown.
	running = false;
	interface_alive = false;
	device_is_open = false;
	try {
	 Socket device_socket_conn1 = this.device_socket_conn1;
	 if (device_socket_conn1 != null) {	
		 // A blocked readFully then sees end of stream and throws EOFException, so the worker
		 // leaves processSocket and closes its sockets in finally.
		 device_socket_conn1.shutdownInput();
	 }
	} catch (IOException e) {
		Log.w(TAG, "BBv1 IO Error shutingdown SOCKET1: " + e);
	}
	
	try {
		Socket device_socket_conn2 = this.device_socket_conn2;
		if (device_socket_conn2 != null) {
			device_socket_conn2.shutdownInput();
		}
	} catch (IOException e) {
		Log.w(TAG, "BBv1 IO Error shutingdown SOCKET2: " + e);
	}
	//TODO  add join for worker threads ?
	try {
		// If no start has run, the latch is null and nothing waits.
		CountDownLatch connection_closed_latch = this.connection_closed_latch;
		if (connection_closed_latch != null)
			connection_closed_latch.await();
	} catch (InterruptedException e) {
		Log.w(TAG, "BBv1 interrupted on stop:" +e);
	}
	// Clearing these lets a later start() pass its already-started check and build new latches.
	connection_closed_latch = null;
	worker_thread_socket1 = null;
	worker_thread_socket2 = null;
  }
    
  @Override
  public void close() {
	Log.i(TAG,"BB V1 close");  
	stopWorkingThread();  
  }
  
  /**
   * Reads one command per pass: a length byte, then the rest of the command. Read timeouts keep
   * the loop turning, and on connection 2 the keep-alive timer is checked on each pass.
   */
  public void processSocket(Socket sock,OutputStream output, boolean keep_alive) throws IOException {
	Log.i(TAG,"worker thread started with keep alive " + keep_alive);
	byte[] receive_buffer = new byte[3*1024];
	DataInputStream input  = new DataInputStream(sock.getInputStream());
	      
	int cmd_len;
	long next_keep_alive_timer;
	sendTCPAlive(output);
	next_keep_alive_timer =  System.currentTimeMillis() + TCP_TIMEOUT;
	
	running = true;
	boolean do_read = true;
	while(running) {
	 try {
	  receive_buffer[0] = 0;
	  receive_buffer[1] = 0;
	  receive_buffer[2] = 0;
	  do_read = true;	
	  input.readFully(receive_buffer,0,1);
	  // Any byte on either connection resets the shared count.
	  receive_timeout_count.set(0);
	 } catch (SocketTimeoutException e) {
	  if (receive_timeout_count.incrementAndGet()  > MAX_RECEIVE_TIMEOUT_COUNT) {
		Log.e(TAG,"Too long time with out any activity on BBV1 connection " + keep_alive);
		running = false;
	  }
	  do_read = false;
	 }
	 
	 if (!running) break;
	   
	 if (keep_alive) {
	  // A read blocks for at most TCP_TIMEOUT, so this check runs about once a second even without
	  // traffic; the timer moves in fixed steps, so after a long gap one keep-alive is sent on
	  // each later pass until the timer catches up.
	  if (System.currentTimeMillis() >= next_keep_alive_timer) {
		//Send keep alives
		sendTCPAlive(output);
		next_keep_alive_timer += TCP_TIMEOUT;								
	  }
	 }
	   
	 if (!do_read) continue;
	   
	 // The first byte holds the whole command length, itself included, read unsigned: 0x10 gives
	 // 16, so 15 more bytes fill positions 1 to 15.
	 cmd_len = (receive_buffer[0] & 0xff); 	
	 // Lengths 0 and 1 leave no body, so the byte is dropped and the next byte is read as a new
	 // length.
	 if (cmd_len < 2 || cmd_len>  3*1024) {
	   Log.w(TAG,"invalid CMD size " + cmd_len + "in thread " + keep_alive);
	   continue;
	 }
	   
	 input.readFully(receive_buffer,1,cmd_len-1);
	 ByteBuffer cmd_buffer = ByteBuffer.wrap(receive_buffer,0,cmd_len);
	 // Commands that arrive before start() marks the device open are still read in full, which
	 // keeps the stream aligned, and are then dropped.
	 if (device_is_open) {
	  handleIncommingData(cmd_buffer,cmd_len);
	 }
	}
	interface_alive = false;
	Log.i(TAG,"worker thread stopped " + this.getInterfaceDisplayName());
  
  }
  
  /**
   * After the constructor's part, the buffer gets the counter's low byte (256 becomes 0), a zero
   * byte and a zero int. A write failure propagates and ends the calling worker through its
   * IOException handler.
   */
  void sendTCPAlive(OutputStream output) throws IOException {
	// command code 65: TCP keep alive
	KvaserCommand kv_cmd =  new KvaserFiloCommand(KvaserCommand.CMD_TCP_KEEPALIVE, 6);
	tcp_alive_sequence_number++;
	kv_cmd.getCmdBuffer().put((byte)(tcp_alive_sequence_number & 0xff));
	kv_cmd.getCmdBuffer().put((byte)0);
	kv_cmd.getCmdBuffer().putInt(0);
	output.write(kv_cmd.getCmdBuffer().array(), 0, kv_cmd.getCommandLen());
  }

}
