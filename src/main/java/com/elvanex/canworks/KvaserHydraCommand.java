/*
 * Wraps a fixed 32-byte command. Byte 0 holds the command number, byte 1 holds the destination HE
 * in its low six bits, the short at offset 2 holds a 12-bit transaction id, and the payload starts
 * at offset 4.
 */
package com.elvanex.canworks;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KvaserHydraCommand extends KvaserCommand {
	public static final int DYNAMIC_HE=0;
	public static final int ROUTER_HE=0;
	public static final int BROADCAST_HE=15;
	public static final int BROADCAST_DEBUG_HE=31;
	public static final int BROADCAST_ERROR_HE=47;
	public static final int ILLEGAL_HE=62;
	
	public static final int COMMAND_LEN = 32;
	
	KvaserHydraCommand(ByteBuffer buf) {
		super(buf);
		((Buffer) buf).position(4);
	}

	// by default we use little endian
	public KvaserHydraCommand(int command_no,int he,int tid) {
		super(ByteBuffer.allocate(3*1024));
		cmd_buffer.order(ByteOrder.LITTLE_ENDIAN);
		cmd_buffer.put((byte)(command_no & 0xff));
		cmd_buffer.put((byte)(he & 0x3f));
		cmd_buffer.putShort((short)(tid & 4095));
	}
	
	
	int getCommandNo() {
		return cmd_buffer.get(0) & 0xff;
	}
	
	int getTransactionId() {
		return cmd_buffer.getShort(2) & 4095;
	}

	int getDestHE() {
		return cmd_buffer.getShort(1) & 0x3f;
	}

	/**
	 * The 6-bit source HE is split: its low four bits are the top nibble of the short at 2, and
	 * its high two bits are the top two bits of byte 1.
	 */
	int getSrcHE() {
		return ((cmd_buffer.getShort(2) & 0xf000) >> 12) | 
			   ((cmd_buffer.get(1) & 0xc0) >> 2) ;
	}

	
	@Override
	int getCommandLen() {
		return COMMAND_LEN ; //  hydra command always has 32 bytes
	}

	
}
