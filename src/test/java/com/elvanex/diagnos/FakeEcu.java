package com.elvanex.diagnos;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.FakeFilo;
import com.elvanex.canworks.Hex;
import com.elvanex.canworks.KvaserChannel;
import com.elvanex.diagnos.iso15765.ISO15765Channel;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

/**
 * Test stand-in for ECU 1 behind a FakeFilo: answers requests on 0x7e0 from a table (else
 * negative, 0x12) on 0x7e8, from a thread of its own, long answers after the Flow Control.
 */
class FakeEcu {
    final FakeFilo dev = new FakeFilo(1);
    final DiagnosConnection conn = new DiagnosConnection(dev.getChannel(0));
    final ECUNode node = new ECUNode(conn, 1);
    volatile boolean silent;
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final ExecutorService bus = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private byte[] rest;

    FakeEcu() throws IOException {
        dev.getChannel(0).open(KvaserChannel.OPEN_NORMAL);
        // conn's own ISO-TP channel listens from connect() on, which ends at the licence
        ISO15765Channel rx = new ISO15765Channel(dev.getChannel(0));
        rx.open();
        rx.registerMessageListener(conn);
        dev.peer = frame -> bus.execute(() -> frameWritten(frame));
    }

    /** Request and answer as hex, spaces allowed. */
    void answer(String request, String response) {
        response = response.replace(" ", "");
        byte[] r = new byte[response.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(response.substring(2 * i, 2 * i + 2), 16);
        answers.put(request, r);
    }

    static String text(String s) {
        return Hex.encodeHex(s.getBytes());
    }

    /** Support bitmaps: service 01 has 01 05 0c 0d 11 1c 42, service 09 has 02 04 06 0a. */
    void scan() throws IOException {
        answer("0100", "4100 88188011");        // bit 0x20: more in the next block
        answer("0120", "4120 00000001");
        answer("0140", "4140 40000000");
        answer("090000", "4900 01 54400000");   // 7 bytes: the bitmap is the last four
        node.scanServices();
    }

    private void frameWritten(CANFrame frame) {
        byte[] d = frame.getData();
        if (silent || frame.getId() != 0x7e0) return;
        if ((d[0] & 0xf0) == 0x30) {            // Flow Control: send the rest
            for (int i = 6, sn = 1; i < rest.length; i += 7, sn++)
                reply(0x20 | sn & 0xf, Arrays.copyOfRange(rest, i, i + 7));
            return;
        }
        byte[] r = answers.getOrDefault(Hex.encodeHex(Arrays.copyOfRange(d, 1, 1 + d[0])), new byte[] {0x7f, d[1], 0x12});
        if (r.length <= 7) {
            reply(r.length, r);
        } else {
            rest = r;
            byte[] first = new byte[7];
            first[0] = (byte) r.length;
            System.arraycopy(r, 0, first, 1, 6);
            reply(0x10 | r.length >> 8, first);
        }
    }

    private void reply(int pci, byte[] payload) {
        int[] frame = new int[8];
        frame[0] = pci;
        for (int i = 0; i < payload.length && i < 7; i++) frame[i + 1] = payload[i];
        dev.receive(0, 0x7e8, frame);
    }
}
