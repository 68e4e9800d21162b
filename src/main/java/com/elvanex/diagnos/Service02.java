/*
 * Service 2 on an ECU node. PID definitions are requested with the page byte plus a zero byte, and
 * PIDs reuse Service01's descriptor table, falling back to unknown_pid_descriptor.
 */
package com.elvanex.diagnos;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

public class Service02 extends DiagnosService {

	public Service02(ECUNode ecu_node) {
		super(ecu_node, 2);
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
		PIDDescriptor res = Service01.pid_name_map.get(pid_id);
		if (res == null)
			return unknown_pid_descriptor;
		return res;
	}
}
