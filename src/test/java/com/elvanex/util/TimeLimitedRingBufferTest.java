/*
 * Checks TimeLimitedRingBuffer, which drops items by age as well as by count. Each write carries a
 * time, and items older than that time minus the window go, while an item exactly at the cutoff
 * stays. lockData fixes the cutoff so later writes no longer advance it, and DummyRingBuffer keeps
 * only its latest item.
 */
package com.elvanex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeLimitedRingBufferTest {

    @Test
    public void dropsItemsOlderThanTheWindowAndBeyondCapacity() {
        TimeLimitedRingBuffer<String> ring = new TimeLimitedRingBuffer<>(100, 3);
        ring.write("a", 0);
        ring.write("b", 50);
        ring.write("c", 100);                   // cutoff 0: "a" at the cutoff stays
        assertEquals(3, ring.count());
        ring.write("d", 100);                   // full: the oldest, "a", goes
        assertEquals("b", ring.read());
        ring.write("e", 1000);                  // cutoff 900 drops "c" and "d"
        assertEquals(1, ring.count());
        assertEquals("e", ring.read());
        assertNull(ring.read());
    }

    @Test
    public void lockFixesTheCutoff() {
        TimeLimitedRingBuffer<String> ring = new TimeLimitedRingBuffer<>(100, 10);
        ring.write("a", 0);
        ring.write("b", 50);
        ring.lockData(120);                     // cutoff 20 from now on
        // Window 100 at lock time 120 gives cutoff 20, which drops "a" at 0 and keeps "b" at 50.
        assertEquals(1, ring.count());
        ring.write("c", 1000);                  // unlocked this would drop "b"
        assertEquals(2, ring.count());
        assertEquals("b", ring.read());
        assertEquals("c", ring.read());
    }

    @Test
    public void dummyHoldsOneItemAndLockDropsOnlyOlderOnes() {
        AbstractRingBuffer<String> one = new DummyRingBuffer<>();
        assertTrue(one.isEmpty());
        one.write("a", 10);
        one.write("b", 20);
        assertEquals(1, one.count());
        one.lockData(20);                       // written at the lock time: kept
        assertEquals("b", one.read());
        assertTrue(one.isEmpty());
        one.write("c", 30);
        one.lockData(31);
        // "c" at 30 is older than the lock time 31, so nothing is left.
        assertNull(one.read());
    }
}
