/*
 * Gives tests in other packages a way to build CAN frames, push them through a channel's dispatch,
 * and create a Kvaser interface that has channels but no I/O.
 */
package com.elvanex.canworks;

/**
 * Test side of the trigger tests: CAN frames, and a Kvaser interface with channels but no device
 * behind it (no licence either: busOn refuses). Frames reach a channel's listeners as the
 * interface's reader would hand them on.
 */
public class TriggerTestCAN {
	public static CANFrame frame(int id, int... bytes) {
		CANFrame frame = new CANFrame();
		// Ids go in unchanged, so an extended id must already carry bit 31.
		frame.id = id;
		frame.dlc = bytes.length;
		for (int i = 0; i < bytes.length; i++)
			frame.data[i] = (byte) bytes[i];
		return frame;
	}

	public static void dispatch(KvaserChannel channel, CANFrame frame) {
		// Tests in other packages reach the package-private dispatch only through this method.
		channel.dispatch(frame);
	}

	public static KvaserInterface deviceWithChannels(final long serial_number, int channel_count) {
		// Every hardware method is a no-op. send reports failure, replies and commands come back
		// null, and queue space is always free, so writes through these channels never wait.
		KvaserInterface device = new KvaserInterface() {
			public boolean isPluggedIn() { return true; }
			public boolean isActive() { return true; }
			public void close() { }
			protected void start() { }
			protected void stop() { }
			protected void writeImpl(int arbId, int id, boolean extended, int dlc, byte[] data, short flags) { }
			protected void writeSyncImpl(int arbId, int id, boolean extended, int dlc, byte[] data, short flags) { }
			protected void incrementTxQueueOccupied() { }
			protected void clearTxQueueOccupied() { }
			boolean send(KvaserCommand kv_command) { return false; }
			protected boolean isTxQueueSpaceAvailable() { return true; }
			KvaserCommand sendAndWaitReply(KvaserCommand cmd, int reply_code) { return null; }
			protected byte[] getUserData(int type, int index) { return null; }
			KvaserCommand createCommand(int kv_cmd_code, int channel_no, int desired_cmd_len) { return null; }
			KvaserCommand createCommand(int kv_cmd_code, int desired_cmd_len) { return null; }
		};
		// The card-info query is overridden to do nothing, so creating the info object sends no
		// command.
		device.kv_interface_info = new KvaserInterfaceInfo(device) {
			void retrieveCardInfo() { }
		};
		device.kv_interface_info.serial_number = serial_number;
		device.channel_list = new KvaserChannel[channel_count];
		for (int i = 0; i < channel_count; i++)
			device.channel_list[i] = new KvaserChannel(device, i);
		return device;
	}
}
