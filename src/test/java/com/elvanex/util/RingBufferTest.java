/*
 * Checks that RingBuffer keeps only the newest items up to its capacity. Single and array writes
 * drop the oldest items once it is full, and read, first, peek and array reads hand items back
 * oldest first. An array read returns how many items it copied and leaves the remaining slots of
 * the target untouched.
 */
package com.elvanex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void keepsTheNewestItemsUpToItsCapacity() {
        RingBuffer<Integer> ring = new RingBuffer<>(3);
        assertNull(ring.read());
        ring.write(1);
        ring.write(2);
        ring.write(3);
        ring.write(4);                          // full: 1 is dropped
        assertEquals(3, ring.count());
        // available is capacity minus count, 3 - 3 = 0.
        assertEquals(0, ring.available());
        assertEquals(Integer.valueOf(2), ring.first());
        assertEquals(Integer.valueOf(2), ring.read());

        ring.write(new Integer[] {5, 6, 7, 8}); // more than fits: only the newest three stay
        assertEquals(3, ring.count());
        Integer[] out = new Integer[5];
        assertEquals(3, ring.read(out));
        assertArrayEquals(new Integer[] {6, 7, 8, null, null}, out);
        assertTrue(ring.isEmpty());
        assertNull(ring.first());
    }

    @Test
    public void arrayWriteAndReadWrapAroundTheEnd() {
        RingBuffer<Integer> ring = new RingBuffer<>(4);
        ring.write(new Integer[] {1, 2, 3});
        assertEquals(Integer.valueOf(1), ring.read());
        assertEquals(Integer.valueOf(2), ring.read());
        ring.write(new Integer[] {4, 5, 6});    // wraps, fills exactly
        assertEquals(4, ring.count());
        // The items are now 3, 4, 5, 6 from oldest, so index 3 is the newest item, 6.
        assertEquals(Integer.valueOf(6), ring.peek(3));
        Integer[] out = new Integer[2];
        assertEquals(2, ring.read(out));
        assertArrayEquals(new Integer[] {3, 4}, out);
        ring.clear();
        assertTrue(ring.isEmpty());
    }
}
