/*
 * Runs the device's command protocol on top of the inherited send and reply calls.
 * handleIncommingData splits each received buffer into commands. handleCommand decodes each one
 * into channel state, error flags or CAN frames, and a matching reply is handed to the thread
 * blocked on this object. Outgoing frames are encoded by writeImpl and tracked by two counters
 * guarded by tx_sync_monitor. A send raises the request count, a device tx request moves one into
 * the outstanding count, and a tx acknowledge removes it. isTxQueueSpaceAvailable and
 * writeSyncImpl throttle or wait on those counters.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class KvaserFiloInterface extends KvaserInterface {
	private static final String TAG = "kvFiloInterface ";
	/**
	 * Zero makes a zero-length command end parsing of the buffer instead of skipping to the next
	 * packet boundary.
	 */
	int max_packet_size = 0;
	protected volatile boolean running = false;
	protected boolean running_full = false;
	/**
	 * Set as soon as any incoming data is parsed; together with running it answers isPluggedIn and
	 * isActive.
	 */
	protected boolean interface_alive = false;
	/**
	 * Only the low 8 bits are sent, so the id on the wire wraps from 255 back to 0.
	 */
	protected int next_transaction_id = 1;
	/**
	 * Upper bound for tx_outstanding_count, taken from the interface info by setTxQueueLength.
	 */
	private int tx_max_outstanding_count = 1;
	/**
	 * Frames handed to send but not yet reported back by a device tx request.
	 */
	private int tx_request_count = 0;
	/**
	 * Frames the device has taken but not yet acknowledged; reaching zero wakes writeSyncImpl.
	 */
	private int tx_outstanding_count = 0;
	private Object tx_sync_monitor = new Object();
	static final int MAX_OUTSTANDING_TX_REQUEST = 128;

	/**
	 * Reply handshake: a waiter sets waiting_for_reply and kv_reply_cmd_code, and
	 * handleIncommingData stores the matching command here under the lock of this object.
	 */
	protected KvaserCommand kv_reply_cmd;
	protected int kv_reply_cmd_code;
	protected boolean waiting_for_reply;

	@Override
	KvaserCommand createCommand(int command_no, int desired_cmd_len) {
		KvaserFiloCommand cmd = new KvaserFiloCommand(command_no, desired_cmd_len);
		// The transaction id is the first byte after the header, so replies can be told apart.
		cmd.getCmdBuffer().put((byte) (next_transaction_id++ & 0xff));
		return cmd;
	}

	@Override
	KvaserCommand createCommand(int command_no, int channel_no,
			int desired_cmd_len) {
		KvaserCommand cmd = new KvaserFiloCommand(command_no, desired_cmd_len);
		cmd.getCmdBuffer().put((byte) (next_transaction_id++ & 0xff));
		// The transaction id goes before the channel here, the opposite order to writeImpl.
		cmd.getCmdBuffer().put((byte) channel_no);
		return cmd;
	}

	@Override
	protected byte[] getUserData(int userno, int type) {
		// get user data (command and reply code 104)
		KvaserCommand cmd_user_data = new KvaserFiloCommand(104, 14);
		ByteBuffer cmd_buffer = cmd_user_data.getCmdBuffer();
		cmd_buffer.put((byte) (userno & 0xff));
		cmd_buffer.put((byte) (type & 0xff));
		KvaserCommand retval_cmd = sendAndWaitReply(cmd_user_data, 104);
		if (retval_cmd == null) {
			return null;
		}
		ByteBuffer retval = retval_cmd.getCmdBuffer();
		if (retval == null) {
			return null;
		}

		// The reply carries the status byte at offset 4 and the 8 data bytes from offset 8; a
		// missing reply or buffer gives null.
		retval.position(4);
		int status = retval.get() & 0xff;
		byte data[] = new byte[8];
		retval.position(4+4);
		retval.get(data, 0, 8);
		Log.i(TAG, "FILO Read user data user No " + userno + " param " + type + " status " + status);
		Log.i(TAG," userdata: " + Hex.encodeHex(data));
		return data;
	}

	/**
	 * Divides the 48-bit tick count held in three 16-bit words by the timer frequency in MHz, one
	 * word at a time, carrying each remainder into the next word. With a frequency of 24, high 0,
	 * mid 1 and low 0 (65536 ticks), the mid word gives 0 with remainder 1, and (1 << 16) / 24
	 * gives 2730 µs. Without interface info the frequency is 1, so ticks pass through unchanged.
	 */
	protected long convertTimestamp2us(int low, int mid, int high) {
		int timer_freq_mhz = 1;
		if (kv_interface_info != null) {
			timer_freq_mhz = kv_interface_info.getHiResTimerFreq();
		}
		long timestamp_in_us = ((long) ((high / timer_freq_mhz) & 0xffff)) << 32;
		long mid_rest = (long) ((high % timer_freq_mhz) << 16) + mid;
		timestamp_in_us |= ((long) ((int) (mid_rest / timer_freq_mhz) & 0xffff)) << 16;
		timestamp_in_us |= (int) ((((mid_rest % timer_freq_mhz) << 16) + low)
				/ timer_freq_mhz) & 0xffff;

		return timestamp_in_us;
	}

	/**
	 * Handle a incomming command
	 * @param command parsed command from incomming buffer
	 */
	protected void handleCommand(KvaserCommand command) {

		ByteBuffer cmd_raw = command.getCmdBuffer();

		switch (command.getCommandNo()) {

		case KvaserCommand.CMD_START_CHIP_RESP:
			Log.i(TAG, "start chip response ");
			break;

		case KvaserCommand.CMD_STOP_CHIP_RESP:
			Log.i(TAG, "stop chip response ");
			break;

		case KvaserCommand.CMD_READ_CLOCK_RESP: // nothing to do here
			break;

		case KvaserCommand.CMD_CHIP_STATE_EVENT:
			// The reply of this event holds the transaction id, channel, three timestamp words, tx
			// and rx error counters and the driver status byte, in that order.
			cmd_raw.get(); // transation number skip
			int channel = cmd_raw.get() & 0xff; // channel number
			cmd_raw.getShort(); // skip timestamp
			cmd_raw.getShort(); // skip timestamp
			cmd_raw.getShort(); // skip timestamp
			int tx_err = cmd_raw.get() & 0xff; // tx error counter
			int rx_err = cmd_raw.get() & 0xff; // rx error counter
			int driver_status = cmd_raw.get() & 0xff; // driver status
			if (channel_list != null && channel < channel_list.length) {
				// Bit 0x01 means bus off and wins over the other bits. Otherwise 0x20, 0x40 and
				// 0x10 map to state bits 2, 1 and 8, so a status of 0x60 gives state 3.
				if ((driver_status & 0x01) != 0) {
					channel_list[channel].setChannelStatusBusOff();
				} else {
					int value = 0;

					if ((driver_status & 0x20) != 0) {
						value |= 2;
					}

					if ((driver_status & 0x40) != 0) {
						value |= 1;
					}
					if ((driver_status & 0x10) != 0) {
						value |= 8;
					}
					channel_list[channel].setTxerr(tx_err);
					channel_list[channel].setRxerr(rx_err);
					channel_list[channel].setState(value);
				}
			} else {
				Log.w(TAG, "chip state event for invalid channel " + channel);
			}
			break;

		case KvaserCommand.CMD_CAN_ERROR_EVENT:
			Log.w(TAG, "can error event ");
			break;

		case KvaserCommand.CMD_ERROR_EVENT:
			cmd_raw.get();
			int err_type = cmd_raw.get() & 0xff;
			cmd_raw.getShort();
			cmd_raw.getShort();
			cmd_raw.getShort();
			cmd_raw.getShort();
			int addinfo1 = cmd_raw.getShort() & 0xffff;
			int addinfo2 = cmd_raw.getShort() & 0xffff;
			// Only error type 8 sets tx_overflow_error; any other type is just logged.
			if (err_type == 8) { // tx queue error
				tx_overflow_error = true;
				Log.w(TAG, "tx queue error, addinfo " + addinfo1 + "," + addinfo2);
			} else {
				Log.w(TAG, "error event " + err_type + ", addinfo " + addinfo1);
			}
			break;

		case KvaserCommand.CMD_TX_ACKNOWLEDGE:
			// Each acknowledge retires one outstanding frame. The notify is sent only when none
			// are left, which is the condition writeSyncImpl waits for.
			synchronized (tx_sync_monitor) {
				if (tx_outstanding_count > 0) {
					tx_outstanding_count -= 1;
					if (tx_outstanding_count == 0) {
						tx_sync_monitor.notify();
					}
				}
			}
			break;

		case KvaserCommand.CMD_TX_REQUEST:
			// A request reported by the device moves one frame from requested to outstanding;
			// without a pending request the event is ignored.
			synchronized (tx_sync_monitor) {
				if (tx_request_count > 0) {
					tx_request_count -= 1;
					tx_outstanding_count += 1;
				}
			}
			break;
		
		case KvaserCommand.CMD_GET_SOFTWARE_INFO_RESP:
			Log.i(TAG, "get software info response ");
			
			break;
			
		case KvaserCommand.CMD_GET_CARD_INFO_RESP:
			Log.i(TAG, "card info response ");
			
			break;

		case KvaserCommand.CMD_RX_EXT_MESSAGE:
		case KvaserCommand.CMD_RX_STD_MESSAGE: {
			CANFrame frame = new CANFrame();

			channel = cmd_raw.get() & 0xff; // channel number
			frame.flags = (short) (cmd_raw.get() & 0xff);
			// The overrun is counted before the channel check, and a bad channel index only skips
			// the count.
			if ((frame.flags & 2) != 0) { // hardware overrun
				Log.w(TAG, "found rx overrun on channel " + channel);
				if (channel_list != null && channel < channel_list.length) {
					channel_list[channel].setOverrun(channel_list[channel].getOverrun() + 1);
				}
			}

			if (channel_list == null || channel >= channel_list.length) {
				Log.w(TAG, "found invalid channel index in frame");
				break;
			}

			int time_stamp_low = cmd_raw.getShort() & 0xffff;
			int time_stamp_mid = cmd_raw.getShort() & 0xffff;
			int time_stamp_high = cmd_raw.getShort() & 0xffff;
			frame.channel = channel;
			frame.time_stamp_in_us = convertTimestamp2us(time_stamp_low,
					time_stamp_mid, time_stamp_high);
			frame.application_time_stamp = frame.time_stamp_in_us
					- drift_time_in_us;

			// The standard id is 5 high bits and 6 low bits. For example, 0x123 is sent as 4 and
			// 35 and rebuilt as (4 << 6) + 35.
			frame.id = ((int) cmd_raw.get() & 0x1f);
			frame.id = frame.id << 6;
			frame.id += (cmd_raw.get() & 0x3f);
			byte extended_high = cmd_raw.get();
			byte extended_mid = cmd_raw.get();
			byte extended_low = cmd_raw.get();
			// For extended frames 4, 8 and 6 more bits follow, 29 bits in all, and bit 31 marks
			// the id as extended. The three extended bytes are read for standard frames too, so
			// the dlc and data offsets stay the same.
			if (command.getCommandNo() == KvaserCommand.CMD_RX_EXT_MESSAGE) {
				frame.id = frame.id << 4;
				frame.id += (extended_high & 0xf);
				frame.id = frame.id << 8;
				frame.id += (extended_mid & 0xff);
				frame.id = frame.id << 6;
				frame.id += (extended_low & 0x3f);
				frame.id += (1 << 31);
			}    	
			frame.dlc = cmd_raw.get() & 0xf;

			cmd_raw.get(frame.data, 0, 8);

			dispatchCANFrame(channel_list[channel], frame);

		}
		break;

		// This layout carries the dlc before a full 32-bit id, read as is. Frames with an invalid
		// channel are dropped without a log.
		case 106: { // received CAN message
			CANFrame frame = new CANFrame();

			channel = cmd_raw.get() & 0xff; // channel number
			frame.flags = (short) (cmd_raw.get() & 0xff);

			if (channel_list == null || channel >= channel_list.length) {
				break;
			}

			int time_stamp_low = cmd_raw.getShort() & 0xffff;
			int time_stamp_mid = cmd_raw.getShort() & 0xffff;
			int time_stamp_high = cmd_raw.getShort() & 0xffff;
			frame.channel = channel;
			frame.time_stamp_in_us = convertTimestamp2us(time_stamp_low,
					time_stamp_mid, time_stamp_high);
			frame.application_time_stamp = frame.time_stamp_in_us
					- drift_time_in_us;

			frame.dlc = cmd_raw.get() & 0xf;
			cmd_raw.get(); // skip
			frame.id = cmd_raw.getInt();
			cmd_raw.get(frame.data, 0, 8);
			dispatchCANFrame(channel_list[channel], frame);

		}
		break;

		case KvaserCommand.CMD_TX_STD_MESSAGE:
			Log.w(TAG, "tx std message ");
			break;

			default:
				Log.w(TAG, "rx command with id " + command.getCommandNo());
				break;
		}

	}

	protected void dispatchCANFrame(KvaserChannel channel, CANFrame frame) {
		channel.dispatch(frame);
	}

	/**
	 * Parses commands back to back from offset 0 until remaining_len bytes are used. Each command
	 * is read from a slice starting at the current offset, and its own length moves the offset on.
	 */
	protected void handleIncommingData(ByteBuffer in_data, int remaining_len) {
		int bytes_processed = 0;
		while (bytes_processed < remaining_len) {
			// Any parsed data marks the interface as alive.
			interface_alive = true;
			in_data.position(bytes_processed);
			KvaserFiloCommand cmd = new KvaserFiloCommand(in_data.slice());
			if (cmd.getCommandLen() != 0) {
				bytes_processed += cmd.getCommandLen();
				// An exception in one command is logged and swallowed, so later commands in the
				// buffer are still parsed and the reply check below still runs.
				try {
					handleCommand(cmd);
				} catch (Exception exc) {
					Log.w(TAG, "exception in handle command " + exc);
					exc.printStackTrace();
				}
				synchronized (this) {
					// The reply is matched only by command code, and notify wakes the thread
					// waiting on this object in the send-and-wait path.
					if (waiting_for_reply && cmd.getCommandNo() == kv_reply_cmd_code) {
						kv_reply_cmd = cmd;
						cmd.duplicateBuffer();
						notify();
					}
				}
			} else {
				// A zero length is treated as padding to the end of a packet, but without a known
				// packet size there is no boundary to jump to.
				if (max_packet_size == 0) {
					break;
				}

				// we have a command length of zero, so switch
				// to the next packet indicated by the current
				// offset and max packet size
				int next_offset = (bytes_processed / max_packet_size + 1)
						* max_packet_size;

				if (next_offset >= remaining_len) {
					break; //  out of message completed
				} else {
					Log.d(TAG, "found command len 0 switching from offset " + bytes_processed
							+ " to offset " + next_offset);

					bytes_processed = next_offset;
				}
			}
		}
	}

	/**
	 * Without interface info only one frame may be outstanding at a time.
	 */
	protected void setTxQueueLength() {
		if (kv_interface_info != null) {
			tx_max_outstanding_count = kv_interface_info.getMaxOutstatingTx();
		} else {
			tx_max_outstanding_count = 1;
		}	
	}

	/**
	 * Space counts as available while neither limit is reached.
	 */
	@Override
	protected boolean isTxQueueSpaceAvailable() {
		synchronized (tx_sync_monitor) {
			if (tx_outstanding_count < tx_max_outstanding_count &&
					tx_request_count < MAX_OUTSTANDING_TX_REQUEST) {
				return true;
			}
			return false;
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
		// Drops all tracking at once. A later acknowledge or request event then finds zero and is
		// ignored.
		synchronized (tx_sync_monitor) {
			tx_request_count = 0;
			tx_outstanding_count = 0;
		}	
	}

	@Override
	protected void writeImpl(int channelNo, int id, boolean extended, int dlc, byte[] data, short canFrameFlags) throws IOException {

		// The frame layout is channel, transaction id, five id bytes, dlc, eight payload bytes, a
		// zero byte and the flags byte, 18 bytes after the command header.
		int cmd = (extended) ? KvaserCommand.CMD_TX_EXT_MESSAGE : KvaserCommand.CMD_TX_STD_MESSAGE;

		KvaserCommand command = new KvaserFiloCommand(cmd, 18);
		command.getCmdBuffer().put((byte) channelNo);

		command.getCmdBuffer().put((byte) (next_transaction_id++ & 0xff));

		if (extended) {
			// Splits the 29-bit id into 5, 6, 4, 8 and 6 bits, the layout handleCommand decodes.
			// Standard ids use the first two bytes and zero the other three.
			command.getCmdBuffer().put((byte) ((id >> 24) & 0x1f));
			command.getCmdBuffer().put((byte) ((id >> 18) & 0x3f));
			command.getCmdBuffer().put((byte) ((id >> 14) & 0xf));
			command.getCmdBuffer().put((byte) ((id >> 6) & 0xff));
			command.getCmdBuffer().put((byte) (id & 0x3f));
		} else {
			command.getCmdBuffer().put((byte) ((id >> 6) & 0x1f));
			command.getCmdBuffer().put((byte) (id & 0x3f));

			command.getCmdBuffer().put((byte) 0);
			command.getCmdBuffer().put((byte) 0);
			command.getCmdBuffer().put((byte) 0);

		}
		command.getCmdBuffer().put((byte) (dlc & 0xff));

		// payload
		final int max_payload_len = 8;
		// Data shorter than 8 bytes is zero-padded, and bytes beyond the eighth are dropped.
		for (int i = 0; i < max_payload_len; ++i) {
			if (i < data.length) {
				command.getCmdBuffer().put((byte) (data[i] & 0xff));
			} else {
				command.getCmdBuffer().put((byte) 0);
			}
		}

		command.getCmdBuffer().put((byte) 0);

		// The bits 0xc0 are always set on top of the caller's low flag bits.
		byte flags = (byte) (0xc0 | (canFrameFlags & 0xff));
		command.getCmdBuffer().put(flags);
		// Counted before sending, so the device's tx request cannot arrive first. A failed send
		// takes the count back.
		incrementTxQueueOccupied();
		if (send(command)) {
		} else {
			synchronized (tx_sync_monitor) {
				if (tx_request_count > 0) {
					tx_request_count -= 1;
				}
			}
			throw new KvaserDriverException(-1,
					"Failed to transmit CAN message with id "
							+ id);
		}

	}

	@Override
	protected void writeSyncImpl(int channelNo, int id, boolean extended, int dlc, byte[] data, short canFrameFlags) throws IOException {
		writeImpl(channelNo, id, extended, dlc, data, canFrameFlags);
		// wait for the outstanding transmits to be acknowledged
		synchronized(tx_sync_monitor) {
			try {
				// Waits while sends are requested or outstanding, at most 1000 ms. Sends left after
				// that make the synchronous write fail.
				long wait_ms = 1000;
				long deadline = System.currentTimeMillis() + wait_ms;
				// The wait timeout is recomputed from a fixed deadline, so spurious or early
				// wakeups do not extend the total wait past 1000 ms.
				while ((tx_request_count > 0 || tx_outstanding_count > 0) && wait_ms > 0) {
					tx_sync_monitor.wait(wait_ms);
					wait_ms = deadline - System.currentTimeMillis();
				}
			} catch (InterruptedException intExc) {
				throw new KvaserDriverException(-1, "Interrupted while waiting for pending transmit messages to be completed", intExc);
			}
			if (tx_request_count > 0 || tx_outstanding_count > 0) {
				throw new KvaserDriverException(-1, "Synchronous transmit failed, still pending messages waiting to be completed"); 
			}
		}
	}

	@Override
	protected long getDeviceClockInUs() {
		// read clock request 30, response 31
		KvaserCommand cmd = createCommand(KvaserCommand.CMD_READ_CLOCK_REQ, 2);

		cmd.getCmdBuffer().put((byte) 0);

		KvaserCommand retval = sendAndWaitReply(cmd, KvaserCommand.CMD_READ_CLOCK_RESP);
		if (retval == null) {
			return -1;
		}
		ByteBuffer buffer = retval.getCmdBuffer();
		if (buffer == null) {
			return -1;
		}

		// hardware clock
		buffer.position(4);

		int time_low = buffer.getShort() & 0xffff; // low word of timer ticks
		int time_mid = buffer.getShort() & 0xffff; // mid word of timer ticks
		int time_high = buffer.getShort() & 0xffff; // high word of timer ticks

		return convertTimestamp2us(time_low, time_mid, time_high);
	}

	@Override
	public boolean isPluggedIn() {
		// Both checks give the same answer: data has arrived and the interface is running.
		return interface_alive && running;
	}

	@Override
	public boolean isActive() {
		return interface_alive && running;
	}

}
