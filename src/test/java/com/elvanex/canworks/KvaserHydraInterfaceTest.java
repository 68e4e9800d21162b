/*
 * Checks the Hydra-type interface's receive path with a FakeHydra of two channels: 32-byte
 * commands are routed to a channel by their source HE, CAN messages are parsed, and chip-state
 * events are applied. feed builds one whole command with the source HE packed into header bits and
 * passes it in as a single 32-byte block. Frames are collected through listeners registered on
 * both opened channels.
 */
package com.elvanex.canworks;

import static com.elvanex.canworks.FakeFilo.b;
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KvaserHydraInterfaceTest {
    private final FakeHydra dev = new FakeHydra(2);     // channel 0 is HE 2, channel 1 HE 3
    private final List<CANFrame> got = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < 2; i++) {
            dev.getChannel(i).open(KvaserChannel.OPEN_NORMAL);
            dev.getChannel(i).registerCANListener(got::add);
        }
    }

    /** A 32-byte Hydra command from source HE src_he, payload from byte 4. */
    private void feed(int no, int src_he, int... payload) {
        byte[] c = new byte[32];
        c[0] = (byte) no;
        // The HE is split across the header: bits 4 and 5 go to the top of byte 1, and bits 0 to 3
        // go to the high nibble of byte 3. HE 3 gives byte 1 = 0 and byte 3 = 0x30.
        c[1] = (byte) ((src_he & 0x30) << 2);
        c[3] = (byte) ((src_he & 0xf) << 4);
        // Payloads longer than 28 bytes would overrun the 32-byte command.
        System.arraycopy(b(payload), 0, c, 4, payload.length);
        dev.handleIncommingData(ByteBuffer.wrap(c), 32);
    }

    @Test
    public void canMessagesGoToTheChannelOfTheirSourceHe() {
        // skip 3, flags, timestamp (65536 ticks), dlc, skip, id, data
        feed(106, 3, 0, 0, 0, 0x20, 0, 0, 1, 0, 0, 0, 3, 0, 0xe8, 0x07, 0, 0, 0x41, 0x0d, 0x32);
        // Id bytes 0x01, 0xf1, 0xda, 0x98 read little-endian give 0x98DAF101, which has bit 31
        // set, so the frame is extended.
        feed(106, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0x01, 0xf1, 0xda, 0x98, 1, 2, 3, 4, 5, 6, 7, 8);
        feed(106, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0x01, 0, 0, 0);     // unmapped HE: dropped

        assertEquals(2, got.size());
        CANFrame f = got.get(0);
        assertSame(dev.getChannel(1), f.kvaser_channel);
        assertEquals(0x7e8, f.getId());
        assertEquals(3, f.getDLC());
        assertEquals(0x20, f.getFlags());
        // The expected value 65536 / 24 = 2730 µs means the fake uses a 24-tick-per-microsecond
        // timer.
        assertEquals(65536 / 24, f.getTimeStampInUs());
        assertArrayEquals(b(0x41, 0x0d, 0x32, 0, 0, 0, 0, 0), f.getData());
        f = got.get(1);
        assertSame(dev.getChannel(0), f.kvaser_channel);
        assertTrue(f.isExtended());
        assertEquals(0x98DAF101, f.getId());
    }

    @Test
    public void chipStateEventsSetCountersAndStateAndBusOffWins() {
        dev.answer.add(20);
        KvaserChannel c = dev.getChannel(0);
        // timestamp, txerr 0, rxerr 130, error passive
        feed(20, 2, 0, 0, 0, 0, 0, 0, 0, 130, 0x20);
        // A receive error count of 130 sets STAT_RXERR with error passive.
        assertEquals(KvaserChannel.STAT_ERROR_PASSIVE | KvaserChannel.STAT_RXERR, c.readStatus());
        feed(20, 2, 0, 0, 0, 0, 0, 0, 7, 7, 0x01);
        // Bus off replaces every other state bit.
        assertEquals(KvaserChannel.STAT_BUS_OFF, c.readStatus());
    }
}
