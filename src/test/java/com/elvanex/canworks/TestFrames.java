package com.elvanex.canworks;

/** Builds received CAN frames for tests outside this package (CANFrame's fields are package-private). */
public class TestFrames {
	/** A frame as an interface parses it; bit 31 of id marks an extended id. */
	public static CANFrame frame(int id, long time_stamp_in_us, int... data) {
		CANFrame frame = new CANFrame();
		frame.id = id;
		frame.time_stamp_in_us = time_stamp_in_us;
		frame.dlc = data.length;
		for (int i = 0; i < data.length; i++)
			frame.data[i] = (byte) data[i];
		return frame;
	}
}
