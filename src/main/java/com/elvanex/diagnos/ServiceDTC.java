/*
 * Reads trouble codes through a service ID chosen by the caller; it keeps no PID table, so both
 * PID hooks return null.
 */
package com.elvanex.diagnos;

import android.util.Log;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

public class ServiceDTC extends DiagnosService {
	private final static String TAG = "SvcDTC";

	public ServiceDTC(ECUNode ecu_node, int sid) {
		super(ecu_node, sid);
	}

	@Override
	PIDDescriptor getPIDDescriptor(int pid_id) {
		return null;
	}

	@Override
	ISO15765Message requestPIDDefinitions(int page) throws IOException {
		return null;
	}
	
	
	/**
	 * Sends the bare SID, then reads byte 1 as the code count and builds one DTC from each
	 * following byte pair. The length must cover them all, so 3 codes need at least 8 bytes. Byte
	 * 0 is skipped.
	 */
	DTC[] readAllDTC() throws IOException {
		int service_id = this.getSID();
		ISO15765Message response = ecu_node.connection.requestResponse(ecu_node.getNodeID(), service_id, null);
		if (response == null)
			return null;
		
		byte[] data = response.getData();
		if (data.length < 2) {
			Log.e(TAG, "Error response has an invalid length");
			return null;
		}
		
		int no_of_dtc = data[1] & 0xFF;
		if (data.length < 2 + no_of_dtc * 2) {
			Log.e(TAG, "Error response length is too short, reported DTC codes does not fit");
			return null;
		}
		
		DTC[] dtc_list = new DTC[no_of_dtc];
		for(int i = 0; i < no_of_dtc; i ++) {
			dtc_list[i] = new DTC(data[2 + i * 2], data[3 + i * 2]);
		}
		
		return dtc_list;
	} 
	
	
}
