package com.elvanex.canworks;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for a Filo device: keeps the commands sent, decodes the CAN frames transmitted
 * (handing each to peer), answers the reply codes listed in answer.
 */
public class FakeFilo extends KvaserFiloInterface {
    public interface Peer { void frameWritten(CANFrame frame); }

    public final List<KvaserCommand> sent = new CopyOnWriteArrayList<>();
    public final List<CANFrame> frames = new CopyOnWriteArrayList<>();
    final Set<Integer> answer = new HashSet<>();
    public volatile Peer peer;
    int starts, stops;

    public FakeFilo(int channel_count) {
        channel_list = new KvaserChannel[channel_count];
        for (int i = 0; i < channel_count; i++) channel_list[i] = new KvaserChannel(this, i);
    }

    /** A frame from the bus, handed to the channel as the device's reader does. */
    public void receive(int channel, int id, int... data) {
        CANFrame frame = new CANFrame();
        frame.channel = channel;
        frame.id = id;
        frame.dlc = data.length;
        for (int i = 0; i < data.length; i++) frame.data[i] = (byte) data[i];
        dispatchCANFrame(channel_list[channel], frame);
    }

    @Override protected void start() { starts++; }
    @Override protected void stop() { stops++; }
    @Override public void close() {}

    @Override
    boolean send(KvaserCommand cmd) {
        sent.add(cmd);
        ByteBuffer b = cmd.getCmdBuffer();
        int no = cmd.getCommandNo();
        if (no == 13 || no == 15) {     // TX std/ext message: channel, tid, 5 id bytes, dlc, data
            CANFrame frame = new CANFrame();
            frame.channel = b.get(2);
            frame.id = (b.get(4) & 0x1f) << 6 | (b.get(5) & 0x3f);
            if (no == 15)
                frame.id = frame.id << 18 | (b.get(6) & 0xf) << 14 | (b.get(7) & 0xff) << 6 | (b.get(8) & 0x3f) | 0x80000000;
            frame.dlc = b.get(9);
            for (int i = 0; i < 8; i++) frame.data[i] = b.get(10 + i);
            frames.add(frame);
            if (peer != null) peer.frameWritten(frame);
        }
        return true;
    }

    @Override
    KvaserCommand sendAndWaitReply(KvaserCommand cmd, int reply_code) {
        sent.add(cmd);
        return answer.contains(reply_code) ? new KvaserFiloCommand(reply_code, 30) : null;
    }

    /** The first n bytes of a command as they go to the device. */
    static byte[] bytes(KvaserCommand cmd, int n) {
        return Arrays.copyOf(cmd.getCmdBuffer().array(), n);
    }

    public static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
