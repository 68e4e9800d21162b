package com.elvanex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CircularEncoderBufferTest {
    private static final int KEY = MediaCodec.BUFFER_FLAG_KEY_FRAME;

    /* size bytes of value, placed after 3 other bytes as in a codec output buffer */
    private static ByteBuffer chunk(int value, int size) {
        ByteBuffer buf = ByteBuffer.allocate(size + 3);
        for (int i = 0; i < size + 3; i++) buf.put((byte) (i < 3 ? -1 : value));
        buf.position(3);
        return buf;
    }

    private static byte[] read(CircularEncoderBuffer buffer, int index, MediaCodec.BufferInfo info) {
        ByteBuffer data = buffer.getChunk(index, info);
        return Arrays.copyOfRange(data.array(), info.offset, info.offset + info.size);
    }

    @Test
    public void spanDropsOldestAndReadingStartsAtFirstKeyFrame() {
        CircularEncoderBuffer buffer = new CircularEncoderBuffer(8000, 10, 2);
        // 0 s to 3 s every 0.6 s, key frames at 0 s and 1.8 s
        for (int i = 0; i <= 5; i++)
            buffer.add(chunk(i, 10), i % 3 == 0 ? KEY : 0, i * 600000L);

        // Only 0 s is dropped: 1.2 s to 3 s would not cover the 2 s span.
        assertEquals(2400000, buffer.computeTimeSpanUsec());
        assertEquals(600000, buffer.readPTSTimeInUs());
        int index = buffer.readFirstIndex();
        assertEquals(1800000, buffer.readPTSTimeInUs());

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] expected = new byte[10];
        Arrays.fill(expected, (byte) 3);
        assertArrayEquals(expected, read(buffer, index, info));
        assertEquals(KEY, info.flags);
        assertEquals(1800000, info.presentationTimeUs);

        // A chunk added while reading is read after the others.
        assertEquals(index + 1, buffer.readNextIndex());
        buffer.add(chunk(6, 10), 0, 3600000);
        assertEquals(index + 2, buffer.readNextIndex());
        assertEquals(index + 3, buffer.readNextIndex());
        assertEquals(3600000, buffer.readPTSTimeInUs());
        assertEquals(-1, buffer.readNextIndex());
        assertEquals(-1, buffer.readPTSTimeInUs());
    }

    @Test
    public void fullDataStoreDropsOldestAndWrappedChunkReadsWhole() {
        // 80 bit/s for 2 s, doubled: 40 bytes
        CircularEncoderBuffer buffer = new CircularEncoderBuffer(80, 10, 2);
        assertEquals(-1, buffer.readPTSTimeInUs());
        assertEquals(-1, buffer.readFirstIndex());

        for (int i = 0; i < 4; i++)
            buffer.add(chunk(i, 12), KEY, i * 100000L);

        // The fourth chunk (48 bytes in all) drops the first and wraps at the end of the store.
        assertEquals(1, buffer.readFirstIndex());
        assertEquals(100000, buffer.readPTSTimeInUs());
        assertEquals(2, buffer.readNextIndex());
        assertEquals(3, buffer.readNextIndex());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] expected = new byte[12];
        Arrays.fill(expected, (byte) 3);
        assertArrayEquals(expected, read(buffer, 3, info));
        assertEquals(300000, info.presentationTimeUs);
        assertEquals(-1, buffer.readNextIndex());
    }
}
