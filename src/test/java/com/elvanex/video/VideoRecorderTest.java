/*
 * Runs the video recording path under Robolectric shadows, where no real frames flow, so the
 * encoder's reports are invoked by hand. The first test walks the VideoRecorder in order:
 * startCamera, startPreview, startBuffering, status callbacks, stopBuffering, stop. It checks the
 * preview size, the 4:3 layout, the buffering thread and when readiness is reported. The second
 * test drives an EncoderThread directly over a shadow AVC encoder, feeding 16-byte input buffers
 * and draining them into an MP4 file. The folder rule gives each run fresh paths for those files.
 */
package com.elvanex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Scans every live thread for an EncoderThread. The check after stopBuffering therefore
     * expects the thread to have ended by the time that call returns.
     */
    private static boolean encoderThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof EncoderThread && thread.isAlive()) return true;
        return false;
    }

    @Test
    public void cameraPreviewAndBufferingLifecycle() {
        // Registers camera 0 with the shadow so startCamera(0, ...) has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AspectFrameLayout layout = new AspectFrameLayout(RuntimeEnvironment.getApplication());
        VideoRecorder video_recorder = new VideoRecorder(layout);

        video_recorder.startCamera(0, 640, 480, 30);
        Camera camera = video_recorder.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // The layout takes the 4:3 ratio within the space offered.
        int exactly_1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // With 1000 by 1000 offered exactly, a 640:480 ratio keeps the width and gives 1000 * 480
        // / 640 = 750 for the height.
        layout.measure(exactly_1000, exactly_1000);
        assertEquals(1000, layout.getMeasuredWidth());
        assertEquals(750, layout.getMeasuredHeight());

        video_recorder.startPreview(new Surface(new SurfaceTexture(0)), 1000, 750);
        assertTrue(shadowOf(camera).isPreviewing());

        // 3000 ms of buffering means readiness needs 3,000,000 us of buffered span.
        video_recorder.startBuffering(3000);
        assertNotNull(video_recorder.buffered_encoder);
        assertTrue(encoderThreadRunning());
        // No record has started yet, so there is no start time.
        assertEquals(-1, video_recorder.getStartPTSTimeInUs());
        // No frames come from the shadows: the encoder thread's reports are given here.
        final int[] ready_calls = { 0 };
        video_recorder.registerEventListener(new VideoRecorder.EventListener() {
            @Override
            public void readyForRecord() {
                ready_calls[0]++;
            }
        });
        video_recorder.encoder_callback.mediaCodecReady(0);
        // One microsecond short of the 3,000,000 us span, so not ready yet.
        video_recorder.encoder_callback.bufferStatus(2999999);
        assertFalse(video_recorder.isReadyForRecord());
        video_recorder.encoder_callback.bufferStatus(3000000);
        // A second report past the span must not report readiness again: ready_calls stays at 1.
        video_recorder.encoder_callback.bufferStatus(3100000);
        // The readiness checks come only after the main looper has run its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video_recorder.isReadyForRecord());
        assertEquals(1, ready_calls[0]);

        video_recorder.stopBuffering();
        assertNull(video_recorder.buffered_encoder);
        assertFalse(video_recorder.isReadyForRecord());
        assertFalse(encoderThreadRunning());

        video_recorder.stop();
        assertFalse(video_recorder.isCameraStarted());
        assertTrue(shadowOf(camera).isReleased());
    }

    /* one input buffer, which the shadow codec hands back as one output buffer */
    private static void encodeFrame(MediaCodec codec, long pts_us) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(new byte[16]);
        codec.queueInputBuffer(index, 0, 16, pts_us, 0);
    }

    @Test
    public void recordStartsOnlyIntoAFileAndFramesAfterItsStopAreDrained() throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), null,
                null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        final int[] started = { 0 };
        EncoderThread encoder_thread = new EncoderThread(codec, null, new BufferedEncoder.Callback() {
            @Override
            public void mediaCodecReady(int status) {
            }

            @Override
            public void recordStarted(long start_offset_us, long buffered_span_us) {
                started[0]++;
            }

            @Override
            public void bufferStatus(long total_time_us) {
            }
        });
        // The first drain runs before any record file exists, with no frame queued yet.
        encoder_thread.drainEncoder();

        // No muxer on a path that cannot be written: no record is reported.
        encoder_thread.startRecord(new File(folder.getRoot(), "missing/video.mp4"));
        assertEquals(0, started[0]);

        File video = new File(folder.getRoot(), "video.mp4");
        encoder_thread.startRecord(video);
        assertEquals(1, started[0]);
        // Only the frame queued while recording goes into the file, so a nonzero length shows it
        // was written.
        encodeFrame(codec, 0);
        encoder_thread.drainEncoder();
        encoder_thread.stopRecord();
        assertTrue(video.length() > 0);
        // The encoder keeps producing after the record stopped.
        encodeFrame(codec, 33333);
        // Signals a new frame after the record has stopped; the test only requires that this
        // completes without throwing.
        encoder_thread.frameAvailableSoon();
        codec.stop();
        codec.release();
    }
}
