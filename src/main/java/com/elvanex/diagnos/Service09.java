/*
 * Service 9 on an ECU node. PID definitions are requested with the page byte plus a zero byte, and
 * every PID is described by unknown_pid_descriptor.
 */
package com.elvanex.diagnos;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

public class Service09 extends DiagnosService {
	public Service09(ECUNode ecu_node) {
		super(ecu_node, 9);
	}

	@Override
	ISO15765Message requestPIDDefinitions(int page) throws IOException {
		byte[] data = new byte[2];
		data[0] = (byte)page;
		data[1] = 0x00;
		return ecu_node.connection.requestResponse(ecu_node.getNodeID(), getSID(), data);
	}

	@Override
	PIDDescriptor getPIDDescriptor(int pid_id) {
		return unknown_pid_descriptor;
	}
}
