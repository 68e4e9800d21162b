package com.elvanex.diagnos.iso15765;

import static com.elvanex.canworks.FakeFilo.b;
import static org.junit.Assert.*;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.FakeFilo;
import com.elvanex.canworks.KvaserChannel;

import java.io.IOException;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISO15765ChannelTest {
    private final FakeFilo dev = new FakeFilo(1);
    private final ISO15765Channel tp = new ISO15765Channel(dev.getChannel(0));
    private final List<ISO15765Message> got = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        dev.getChannel(0).open(KvaserChannel.OPEN_NORMAL);
        tp.open();
        tp.registerMessageListener(got::add);
    }

    private void assertWritten(int id, int... data) {
        CANFrame f = dev.frames.get(dev.frames.size() - 1);
        assertEquals(id, f.getId());
        assertEquals(8, f.getDLC());
        assertArrayEquals(b(data), f.getData());
    }

    @Test
    public void singleFramesToThisNodeAreDeliveredAndRequestsGoOutPadded() throws IOException {
        dev.receive(0, 0x7e0, 0x02, 0x01, 0x0d, 0, 0, 0, 0, 0);          // to ECU 1, not the tester
        dev.receive(0, 0x123, 0x02, 0x01, 0x0d, 0, 0, 0, 0, 0);          // unknown id
        dev.receive(0, 0x7e8, 0x08, 1, 2, 3, 4, 5, 6, 7);                  // length 8 cannot be single
        dev.receive(0, 0x7e8, 0x03, 0x41, 0x0d, 0x32, 0xaa, 0xaa, 0xaa, 0xaa);
        assertEquals(1, got.size());
        ISO15765Message m = got.get(0);
        assertEquals(ISO15765Message.ASSEMBLED_FRAME, m.getPCI());
        assertEquals(ISO15765AddressMap.ECU_1, m.getAddress().getSA());
        assertEquals(ISO15765AddressMap.TESTER_ID, m.getAddress().getTA());
        assertArrayEquals(b(0x41, 0x0d, 0x32), m.getData());
        assertTrue(dev.frames.isEmpty());

        tp.send(tp.makeAddress(0xf1, 0x33, ISO15765Address.TARGET_FUNCTIONAL), b(0x01, 0x00));
        assertWritten(0x7df, 0x02, 0x01, 0x00, 0xff, 0xff, 0xff, 0xff, 0xff);
    }

    @Test
    public void multiFrameIsAnsweredWithFlowControlAndReassembled() {
        dev.receive(0, 0x7e8, 0x10, 0x14, 0x49, 0x02, 0x01, 'W', 'V', 'W');
        assertTrue(got.isEmpty());
        assertEquals(1, dev.frames.size());
        assertWritten(0x7e0, 0x30, 0, 0, 0, 0, 0, 0, 0);

        dev.receive(0, 0x7e8, 0x21, 'Z', 'Z', 'Z', '1', 'K', 'Z', '1');
        dev.receive(0, 0x7e8, 0x22, 'D', 'B', '0', '1', '2', '3', '4');
        assertEquals(1, got.size());
        assertEquals("I\u0002\u0001WVWZZZ1KZ1DB01234", new String(got.get(0).getData()));
    }

    @Test
    public void interruptedTransfersAreDroppedNotDelivered() {
        dev.receive(0, 0x7e8, 0x10, 0x14, 1, 2, 3, 4, 5, 6);
        dev.receive(0, 0x7e8, 0x22, 7, 8, 9, 10, 11, 12, 13);             // wrong sequence number
        dev.receive(0, 0x7e8, 0x23, 7, 8, 9, 10, 11, 12, 13);             // no transfer pending
        assertTrue(got.isEmpty());

        dev.receive(0, 0x7e8, 0x10, 0x14, 1, 2, 3, 4, 5, 6);
        dev.receive(0, 0x7e8, 0x10, 0x09, 1, 2, 3, 4, 5, 6);              // a new First Frame
        dev.receive(0, 0x7e8, 0x21, 7, 8, 9, 0, 0, 0, 0);
        assertEquals(1, got.size());
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9), got.get(0).getData());
    }

    @Test
    public void aLongMessageGetsAFlowControlAfterEachBlockOf255Frames() {
        dev.receive(0, 0x7e8, 0x17, 0xd0, 0, 1, 2, 3, 4, 5);              // 2000 bytes
        assertWritten(0x7e0, 0x30, 0xff, 0, 0, 0, 0, 0, 0);
        int sn = 1, n = 6;
        for (; n < 6 + 255 * 7; n += 7, sn++)
            dev.receive(0, 0x7e8, 0x20 | sn & 0xf, n, n + 1, n + 2, n + 3, n + 4, n + 5, n + 6);
        assertEquals(2, dev.frames.size());
        assertWritten(0x7e0, 0x30, 0, 0, 0, 0, 0, 0, 0);                   // 209 bytes left
        for (; n < 2000; n += 7, sn++)
            dev.receive(0, 0x7e8, 0x20 | sn & 0xf, n, n + 1, n + 2, n + 3, n + 4, n + 5, n + 6);
        assertEquals(2, dev.frames.size());
        byte[] data = got.get(0).getData();
        assertEquals(2000, data.length);
        for (int i = 0; i < data.length; i++) assertEquals((byte) i, data[i]);
    }

    @Test
    public void fixedAddressingUses29BitIds() throws IOException {
        tp.setAddressMode(ISO15765Address.FIXED);
        dev.receive(0, 0x98DAF101, 0x10, 0x09, 1, 2, 3, 4, 5, 6);
        assertTrue(dev.frames.get(0).isExtended());
        assertWritten(0x98DA01F1, 0x30, 0, 0, 0, 0, 0, 0, 0);
        dev.receive(0, 0x98DAF101, 0x21, 7, 8, 9, 0, 0, 0, 0);
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9), got.get(0).getData());
        assertEquals(ISO15765AddressMap.ECU_1, got.get(0).getAddress().getSA());

        tp.send(tp.makeAddress(0xf1, 0x01, ISO15765Address.TARGET_PHYSICAL), b(0x09, 0x02));
        assertWritten(0x98DA01F1, 0x02, 0x09, 0x02, 0xff, 0xff, 0xff, 0xff, 0xff);
    }
}
