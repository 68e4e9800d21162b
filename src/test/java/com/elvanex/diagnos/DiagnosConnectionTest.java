/*
 * Runs requestResponse against a FakeEcu that answers from a table on its own thread. It checks
 * which answer is taken, how the request frame is laid out, and what happens when no answer comes.
 * JUnit creates a new instance for each test, so every test gets a fresh ECU and fresh frame list.
 */
package com.elvanex.diagnos;

import static org.junit.Assert.*;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.Hex;
import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosConnectionTest {
    private final FakeEcu ecu;

    public DiagnosConnectionTest() throws IOException {
        ecu = new FakeEcu();
    }

    @Test
    public void positiveAnswerOfTheAskedNodeIsReturned() throws IOException {
        ecu.answer("010d", "410d32");
        // A positive answer from 0x7e9 is already waiting, but only the addressed node's answer,
        // 0x32, may be returned.
        ecu.dev.receive(0, 0x7e9, 0x03, 0x41, 0x0d, 0x63, 0, 0, 0, 0);    // from ECU 2: skipped
        ISO15765Message m = ecu.conn.requestResponse(1, 0x01, new byte[] {0x0d});
        assertEquals("410d32", Hex.encodeHex(m.getData()));
        CANFrame request = ecu.dev.frames.get(0);
        assertEquals(0x7e0, request.getId());
        // Request layout: PCI 02, service 01, PID 0d, then five 0xff padding bytes.
        assertEquals("02010dffffffffff", Hex.encodeHex(request.getData()));
    }

    @Test
    public void negativeAnswerEndsTheWait() throws IOException {
        ISO15765Message m = ecu.conn.requestResponse(1, 0x01, new byte[] {0x0d});
        // With no table entry, FakeEcu sends 7f, the service, 0x12. A negative answer is returned
        // instead of waiting out the timeout.
        assertEquals("7f0112", Hex.encodeHex(m.getData()));
    }

    @Test
    public void missingAnswerGivesNull() throws IOException {
        ecu.silent = true;
        assertNull(ecu.conn.requestResponse(1, 0x01, new byte[] {0x0d}));
        // The clear command gets no answer either, so it reports failure.
        assertFalse(ecu.node.clearDTCAndDiagInfo());
    }
}
