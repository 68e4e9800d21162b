/*
 * Turns incoming CAN frames into ISO 15765 messages for one node, and sends short messages out.
 * open() registers the channel as a listener on the CAN channel. Each received frame is parsed,
 * filtered by target address, and routed by frame type to a handler. A single frame goes straight
 * to the message listener. A first frame starts a reassembly in pending_transfer and is answered
 * with a Flow Control frame; consecutive frames then fill that transfer until the announced length
 * is reached and the whole message is dispatched. The mode set by setAddressMode decides the frame
 * layout, the CAN id translation and whether extended CAN ids are used.
 */
package com.elvanex.diagnos.iso15765;

import android.util.Log;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.CANListener;
import com.elvanex.canworks.Hex;
import com.elvanex.canworks.KvaserChannel;

import java.io.IOException;

public class ISO15765Channel implements CANListener {
	private static final String TAG = "ISO15765";
	private static final boolean DEBUG_TRAFFIC = false;
	
	/**
	 * State of one multi-frame reception: the buffer sized from the First Frame length, the count
	 * of filled bytes, the next expected sequence number, and the block size announced in the last
	 * Flow Control.
	 */
	class Transfer {
		static final int INVALID_STATE = -1;
		static final int WAITING_FOR_FC = 0;
		static final int RECEIVING_DATA = 1;
		
		ISO15765Address address;
		int total_msg_size;
		int current_msg_size;
		int packet_count;
		byte[] data;
		int state;
		int state_timeout_in_ms;
		int block_size;
		int separation_time;
		int next_packet_number;
		public Transfer( ISO15765Address address, int data_length ) {
			state = INVALID_STATE;
			state_timeout_in_ms = INVALID_STATE;
			this.address = address;
			this.total_msg_size = data_length;
			this.current_msg_size = 0;
			// The buffer has exactly the announced length, and handleCF trims frame payloads so it
			// never writes past the end.
			data = new byte[this.total_msg_size];
		}
	}
	
	/**
	 * Only one reassembly can be pending. A new First Frame drops the old one.
	 */
	private Transfer pending_transfer;

	/**
	 * NORMAL by default; setAddressMode keeps use_extended_can in step with this field.
	 */
	private int address_mode = ISO15765Address.NORMAL;
	private boolean use_extended_can = false;
	/**
	 * Frames are handled only when their target address equals this value, which defaults to the
	 * tester id.
	 */
	private int channel_node_address = ISO15765AddressMap.TESTER_ID;
	private KvaserChannel can_channel;
	private ISO15765MessageListener message_listener;
	
	public ISO15765Channel( KvaserChannel can_channel ) {
		pending_transfer = null;
		this.can_channel = can_channel;
	}
	
	public void open() {
		can_channel.registerCANListener(this);
	}
	
	public void close() {
		can_channel.unregisterCANListener(this);
	}
	
	public KvaserChannel getCanChannel() {
		return can_channel;
	}
	
	/**
	 * Only FIXED mode sends with 29-bit extended CAN ids; every other mode uses standard ids.
	 */
	public void setAddressMode( int address_mode ) {
		this.address_mode = address_mode;
		if( address_mode == ISO15765Address.FIXED ) use_extended_can = true;
		else use_extended_can = false;
	}

	public int getNodeAddress() {
		return channel_node_address;
	}
	
	public void setNodeAddress( int address ) {
		channel_node_address = address;
	}
	
	public synchronized void registerMessageListener( ISO15765MessageListener message_listener ) {
		this.message_listener = message_listener;
	}
	
	/**
	 * Returns null in EXTENDED or MIXED mode, which need the overload that takes an AE.
	 */
	public ISO15765Address makeAddress( int sa, int ta, int ta_type ) {
		if( address_mode == ISO15765Address.NORMAL || address_mode == ISO15765Address.FIXED ) {
			return new ISO15765Address( address_mode, sa, ta, ta_type );
		}
		Log.e(TAG, "Wrong address mode, missing AE");
		return null;
	}
	
	public ISO15765Address makeAddress( int sa, int ta, int ta_type, int ae ) {
		if( address_mode == ISO15765Address.EXTENDED || address_mode == ISO15765Address.MIXED ) {
			return new ISO15765Address( address_mode, sa, ta, ta_type, ae );
		}
		Log.e(TAG, "Wrong address mode, AE only available in EXTENDED or MIXED address mode");
		return null;
	}
	
	/**
	 * One PCI byte leaves room for 7 data bytes in a CAN frame, so longer data takes the
	 * multi-frame path.
	 */
	public void send( ISO15765Address address, byte[] data ) throws IOException {
		if( address_mode == ISO15765Address.NORMAL  ||
			address_mode == ISO15765Address.FIXED ) {
			if( data.length <= 7 ) {
				sendSingleFrame( address, data );
			} else {
				sendMultiFrame( address, data );
			}
		} else {	// EXTENDED, MIXED
			// The address extension byte leaves room for 6 payload bytes
			if( data.length <= 6 ) {
				sendSingleFrameAE( address, data );
			} else {
				sendMultiFrameAE( address, data );
			}
		}
	}

	private void sendSingleFrame( ISO15765Address address, byte[] data ) throws IOException {
		byte[] buffer = new byte[8];
	    // In the PCI byte, a high nibble of 0 marks a single frame and the low nibble holds the
	    // length. Example: 3 data bytes give 0x03, then the data, then four 0xff pad bytes.
	    buffer[0] = (byte)(0x00 | (data.length & 0x0f));
        for( int i = 0; i < data.length; i++ ) {
            buffer[i + 1] = data[i];
        }
        for( int i = data.length; i < 7; i++ ) {
            buffer[i + 1] = (byte)0xff;
        }
        // The id comes from the shared map in the current address mode, and all 8 bytes are always
        // written.
        long can_id = ISO15765AddressMap.instance().translateToCANId( address_mode, address.getSA(), address.getTA(), address.getTAType() );
		can_channel.write((int)can_id, use_extended_can, 8, buffer, (short)0);
	}
	
	private void sendSingleFrameAE( ISO15765Address address, byte[] data ) throws IOException {
		byte[] buffer = new byte[8];
	    // The AE byte comes first, so the PCI byte and the data each shift one place right and
	    // only 6 data bytes fit.
	    buffer[0] = (byte)address.getAE();
	    buffer[1] = (byte)(0x00 | (data.length & 0x0f));
        for( int i = 0; i < data.length; i++ ) {
            buffer[i + 2] = data[i];
        }
        for( int i = data.length; i < 6; i++ ) {
            buffer[i + 2] = (byte)0xff;
        }
        long can_id = ISO15765AddressMap.instance().translateToCANId( address_mode, address.getSA(), address.getTA(), address.getTAType() );
		can_channel.write((int)can_id, use_extended_can, 8, buffer, (short)0);
	}

	private void sendMultiFrame( ISO15765Address address, byte[] data ) {
		Log.e(TAG, "ISO15765 Muli-frame not implemented yet");
	}

	private void sendMultiFrameAE( ISO15765Address address, byte[] data ) {
		Log.e(TAG, "ISO15765 (AE) Muli-frame not implemented yet");
	}
	
	/**
	 * Sends a Flow Control frame back to the transfer's sender. It stores the announced block size
	 * in the transfer, where handleCF uses it to decide when to send the next one.
	 */
	private void sendCTS( Transfer transfer ) throws IOException {
		int msg_size = transfer.total_msg_size - transfer.current_msg_size;
		// Block size is 255 only when at least 1785 bytes remain; 100 remaining bytes gives
		// 100 / 7 = 14, so 0. After each full block handleCF sends the next Flow Control.
		transfer.block_size = (msg_size / 7) >= 255 ? 255 : 0;
		byte[] buffer = new byte[8];
		if( address_mode == ISO15765Address.NORMAL ||
			address_mode == ISO15765Address.FIXED ) {
			// Under ISO 15765, 0x30 means Flow Control, continue to send. The next byte is the
			// block size, and the separation time after it is 0.
			buffer[0] = (byte)0x30;
		    buffer[1] = (byte) transfer.block_size;
		    buffer[2] = 0x00;
		    buffer[3] = 0x00;
		    buffer[4] = 0;
		    buffer[5] = 0;
		    buffer[6] = 0;
		    buffer[7] = 0;
		} else if( address_mode == ISO15765Address.EXTENDED ) {
			// EXTENDED puts the transfer's SA first and MIXED puts its AE first; the Flow Control
			// fields then shift one byte to the right.
			buffer[0] = (byte)transfer.address.getSA();
			buffer[1] = (byte)0x30;
		    buffer[2] = (byte) transfer.block_size;
		    buffer[3] = 0x00;
		    buffer[4] = 0x00;
		    buffer[5] = 0;
		    buffer[6] = 0;
		    buffer[7] = 0;
		} else {	// MIXED
			buffer[0] = (byte)transfer.address.getAE();
			buffer[1] = (byte)0x30;
		    buffer[2] = (byte) transfer.block_size;
		    buffer[3] = 0x00;
		    buffer[4] = 0x00;
		    buffer[5] = 0;
		    buffer[6] = 0;
		    buffer[7] = 0;
		}
        
        // SA and TA are swapped so the frame goes back to the sender.
        long can_id = ISO15765AddressMap.instance().translateToCANId( address_mode, transfer.address.getTA(), transfer.address.getSA(), ISO15765Address.TARGET_PHYSICAL );
		can_channel.write((int)can_id, use_extended_can, 8, buffer, (short)0);
	}
	
	/**
	 * Also used on error paths, where the partly filled message is dropped, not dispatched.
	 * Always clears the pending transfer.
	 */
	private void finishTransfer( Transfer transfer ) {
		if( pending_transfer.current_msg_size >= pending_transfer.total_msg_size ) {
			// The message wraps the transfer's own data array.
			ISO15765Message message = new ISO15765Message( ISO15765Message.ASSEMBLED_FRAME, pending_transfer.address, pending_transfer.data );
			Log.d(TAG, "Multi-Frame data " + Hex.encodeHex(message.getData()));
			dispatch( message );
		}
		pending_transfer = null;
	}
	
	/**
	 * Relabels the frame as ASSEMBLED_FRAME, so listeners see one type for both single-frame and
	 * reassembled messages.
	 */
	private void handleSF( ISO15765Message message ) {
		message.pci = ISO15765Message.ASSEMBLED_FRAME;
		dispatch( message );
	}
	
	private void handleFF( ISO15765Message message ) throws IOException {
		// The old, incomplete transfer is dropped.
		if( pending_transfer != null ) {
			Log.e(TAG, "First-Frame received. A transfer is currently pending");
			finishTransfer( pending_transfer );
		}
		// Example in NORMAL mode: a First Frame announcing 20 bytes carries 6 of them, so the
		// transfer starts at 6 of 20 and expects sequence number 1 next.
		Transfer target = new Transfer( message.getAddress(), message.getLengthField() );
		target.state = Transfer.RECEIVING_DATA;
		target.next_packet_number = 1;
		target.current_msg_size = message.getData().length;
		System.arraycopy( message.getData(), 0, target.data, 0, target.current_msg_size );

		// Send FlowControl packet
		sendCTS( target );

		// The transfer is stored only after the Flow Control write succeeds; if that write throws,
		// no transfer is pending.
		pending_transfer = target;
	}
	
	private void handleCF( ISO15765Message message ) throws IOException {
		if( pending_transfer == null ) {
			Log.e(TAG, "Consecutive-Frame received, but no pending transfer");
			return;
		}
		if( pending_transfer.state != Transfer.RECEIVING_DATA ) {
			Log.e(TAG, "Consecutive-Frame received, wrong state");
			finishTransfer( pending_transfer );
			return;
		}
		byte[] data = message.getData();  
		// The low nibble of the Consecutive Frame's PCI byte is its sequence number.
		int packet_number = data[0] & 0xf;
		if( pending_transfer.next_packet_number != packet_number ) {
			Log.e(TAG, "Consecutive-Frame received, wrong seq-nr " + pending_transfer.next_packet_number + " expected, got " + packet_number );
			finishTransfer( pending_transfer );
			return;
		}
		// Sequence numbers wrap from 15 to 0, because only four bits are compared.
		pending_transfer.next_packet_number = ((packet_number + 1) & 0xf);
		pending_transfer.packet_count++;
		
		// data[0] is the PCI byte, so each frame brings up to 7 bytes (6 after an AE byte). Bytes
		// past the announced length are padding and are cut off. Continuing the example, two
		// frames of 7 bytes take the count from 6 to 13 to 20, and the second one completes the
		// message.
		int data_size = data.length - 1;
		int remaining_data_length = pending_transfer.total_msg_size - pending_transfer.current_msg_size;
		if( data_size > remaining_data_length ) data_size = remaining_data_length;
		System.arraycopy( data, 1, pending_transfer.data, pending_transfer.current_msg_size, data_size );
		pending_transfer.current_msg_size += data_size;
		
		if( pending_transfer.current_msg_size >= pending_transfer.total_msg_size ) {
			finishTransfer( pending_transfer );
		} else if( pending_transfer.block_size != 0 && pending_transfer.packet_count % pending_transfer.block_size == 0 ) {
			sendCTS( pending_transfer );
		}
	}
	
	private void handleFC( ISO15765Message message ) {
		Log.e(TAG, "ISO15765 - FlowControl handler not implemented yet");
	}

	/**
	 * The listener is read under the channel's lock but called outside it, so the callback runs
	 * without holding that lock.
	 */
	private void dispatch( ISO15765Message message ) {
		ISO15765MessageListener listener;
		synchronized(this) {
			listener = message_listener;
		}
		if( listener != null ) {
			listener.messageReceived( message );
		}
	}
	
	@Override
	public void canFrameReceived(CANFrame frame) {
		// Frames with either flag bit in 0xc0 set are dropped before parsing.
		if( (frame.getFlags() & 0xc0) != 0 ) return;
		
		// The parser leaves the address null when the PCI nibble is invalid or the CAN id has no
		// address. A single frame with a length that is too long keeps its address but gets
		// INVALID_FRAME, so it reaches the default branch.
		ISO15765Message message = new ISO15765Message(address_mode, frame);
		ISO15765Address addr = message.getAddress();
		if( addr == null ) {	// Could not parse message for related addresses
			return;
		}
		// Functional requests to the broadcast id are dropped too, unless the node address is set
		// to that id.
		if( addr.getTA() != channel_node_address ) return;
		try {
			switch( message.getPCI() ) {
			case ISO15765Message.SINGLE_FRAME:
				handleSF( message );
				break;
			case ISO15765Message.FIRST_FRAME:
				handleFF( message );
				break;
			case ISO15765Message.CONSECUTIVE_FRAME:
				handleCF( message );
				break;
			case ISO15765Message.FLOW_CONTROL_FRAME:
				handleFC( message );
				break;
			default:
				Log.e(TAG, "ISO15765: Invalid PCI on CAN frame");
				break;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
}
