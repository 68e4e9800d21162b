/*
 * Service 8 on an ECU node. It sends only the page byte when requesting PID definitions and
 * describes every PID with unknown_pid_descriptor.
 */
package com.elvanex.diagnos;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

public class Service08 extends DiagnosService {
	public Service08(ECUNode ecu_node) {
		super(ecu_node, 8);
	}

	@Override
	ISO15765Message requestPIDDefinitions(int page) throws IOException {
		byte[] data = new byte[1];
		data[0] = (byte)page;
		return ecu_node.connection.requestResponse(ecu_node.getNodeID(), getSID(), data);
	}

	@Override
	PIDDescriptor getPIDDescriptor(int pid_id) {
		return unknown_pid_descriptor;
	}
}
