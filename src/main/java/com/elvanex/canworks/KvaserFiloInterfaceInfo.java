/*
 * Fills in the interface info by querying the device at construction time, so the device must
 * already answer commands when this is created. A software info request supplies the option bits,
 * firmware version and tx limit. A card info request then supplies the channel count and
 * identification values.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.nio.ByteBuffer;

public class KvaserFiloInterfaceInfo extends KvaserInterfaceInfo {
	private static final String TAG = "kvFiloInterfaceInfo ";

	public KvaserFiloInterfaceInfo(KvaserInterface iface) {
		super(iface);
		retrieveCardInfo();
	}

	@Override
	void retrieveCardInfo() {
		Log.i(TAG, "start loading interface information ");
		
		// retrieve sw info (request 38, response 39)
		
		KvaserCommand cmd = kv_device.createCommand(38, 2);
		// The command number is repeated as the first payload byte, followed by a zero byte.
		cmd.getCmdBuffer().put((byte) 38);
		cmd.getCmdBuffer().put((byte) 0);
		KvaserCommand retval = kv_device.sendAndWaitReply(cmd, 39);
		if (retval == null) {
			Log.w(TAG, "failed to load interface information");
			return;
		}
		ByteBuffer buffer = retval.getCmdBuffer();
		buffer.position(4);
		sw_options = buffer.getInt();
		fw_version = buffer.getInt();
		max_outstanding_tx = buffer.getShort();
		// The version word splits as top byte major, next byte minor and low 16 bits build.
		firmware_version_major = (fw_version >> 24) & 0xff;
		firmware_version_minor = (fw_version >> 16) & 0xff;
		firmware_version_build = fw_version & 0xffff;
		
                            
		// Option bits 0x60 pick the timer frequency: 0 gives 16, 0x40 gives 24 and 0x20 gives 32.
		// A value of 0x60 leaves hires_timer_freq as it was.
		if ((sw_options & 0x60) == 0) {
			hires_timer_freq = 16;
		}
		if ((sw_options & 0x60) == 0x40) {
			hires_timer_freq = 24;
		}
		if ((sw_options & 0x60) == 0x20) {
			hires_timer_freq = 32;
		}
		
		// retrieve hw info (request 34, response 35)
		
		KvaserCommand cmd_card_info = kv_device.createCommand(34, 2);
		cmd_card_info.getCmdBuffer().put((byte) 34);
		cmd_card_info.getCmdBuffer().put((byte) 0);
		KvaserCommand retval_cmd = kv_device.sendAndWaitReply(cmd_card_info, 35);
		// If either request fails, the fields not yet read keep their previous values.
		if (retval_cmd == null) {
			Log.w(TAG, "failed to receive interface information");
			return;
		}
		ByteBuffer card_info = retval_cmd.getCmdBuffer();
		card_info.position(3);
		channel_count = card_info.get() & 0xff;
	    serial_number = card_info.getInt() & 0xffffffffL;
	    // These four bytes are skipped without being stored.
	    card_info.getInt();

	    clock_resolution = card_info.getInt() & 0xffffffffL; 
	    mfg_date = card_info.getInt() & 0xffffffffL;
	    ean = card_info.getLong();

		Log.i(TAG, "succeeded to load interface information for device ");

	}
}
