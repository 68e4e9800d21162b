package com.elvanex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    private static boolean encoderThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof EncoderThread && thread.isAlive()) return true;
        return false;
    }

    @Test
    public void cameraPreviewAndBufferingLifecycle() {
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
        layout.measure(exactly_1000, exactly_1000);
        assertEquals(1000, layout.getMeasuredWidth());
        assertEquals(750, layout.getMeasuredHeight());

        video_recorder.startPreview(new Surface(new SurfaceTexture(0)), 1000, 750);
        assertTrue(shadowOf(camera).isPreviewing());

        video_recorder.startBuffering(3000);
        assertNotNull(video_recorder.buffered_encoder);
        assertTrue(encoderThreadRunning());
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
        video_recorder.encoder_callback.bufferStatus(2999999);
        assertFalse(video_recorder.isReadyForRecord());
        video_recorder.encoder_callback.bufferStatus(3000000);
        video_recorder.encoder_callback.bufferStatus(3100000);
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
}
