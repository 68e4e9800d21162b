/*
 * Runs KvaserChannel against FakeFilo and FakeHydra, which record every command instead of talking
 * to hardware. The tests check how open flags and reference counts start and stop the device, how
 * frames reach listeners that unregister themselves, and the exact command bytes for bitrate and
 * driver mode. assertFails is shared by all of them and passes only when the call throws
 * KvaserDriverException with the given code.
 */
package com.elvanex.canworks;

import static com.elvanex.canworks.FakeFilo.b;
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KvaserChannelTest {

    /**
     * Lets the lambdas throw IOException, which Runnable cannot.
     */
    interface Call { void run() throws IOException; }

    /**
     * fail() throws AssertionError, which is not a KvaserDriverException, so a call that succeeds
     * makes the test fail rather than being caught here.
     */
    static void assertFails(int code, Call call) throws IOException {
        try {
            call.run();
            fail("expected error " + code);
        } catch (KvaserDriverException e) {
            assertEquals(code, e.errorCode());
        }
    }

    @Test
    public void openChecksFlagsAndCountsReferencesPerChannelAndDevice() throws IOException {
        FakeFilo dev = new FakeFilo(2);
        KvaserChannel c0 = dev.getChannel(0), c1 = dev.getChannel(1);
        // Both flag zero and the combination of normal with exclusive are rejected.
        assertFails(-3, () -> c0.open(0));
        assertFails(-3, () -> c0.open(KvaserChannel.OPEN_NORMAL | KvaserChannel.OPEN_EXCLUSIVE));
        c0.open(KvaserChannel.OPEN_NORMAL);
        c0.open(KvaserChannel.OPEN_NORMAL);
        // c0 now holds two normal opens, so an exclusive open is refused; the same goes the other
        // way for c1 at the next lines.
        assertFails(-4, () -> c0.open(KvaserChannel.OPEN_EXCLUSIVE));
        c1.open(KvaserChannel.OPEN_EXCLUSIVE);
        assertFails(-4, () -> c1.open(KvaserChannel.OPEN_NORMAL));
        // The device starts once, on the first open of any channel.
        assertEquals(1, dev.starts);

        c0.close();
        c1.close();
        // c0 was opened twice, so one close leaves it open and the device running.
        assertTrue(c0.isOpen());
        assertEquals(0, dev.stops);
        c0.close();
        assertEquals(1, dev.stops);
        assertFalse(c0.isOpen());
        // Closing again, or setting a bitrate on a closed channel, is refused.
        assertFails(-2, c0::close);
        assertFails(-2, () -> c0.setBitrate(500000));
    }

    @Test
    public void aListenerUnregisteringItselfOnAFrameLeavesTheOthersTheFrame() throws IOException {
        FakeFilo dev = new FakeFilo(1);
        KvaserChannel c = dev.getChannel(0);
        c.open(KvaserChannel.OPEN_NORMAL);
        int[] got = new int[2];
        c.registerCANListener(new CANListener() {
            public void canFrameReceived(CANFrame frame) {
                got[0]++;
                c.unregisterCANListener(this);
            }
        });
        c.registerCANListener(frame -> got[1]++);
        dev.receive(0, 0x7e8, 0x41);
        dev.receive(0, 0x7e8, 0x41);
        // The first listener saw one frame and the second saw both, so removing a listener during
        // dispatch does not skip the others.
        assertArrayEquals(new int[] {1, 2}, got);
    }

    @Test
    public void bitrateTableAndDriverModeGoOutAsCommandBytes() throws IOException {
        FakeFilo dev = new FakeFilo(2);
        KvaserChannel c = dev.getChannel(1);
        c.open(KvaserChannel.OPEN_NORMAL);
        int[][] table = {{10000, 11, 4, 1}, {125000, 10, 5, 1}, {83000, 5, 2, 2},
                {500000, 4, 3, 1}, {1000000, 4, 3, 1}};
        for (int[] row : table) {
            dev.sent.clear();
            c.setBitrate(row[0]);
            byte[] sent = FakeFilo.bytes(dev.sent.get(0), 12);
            sent[2] = 0;    // transaction id
            int r = row[0];
            // Command 16 of length 12 for channel 1, the bitrate little-endian (125000 gives 0x48,
            // 0xe8, 0x01, 0x00), then the row's three values.
            assertArrayEquals("bitrate " + r, b(12, 16, 0, 1, r, r >> 8, r >> 16, r >> 24, row[1], row[2], row[3], 1), sent);
        }
        dev.sent.clear();
        // A bitrate missing from the table fails before any command is sent.
        assertFails(-3, () -> c.setBitrate(20000));
        assertTrue(dev.sent.isEmpty());

        c.setDriverMode(KvaserChannel.DRIVERMODE_SILENT);
        byte[] sent = FakeFilo.bytes(dev.sent.get(0), 8);
        sent[2] = 0;
        assertArrayEquals(b(8, 21, 0, 1, 2, 0, 0, 0), sent);
    }

    @Test
    public void hydraAddressesTheChannelsHeAndWaitsForTheBitrateReply() throws IOException {
        FakeHydra dev = new FakeHydra(2);
        KvaserChannel c = dev.getChannel(1);
        c.open(KvaserChannel.OPEN_NORMAL);      // the device leaves the user data request unanswered
        dev.sent.clear();
        // Without reply 85 the call fails; the retry's command is therefore the second one
        // recorded.
        assertFails(-7, () -> c.setBitrate(250000));
        dev.answer.add(85);
        c.setBitrate(250000);
        byte[] sent = FakeFilo.bytes(dev.sent.get(1), 12);
        sent[2] = sent[3] = 0;
        // Byte 1 is 3 because FakeHydra maps channel 1 to HE 2 + 1; bytes 4 to 6 give 0x03d090,
        // which is 250000.
        assertArrayEquals(b(16, 3, 0, 0, 0x90, 0xd0, 0x03, 0, 4, 3, 1, 1), sent);
    }

    @Test
    public void busOnIsRefusedWithoutLicenceBeforeAnyCommand() throws IOException {
        FakeFilo dev = new FakeFilo(1);
        KvaserChannel c = dev.getChannel(0);
        c.open(KvaserChannel.OPEN_NORMAL);
        dev.sent.clear();
        // The refusal comes before anything is sent to the device.
        assertFails(-6, c::busOn);
        assertTrue(dev.sent.isEmpty());
    }
}
