/*
 * Asks a connected device for its chip state, firmware and card data through a series of
 * command/reply exchanges, and stores the parsed values in the fields inherited from
 * KvaserInterfaceInfo. The constructor runs retrieveCardInfo as soon as the base constructor has
 * set kv_device, so the values are loaded before the object is handed out. Each step sends one
 * command through sendAndWaitReply and reads the reply buffer at fixed offsets. A missing reply to
 * any of the last three requests ends the sequence there, and the fields not yet read keep their
 * defaults.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class KvaserHydraInterfaceInfo extends KvaserInterfaceInfo {

  private static final String TAG = "kvHydraInterfaceInfo "; 

  public KvaserHydraInterfaceInfo(KvaserInterface kv_interface) {
    super(kv_interface);
    retrieveCardInfo();
  }
  
  void retrieveCardInfo() {
    // get information about the card
    KvaserCommand card_info_cmd = 
        kv_device.createCommand(32,0); 
    
    // The reply to this first request is only checked for null and is never parsed; a missing
    // reply is logged, and the sequence carries on.
    KvaserCommand card_info_reply = kv_device.sendAndWaitReply(card_info_cmd, 35);
    if (card_info_reply == null) {
      Log.w(TAG,"failed to get card info");
    }
    
    Log.i(TAG,"start loading interface information ");
    KvaserCommand cmd_start_chip_state = 
        kv_device.createCommand(38,0); 
    // Returning at this point leaves max_outstanding_tx at 0 and channel_count at 0, so the owning
    // device builds no channels.
    KvaserCommand cmd_chip_state_event = kv_device.sendAndWaitReply(cmd_start_chip_state, 39);
    
    if (cmd_chip_state_event == null) {
      Log.w(TAG,"failed to load interface information");
      return;
    }
    
    ByteBuffer chip_state_buffer = cmd_chip_state_event.getCmdBuffer();
    ((Buffer) chip_state_buffer).position(12);
    // This is a signed 16-bit read, so a raw value above 0x7FFF comes out negative.
    max_outstanding_tx = chip_state_buffer.getShort();
    Log.i(TAG,"max_outstanding_tx " + max_outstanding_tx);
    
    KvaserCommand get_firm_ware_info_cmd = 
        kv_device.createCommand(202,0); 
    // Writes one zero byte at the command buffer's current position, adding it to the request.
    get_firm_ware_info_cmd.getCmdBuffer().put((byte)0);
    
    KvaserCommand fware_info_reply = kv_device.sendAndWaitReply(get_firm_ware_info_cmd, 203);
    if (fware_info_reply == null) {
      Log.w(TAG,"failed to load interface firmware information");
      return;
    }
    
    ByteBuffer firmware_info_buffer = fware_info_reply.getCmdBuffer();
    ((Buffer) firmware_info_buffer).position(4);

    sw_options = firmware_info_buffer.getInt(); 
    fw_version = firmware_info_buffer.getInt();
    // The shift binds tighter than the mask. For fw_version 0x0305002A, major = 3, minor = 5 and
    // build = 0x002A = 42.
    firmware_version_major = fw_version >> 24 & 0xff;
    firmware_version_minor = fw_version >> 16 & 0xff;
    firmware_version_build = fw_version & 0xffff;

    // Only bits 5 and 6 of the options select the clock. For sw_options 0x25, masking with 0x60
    // gives 0x20, which selects 80.
    if ((sw_options & KvaserInterfaceInfo.SWOPTION_CPU_FQ_MASK) == KvaserInterfaceInfo.SWOPTION_HYDRA_80_MHZ_CLK) {
      hires_timer_freq = 80;
    }
    else if ((sw_options & KvaserInterfaceInfo.SWOPTION_CPU_FQ_MASK) == KvaserInterfaceInfo.SWOPTION_HYDRA_24_MHZ_CLK) {
      hires_timer_freq = 24;
    }
    else if ((sw_options & KvaserInterfaceInfo.SWOPTION_CPU_FQ_MASK) == KvaserInterfaceInfo.SWOPTION_HYDRA_1MHZ_CLK) {
      hires_timer_freq = 1;
    }
    else {
      // An unrecognised code falls back to 1, the same value as the 1 MHz option.
      hires_timer_freq = 1;
      Log.d(TAG,"Warning - unknown CPU frequency, defaulting to 1Mhz");
    }
    
    Log.d(TAG,"HiRes timer freq " + hires_timer_freq + "Mhz");
    Log.d(TAG,"firmware: " + firmware_version_major + "." + firmware_version_minor + "." + firmware_version_build);
      
    KvaserCommand card_info_cmd_reply_cmd = kv_device.createCommand(34, 2); 

      
    KvaserCommand card_info_reply_reply = kv_device.sendAndWaitReply(card_info_cmd_reply_cmd, 35);
    if (card_info_reply_reply == null) {
      Log.w(TAG,"failed to receive interface card information");
      return;
    }
    ByteBuffer card_info_buffer = card_info_reply_reply.getCmdBuffer();
    ((Buffer) card_info_buffer).position(4);
    // Masking with 0xFFFFFFFFL reads each 32-bit field as unsigned, so 0xFFFFFFFE becomes
    // 4294967294 instead of -2.
    serial_number = card_info_buffer.getInt() & 0xFFFFFFFFL;
    clock_resolution = card_info_buffer.getInt() & 0xFFFFFFFFL;
    mfg_date = card_info_buffer.getInt() & 0xFFFFFFFFL;
    ean = card_info_buffer.getLong();
    // These four bytes sit between the EAN and the channel count and are read only to advance the
    // position.
    card_info_buffer.get();
    card_info_buffer.get();
    card_info_buffer.get();
    card_info_buffer.get();
    // Read as an unsigned byte, 0 to 255. This value sets the size of the owner's channel array.
    channel_count = card_info_buffer.get() & 0xff;
    Log.d(TAG,"channel count: " + channel_count + " clock_resolution " + clock_resolution);
    
    Log.i(TAG,"succeeded to load interface information for device ");
  }

}
