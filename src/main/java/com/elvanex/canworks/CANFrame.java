package com.elvanex.canworks;

/**
 * One CAN frame as the interfaces parse it. Bit 31 of id marks an extended (29-bit) identifier.
 */
public class CANFrame {
	short flags;
	int channel;
	long time_stamp_in_us;
	long application_time_stamp;
	int dlc;
	int id;
	byte[] data = new byte[8];
	KvaserChannel kvaser_channel;

	public int getId() { return id; }
	public int getDLC() { return dlc; }
	public short getFlags() { return flags; }
	public byte[] getData() { return data; }
	public long getTimeStampInUs() { return time_stamp_in_us; }
	public long getApplicationTimeStamp() { return application_time_stamp; }
	public void setApplicationTimeStamp(long time_stamp) { application_time_stamp = time_stamp; }
	public boolean isExtended() { return (id & 0x80000000) != 0; }
}
