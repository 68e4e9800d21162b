/*
 * Converts between CAN identifiers and ISO 15765 source and target addresses, in both directions.
 * In NORMAL mode a fixed table ties the ids 0x7df to 0x7ef to pairs of tester and ECU addresses.
 * In FIXED mode the addresses are packed into, and read back out of, a 29-bit id by bit
 * arithmetic. The channel uses one shared instance, built on first use, for sending, and the
 * message parser uses it for receiving. EXTENDED and MIXED modes get no translation here.
 */
package com.elvanex.diagnos.iso15765;

import android.util.SparseArray;

public class ISO15765AddressMap {
	public static final int TESTER_ID = 0xf1;
	public static final int BROADCAST_ID = 0x33;
	public static final int ECU_1 = 0x01;
	public static final int ECU_2 = 0x02;
	public static final int ECU_3 = 0x03;
	public static final int ECU_4 = 0x04;
	public static final int ECU_5 = 0x05;
	public static final int ECU_6 = 0x06;
	public static final int ECU_7 = 0x07;
	public static final int ECU_8 = 0x08;

	/**
	 * One table row: a CAN id together with the source, target and target type it stands for. The
	 * id is stored as a long, but the constructor takes an int.
	 */
	class AddressEntry {
		long can_id;
		int sa;
		int ta;
		int ta_type;
		AddressEntry( int can_id, int sa, int ta, int ta_type ) {
			this.can_id = can_id;
			this.sa = sa;
			this.ta = ta;
			this.ta_type = ta_type;
		}
	}
	
	private SparseArray<AddressEntry> map;
	
	private static ISO15765AddressMap __instance = null;
	
	private ISO15765AddressMap() {
		map = new SparseArray<>();
		// 0x7df is the only functional entry, going from the tester to the broadcast id. The
		// request ids 0x7e0 to 0x7e7 go from the tester to ECU 1 to 8.
		map.append(0x7df, new AddressEntry( 0x7df, TESTER_ID, BROADCAST_ID, ISO15765Address.TARGET_FUNCTIONAL ));
		map.append(0x7e0, new AddressEntry( 0x7e0, TESTER_ID, ECU_1, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e1, new AddressEntry( 0x7e1, TESTER_ID, ECU_2, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e2, new AddressEntry( 0x7e2, TESTER_ID, ECU_3, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e3, new AddressEntry( 0x7e3, TESTER_ID, ECU_4, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e4, new AddressEntry( 0x7e4, TESTER_ID, ECU_5, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e5, new AddressEntry( 0x7e5, TESTER_ID, ECU_6, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e6, new AddressEntry( 0x7e6, TESTER_ID, ECU_7, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e7, new AddressEntry( 0x7e7, TESTER_ID, ECU_8, ISO15765Address.TARGET_PHYSICAL ));
		// Each reply id 0x7e8 to 0x7ef is its request id plus 8, with SA and TA swapped.
		map.append(0x7e8, new AddressEntry( 0x7e8, ECU_1, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7e9, new AddressEntry( 0x7e9, ECU_2, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7ea, new AddressEntry( 0x7ea, ECU_3, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7eb, new AddressEntry( 0x7eb, ECU_4, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7ec, new AddressEntry( 0x7ec, ECU_5, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7ed, new AddressEntry( 0x7ed, ECU_6, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7ee, new AddressEntry( 0x7ee, ECU_7, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
		map.append(0x7ef, new AddressEntry( 0x7ef, ECU_8, TESTER_ID, ISO15765Address.TARGET_PHYSICAL ));
	}
	
	/**
	 * Builds the table on the first call and returns that same instance on every later call.
	 */
	static ISO15765AddressMap instance() {
		if( __instance == null ) __instance = new ISO15765AddressMap();
		return __instance;
	}
	
	/**
	 * Returns -1 when no id can be built. That happens in NORMAL mode when no row matches all
	 * three values, and always in EXTENDED or MIXED mode. In NORMAL mode the rows are scanned in
	 * index order and the loop stops at the first match.
	 */
	long translateToCANId( int address_mode, int sa, int ta, int ta_type ) {
		long can_id = -1;
		if( address_mode == ISO15765Address.NORMAL ) {
			for( int i = 0; i < map.size() && can_id == -1; i++ ) {
				AddressEntry entry = map.valueAt(i);
				if( entry.sa == sa && entry.ta == ta && entry.ta_type == ta_type ) {
					can_id = entry.can_id;
				}
			}
		} else if( address_mode == ISO15765Address.FIXED ) {
			// FIXED layout puts SA in byte 0, TA in byte 1 and the physical or functional marker
			// in byte 2, with 0x18 in the top byte. Example: SA 0xf1, TA 0x01 and physical give
			// 0x18da01f1.
			can_id = 0x18000000;
			can_id |= ((sa & 0xff));
			can_id |= ((ta & 0xff) << 8);
			// A ta_type other than the two known values leaves byte 2 at zero.
			switch( ta_type ) {
			case ISO15765Address.TARGET_PHYSICAL:
				can_id |= 0xda << 16;
				break;
			case ISO15765Address.TARGET_FUNCTIONAL:
				can_id |= 0xdb << 16;
				break;
			}
		}
		return can_id;
	}
	
	/**
	 * Returns null when NORMAL mode has no row for the id, when FIXED mode finds an unknown value
	 * in byte 2, and in EXTENDED or MIXED mode.
	 */
	ISO15765AddressMap.AddressEntry translateToAddress( int address_mode, long can_id, int ae ) {
		ISO15765AddressMap.AddressEntry entry = null;
		if( address_mode == ISO15765Address.NORMAL ) {
			// The long id is cast to int so it can serve as the sparse array key.
			entry = map.get( (int)can_id );
		} else if( address_mode == ISO15765Address.FIXED ) {
			// Reverses the FIXED packing; only bytes 0 to 2 are read. Example: 0x18daf101 gives SA
			// 0x01, TA 0xf1 and physical.
			int sa = (int)(can_id & 0xff);
			int ta = (int)((can_id >> 8) & 0xff);
			int ta_type;
			switch( (int)(can_id >> 16 & 0xff) ) {
			case 0xda:
				ta_type = ISO15765Address.TARGET_PHYSICAL;
				break;
				
			case 0xdb:
				ta_type = ISO15765Address.TARGET_FUNCTIONAL;
				break;
				
			default:
				return null;
			}
			// A new entry is built on each call and is not stored in the table.
			entry = new ISO15765AddressMap.AddressEntry( (int)can_id, sa, ta, ta_type );
		}
		return entry;
	}
}
