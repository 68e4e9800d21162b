/*
 * Base type for a connected CAN interface. It holds the channel array, the interface info object
 * and the listener, and provides reference-counted opening and closing, which turns on subclass
 * start() and stop(). The first openDevice call starts the device and runs the license check; the
 * matching last closeDevice call stops it. A slew-limited drift correction value is kept for
 * timestamp use by subclasses. Concrete devices supply the transport: sending, request/reply,
 * command creation and user data access.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.io.IOException;

public abstract class KvaserInterface {


  private static final String TAG = "KvaserInterface";
  private String interface_name;
  private String interface_display_name;
  protected KvaserChannel[] channel_list;

  /**
   * Size of the receive buffer used by the reader thread; a single transfer is read into at most
   * this many bytes.
   */
  static final int MAX_PACKET_IN = 3072; 
  static final int MAX_PACKET_OUT = 3072; 
  long last_drft_adjust_in_ns = 0; 
  protected long drift_time_in_us = 0; 
  
  protected KvaserInterfaceInfo kv_interface_info = null;

  protected boolean tx_overflow_error = false;
  /**
   * Counts openDevice calls not yet matched by closeDevice; guarded by this object's monitor.
   */
  protected int open_device_ref_count = 0; 
  protected KvaserInterfaceEventListener interface_event_listener = null;

  public String getInterfaceName() {
    return interface_name;
  }

  public String getInterfaceDisplayName() {
    return interface_display_name;
  }

  public void setInterfaceName(String interface_name) {
    this.interface_name = interface_name;
  }
  
  public void setInterfaceDisplayName(String display_name) {
    interface_display_name = display_name;
  }

  abstract public boolean isPluggedIn();

  abstract public boolean isActive();

  abstract public void close();

  public KvaserInterfaceInfo getInterfaceInfo() {
    return kv_interface_info;
  }

  public long getSerialNumber() {
    // Requires kv_interface_info to be set, which concrete constructors do before returning.
    return kv_interface_info.getSerialNumber();
  }

  /**
   * Set listener for interface events, like opening and closing of a specific USB
   * interface. If there is already a listener set, it gets replaced by the
   * given listener.
   * 
   * @param listener the listener to listen for interface events
   */
  public void setInterfaceEventListener(final KvaserInterfaceEventListener listener) {
    interface_event_listener = listener;
  }

  public String getFWVersionString() {
    return kv_interface_info.getFWVersionString();
  }

  /**
   * Check if the device carries a valid license, either by its EAN or by a
   * license marker stored in the user data on the card.
   * 
   * The result is held as a static value in the Kvaser driver and is
   * shared by all Kvaser cards you connect.
   * 
   * @return true, if a valid license has been found
   */
  public boolean checkElvanexLicense() {
    // Two ways to validate: the device EAN matching a fixed string, or a fixed four-byte marker in
    // the user data. Either sets a static flag in KvaserDriver that is never cleared here. Once
    // any interface passes, later calls on every interface return true.
    if (kv_interface_info != null) {
      String zr_ean_string = "73-30130-00634-8";
      String dev_ean_string = kv_interface_info.getEANString();
      Log.d(TAG, "***** EAN string " + kv_interface_info.getEANString());
      if (dev_ean_string.equals(zr_ean_string)) {
        KvaserDriver.is_elvanex_license_valid = true;
        return true;
      }
    }

    // Only reached when the EAN did not match or the info object is missing. A null result means
    // the marker cannot be checked, so the earlier shared result is returned.
    byte[] userdata = getUserData(105, 1);
    if (userdata == null) {
      return KvaserDriver.is_elvanex_license_valid;
    }

    // bytes 4 to 7 of the user data hold the license marker
    int license_candidate_index = (((int)userdata[4]) & 0xff);
    int license_candidate2_index = (((int)userdata[5]) & 0xff); 
    int license_candidate3_index = (((int)userdata[6]) & 0xff); 
    int license_candidate4_index = (((int)userdata[7]) & 0xff); 

    if (   (license_candidate_index == 0xff) 
        && (license_candidate2_index == 0x55) 
        && (license_candidate3_index == 0xCC) 
        && (license_candidate4_index == 0x01) 
        ) {
      Log.i(TAG, "******* ACMEWORKS License is Valid, Halleluja");
      KvaserDriver.is_elvanex_license_valid = true;
      return true;
    } 
    
    return KvaserDriver.is_elvanex_license_valid;
  }

  public int getChannelCount() {
    return channel_list.length;
  }

  /**
   * The index must lie between 0 and getChannelCount() - 1; otherwise the array access throws.
   */
  public KvaserChannel getChannel(int index) {
    return channel_list[index];
  }

  /**
   * Moves drift_time_in_us toward the measured drift by at most 100 us per accepted call. Calls
   * within 5 s of the last accepted one are ignored. For example, with the current value 0 and a
   * measured value of 250, diff = -250 and the step is capped at 100, so the value becomes 100.
   */
  public void adjustDriftTimeInUs(long measured_clock_drift_in_us) {
    if ((System.nanoTime() - last_drft_adjust_in_ns) < 5000000000L) {
      Log.w(TAG, "*** drift adjust only allowed 2 times per second");
      return;
    }
    last_drft_adjust_in_ns = System.nanoTime();
    
    long diff = drift_time_in_us - measured_clock_drift_in_us;
    long abs_diff = Math.abs(diff);
    abs_diff = Math.min(abs_diff, 100); // we try to keep the maxiumum adjustment between -100 and + 100 microsencods (ie 0.0001 second)

    if (diff > 0 ) {
      drift_time_in_us -= abs_diff;
    }
    else {
      drift_time_in_us += abs_diff;
    }
  }
  
  
  protected void openDevice() throws IOException {
    boolean start = false;
    
    synchronized(this) {
      // The counter is read and incremented under the lock, so only one of several concurrent
      // openers sees 0 and starts the device.
      if (open_device_ref_count == 0) start = true;
      open_device_ref_count++;
    }
    Log.i(TAG, "Open device " + open_device_ref_count + " start " + start);
    
    if (start) {
      try {
        start();
      } catch (Exception ex) {
        synchronized(this) {
          // Rolls the count back so that a later open tries start() again; a non-IO failure is
          // wrapped so that callers handle only IOException.
          open_device_ref_count--;
        }
        if (ex instanceof IOException)
          throw (IOException)ex;
        else
          throw new IOException("Error opening device:" + ex.getMessage(), ex);
        }
      Log.d(TAG,"Check acmeworks license");
      checkElvanexLicense();
    }
    // The listener is notified on every successful open, not only the first one.
    if (interface_event_listener != null)
      interface_event_listener.interfaceOpened(this);
  }

  protected void closeDevice() {
    boolean stop = false;
    
    synchronized(this) {
      // An unmatched close leaves the count at 0 and returns without notifying the listener.
      if(open_device_ref_count < 1) {
        Log.e(TAG, "close() called without an matching open() call");
         return;
      } else {
        open_device_ref_count--;
        if (open_device_ref_count == 0) {
          stop = true;
        }
      }
    }
    Log.i(TAG, "Stop device " + open_device_ref_count + " stop " + stop);

    if (stop) {
      // The device is stopped only when the last open reference goes away.
      stop();
    }
    if (interface_event_listener != null)
      interface_event_listener.interfaceClosed(this);
  }


  protected abstract void start() throws IOException;

  protected abstract void stop();

  protected abstract void writeImpl(int arbId, int id, boolean extended, int dlc, byte[] data, short flags) 
      throws IOException;

  protected abstract void writeSyncImpl(int arbId, int id, boolean extended, int dlc, byte[] data, short flags) 
      throws IOException;
  
  protected abstract void incrementTxQueueOccupied();

  protected abstract void clearTxQueueOccupied();

  abstract boolean send(KvaserCommand kv_command);
  
  protected void setDiscoverFirmvareVersion(int major, int minor, int build) {
  }

  protected abstract boolean isTxQueueSpaceAvailable();
  
  abstract KvaserCommand sendAndWaitReply(KvaserCommand cmd, int reply_code);
  
  protected long getDeviceClockInUs() {
    // The default of -1 means that no device clock is available unless a subclass overrides this
    // method.
    return -1;  
  }
  
  protected abstract byte[] getUserData(int type, int index); 
  
  abstract KvaserCommand createCommand(int kv_cmd_code, int channel_no, int desired_cmd_len); 

  abstract KvaserCommand createCommand(int kv_cmd_code, int desired_cmd_len); 

}
