// Stand-in for a Kvaser CAN interface (a device, not the maker's code): answers the Filo and Hydra
// commands that com.elvanex.canworks sends, each reply built from its request. It carries no licence.
package com.elvanex.stubs.kvaser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class KvaserDevice {
	static final int SW_OPTIONS = 0x40;               // 24 MHz timer, in both command sets
	static final int FW_MAJOR = 3, FW_MINOR = 1, FW_BUILD = 250;
	static final int MAX_OUTSTANDING_TX = 16;
	static final int CAN_HE = 2;                      // Hydra: CAN channel i lives at HE 2 + i
	static final int SYSDBG_HE = 1;

	final boolean hydra;
	final String name;
	final int serial;
	final long ean;                                   // BCD digits, byte 0 the last digit
	final int channels;
	private final boolean[] chip_on;
	private final long start_ns = System.nanoTime();

	/**
	 * @param hydra true for the Hydra command set (32-byte commands), false for Filo
	 * @param ean   e.g. "73-30130-00671-3"
	 */
	public KvaserDevice(boolean hydra, String name, int serial, String ean, int channels) {
		this.hydra = hydra;
		this.name = name;
		this.serial = serial;
		this.ean = Long.parseLong(ean.replace("-", ""), 16);
		this.channels = channels;
		chip_on = new boolean[channels];
	}

	/** Takes one command as the driver sent it; returns the replies, none for commands sent without wait. */
	public synchronized List<byte[]> answer(byte[] cmd) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (hydra)
			answerHydra(cmd, replies);
		else
			answerFilo(cmd, replies);
		return replies;
	}

	// Filo: byte 0 length, 1 command, 2 transaction id, 3 channel (where the command has one)
	private void answerFilo(byte[] cmd, List<byte[]> replies) {
		int no = cmd[1] & 0xff;
		switch (no) {
		case 38: // software info
			replies.add(filo(cmd, 39).putInt(4, SW_OPTIONS).putInt(8, fwVersion())
					.putShort(12, (short) MAX_OUTSTANDING_TX).array());
			break;
		case 34: // card info
			replies.add(filo(cmd, 35).put(3, (byte) channels).putInt(4, serial).putLong(20, ean).array());
			break;
		case 30: // read clock
			replies.add(ticks(filo(cmd, 31)).array());
			break;
		case 104: // user data: user number (byte 2) and parameter echoed, status 0, eight zero bytes
			replies.add(filo(cmd, 104).put(3, cmd[3]).array());
			break;
		case 26: // start chip
		case 28: // stop chip
		case 19: // chip state
			int channel = cmd[3] & 0xff;
			if (channel >= channels)
				return;
			if (no != 19) {
				chip_on[channel] = no == 26;
				replies.add(filo(cmd, no + 1).put(3, (byte) channel).array());
			}
			replies.add(chipState(filo(cmd, 20).put(3, (byte) channel), channel).array());
			break;
		case 65: // TCP keep-alive, echoed
			replies.add(cmd.clone());
			break;
		}
	}

	private static ByteBuffer filo(byte[] request, int no) {
		ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		return reply.put(0, (byte) 32).put(1, (byte) no).put(2, request[2]);
	}

	// Hydra: byte 0 command, byte 1 low 6 bits the destination HE, short at 2 the transaction id
	// in 12 bits; a reply's source HE goes into the top nibble of that short and the top of byte 1.
	private void answerHydra(byte[] cmd, List<byte[]> replies) {
		int no = cmd[0] & 0xff;
		int he = cmd[1] & 0x3f;
		switch (no) {
		case 32: // card info 2
		case 34: // card info
			replies.add(hydra(cmd, 35, he).putInt(4, serial).putLong(16, ean).put(28, (byte) channels).array());
			break;
		case 38: // software info
			replies.add(hydra(cmd, 39, he).putShort(12, (short) MAX_OUTSTANDING_TX).array());
			break;
		case 202: // software details
			replies.add(hydra(cmd, 203, he).putInt(4, SW_OPTIONS).putInt(8, fwVersion()).array());
			break;
		case 200: // map channel by name: "CAN" with the index at byte 20, or another name
			boolean can = cmd[4] == 'C' && cmd[5] == 'A' && cmd[6] == 'N' && cmd[7] == 0;
			if (can && (cmd[20] & 0xff) >= channels)
				return;
			int mapped = can ? CAN_HE + (cmd[20] & 0xff) : SYSDBG_HE;
			replies.add(hydra(cmd, 201, he).put(4, (byte) mapped).array());
			break;
		case 76: // soft sync on/off
			replies.add(hydra(cmd, 76, he).put(4, cmd[4]).array());
			break;
		case 104: // user data: channel and offset echoed, status 0, eight zero bytes
			replies.add(hydra(cmd, 104, he).put(4, cmd[4]).put(5, cmd[5]).array());
			break;
		case 16: // set bus parameters
		case 26:
		case 28:
		case 19:
			int channel = he - CAN_HE;
			if (channel < 0 || channel >= channels)
				return;
			if (no == 16) {
				replies.add(hydra(cmd, 85, he).array());
				return;
			}
			if (no != 19) {
				chip_on[channel] = no == 26;
				replies.add(hydra(cmd, no + 1, he).array());
			}
			replies.add(chipState(hydra(cmd, 20, he), channel).array());
			break;
		case 65:
			replies.add(cmd.clone());
			break;
		}
	}

	private static ByteBuffer hydra(byte[] request, int no, int src_he) {
		ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		int tid = (request[2] & 0xff | (request[3] & 0xff) << 8) & 0xfff;
		return reply.put(0, (byte) no).put(1, (byte) ((src_he & 0x30) << 2))
				.putShort(2, (short) (tid | (src_he & 0x0f) << 12));
	}

	// chip state event: timestamp at 4-9, tx and rx error counters 10 and 11, bus status 12
	// (0x01 chip in reset, i.e. stopped; 0 running without errors)
	private ByteBuffer chipState(ByteBuffer event, int channel) {
		return ticks(event).put(12, (byte) (chip_on[channel] ? 0 : 0x01));
	}

	// 48-bit tick count of the 24 MHz timer at bytes 4-9
	private ByteBuffer ticks(ByteBuffer reply) {
		long ticks = (System.nanoTime() - start_ns) / 1000 * 24;
		for (int i = 0; i < 6; i++)
			reply.put(4 + i, (byte) (ticks >> (8 * i)));
		return reply;
	}

	static int fwVersion() {
		return FW_MAJOR << 24 | FW_MINOR << 16 | FW_BUILD;
	}
}
