/*
 * Command frame for Filo devices: byte 0 holds the length, byte 1 the command number and byte 2
 * the transaction id.
 */
package com.elvanex.canworks;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KvaserFiloCommand extends KvaserCommand
{
	/**
	 * Wraps an existing frame and moves past the two header bytes; the frame keeps its own byte
	 * order.
	 */
	KvaserFiloCommand(ByteBuffer cmd_buffer) {
		super(cmd_buffer);
		((Buffer) cmd_buffer).position(2);
	}
	
	/**
	 * Length is kept to 8 bits: a data_length of 4 writes 6, and 300 writes 302 & 0xff = 46. Later
	 * puts append after the header.
	 */
	public KvaserFiloCommand(int cmd_no,int data_length)
	{
		super(ByteBuffer.allocate(1024 * 3));
		cmd_buffer.order(ByteOrder.LITTLE_ENDIAN);	
		
		// Initialize command
		cmd_buffer.put((byte)((data_length + 2)&0xff));
		cmd_buffer.put((byte)(cmd_no&0xff));
	}

	@Override
	int getCommandLen()
	{
		return 0xff & cmd_buffer.get(0);
	}
	
	
	@Override
	int getCommandNo()
	{
		return 0xff & cmd_buffer.get(1);
	}
	
	
	@Override
	int getTransactionId()
	{
		return 0xff & cmd_buffer.get(2);
	}
}
