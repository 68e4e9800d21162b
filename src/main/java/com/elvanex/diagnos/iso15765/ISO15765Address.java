/*
 * Holds the parts of an ISO 15765 address: source address, target address, whether the target is
 * physical or functional, and an address extension byte. A constructor sets the values once, and
 * afterwards they are only read.
 */
package com.elvanex.diagnos.iso15765;

public class ISO15765Address {
	public static final int TARGET_PHYSICAL	= 0;
	public static final int TARGET_FUNCTIONAL = 1;
	
	private int sa;
	private int ta;
	private int ta_type;
	private int ae;
	
	public static final int NORMAL = 0;
	public static final int EXTENDED = 1;
	public static final int FIXED = 2;
	public static final int MIXED = 3;

	public ISO15765Address( int address_mode, int sa, int ta, int ta_type ) {
		this.sa = sa;
		this.ta = ta;
		this.ta_type = ta_type;
		// Without an explicit extension the AE is 0.
		ae = 0;
	}
	
	public ISO15765Address( int address_mode, int sa, int ta, int ta_type, int address_extension ) {
		this.sa = sa;
		this.ta = ta;
		this.ta_type = ta_type;
		ae = address_extension;
	}
	
	public int getSA() { return sa; }
	public int getTA() { return ta; }
	public int getTAType() { return ta_type; }
	public int getAE() { return ae;	}
}
