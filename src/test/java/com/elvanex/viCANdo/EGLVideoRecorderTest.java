package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvanex.video.BufferedEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EGLVideoRecorderTest {
	@Rule public TemporaryFolder storage = new TemporaryFolder();
	private ActivityController<ViCANdoActivity> main;
	private EGLVideoRecorder video;

	@Before
	public void setUp() {
		Recorder.storage_folder_location = storage.getRoot().getPath();
		AppHost.setUpHost();
		main = Robolectric.buildActivity(ViCANdoActivity.class).setup();
		video = main.get().video_recorder;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return main.get().findViewById(id);
	}

	/* The encoder thread's reports; no frames come from the shadows. */
	private BufferedEncoder.Callback encoderReports() {
		return ReflectionHelpers.getField(video.video_recorder, "encoder_callback");
	}

	private static boolean encoderThreadRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getSimpleName().equals("EncoderThread") && thread.isAlive()) return true;
		return false;
	}

	@Test
	public void activateBuffersTheCameraAndDeactivateShutsTheEncoderDown() {
		Camera camera = video.video_recorder.getCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1280, camera.getParameters().getPreviewSize().width);
		assertEquals(720, camera.getParameters().getPreviewSize().height);
		// The shadow holder calls no callback and has no Surface: the system's calls are made here.
		assertFalse(shadowOf(camera).isPreviewing());
		SurfaceView surface_view = (SurfaceView) view(R.id.camera_preview);
		for (SurfaceHolder.Callback callback : shadowOf(surface_view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface_view.getHolder());
		assertTrue(shadowOf(camera).isPreviewing());

		view(R.id.activate_button).performClick();
		idle();
		assertEquals(1, main.get().recorder.getState());
		assertNotNull(ReflectionHelpers.getField(video.video_recorder, "buffered_encoder"));
		assertTrue(encoderThreadRunning());
		assertFalse(view(R.id.record_button).isEnabled());
		// Codec ready and the pre-trigger (0) plus 1 s buffered: the record control comes on.
		encoderReports().mediaCodecReady(0);
		encoderReports().bufferStatus(1000000);
		idle();
		assertTrue(view(R.id.record_button).isEnabled());

		view(R.id.activate_button).performClick();
		idle();
		assertEquals(0, main.get().recorder.getState());
		assertFalse(view(R.id.record_button).isEnabled());
		assertNull(ReflectionHelpers.getField(video.video_recorder, "buffered_encoder"));
		assertFalse(encoderThreadRunning());
	}

	@Test
	public void aRecordAfterLeavingTheMainScreenWhileActiveHoldsVideo() {
		ShadowStatFs.registerStats(storage.getRoot(), 100000, 100000, 100000);
		view(R.id.activate_button).performClick();
		encoderReports().mediaCodecReady(0);
		encoderReports().bufferStatus(1000000);
		idle();
		assertTrue(view(R.id.record_button).isEnabled());

		// Another screen opens and closes: leaving ends the buffering, coming back buffers again.
		main.pause().stop().restart().resume();
		idle();
		assertEquals(1, main.get().recorder.getState());
		assertFalse(view(R.id.record_button).isEnabled());
		encoderReports().mediaCodecReady(0);
		encoderReports().bufferStatus(1000000);
		idle();
		assertTrue(view(R.id.record_button).isEnabled());
		assertTrue(encoderThreadRunning());
		view(R.id.record_button).performClick();
		idle();
		assertEquals(2, main.get().recorder.getState());
		// The video record started (a failed one shuts the encoder down; with no frames its muxer fails)
		assertNotNull(ReflectionHelpers.getField(video.video_recorder, "buffered_encoder"));
	}

	/* The offset stop writes after a record whose encoder reported (pts_start, buffered), or none. */
	private long videoStartOffset(long pre_trigger_ms, long pts_start_us, long buffered_us) {
		video.prepare(pre_trigger_ms);
		if (pts_start_us >= 0)
			encoderReports().recordStarted(pts_start_us, buffered_us);
		SessionData session_data = new SessionData(storage.getRoot());
		session_data.setVideoStartOffsetInUs(-7);
		video.stop(session_data);
		return session_data.getVideoStartOffsetInUs();
	}

	@Test
	public void stopGivesTheVideoStartOffset() {
		// 1 s buffered beyond the pre-trigger, the record's key frame 0.2 s into the buffer
		assertEquals(800000, videoStartOffset(5000, 200000, 6000000));
		// Without pre-trigger the buffer still holds at least 2 s, all of it before the session.
		assertEquals(2000000, videoStartOffset(0, 0, 2000000));
		// Not longer than the pre-trigger and starting at a key frame: no offset
		assertEquals(0, videoStartOffset(5000, 0, 5000000));
		// No record started: nothing is written
		assertEquals(-7, videoStartOffset(5000, -1, 0));
	}

	@Test
	public void tapToFocusSetsAreasAroundTheTouch() {
		SurfaceView surface_view = (SurfaceView) view(R.id.camera_preview);
		surface_view.layout(0, 0, 1080, 1920);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 500, 0);
		Camera camera = video.video_recorder.getCamera();
		assertTrue(surface_view.dispatchTouchEvent(up));
		// Squares of half-size 1080/8 and 1080/6 around the touch, clipped to the surface, in the
		// camera's -1000..1000: (0,365,235,635) and (0,320,280,680) pixels
		assertEquals(new Rect(-1000, -620, -565, -339), camera.getParameters().getFocusAreas().get(0).rect);
		assertEquals(new Rect(-1000, -667, -482, -292), camera.getParameters().getMeteringAreas().get(0).rect);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// A camera without focus or metering areas leaves the touch alone.
		shadowOf(camera.getParameters()).setMaxNumFocusAreas(0);
		shadowOf(camera.getParameters()).setMaxNumMeteringAreas(0);
		main.pause().resume();
		assertFalse(surface_view.dispatchTouchEvent(up));
	}

	@Test
	public void tooLittleDiskSpaceRefusesTheRecord() throws Exception {
		File session_dir = storage.newFolder("session_20260101_120000");
		video.prepare(0);
		// 50 MiB must be free; blocks are 4096 bytes.
		ShadowStatFs.registerStats(storage.getRoot(), 20000, 12799, 12799);
		assertFalse(video.record(session_dir.getPath(), 0, 0));
		assertEquals("Not enough disk space", ShadowToast.getTextOfLatestToast());
		video.stop(null);
	}
}
