package com.elvanex.video;

import android.media.MediaCodec;

import com.elvanex.util.ByteRingBuffer;
import com.elvanex.util.RingBuffer;

import java.nio.ByteBuffer;

/**
 * Holds the latest encoded chunks covering a time span, for the pre-trigger part of a record.
 * <p>
 * Indices are chunk numbers counted from the first chunk ever added, so an index stays the same
 * while older chunks are dropped. Only used from the encoder thread.
 */
class CircularEncoderBuffer {
    private static class Chunk {
        int offset;
        int size;
        int flags;
        long pts_us;
    }

    private ByteRingBuffer data;
    private int data_capacity;
    private int data_used = 0;
    private RingBuffer<Chunk> chunks;
    private int chunk_capacity;
    private long span_us;

    /* index of the oldest held chunk */
    private int first_index = 0;
    private int read_index = 0;

    public CircularEncoderBuffer(int bit_rate, int frame_rate, int desired_span_sec) {
        // Twice the nominal size, as the encoder may exceed the bit rate and the frame rate.
        data_capacity = bit_rate / 8 * desired_span_sec * 2;
        chunk_capacity = frame_rate * desired_span_sec * 2;
        data = new ByteRingBuffer(data_capacity);
        chunks = new RingBuffer<Chunk>(chunk_capacity);
        span_us = desired_span_sec * 1000000L;
    }

    /**
     * Copies buf from its position to its limit. Drops the oldest chunks while the data or chunk
     * store is full, and while the chunks after the oldest still cover the span on their own, so
     * the buffer holds at least the span once that much is encoded.
     */
    public void add(ByteBuffer buf, int flags, long pts_us) {
        int size = buf.remaining();
        while (chunks.count() > 0 && (data_used + size > data_capacity || chunks.count() == chunk_capacity))
            dropOldest();

        Chunk chunk = new Chunk();
        chunk.offset = data.getWriteBufferOffset();
        chunk.size = size;
        chunk.flags = flags;
        chunk.pts_us = pts_us;
        while (buf.hasRemaining()) {
            int length = Math.min(data.getWriteMaxChunkSize(), buf.remaining());
            buf.get(data.getWriteBuffer(), data.getWriteBufferOffset(), length);
            data.advanceWritePos(length);
        }
        chunks.write(chunk);
        data_used += size;

        while (chunks.count() > 1 && pts_us - chunks.peek(1).pts_us >= span_us)
            dropOldest();
    }

    private void dropOldest() {
        data_used -= chunks.read().size;
        first_index++;
    }

    /**
     * Returns the PTS difference between the newest and the oldest chunk, 0 with fewer than two.
     */
    public long computeTimeSpanUsec() {
        int count = chunks.count();
        if (count < 2) return 0;
        return chunks.peek(count - 1).pts_us - chunks.first().pts_us;
    }

    /**
     * Returns the PTS of the chunk at the read position, which is the oldest chunk until
     * readFirstIndex or readNextIndex moves it; -1 when there is no chunk there.
     */
    public long readPTSTimeInUs() {
        int position = Math.max(read_index, first_index) - first_index;
        if (position >= chunks.count()) return -1;
        return chunks.peek(position).pts_us;
    }

    /**
     * Moves the read position to the oldest key frame and returns its index, or -1 (read position
     * at the end) when no key frame is held.
     */
    public int readFirstIndex() {
        int count = chunks.count();
        for (int i = 0; i < count; i++) {
            if ((chunks.peek(i).flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                read_index = first_index + i;
                return read_index;
            }
        }
        read_index = first_index + count;
        return -1;
    }

    /**
     * Moves the read position to the next chunk and returns its index, or -1 past the newest.
     */
    public int readNextIndex() {
        read_index = Math.max(read_index + 1, first_index);
        if (read_index - first_index >= chunks.count()) return -1;
        return read_index;
    }

    /**
     * Fills info with the chunk's size, flags and PTS, and its offset in the returned buffer.
     */
    public ByteBuffer getChunk(int index, MediaCodec.BufferInfo info) {
        Chunk chunk = chunks.peek(index - first_index);
        byte[] ring = data.getWriteBuffer();
        info.flags = chunk.flags;
        info.presentationTimeUs = chunk.pts_us;
        info.size = chunk.size;
        if (chunk.offset + chunk.size <= ring.length) {
            info.offset = chunk.offset;
            return ByteBuffer.wrap(ring);
        }
        // The chunk wraps at the array end: copy both parts.
        byte[] copy = new byte[chunk.size];
        int first_part = ring.length - chunk.offset;
        System.arraycopy(ring, chunk.offset, copy, 0, first_part);
        System.arraycopy(ring, 0, copy, first_part, chunk.size - first_part);
        info.offset = 0;
        return ByteBuffer.wrap(copy);
    }
}
