/*
 * Checks the singleton ISO 15765 address map in both directions. NORMAL addressing looks ids up in
 * a fixed table, while FIXED builds 29-bit ids from the source, target and target type. An
 * unmatched id or address gives -1 or null.
 */
package com.elvanex.diagnos.iso15765;

import static com.elvanex.diagnos.iso15765.ISO15765Address.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISO15765AddressMapTest {
    private final ISO15765AddressMap map = ISO15765AddressMap.instance();

    private void assertEntry(int mode, long can_id, int sa, int ta, int ta_type) {
        // The third argument is always 0 here.
        ISO15765AddressMap.AddressEntry e = map.translateToAddress(mode, can_id, 0);
        assertEquals(sa, e.sa);
        assertEquals(ta, e.ta);
        assertEquals(ta_type, e.ta_type);
    }

    @Test
    public void normalUsesTheTable() {
        assertEquals(0x7df, map.translateToCANId(NORMAL, 0xf1, 0x33, TARGET_FUNCTIONAL));
        assertEquals(0x7e0, map.translateToCANId(NORMAL, 0xf1, 0x01, TARGET_PHYSICAL));
        // ECU 9 is not in the table, and EXTENDED mode has no table entries, so both give -1.
        assertEquals(-1, map.translateToCANId(NORMAL, 0xf1, 0x09, TARGET_PHYSICAL));
        assertEquals(-1, map.translateToCANId(EXTENDED, 0xf1, 0x01, TARGET_PHYSICAL));
        assertEntry(NORMAL, 0x7e8, 0x01, 0xf1, TARGET_PHYSICAL);
        assertEntry(NORMAL, 0x7df, 0xf1, 0x33, TARGET_FUNCTIONAL);
        assertNull(map.translateToAddress(NORMAL, 0x7f0, 0));
    }

    @Test
    public void fixedComputesTheIdFromSaTaAndType() {
        // Physical ids are 0x18DA, then the target, then the source. Functional ids use 0x18DB
        // instead.
        assertEquals(0x18DA01F1, map.translateToCANId(FIXED, 0xf1, 0x01, TARGET_PHYSICAL));
        assertEquals(0x18DB33F1, map.translateToCANId(FIXED, 0xf1, 0x33, TARGET_FUNCTIONAL));
        assertEntry(FIXED, 0x18DAF10A, 0x0a, 0xf1, TARGET_PHYSICAL);
        assertEntry(FIXED, 0x18DB33F1, 0xf1, 0x33, TARGET_FUNCTIONAL);
        // 0x18EA is neither prefix, so no address is found.
        assertNull(map.translateToAddress(FIXED, 0x18EAF101, 0));
    }
}
