/*
 * Drives a USB device through its first bulk IN and bulk OUT endpoints. The constructor finds
 * them, starts a reader thread and a dispatch thread, then builds the interface info from this
 * object and one KvaserChannel per reported channel. The reader blocks on IN transfers with a
 * one-second timeout and hands each read to handleIncommingData. Frames that come back through
 * dispatchCANFrame are queued, so channel listeners run on the dispatch thread. Commands leave on
 * the OUT endpoint, and sendAndWaitReply parks the caller on this instance's monitor for up to a
 * second.
 */
package com.elvanex.canworks;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class KvaserFiloUSBDevice extends KvaserFiloInterface implements Runnable,KvaserUSBInterface  {
	private final static String TAG = "kvUSBdevice ";
	int in_max_packet_size;
	UsbDeviceConnection usb_connection = null;
	UsbInterface usb_interface = null;
	UsbDevice usb_device = null;
	UsbEndpoint in_end_point;
	UsbEndpoint out_end_point;
	// worker thread
	Thread worker_thread = null;
	Thread rx_dispatch_thread = null;
	/**
	 * Loop flag for the dispatch thread; stopDispatchThread clears it and then interrupts, so a
	 * blocked take() returns and the loop sees the flag.
	 */
	boolean rx_dispatch_thread_running = false;
	/**
	 * Set when a frame could not be queued. The next frame handed to dispatchCANFrame carries the
	 * overrun bit and clears the flag.
	 */
	boolean sw_overrun_set = false;
	/**
	 * Product id to display name, filled once on first construction from the two parallel tables
	 * below and shared by all instances.
	 */
	private static SparseArray<String> kvaser_usb_device_map = null;	
	/**
	 * Entry i names the product whose id is entry i of kv_usb_device_id_list, so both tables must
	 * keep the same order and length.
	 */
	private static String[] kv_usb_device_list = {
		"Kvaser Leaf prototype",         // 10
		"Kvaser Leaf Light (P010v3)",    // 11
		"Kvaser Leaf Professional HS",	 // 12
		"Kvaser Leaf SemiPro HS",        // 14
		"Kvaser Leaf Professional LS", 	 // 15
		"Kvaser Leaf Professional SWC",  // 16
		"Kvaser Leaf Professional LIN",	 // 17
		"Kvaser Leaf SemiPro LS",        // 18
		"Kvaser Leaf SemiPro SWC",       // 19
		"Kvaser Memorator II, Prototype",   // 22
		"Kvaser Memorator II HS/HS",        // 23
		"Kvaser USBcan Professional HS/HS", // 24
		"Kvaser Leaf Light GI",             // 25
		"Kvaser Leaf Professional HS (OBD-II connector)", // 26	
		"Kvaser Memorator Professional HS/LS",            // 27
		"Kvaser Leaf Light (China)",                      // 28
		"Kvaser BlackBird SemiPro",                       // 29
		"Kvaser OEM Mercury",                             // 34
		"Kvaser OEM Leaf",                                // 35	  
		"Kvaser USBcan R",                                // 39 
		"Kvaser Leaf Light v2",                           // 288
		"Kvaser USBcan Light 2xHS",                       // 291
	};
	private static int[] kv_usb_device_id_list = {
	10, // "Kvaser Leaf prototype",         
	11, // "Kvaser Leaf Light (P010v3)",    
	12, // "Kvaser Leaf Professional HS",	 
	14, // "Kvaser Leaf SemiPro HS",        
	15, // "Kvaser Leaf Professional LS", 	 
	16, // "Kvaser Leaf Professional SWC",  
	17, // "Kvaser Leaf Professional LIN",	 
	18, // "Kvaser Leaf SemiPro LS",        
	19, // "Kvaser Leaf SemiPro SWC",  
	22, // "Kvaser Memorator II, Prototype", 
	23, // "Kvaser Memorator II HS/HS",      
	24, // "Kvaser USBcan Professional HS/HS", 
	25, // "Kvaser Leaf Light GI",             
	26, // "Kvaser Leaf Professional HS (OBD-II connector)", 
	27, // "Kvaser Memorator Professional HS/LS",     
	28, // "Kvaser Leaf Light (China)",				
	29, // "Kvaser BlackBird SemiPro",               
	34, // "Kvaser OEM Mercury",                     
	35, // "Kvaser OEM Leaf",                            
	39, // "Kvaser USBcan R",                          
	288, //"Kvaser Leaf Light v2",                        
	291, // "Kvaser USBcan Light 2xHS",                    
    };
	
	/**
	 * One received frame together with the channel that must dispatch it, passed from the reader
	 * thread to the dispatch thread.
	 */
	static class RxEvent {
		KvaserChannel channel = null;
		CANFrame can_frame = null;
	}
	/**
	 * Bounded at 32000 events. When it is full, offer fails and the frame is dropped rather than
	 * blocking the reader thread.
	 */
	ArrayBlockingQueue<RxEvent> rx_dispatch_queue =  new ArrayBlockingQueue<RxEvent>(32000);
	
	
	public static boolean isFiloDevice(int product_id) {
		for(int i=0;i<kv_usb_device_id_list.length;i++) {
			if(product_id == kv_usb_device_id_list[i]) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns null for a product id missing from the table, since SparseArray.get yields null for
	 * absent keys.
	 */
	private String translateUSBInterfaceName(UsbDevice device) {
		if(kvaser_usb_device_map != null) {
			return kvaser_usb_device_map.get(device.getProductId());			
		} else {
			return "unknown usb device";
		}
	}

	public KvaserFiloUSBDevice(UsbDeviceConnection connection,UsbInterface iface, UsbDevice device,KvaserDriver drv) throws IllegalArgumentException { 
		usb_connection = connection;
		usb_interface = iface;
		usb_device = device;
		if(kvaser_usb_device_map == null) {
			kvaser_usb_device_map = new SparseArray<String>();
			for(int i=0;i<kv_usb_device_list.length;i++) {
				kvaser_usb_device_map.put(kv_usb_device_id_list[i], kv_usb_device_list[i]);
			}
		}
		// get IN & OUT endpoints
		for(int ep=0;ep<iface.getEndpointCount();ep++) {
			UsbEndpoint endPoint = iface.getEndpoint(ep);
			// Only bulk endpoints count, and the first IN and first OUT found are kept; later ones
			// of the same direction are ignored.
			if(endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if(in_end_point == null && endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
					in_end_point = endPoint;
				} else if(out_end_point == null && endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					out_end_point = endPoint;
				}
			}
		}
		if(in_end_point == null || out_end_point == null) {
			throw new IllegalArgumentException("not all endpoints found");
		}
		max_packet_size = in_max_packet_size = in_end_point.getMaxPacketSize();
		// The reader thread starts before the interface info below is built from this object. An
		// IOException is only printed, and construction goes on.
		try {
			start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		kv_interface_info = new KvaserFiloInterfaceInfo(this);
		setTxQueueLength();
		channel_list = new KvaserChannel[kv_interface_info.getChannelCount()];
		for(int i=0;i<channel_list.length;i++) {
			channel_list[i] = new KvaserChannel(this,i);
		}
		setInterfaceDisplayName(translateUSBInterfaceName(device));    
		Log.i(TAG, " created usb device " + getInterfaceDisplayName());
		running_full = true;
	}
	

	@Override
	public void close() {
		// Threads are stopped first, so the reader is joined for up to three seconds before the
		// interface is released and the connection closed.
		stop();
		if(usb_interface != null) {
			usb_connection.releaseInterface(usb_interface);
		}
		if(usb_connection != null) {
			usb_connection.close();
		}
		Log.i(TAG, " closed usb device " + getInterfaceDisplayName());
	}

	@Override
	public synchronized void start() throws IOException {
		// Restarts the dispatch thread on every call, which also empties its queue, but creates
		// the reader thread only when none exists.
		startDispatchThread();
		if(worker_thread != null) {
			return;
		}
		running = true;
		worker_thread = new Thread(this);
		worker_thread.setPriority(Thread.MAX_PRIORITY);
		worker_thread.start();
	}

	@Override
	public synchronized void stop() {
		// The dispatch thread is stopped even when no reader exists. The reader notices
		// running=false only between transfers, each of which times out after one second.
		stopDispatchThread();
		if(worker_thread == null) {
			return; 
		}
		running = false;
		try {
			worker_thread.join(3000);
		} catch (InterruptedException e) {
		}
		worker_thread = null;
	}

	
	// this call is synchronized on the instance
	@Override
	synchronized KvaserCommand sendAndWaitReply(KvaserCommand cmd,
			int kv_reply_cmd_code) {
		// Resets the reply and arms the wait before sending. wait() releases the monitor, so the
		// receive side can store kv_reply_cmd; whatever it holds after at most one second is
		// returned, which is null on timeout or interrupt.
		try {
			this.kv_reply_cmd = null;
			this.waiting_for_reply = true;
			this.kv_reply_cmd_code = kv_reply_cmd_code;
		    usb_connection.bulkTransfer(out_end_point, cmd.getCmdBuffer().array(), cmd.getCommandLen(), 5000);
		    this.wait(1000);
		    this.waiting_for_reply = false;
		} catch (InterruptedException e) {
			Log.d(TAG, " Interrupted " + e );
			kv_reply_cmd = null;
		}
		return kv_reply_cmd;
	}
	
	// this call is synchronized on the instance
	@Override
	synchronized boolean send(KvaserCommand cmd) {
		Log.i(TAG, "sending command " + cmd.getCommandNo());
		if(usb_connection == null) {
			return false;
		}
		int send_rv = usb_connection.bulkTransfer(out_end_point, cmd.getCmdBuffer().array(), cmd.getCommandLen(), 1000);
		// interface_alive follows any non-negative result, but success needs at least one byte
		// sent. A zero-length transfer therefore marks the interface alive yet returns false.
		if(send_rv >= 0) {
			interface_alive = true;
		} else {
			interface_alive = false;
		}
		return send_rv > 0;
	}
	
	@Override
	public void run() {
		Log.d(TAG, " worker thread started");		
		// One 3 KB buffer is reused for every read, so anything kept from it past
		// handleIncommingData must be copied.
		byte[] rxbuf = new byte[3*1024];
		try {
		    android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		} catch(Exception e) {
			Log.e(TAG, "Failed to set Thread priority on Kvaser USB reader thread " + e);
		}
		try {
			// Listeners get interfaceConnected before the first read and interfaceDisconnected
			// once the loop ends, whether by stop() or by an exception.
			if(interface_event_listener != null) {
				interface_event_listener.interfaceConnected(this);
			}
			while(running) {
				int rv = usb_connection.bulkTransfer(in_end_point, rxbuf, rxbuf.length, 1000);
				// Negative results (timeouts and errors) are skipped and the loop reads again.
				// Data returned after stop() has cleared running is discarded.
				if(running && rv >= 0) {
					handleIncommingData(ByteBuffer.wrap(rxbuf,0,rv),rv);
					interface_alive = true;
				}
			}
			Log.d(TAG, " worker thread finished");
		} catch(Exception e) {
			Log.w(TAG, " USB worker thread finished by an exception " + e.toString());
			e.printStackTrace();
		}
		if(interface_event_listener != null) {
			interface_event_listener.interfaceDisconnected(this);
		}
	}
	
	protected void startDispatchThread() {
		stopDispatchThread();
		rx_dispatch_thread_running = true;
		rx_dispatch_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(rx_dispatch_thread_running) {
					try {
						RxEvent event = rx_dispatch_queue.take();
						event.channel.dispatch(event.can_frame);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		rx_dispatch_thread.start();
	}

	protected void stopDispatchThread() {
		if(rx_dispatch_thread == null) {
			return;
		}
		rx_dispatch_thread_running = false;
		rx_dispatch_thread.interrupt();
		try {
			rx_dispatch_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		rx_dispatch_thread = null;
		rx_dispatch_queue.clear();
	}
	
	// queues the frame for the dispatch thread, a full queue marks the next frame as sw overrun
	@Override
	protected void dispatchCANFrame(KvaserChannel target_channel,CANFrame frame) {
		// Example: with the queue full, frame A fails to queue and sets the flag. Frame B then
		// gets 0x400 OR-ed into its flags and the flag is cleared; if B also fails, the flag is
		// set again for frame C.
		if(sw_overrun_set) {
			frame.flags |= 0x400;
			sw_overrun_set = false;
		}
		RxEvent event = new RxEvent();
		event.channel = target_channel;
		event.can_frame = frame;
		if(!rx_dispatch_queue.offer(event)) {
			sw_overrun_set = true;
		}
	}
	
	@Override
	public UsbDeviceConnection getUSBConnection() {
		return usb_connection;
	}

	@Override
	public UsbInterface getUSBInterface() {
		return usb_interface;
	}

	@Override
	public UsbEndpoint getInEndPoint() {
		return in_end_point;
	}

	@Override
	public UsbEndpoint getOutEndPoint() {
		return out_end_point;
	}

	@Override
	public UsbDevice getUSBDevice() {
		return usb_device;
	}
	
	
}
