package com.elvanex.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class BufferedEncoder {
    private static final String TAG = "BufferedEnc";
    private static final boolean VERBOSE = false;
    private EncoderThread encoder_thread;
    private MediaCodec encoder;

    private Surface input_surface;

    private static final String MIME_TYPE = "video/avc"; /* H.264 Advanced Video Coding */
    private static final int IFRAME_INTERVAL = 1; /* gap between I-frames */


    /**
     * Callback function definitions.
     */
    public interface Callback {
        /**
         * Called when MediaCodec status is reached.
         * <p>
         * Called on non-UI thread.
         *
         * @param status Status indicating readiness.
         */
        void mediaCodecReady(int status);

        /**
         * Called when the record has started into its file; not called when the muxer fails.
         * <p>
         * Called on non-UI thread.
         *
         * @param startOffsetUsec    Offset between the buffered presentation times, or 0 if unknown.
         * @param bufferedSpanUsec   Time span held in the circular buffer.
         */
        void recordStarted(long startOffsetUsec, long bufferedSpanUsec);

        /**
         * Reports the amount of data stored in the circular buffer.
         * <p>
         * Called every 10th frame, on non-UI thread.
         *
         * @param totalTimeUsec Time span held in the circular buffer, in microseconds.
         */
        void bufferStatus(long totalTimeUsec);
    }

    public BufferedEncoder(int width, int height, int bit_rate, int frame_rate, int desired_span_sec,
            Callback callback) throws IOException {
        CircularEncoderBuffer circular_buffer;

        // A span of 0 disables the circular buffer. Any other span below 2 seconds, negative ones
        // included, throws.
        if (desired_span_sec == 0) {
            circular_buffer = null;
        } else {
            if (desired_span_sec < 2)
                throw new RuntimeException(
                        "Requested time span is too short: " + desired_span_sec + " vs. 2");
            circular_buffer = new CircularEncoderBuffer(bit_rate, frame_rate, desired_span_sec);
        }

        MediaFormat format;

        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input: frames are drawn into getInputSurface() instead of being queued as byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
        // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested about once per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        input_surface = encoder.createInputSurface();
        encoder.start();

        encoder_thread = new EncoderThread(encoder, circular_buffer, callback);
        encoder_thread.start();
        // Blocks until the encoder thread has its looper and handler; getHandler throws before
        // that.
        encoder_thread.waitUntilReady();
    }

    public Surface getInputSurface() {
        return input_surface;
    }

    public void shutdown() {
        // MSG_SHUTDOWN makes the encoder thread stop any recording and quit its looper. The join
        // waits for that, so the codec is stopped and released only after the thread no longer
        // uses it.
        EncoderThread.EncoderHandler handler = encoder_thread.getHandler();
        handler.sendMessage(handler.obtainMessage(EncoderThread.EncoderHandler.MSG_SHUTDOWN));
        try {
            encoder_thread.join();
        } catch (InterruptedException ie) {
            Log.w(TAG, "Encoder thread join() was interrupted", ie);
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Call once per frame drawn to the input surface; the encoder thread then drains output
     * without blocking.
     */
    public void frameAvailableSoon() {
        EncoderThread.EncoderHandler handler = encoder_thread.getHandler();
        handler.sendMessage(
                handler.obtainMessage(EncoderThread.EncoderHandler.MSG_FRAME_AVAILABLE_SOON));
    }

    /**
     * Only queues the request. The file is opened on the encoder thread, and a muxer failure is
     * only logged there (Callback.recordStarted is then not called).
     */
    public void startRecordVideo(File output_file) {
        EncoderThread.EncoderHandler handler = encoder_thread.getHandler();
        handler.sendMessage(
                handler.obtainMessage(EncoderThread.EncoderHandler.MSG_START_RECORD, output_file));
    }

    public void stopRecord() {
        EncoderThread.EncoderHandler handler = encoder_thread.getHandler();
        handler.sendMessage(handler.obtainMessage(EncoderThread.EncoderHandler.MSG_STOP_RECORD));
    }
}
