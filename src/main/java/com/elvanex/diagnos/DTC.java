package com.elvanex.diagnos;

/**
 * A diagnostic trouble code from its two bytes, shown in the SAE form: the top two bits of the
 * first byte pick P, C, B or U, e.g. 0x01 0x33 gives "P0133".
 */
public class DTC {
	private static final char[] SYSTEMS = {'P', 'C', 'B', 'U'};
	private final int code;

	public DTC(byte high, byte low) {
		code = ((high & 0xff) << 8) | (low & 0xff);
	}

	@Override
	public String toString() {
		return String.format("%c%04X", SYSTEMS[(code >> 14) & 3], code & 0x3fff);
	}
}
