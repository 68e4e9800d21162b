/*
 * Speaks an addressed command protocol in which each channel sits behind an HE number.
 * createCommand stamps each command with a rising transaction id. handleIncommingData parses a
 * received packet, updates state, and stores and signals any awaited reply. mapChannels asks the
 * name server for each channel's HE and fills a forward map for addressing outgoing commands and a
 * reverse map for routing received frames and chip states. Transmit flow control counts requested
 * and outstanding messages under tx_sync_monitor, and acknowledges wake synchronous writes.
 */
package com.elvanex.canworks;

import android.util.Log;
import android.util.SparseIntArray;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class KvaserHydraInterface extends KvaserInterface {
	private final static String TAG="kvHydraInterface ";
	
	/**
	 * Reply handshake: under this instance's lock, handleIncommingData stores into kv_reply_cmd a
	 * received command whose number equals kv_reply_cmd_code while waiting_for_reply is set.
	 */
	protected KvaserCommand kv_reply_cmd;
	protected int kv_reply_cmd_code;	
	protected boolean waiting_for_reply;	
	protected volatile boolean running = false;
	/**
	 * Incremented per command. Only its low 12 bits reach the wire, so ids repeat every 4096
	 * commands.
	 */
	protected int next_transaction_id = 1;
	protected int number_of_channels = 0;
	private int tx_max_outstanding_count = 1;
	private int tx_request_count = 0;
	private int tx_outstanding_count = 0;
	private Object tx_sync_monitor = new Object();
	/**
	 * Channel index to HE. channel_map addresses outgoing commands, and he_channel_map routes
	 * incoming ones back to a channel.
	 */
	private SparseIntArray channel_map =  new SparseIntArray();
	private SparseIntArray he_channel_map =  new SparseIntArray();
	static final int MAX_OUTSTANDING_TX_REQUEST = 128; 
	

	@Override
	KvaserCommand createCommand(int cmd, int desired_cmd_len) {
		// Goes to the dynamic HE 0; desired_cmd_len is not used.
		return new KvaserHydraCommand(cmd,KvaserHydraCommand.DYNAMIC_HE,next_transaction_id++);
	}
	
	@Override
	KvaserCommand createCommand(int cmd, int channel_no, int desired_cmd_len) {
		// An unmapped channel yields 0 from SparseIntArray, so such commands go to the dynamic HE.
		int hw_he = channel_map.get(channel_no);
		return new KvaserHydraCommand(cmd,hw_he,next_transaction_id++); 
	}
	

	// reads 8 bytes of user data from the device
	@Override
	protected byte[] getUserData(int channel,int offset) {
		// The HE is masked to six bits, so 204 is sent as 12. The reply carries a status byte at
		// offset 6 and data bytes at offsets 8 to 15.
		KvaserCommand cmd = new KvaserHydraCommand(104,204,next_transaction_id++);

		ByteBuffer buf = cmd.getCmdBuffer();
		buf.put((byte)(channel & 0xff));
		buf.put((byte)(offset & 0xff));
		
		KvaserCommand rcmd = sendAndWaitReply(cmd,104);
		if (rcmd == null) return null;
		buf = rcmd.getCmdBuffer();
		buf.position(6);
		int user_data_status = buf.get() & 0xff;
		byte[] bytes = new byte[8];
		buf.position(8);
		buf.get(bytes,0,bytes.length);
		Log.i(TAG,"Read user data user No " + channel + " param " + offset + " status " + user_data_status);
		Log.i(TAG," userdata: " + Hex.encodeHex(bytes));
		return bytes;		
	}

	protected void mapChannels() {
		Log.d(TAG," mapping " + number_of_channels + " channels");
		channel_map.clear();
		he_channel_map.clear();
		for(int i=0;i<number_of_channels;i++) {
			// name server
			KvaserCommand cmd = this.createCommand(KvaserCommand.CMD_MAP_CHANNEL_REQ,0);
			// The request holds "CAN" zero-padded to a 16-byte name, followed by the channel index
			// at byte 20. The reply carries the HE at byte 4.
			cmd.getCmdBuffer().put((byte)'C');
			cmd.getCmdBuffer().put((byte)'A');
			cmd.getCmdBuffer().put((byte)'N');
			cmd.getCmdBuffer().put((byte)0);
			for(int j=0;j<12;j++) {
				cmd.getCmdBuffer().put((byte)0);
			}
			cmd.getCmdBuffer().put((byte)i); // target specified as last byte of command
			
			cmd = sendAndWaitReply(cmd,KvaserCommand.CMD_MAP_CHANNEL_RESP);
			// A missing reply ends the whole mapping: channels mapped so far stay mapped, and the
			// SYSDBG request is not sent.
			if(cmd == null) {
				Log.e(TAG,"Failed to map channel " + i);
				return;				
			}
			ByteBuffer cmd_buf = cmd.getCmdBuffer();
			cmd_buf.position(4);
			int chan_he = cmd_buf.get() & 0xff;
			int chan_src = cmd_buf.get() & 0x0f;
			Log.d(TAG," channel " + i + " has HE " + chan_he + " SRC " + chan_src);
			channel_map.append(i, chan_he);
			he_channel_map.append(chan_he, i);
		}
		
		// map for sys dbg
		// name server
		KvaserCommand cmd = this.createCommand(KvaserCommand.CMD_MAP_CHANNEL_REQ,0);
		cmd.getCmdBuffer().put((byte)'S');
		cmd.getCmdBuffer().put((byte)'Y');
		cmd.getCmdBuffer().put((byte)'S');
		cmd.getCmdBuffer().put((byte)'D');
		cmd.getCmdBuffer().put((byte)'B');
		cmd.getCmdBuffer().put((byte)'G');
		for(int j=0;j<10;j++) {
			cmd.getCmdBuffer().put((byte)0);
		}
		cmd = sendAndWaitReply(cmd,KvaserCommand.CMD_MAP_CHANNEL_RESP);
		if(cmd == null) {
			Log.e(TAG,"Failed to map SysDBG channel");
			return;				
		}
		ByteBuffer cmd_buf = cmd.getCmdBuffer();
		cmd_buf.position(4);
		int chan_he = cmd_buf.get() & 0xff;
		int chan_src = cmd_buf.get() & 0x0f;
		Log.d(TAG,"SysDBG channel  has HE " + chan_he + " SRC " + chan_src);
	}

	// turns soft-sync on or off
	protected void setSoftSync(boolean b) {
		KvaserCommand cmd = createCommand(KvaserCommand.CMD_SOFTSYNC_ONOFF,0);
		cmd.getCmdBuffer().put((byte)((b) ? 1 : 0));
		cmd.getCmdBuffer().put((byte)0);
		cmd = sendAndWaitReply(cmd,KvaserCommand.CMD_SOFTSYNC_ONOFF);
		if(cmd == null) {
			Log.e(TAG,"Failed turning on soft-sync ");
		}
	}
	
	/**
	 * Builds a 48-bit tick count from three 16-bit words and divides it by hires_timer_freq.
	 * Masking after the shift keeps mid << 16 correct even when the int goes negative. For example,
	 * mid = 1 and the others 0 with freq 24 gives 65536 / 24 = 2730 us.
	 */
	protected long convertTimestamp2us(int low, int mid, int high) {
		long high_word = high & 0xffff;
		long val   = ( low  & 0x0000ffffl);
		val   |= ( mid  << 16) & 0xffff0000l;
		val   |= ((high_word) << 32) & 0xffff00000000l;
		// Integer division truncates. A zero hires_timer_freq raises ArithmeticException, which
		// handleIncommingData catches and logs, so the frame is dropped.
		return val / kv_interface_info.hires_timer_freq;
	}
	
	protected void handleCommand(KvaserHydraCommand cmd) {
		ByteBuffer buf = cmd.getCmdBuffer();
		buf.position(4); // skip first 4 bytes
		// A source HE that is not in the reverse map gives -1, which the frame and chip-state
		// cases reject.
		int channel = he_channel_map.get(cmd.getSrcHE(),-1);
		switch(cmd.getCommandNo()) {
			case KvaserCommand.CMD_EXTENDED:
			{
				Log.d(TAG,"EXTENDED_CMD channel  C " + channel);
				break;
			}
			// Payload: flags at byte 7, a 48-bit timestamp in three shorts at 8 to 13, DLC low
			// nibble at 14, id at 16 to 19, and data at 20 to 27.
			case 106: // CAN message
			{
				CANFrame cm = new CANFrame();
				buf.get();
				buf.get();
				buf.get();
				cm.flags = (short) (buf.get() & 0xff);
				if(channel_list == null || channel < 0 || channel >= channel_list.length) {
					return;
				}
				int time_stamp_1 = buf.getShort() & 0xffff; 
				int time_stamp_2 =  buf.getShort() & 0xffff;
				int time_stamp_3 = buf.getShort() & 0xffff; 
				cm.channel = channel;
				cm.time_stamp_in_us = convertTimestamp2us(time_stamp_1,time_stamp_2,time_stamp_3);
				cm.dlc = buf.get() & 0x0f;
				buf.get();
				cm.id = buf.getInt();
				buf.get(cm.data,0,8);
				dispatchCANFrame(channel_list[channel],cm);
				break;
			}
			case KvaserCommand.CMD_CHIP_STATE_EVENT:
			{	
				// Six bytes are skipped, then the transmit error count, receive error count and
				// status flags are read at bytes 10, 11 and 12.
				buf.getShort();
				buf.getShort();
				buf.getShort();
				int txerr = buf.get() & 0xff;
				int rxerr = buf.get() & 0xff;
				int flags = buf.get() & 0xff;
				if(channel_list == null || channel < 0 || channel >= channel_list.length) {
					Log.w(TAG, "chip state event for invalid channel " + channel);
					return;
				}
				// translate to our specific bits
				int state = 0;
				// Bus-off wins and leaves the counters and state untouched. Otherwise the flags
				// map to state bits: 0x60 gives state 3, and 0x70 gives 11.
				if((flags & 0x01) != 0) {
					channel_list[channel].setChannelStatusBusOff();
				} else {
					if((flags & 0x20) != 0) {
						state |=2;
					}
					if((flags & 0x40) != 0) {
						state |=1;
					}
					if((flags & 0x10) != 0) {
						state |= 8;
					}
					channel_list[channel].setTxerr(txerr);
					channel_list[channel].setRxerr(rxerr);
					channel_list[channel].setState(state);
				}
				
				break;
			}
			case KvaserCommand.CMD_TX_REQUEST:
			{
				// move a request to the outstanding count
				synchronized (tx_sync_monitor) {
					// It moves one pending request to outstanding and is ignored when none is
					// pending.
					if(tx_request_count > 0) {
						tx_request_count--;
						tx_outstanding_count++;
					}
				}
				break;
			}
			case KvaserCommand.CMD_TX_ACKNOWLEDGE:
			{
				// one outstanding transmit completed, wake a waiting sync write when none are left
				synchronized (tx_sync_monitor) {
					// notify wakes one waiter, and only when the last outstanding transmit is
					// acknowledged.
					if(tx_outstanding_count > 0) {
						tx_outstanding_count--;
						
						if(tx_outstanding_count == 0) {
							tx_sync_monitor.notify();
						}
					}
				}
				break;
			}
		}
	}
	
	
	protected void dispatchCANFrame(KvaserChannel chan,CANFrame cm) {
		chan.dispatch(cm);
	}
	
	
	protected void handleIncommingData(ByteBuffer rx_buf,int no_of_bytes) {
		// The slice starts at the buffer's current position and shares its bytes. Exceptions from
		// handleCommand are logged so that reply matching below still runs.
		KvaserHydraCommand cmd = new KvaserHydraCommand(rx_buf.slice());
		try {
			handleCommand(cmd);
		} catch(Exception e) {
			Log.w(TAG,"exception in handle command " + e);
			e.printStackTrace();
		}
		synchronized (this) {
			if(waiting_for_reply &&  cmd.getCommandNo() == kv_reply_cmd_code) {
				kv_reply_cmd = cmd;
				// keep a copy, the rx buffer gets reused
				cmd.duplicateBuffer();
				notify();
			}
		}
	}
	
	protected void setTxQueueLength() {
		if(kv_interface_info != null) {
			tx_max_outstanding_count = kv_interface_info.getMaxOutstatingTx();
		} else {
			tx_max_outstanding_count = 1;
		}
	}
	
	@Override
	protected boolean isTxQueueSpaceAvailable() {
		synchronized (tx_sync_monitor) {
			// Space requires both fewer outstanding transmits than the device limit and fewer than
			// 128 queued requests.
			return (tx_outstanding_count < tx_max_outstanding_count) && (tx_request_count < MAX_OUTSTANDING_TX_REQUEST);
		}
	}


	
	@Override
	protected void incrementTxQueueOccupied() {
		synchronized (tx_sync_monitor) {
			tx_request_count++;
		}
	}

	@Override
	protected void clearTxQueueOccupied() {
		// Resets both counters without notifying, so a synchronous writer already waiting runs
		// until its one-second timeout.
		synchronized (tx_sync_monitor) {
			tx_request_count = 0;
			tx_outstanding_count = 0;
		}
	}

	
	
	
	@Override
	protected void writeImpl(int channel, int msg_id,boolean ext_flag, int dlc, byte[] data,short flags)
			throws IOException {
		KvaserCommand cmd = createCommand(KvaserCommand.CMD_TX_CAN_MESSAGE,channel,0);
		ByteBuffer raw_buf = cmd.getCmdBuffer();
		
		// The low byte of flags is kept and its two top bits are forced on; for example, flags
		// 0x01 becomes 0xC1.
		byte tx_flags = (byte)(flags & 0xff);
		tx_flags |= 0xc0; // set the two top tx flag bits
		
		// From byte 4: the id, with bit 31 set for extended ids (0x123 becomes 0x80000123), then
		// eight data bytes zero-filled or truncated, then DLC, flags and three zero bytes.
		raw_buf.putInt(ext_flag ? (msg_id | 0x80000000) : msg_id);
		for(int i=0;i<8;i++) {
			if(i < data.length) {
				raw_buf.put((byte)(data[i] & 0xff));			
			} else {
				raw_buf.put((byte)0); // 0 fill
			}
		}
		raw_buf.put((byte)(dlc & 0xff)); // dlc
		raw_buf.put(tx_flags); // flags
		raw_buf.putShort((short)(0));
		raw_buf.put((byte)0);
		if(!send(cmd)) {
			throw new KvaserDriverException(-1, "Failed to transmit CAN message with id " + msg_id);
		}
	}
	
	@Override
	protected void writeSyncImpl(int channel, int msg_id,
			boolean ext_flag, int dlc, byte[] data,short flags) throws IOException {
		// The monitor is not held between sending and waiting, so an early final acknowledge makes
		// the wait last its full second. Anything still outstanding afterwards throws.
		writeImpl(channel,msg_id,ext_flag,dlc,data,flags);
		synchronized (tx_sync_monitor) {
			try {
				tx_sync_monitor.wait(1000);
			} catch (InterruptedException e) {
				throw new KvaserDriverException(-1, "Interrupted while waiting for pending transmit messages to be completed",e);
			}
			if(tx_outstanding_count > 0) {
				throw new KvaserDriverException(-1, "Synchronous transmit failed, still pending messages waiting to be completed");
			}
		}
		
	}
	
	@Override
	public boolean isPluggedIn() {
		return running;
	}


	
	@Override
	public boolean isActive() {
		return running;
	}
	/**
	 * Never sends here, so writeImpl throws unless a subclass overrides this.
	 */
	@Override
	boolean send(KvaserCommand cmd) {
		return false;
	}

	

}
