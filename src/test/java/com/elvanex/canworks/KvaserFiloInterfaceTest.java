/*
 * Checks how the Filo-type Kvaser interface turns raw device bytes into CAN frames, channel status
 * and transmit bookkeeping, using a FakeFilo with two channels. Each test builds Filo commands
 * with cmd, hands them to the device's receive path through feed, and then asserts on the frames
 * collected in got or on the channel's status. Both channels are opened before any data arrives,
 * and their listeners are registered then too, because frames only reach got through those
 * listeners.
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
public class KvaserFiloInterfaceTest {
    private final FakeFilo dev = new FakeFilo(2);
    private final List<CANFrame> got = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < 2; i++) {
            dev.getChannel(i).open(KvaserChannel.OPEN_NORMAL);
            dev.getChannel(i).registerCANListener(got::add);
        }
        // The card-info query is replaced with an empty method, so building the info object never
        // talks to the fake device.
        dev.kv_interface_info = new KvaserInterfaceInfo(dev) { void retrieveCardInfo() {} };
        // Timestamps are divided by this tick rate, so 65536 ticks become 65536 / 24 = 2730 µs in
        // the first test.
        dev.kv_interface_info.hires_timer_freq = 24;
    }

    /** A Filo command: length byte, command number, payload. */
    private static byte[] cmd(int no, int... payload) {
        // The length byte counts the two header bytes, so a 22-byte payload gives a command of
        // length 24.
        byte[] c = b(payload);
        ByteBuffer buf = ByteBuffer.allocate(c.length + 2);
        return buf.put((byte) (c.length + 2)).put((byte) no).put(c).array();
    }

    private void feed(byte[]... commands) {
        ByteBuffer in = ByteBuffer.allocate(256);
        for (byte[] c : commands) in.put(c);
        // The buffer is not flipped; its position (the number of bytes put) is passed as the
        // amount of data.
        dev.handleIncommingData(in, in.position());
    }

    @Test
    public void receivedFramesArePackedBackToBackAndPaddedToThePacketSize() {
        dev.max_packet_size = 32;
        // With 32-byte packets, the first 24-byte command leaves 8 bytes, which are zero-filled.
        // The next command starts at offset 32, so a command may not straddle a packet.
        feed(
            // standard 0x123 on channel 1, hardware overrun flag, 65536 ticks
            cmd(12, 1, 2, 0, 0, 1, 0, 0, 0, 4, 0x23, 0, 0, 0, 3, 0xa, 0xb, 0xc, 0, 0, 0, 0, 0),
            new byte[8],    // zero length: rest of the 32-byte packet
            // extended 0x18DAF101 on channel 0
            cmd(14, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0x36, 0x0b, 0xc4, 0x01, 8, 1, 2, 3, 4, 5, 6, 7, 8),
            // log message form: dlc, skip, 32-bit id
            cmd(106, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0xe8, 0x07, 0, 0, 0x41, 0x0d, 0, 0, 0, 0, 0, 0));

        assertEquals(3, got.size());
        CANFrame f = got.get(0);
        assertEquals(0x123, f.getId());
        assertEquals(3, f.getDLC());
        assertArrayEquals(b(0xa, 0xb, 0xc, 0, 0, 0, 0, 0), f.getData());
        assertEquals(2, f.getFlags());
        // Timestamp bytes 0, 0, 1, 0 are read as 65536 ticks, then divided by the 24-tick rate.
        assertEquals(65536 / 24, f.getTimeStampInUs());
        assertSame(dev.getChannel(1), f.kvaser_channel);
        // The overrun flag on the frame also counts one overrun on channel 1.
        assertEquals(1, dev.getChannel(1).getOverrun());

        f = got.get(1);
        assertTrue(f.isExtended());
        // Bit 31 of the id marks an extended frame, on top of the 29-bit id.
        assertEquals(0x18DAF101 | 0x80000000, f.getId());

        f = got.get(2);
        // The log form carries a 32-bit id in little-endian order: bytes 0xe8, 0x07, 0, 0 give
        // 0x7e8.
        assertEquals(0x7e8, f.getId());
        assertEquals(2, f.getDLC());
        assertEquals(0x41, f.getData()[0]);
    }

    @Test
    public void transmitsStopAtTheDevicesOutstandingLimitAndASyncWriteEndsOnItsAcknowledge() throws IOException {
        KvaserChannel c = dev.getChannel(0);
        // Only two frames may be unacknowledged; setTxQueueLength applies the new limit.
        dev.kv_interface_info.max_outstanding_tx = 2;
        dev.setTxQueueLength();
        dev.peer = frame -> feed(cmd(60));      // the device takes each frame, no acknowledge yet
        c.write(0x7df, false, 8, b(2, 1, 0x0d), (short) 0);
        c.write(0x7df, false, 8, b(2, 1, 0x0c), (short) 0);
        // The third write finds both slots taken and fails with -5 instead of blocking. That is
        // why dev.frames ends at 3, not 4.
        KvaserChannelTest.assertFails(-5, () -> c.write(0x7df, false, 8, b(2, 1, 0x05), (short) 0));
        // Two acknowledges free both slots.
        feed(cmd(50), cmd(50));
        // the device takes and acknowledges the frame before the writer waits for it
        dev.peer = frame -> feed(cmd(60), cmd(50));
        long start = System.nanoTime();
        c.writeSync(0x7df, false, 8, b(2, 1, 0x05), (short) 0);
        // If the acknowledge that arrives before the wait were lost, writeSync would block well
        // past 500 ms.
        assertTrue((System.nanoTime() - start) / 1000000 < 500);
        assertEquals(3, dev.frames.size());
    }

    @Test
    public void chipStateEventsSetCountersAndStateAndBusOffWins() {
        dev.answer.add(20);
        KvaserChannel c = dev.getChannel(1);
        // transaction, channel, timestamp, txerr 5, rxerr 0, error passive
        feed(cmd(20, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0x20));
        // A transmit error count of 5 sets STAT_TXERR next to the error-passive state.
        assertEquals(KvaserChannel.STAT_ERROR_PASSIVE | KvaserChannel.STAT_TXERR, c.readStatus());
        // bus off with counters: the counters are reset
        feed(cmd(20, 0, 1, 0, 0, 0, 0, 0, 0, 9, 9, 0x01));
        // After bus off only STAT_BUS_OFF is reported, even though the counters are 9 and 9.
        assertEquals(KvaserChannel.STAT_BUS_OFF, c.readStatus());
        assertFalse(c.isBusOn());
        // error event type 8: transmit queue overflow, reported once
        feed(cmd(45, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(KvaserChannel.STAT_BUS_OFF | KvaserChannel.STAT_TX_OVERRUN, c.readStatus());
        // The overflow is cleared by the first readStatus, so the second read shows only bus off.
        assertEquals(KvaserChannel.STAT_BUS_OFF, c.readStatus());
    }
}
