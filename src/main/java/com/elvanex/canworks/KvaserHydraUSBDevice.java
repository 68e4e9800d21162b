/*
 * Drives one USB-attached device: it picks the bulk endpoints, runs a reader thread that splits
 * each incoming transfer into packets, and runs a dispatch thread that takes queued receive events
 * and hands each frame to its channel. The constructor finds the endpoints and starts both
 * threads, then builds a KvaserHydraInterfaceInfo. That object's queries go out through
 * sendAndWaitReply while the reader thread is already running. The channel count it reports
 * decides how many KvaserChannel objects are created. Threads start again through start() and stop
 * through stop(). close() also releases the USB interface and closes the connection.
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

public class KvaserHydraUSBDevice extends KvaserHydraInterface implements Runnable, KvaserUSBInterface {

  private static final String TAG = "kvUSBdevice "; 
  UsbDeviceConnection usb_connection = null;
  UsbInterface usb_interface = null;
  UsbDevice usb_device = null;
  Thread worker_thread = null;
  Thread rx_dispatch_thread = null;
  boolean rx_dispatch_thread_running = false;
  /**
   * Bounded to 32000 events; take() blocks the dispatch thread while the queue is empty.
   */
  boolean sw_overrun_set = false;
  ArrayBlockingQueue<KvaserFiloUSBDevice.RxEvent> rx_dispatch_queue = new ArrayBlockingQueue<KvaserFiloUSBDevice.RxEvent>(32000);
  
  /**
   * Display names, matched to product ids by position in kv_usb_device_id_list; both arrays must
   * keep the same length and order.
   */
  private static String[] kv_usb_device_list = {
    "Kvaser BlackBird VCI3",
    "Kvaser BlackBird v2",
    "Kvaser USBcan Pro 5xHS", 
    "Kvaser USBcan Light 4xHS",
    "Kvaser Leaf Pro HS v2", 
    "Kvaser USBcan Pro 2xHS v2", 
    "Kvaser Hybrid 2xCAN/LIN", 
    "Kvaser USBcan Pro 4xHS"
   };
  
  // USB product ids, in the same order as kv_usb_device_list
  private static int[] kv_usb_device_id_list = {
    257,
    258,
    261, 
    262, 
    263, 
    264, 
    267, 
    276
  };
  
  /**
   * Shared by every instance; the first constructor call fills it, and later calls reuse it.
   */
  private static SparseArray<String> kvaser_usb_device_map = null;
  
  UsbEndpoint in_end_point = null;
  UsbEndpoint out_end_point = null;
  int in_max_packet_size;
  

  public KvaserHydraUSBDevice(final UsbDeviceConnection usb_connection, UsbInterface usb_interface,
                    final UsbDevice usb_device, final KvaserDriver driver) throws IllegalArgumentException {
    
    // A device whose interface has no bulk IN and no bulk OUT endpoint is rejected below with
    // IllegalArgumentException. Only the first endpoint of each direction is used, and any others
    // are ignored.
    this.usb_connection = usb_connection;
    this.usb_interface = usb_interface;
    this.usb_device = usb_device;

        
    if (kvaser_usb_device_map == null) {
      kvaser_usb_device_map = new SparseArray<String>();
      
      for (int i = 0; i < kv_usb_device_list.length; i++) {
        kvaser_usb_device_map.put(kv_usb_device_id_list[i], kv_usb_device_list[i]);
      }
    }

    // figure out the end point
    for (int i = 0; i < usb_interface.getEndpointCount(); i++) {
      UsbEndpoint endPoint = usb_interface.getEndpoint(i);
      // check if correct endpoint, we need
      if (endPoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
        continue;
      }
      if (in_end_point == null && endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
        in_end_point = endPoint;
      } else if (out_end_point == null && endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        out_end_point = endPoint;
      }
    }

    if (in_end_point == null || out_end_point == null) {
      throw new IllegalArgumentException("not all endpoints found");
    }
    try {
      // The IOException is only printed, so construction goes on even if start() throws.
      start();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The threads are already running at this point, so the info constructor's command exchanges
    // take place while the reader loop is receiving.
    kv_interface_info = new KvaserHydraInterfaceInfo(this);
    
    number_of_channels = kv_interface_info.getChannelCount(); 
    mapChannels(); 
    setSoftSync(true); 
    setTxQueueLength(); 

    // When the info queries failed, the channel count is 0 and this array is empty.
    channel_list = new KvaserChannel[number_of_channels];
    for (int i=0; i < channel_list.length; i++) {
      channel_list[i] = new KvaserChannel(this, i);
    }
    this.setInterfaceDisplayName(translateUSBInterfaceName(usb_device));
    Log.i(TAG," created usb device " + getInterfaceDisplayName());
  }
  
  
  /**
   * Linear search over the product id list; true only for the ids in kv_usb_device_id_list.
   */
  public static boolean isHydraDevice(int deviceID) {
    for (int i = 0; i < kv_usb_device_id_list.length; i++) {
      if (deviceID == kv_usb_device_id_list[i]) return true;
    }
    return false;
  }
  
  private String translateUSBInterfaceName(UsbDevice usb_device) {
    if (kvaser_usb_device_map != null) {
      // SparseArray.get returns null for a product id that is not in the list, so an unknown
      // device gets a null display name. The fallback string is used only while the map has not
      // been built.
      return kvaser_usb_device_map.get(usb_device.getProductId());
    }
    return "unknown usb device";
  }

  public UsbDeviceConnection getUSBConnection() {
    return usb_connection;
  }

  public UsbInterface getUSBInterface() {
    return usb_interface;
  }

  public UsbEndpoint getInEndPoint() {
    return in_end_point;
  }

  public UsbEndpoint getOutEndPoint() {
    return out_end_point;
  }

  public UsbDevice getUSBDevice() {
    return usb_device;    
  }
  
  /**
   * Synchronized, so only one request waits at a time. wait(1000) releases this object's monitor
   * for up to one second. The returned value is whatever kv_reply_cmd holds afterwards: null if
   * nothing set it in that time, or if the wait was interrupted. The send itself may block for up
   * to 5 s before the wait begins.
   */
  synchronized KvaserCommand sendAndWaitReply(KvaserCommand cmd, int kv_reply_cmd_code) {
    try {
      kv_reply_cmd = null;
      waiting_for_reply = true;
      this.kv_reply_cmd_code = kv_reply_cmd_code;
      usb_connection.bulkTransfer(out_end_point, cmd.getCmdBuffer().array(), cmd.getCommandLen(), 5000);
      wait(1000);
      waiting_for_reply = false;
    } catch (InterruptedException e) {
      Log.d(TAG,"Hydra - interrupted " + e);
      kv_reply_cmd = null;
    }
    
    return kv_reply_cmd;
  }
  
  /**
   * Fire-and-forget write with a 1 s timeout. It reports success whenever at least one byte was
   * written, and false when there is no connection or nothing was written.
   */
  boolean send(KvaserCommand cmd) {
    int bytes_written = 0;
    if (usb_connection == null) return false;
    bytes_written = usb_connection.bulkTransfer(out_end_point, cmd.getCmdBuffer().array(), cmd.getCommandLen(), 1000);
    if (bytes_written > 0) {
      return true;
    }
    return false;
  }

  @Override
  protected void start() throws IOException {
    // The dispatch thread is restarted and its queue cleared on every call. The worker thread,
    // however, is created only while none exists, so a repeated start() leaves the running reader
    // in place.
    startDispatchThread();
    if (worker_thread != null)
      return;
    
    running = true;
    worker_thread = new Thread(this);
    worker_thread.setPriority(Thread.MAX_PRIORITY);
    worker_thread.start();
  }
  
  protected void stop() {
    stopDispatchThread();
    if (worker_thread == null) return;
    
    running = false;
    try {
      // The reader notices running == false at the latest after its 1 s receive timeout; the join
      // gives up after 3 s and drops the reference anyway.
      worker_thread.join(3000);
    } catch (InterruptedException e) {
      // ignore
    }
    worker_thread = null;
  }

  
  public void close() {
    // The threads are stopped before the interface is released and the connection closed, so the
    // reader does not keep using a closed connection.
    stop();
    
    if (usb_interface != null) {
      usb_connection.releaseInterface(usb_interface);
    }
    if (usb_connection != null) {
      usb_connection.close();
    }
    Log.i(TAG," closed usb device " + getInterfaceDisplayName());
  }

  @Override
  public void run() {
    Log.d(TAG," worker thread started");
    
    byte[] rx_buffer = new byte[MAX_PACKET_IN];
  
    int bytes_in = 0;
    
    try { android.os.Process.setThreadPriority(android.os.Process.myTid(),
                                               android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (Exception e) {
      Log.e(TAG,"Failed to set Thread priority on Kvaser USB reader thread " + e);
    }
    
    try {
      if (interface_event_listener != null)
        interface_event_listener.interfaceConnected(this);
    
      while(running) {
        // A negative result, such as a timeout with no data, skips the parse and loops back to
        // check running again.
        bytes_in = usb_connection.bulkTransfer(in_end_point, rx_buffer, MAX_PACKET_IN, 1000);  
        if ((running == false) || (bytes_in < 0)) continue;
        
        // Walks one transfer packet by packet, and only while a whole fixed-size header still fits
        // in the remaining bytes.
        for (int i = 0; i + KvaserHydraCommand.COMMAND_LEN <= bytes_in; ) { // make sure that we have at least one full packet header
          int packet_len = 0;
    
          // extended packets carry their length in bytes 4 and 5
          if ((rx_buffer[i] & 0xff) == KvaserCommand.CMD_EXTENDED) {
            // Little-endian 16-bit length. Byte 4 = 0x20 and byte 5 = 0x01 give 0x0120 = 288
            // bytes.
            packet_len = (((int)rx_buffer[i + 4]) & 0xff) | ((((int)rx_buffer[i + 5]) << 8) & 0xff00 );
          }
          else
            packet_len = KvaserHydraCommand.COMMAND_LEN;
          
          // drop the rest of the transfer if the length does not fit the received data
          if (packet_len <= 0 || packet_len > bytes_in - i) {
            Log.w(TAG, " invalid packet length " + packet_len + " at offset " + i + " of " + bytes_in);
            // A zero length or an overlong length stops the parse of this transfer, because no
            // later packet boundary can be trusted.
            break;
          }
          
          // The wrapped buffer shares rx_buffer, with position i and limit i + packet_len. The
          // next bulkTransfer overwrites that array.
          ByteBuffer bytebuffer = ByteBuffer.wrap(rx_buffer, i, packet_len);
          i += packet_len;
          
          handleIncommingData(bytebuffer, bytes_in);
        }
      }
  
      Log.d(TAG," worker thread finished");
    }
    catch (Exception e) {
      Log.w(TAG, " USB worker thread finished by an exception " + e.toString());
      e.printStackTrace();
    }
    // Runs whether the loop ended normally or through an exception, so listeners always get a
    // disconnect after the connect.
    if (interface_event_listener != null)
      interface_event_listener.interfaceDisconnected(this);
  }

  protected void startDispatchThread() {
    // Stopping first means a repeated call never leaves two dispatch threads taking from the same
    // queue.
    stopDispatchThread();
    rx_dispatch_thread_running = true;
    rx_dispatch_thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while(rx_dispatch_thread_running) {
          try {
            KvaserFiloUSBDevice.RxEvent rx_event = rx_dispatch_queue.take();
            // Frames are handed to channels on this thread, in the order they were queued.
            rx_event.channel.dispatch(rx_event.can_frame);
          } catch (InterruptedException e) {
          }
        }
      }
    });
    rx_dispatch_thread.start();
  }
  
  protected void stopDispatchThread() {
    if (rx_dispatch_thread == null) return;
    // Clearing the flag before the interrupt makes sure the take() that was woken does not loop
    // back into another wait.
    rx_dispatch_thread_running = false;
    rx_dispatch_thread.interrupt();
    try {
      rx_dispatch_thread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    rx_dispatch_thread = null;
    // Events still queued when the thread stops are dropped rather than kept for the next start.
    rx_dispatch_queue.clear();
  }
  
  /**
   * Pairs a received frame with the channel it is dispatched to.
   */
  static class RxEvent {
    KvaserChannel channel = null;
    CANFrame can_frame = null;
  }

}
