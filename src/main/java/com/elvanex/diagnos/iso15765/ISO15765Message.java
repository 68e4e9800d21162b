/*
 * Parses one CAN frame into its ISO 15765 frame type, address, length and payload, or wraps an
 * assembled payload. In EXTENDED and MIXED modes an AE byte is read first. The address is resolved
 * through the shared map, and any failure sets pci to INVALID_FRAME.
 */
package com.elvanex.diagnos.iso15765;

import com.elvanex.canworks.CANFrame;

@SuppressWarnings("WeakerAccess")
public class ISO15765Message {
	public static final int INVALID_FRAME = -1;
	public static final int SINGLE_FRAME = 0;
	public static final int FIRST_FRAME = 1;
	public static final int CONSECUTIVE_FRAME = 2;
	public static final int FLOW_CONTROL_FRAME = 3;
	public static final int ASSEMBLED_FRAME = 4;
	
	private ISO15765Address address;
	/**
	 * Package-private so the channel can relabel a single frame as assembled.
	 */
	int pci = INVALID_FRAME;
	private int length_field = 0;
	private byte[] data;

	public ISO15765Message( int address_mode, CANFrame frame ) {
		int address_extension = 0;
		int data_start = 0;
		if( address_mode != ISO15765Address.NORMAL && address_mode != ISO15765Address.FIXED ) {
			address_extension = frame.getData()[0] & 0xff;
			data_start = 1;
		}
		pci = (frame.getData()[data_start] & 0xf0) >> 4;
		if( pci > FLOW_CONTROL_FRAME ) {
			pci = INVALID_FRAME;
			return;
		}
		ISO15765AddressMap.AddressEntry address_entry = ISO15765AddressMap.instance().translateToAddress( address_mode, frame.getId(), address_extension );
		if( address_entry == null ) {
			pci = INVALID_FRAME;
			return;
		}
		address = new ISO15765Address( address_mode, address_entry.sa, address_entry.ta, address_entry.ta_type );
		switch( pci ) {
		case SINGLE_FRAME:
			length_field = frame.getData()[data_start] & 0x0f;
			// A single frame holds at most 7 data bytes, or 6 after an AE byte.
			if( length_field > 7 - data_start ) {
				pci = INVALID_FRAME;
				return;
			}
			data = new byte[length_field];
			System.arraycopy(frame.getData(), data_start + 1, data, 0, data.length);
			break;
		case FIRST_FRAME:
			// 12-bit length built from the PCI low nibble and the next byte; for example, 0x10
			// 0x14 gives 20.
			length_field = ((frame.getData()[data_start] & 0x0f) << 8) | (frame.getData()[data_start + 1] & 0xff);
			// A first frame carries 6 data bytes, or 5 after an AE byte.
			data = new byte[8 - data_start - 2];
			System.arraycopy(frame.getData(), data_start + 2, data, 0, data.length);
			break;
		case CONSECUTIVE_FRAME:
		case FLOW_CONTROL_FRAME:
			// Consecutive Frame and Flow Control payloads keep their PCI byte at index 0, which
			// handleCF reads for the sequence number.
			data = new byte[8 - data_start];
			System.arraycopy(frame.getData(), data_start, data, 0, data.length);
			length_field = data.length;
			break;
		}
	}
	
	public ISO15765Message( int pci, ISO15765Address address, byte[] data ) {
		this.pci = pci;
		this.address = address;
		this.data = data;
		this.length_field = data.length;
	}
	
	public int getPCI() { return pci; }
	
	public ISO15765Address getAddress() { return address; }
	
	public byte[] getData() { return data; }
	
	public int getLengthField() {	return length_field; }
}
