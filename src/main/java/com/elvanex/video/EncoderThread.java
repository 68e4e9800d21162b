/*
 * Runs a looper thread that owns the encoder's output side and serialises all work through
 * EncoderHandler messages. Each frame notice drains the codec without blocking. Encoded samples go
 * to the optional circular buffer until a record starts. After that, buffered chunks are written
 * to an MPEG-4 muxer a few at a time ahead of live samples. The creator must call start() and then
 * waitUntilReady() before getHandler(). A record can only be added once the output format has been
 * seen, because startRecord passes encoded_format to addTrack. Stopping and shutdown flush the
 * backlog, finalise the muxer and quit the looper.
 */
package com.elvanex.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Thread that encodes the data to MP4 file and also provides a queue encoder.
 * <p>
 * Only to be used via methods defined in BufferedEncoder.
 */
class EncoderThread extends Thread {
    private static final String TAG = "EncThread";
    private MediaCodec encoder;
    /**
     * Set when the codec reports its output format. startRecord uses it to add the video track, so
     * it is null until that event.
     */
    private MediaFormat encoded_format;

    private MediaCodec.BufferInfo buffer_info;
    /**
     * Index of the next buffered chunk to write into the record. A negative value means no
     * buffered chunks remain.
     */
    private int current_index;
    /**
     * Filled by getChunk for each buffered sample. It exists only between startRecord and
     * stopRecord.
     */
    private MediaCodec.BufferInfo circular_buffer_info;
    private CircularEncoderBuffer encoder_buffer;

    private MediaMuxer record_muxer = null;
    private int video_track;

    private BufferedEncoder.Callback encoder_callback;

    private EncoderHandler handler;
    private static final boolean VERBOSE = false;

    /**
     * Counts frame notices while a circular buffer exists, so the buffer status can be reported
     * every tenth one.
     */
    private int frame_number;

    private final Object lock = new Object();
    private volatile boolean is_ready = false;

    public EncoderThread(MediaCodec encoder, CircularEncoderBuffer encoder_buffer,
            BufferedEncoder.Callback encoder_callback) {
        this.encoder = encoder;
        this.encoder_buffer = encoder_buffer;
        this.encoder_callback = encoder_callback;
        buffer_info = new MediaCodec.BufferInfo();
    }

    @Override
    public void run() {
        // The looper must be prepared before the Handler is built, so that the handler is bound to
        // this thread.
        Looper.prepare();
        handler = new EncoderHandler(this);
        Log.d(TAG, "encoder thread ready");
        synchronized (lock) {
            is_ready = true;
            lock.notify();
        }
        Looper.loop();

        // Once quit() ends the loop, getHandler throws, so no new messages can be queued to a dead
        // looper.
        synchronized (lock) {
            is_ready = false;
            handler = null;
        }

        Log.d(TAG, "looper quit");
    }
    public void waitUntilReady() {
        synchronized (lock) {
            // Looping on the flag guards against spurious wakeups and against a notify that
            // happened before wait.
            while (!is_ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e1) {
                    /* keep waiting until the thread is ready */
                }
            }
        }
    }
    public EncoderHandler getHandler() {
        synchronized (lock) {
            if (!is_ready) throw new RuntimeException("not ready");
        }
        return handler;
    }
    public void drainEncoder() {
        // With a zero timeout, dequeueOutputBuffer returns at once, so this loop only empties what
        // is already available and never stalls the handler thread.
        final int TIMEOUT_USEC = 0;     /* no timeout -- check for buffers, bail if none */
        ByteBuffer[] output_buffers = encoder.getOutputBuffers();
        while (true) {
            int encoder_status = encoder.dequeueOutputBuffer(buffer_info, TIMEOUT_USEC);
            if (encoder_status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                /* no output available yet */
                break;
            } else if (encoder_status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                /* not expected for an encoder */
                output_buffers = encoder.getOutputBuffers();
            } else if (encoder_status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                /* should happen before receiving buffers, and should only happen once */
                encoded_format = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + encoded_format);
                if (encoder_callback != null) encoder_callback.mediaCodecReady(0);
            } else if (encoder_status < 0) {
                Log.w(TAG,
                        "unexpected result from encoder.dequeueOutputBuffer: " + encoder_status);
            } else { // encoder_status >= 0
                ByteBuffer encoded_data = output_buffers[encoder_status];
                if (encoded_data == null) throw new RuntimeException(
                        "encoderOutputBuffer " + encoder_status + " was null");

                // Codec config data is zeroed so that it is neither muxed nor buffered.
                if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    buffer_info.size = 0;
                }
                if (buffer_info.size != 0) {
                    encoded_data.position(buffer_info.offset);
                    encoded_data.limit(buffer_info.offset + buffer_info.size);

                    // drainCircularBuffer returns true while backlog remains. The live sample is
                    // then appended to the buffer after that backlog, which keeps chunks in order.
                    // Once the backlog is empty, the sample goes straight to the muxer. The
                    // circular buffer also returns false when it is null.
                    if (record_muxer != null && !drainCircularBuffer(false)) {
                        record_muxer.writeSampleData(video_track, encoded_data, buffer_info);
                    } else {
                        if (encoder_buffer != null) {
                            encoder_buffer.add(encoded_data, buffer_info.flags,
                                    buffer_info.presentationTimeUs);
                        }
                    }
                }

                // The buffer must be handed back to the codec even when its data was skipped, or
                // the codec runs out of output buffers.
                encoder.releaseOutputBuffer(encoder_status, false);
                if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.w(TAG, "reached end of stream unexpectedly");
                    break;      /* out of while */
                }
            }
        }
    }


    void frameAvailableSoon() {
        drainEncoder();

        if (encoder_buffer != null) {
            // Pre-increment means the first report comes on the 10th call, then on the 20th, and
            // so on.
            if ((++frame_number % 10) == 0)
                encoder_callback.bufferStatus(encoder_buffer.computeTimeSpanUsec());
        }
    }
    void startRecord(File output_file) {
        long save_start_ts = 0;
        long start_offset_us = -1;
        long actual_ts = 0;

        // The span is captured before readFirstIndex moves the read position, so the callback
        // reports the buffer as it was at the request.
        long buffered_span_us =
                encoder_buffer != null ? encoder_buffer.computeTimeSpanUsec() : 0;
        circular_buffer_info = new MediaCodec.BufferInfo();

        if (encoder_buffer != null) {
            save_start_ts = encoder_buffer.readPTSTimeInUs();
            // start_offset_us is the PTS read after readFirstIndex minus the PTS read before it; -1
            // from either read means unknown.
            current_index = encoder_buffer.readFirstIndex();
            actual_ts = encoder_buffer.readPTSTimeInUs();
            // For example, reads of 5,000,000 and 3,000,000 give an offset of -2,000,000. If
            // either read is -1, the offset becomes 0 below.
            if (save_start_ts != -1 && actual_ts != -1) {
                start_offset_us = actual_ts - save_start_ts;
            }
        }

        if (start_offset_us == -1) start_offset_us = 0;

        try {
            record_muxer = new MediaMuxer(output_file.getPath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            video_track = record_muxer.addTrack(encoded_format);
            record_muxer.start();
            // Reported only once the muxer runs; a muxer failure reports no record.
            if (encoder_callback != null) encoder_callback.recordStarted(start_offset_us, buffered_span_us);
            // Writes the first batch of up to five buffered chunks right away. Later frame drains
            // continue the backlog.
            drainCircularBuffer(false);
        } catch (IOException ioe) {
            Log.w(TAG, "muxer failed", ioe);
        }
    }
    public void stopRecord() {
        if (record_muxer == null) return;

        // Flushing writes every remaining buffered chunk before the muxer is stopped.
        drainCircularBuffer(true);

        record_muxer.stop();
        record_muxer.release();
        record_muxer = null;
        circular_buffer_info = null;
    }
    boolean drainCircularBuffer(boolean flush) {
        if (encoder_buffer == null) return false;
        int i = 0;
        // For example, twelve pending chunks take three calls without flush: 5, then 5, then 2
        // chunks.
        while (current_index >= 0) {
            /* write to muxer */
            ByteBuffer buf = encoder_buffer.getChunk(current_index, circular_buffer_info);
            record_muxer.writeSampleData(video_track, buf, circular_buffer_info);

            current_index = encoder_buffer.readNextIndex();
            /* unless flushing, move at most 5 chunks per call */
            if (++i >= 5 && !flush) break;
        }
        if (current_index < 0) {
            Log.d(TAG, "Circular buffer now empty");
            // Dropping the buffer ends buffering. Later samples in drainEncoder then go only to
            // the muxer, or are discarded when no record runs.
            encoder_buffer = null;
        }
        return current_index >= 0;
    }

    void shutdown() {
        // The record is finalised first, so any open file is completed before the looper stops and
        // run() returns.
        stopRecord();
        Looper.myLooper().quit();
    }

    static class EncoderHandler extends Handler {
        public static final int MSG_FRAME_AVAILABLE_SOON = 1;
        public static final int MSG_START_RECORD = 2;
        public static final int MSG_STOP_RECORD = 3;
        public static final int MSG_SHUTDOWN = 4;

        /* because this runs in a separate thread, using a weak back-reference*/
        private WeakReference<EncoderThread> weak_encoder_thread;

        public EncoderHandler(EncoderThread et) {
            weak_encoder_thread = new WeakReference<EncoderThread>(et);
        }
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            EncoderThread enc_thread = weak_encoder_thread.get();
            if (enc_thread == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_FRAME_AVAILABLE_SOON:
                    enc_thread.frameAvailableSoon();
                    break;
                case MSG_START_RECORD:
                    enc_thread.startRecord((File) (msg.obj));
                    break;
                case MSG_STOP_RECORD:
                    enc_thread.stopRecord();
                    break;
                case MSG_SHUTDOWN:
                    enc_thread.shutdown();
                    break;
                default:
                    // Only the four MSG_ codes are valid, and any other code fails loudly on the
                    // encoder thread.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }
}
