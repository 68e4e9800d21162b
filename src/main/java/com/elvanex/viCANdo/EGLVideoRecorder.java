/*
 * A camera video DataSource that ties a preview SurfaceView to a VideoRecorder and uses
 * CameraSettings for the camera, profile and parameters. startPreviewing opens the camera once.
 * The surface callbacks then attach or detach the preview, whichever of the two is ready later.
 * prepare starts a rolling buffer one second longer than the pre-trigger, record writes video.mp4
 * into the trigger's directory, and stop ends buffering and stores how far into the video the
 * session starts. Taps set camera focus and metering areas, and the VideoRecorder's ready event is
 * forwarded to the activity's recorder.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.elvanex.video.AspectFrameLayout;
import com.elvanex.video.VideoRecorder;

import java.io.File;
import java.util.ArrayList;

public class EGLVideoRecorder implements DataSource, SurfaceHolder.Callback, View.OnTouchListener, VideoRecorder.EventListener
{
	VideoRecorder video_recorder;
	CameraSettings camera_settings;
	private static final String TAG = "EGLCameraREC";

	SurfaceView camera_surface_view;
	AspectFrameLayout aspect_frame_layout;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; while null, startPreviewing opens the
	 * camera but does not start the preview.
	 */
	Surface camera_surface;
	View camera_view_layout;
	/**
	 * Saved by prepare and read by stop to work out the video start offset.
	 */
	long pre_trigger_in_ms;

	/**
	 * Passed to autoFocus after a tap; the focus result is ignored.
	 */
	Camera.AutoFocusCallback auto_focus_callback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean chk,Camera c) {
		}				
	};
		
	public EGLVideoRecorder(ViCANdoActivity main_activity)
	{
		// Preferences private to the activity, so each activity keeps its own camera settings.
		SharedPreferences prefs = main_activity.getPreferences(Context.MODE_PRIVATE);
		camera_settings = new CameraSettings(prefs);

		camera_surface_view = (SurfaceView) main_activity.findViewById(R.id.camera_preview);
		camera_surface_view.getHolder().addCallback(this);
		camera_surface_view.setOnTouchListener(this);

		aspect_frame_layout = (AspectFrameLayout) main_activity.findViewById(R.id.camera_afl);

		video_recorder = new VideoRecorder(aspect_frame_layout);
		video_recorder.registerEventListener(this);
		camera_view_layout = main_activity.findViewById(R.id.camera_layout);
	}
	
	@Override
	public boolean prepare(long pre_trigger_time_in_ms) {
		pre_trigger_in_ms = pre_trigger_time_in_ms;
		// The pre-trigger is saved even when this returns false, so a later stop still sees it.
		if (!camera_settings.isVideoEnabled())
			return false;
		
		if (!video_recorder.isCameraStarted())
			return false;
		
		Log.d(TAG,"Video pre-trigger: "+pre_trigger_time_in_ms);
		// Buffers one second more than the pre-trigger; for example, 5000 ms buffers 6000 ms.
		// stop() counts the time buffered beyond the pre-trigger as overlap.
		video_recorder.startBuffering((int)(pre_trigger_time_in_ms+1000));
		return true;
	}
	
	@Override
	public boolean record(String logging_dir, long trigger_id, long trigger_time_in_ms)
	{
		if (!camera_settings.isVideoEnabled())
			return false;
		
		if (!video_recorder.isCameraStarted())
			return false;

		try {
			// Recording is refused when under 50 MiB (52,428,800 bytes) is free.
			long sdcard_space_in_bytes = ViCANdoActivity.getAvailableSpace();						
			if (sdcard_space_in_bytes - (50*1024*1024) < 0) {
				Toast.makeText(ViCANdoActivity.main_activity, "Not enough disk space", Toast.LENGTH_SHORT).show();
				return false;
			}
			File video_file = new File(logging_dir + "/video.mp4");
			video_recorder.startRecord(video_file);
		} catch (Exception e) {
			Log.w(TAG, "Failed to start video record", e);
			// Stops buffering after a failure; the null session data skips the offset calculation.
			stop(null);
			return false;
		}
		return true;
	}
	
	@Override
	public void stop(SessionData session_data) {
		// Buffering is stopped before its start PTS and length are read; -1 from either means
		// there is nothing to measure.
		video_recorder.stopBuffering();
		long pts_start_time = video_recorder.getStartPTSTimeInUs();
		long total_buffering_time = video_recorder.getTotalTimeBufferedInUs();
		if (session_data != null && total_buffering_time != -1 && pts_start_time != -1) {			
			long total_buffering_time_in_ms = total_buffering_time / 1000;
			Log.d(TAG, "**** first time diff " + pts_start_time +" buffer length: "+total_buffering_time_in_ms);
			long video_start_offset_in_us = 0;
			// Example: pre-trigger 5000 ms, 6,000,000 us buffered, so overlap = 1,000,000. With
			// pts_start 200,000 the offset is 800,000 us. The overlap is not capped at 1 s, as the
			// buffer holds at least 2 s (2 s overlap without pre-trigger). If the buffer is not
			// longer than the pre-trigger and pts_start is 0, the offset stays 0.
			if (total_buffering_time_in_ms > pre_trigger_in_ms || pts_start_time != 0) {
				long overlap_in_us = total_buffering_time - pre_trigger_in_ms*1000;
				video_start_offset_in_us = overlap_in_us - pts_start_time;
				Log.d(TAG,"--- Video start offset: " + video_start_offset_in_us + " overlap time: "+overlap_in_us);
			}
			
			// Stored even when it stays 0, so the session always has an offset when data exists.
			session_data.setVideoStartOffsetInUs(video_start_offset_in_us);
		}
	}
		
	@Override
	public void setupSettingsUI(Context context, View rootView) {
		camera_settings.setupSettingsUI(context, rootView);		
	}
	
	@Override
	public void resumeSettingsUI() {
		camera_settings.resumeSetttingsUI();
	}
	
	@Override
	public boolean isEnabled() {
		return camera_settings.isVideoEnabled();
	}
	
	/**
	 * Builds a square of half-size min(w,h)/divisor around the touch, clipped to the surface, in
	 * the camera's area coordinates, -1000 to 1000 across the surface. For example, 1080x1920 with
	 * divisor 8 and touch (100,500) gives the pixels (0,365,235,635), so (-1000,-620,-565,-339).
	 */
	private Rect computeRect(int x, int y, int surface_width, int surface_height, int divisor) {
		int size = surface_width > surface_height ? surface_height : surface_width;
		int range = size / divisor;
		Rect rect_range = 	new Rect(Math.max(x-range,0), 
				Math.max(y-range,0),
				Math.min(x+range,surface_width), 
				Math.min(y+range,surface_height));
		return new Rect(rect_range.left*2000/surface_width - 1000, rect_range.top*2000/surface_height - 1000,
				rect_range.right*2000/surface_width - 1000, rect_range.bottom*2000/surface_height - 1000);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Camera camera_device  = video_recorder.getCamera();
        // Acts only when the finger lifts and a camera is open; other touches are not consumed.
        if (event.getAction() == MotionEvent.ACTION_UP && camera_device != null) {
            try {
                // Any focus run already in progress is cancelled before the new areas are set; a
                // failure here is only printed.
                camera_device.cancelAutoFocus();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	
	        if (video_recorder.isFocusAreaSupported() || video_recorder.isMeteringAreaSupported()) {
	            // Face detection is stopped so that the tapped areas take effect.
	            camera_device.stopFaceDetection();
	            Camera.Parameters p = camera_device.getParameters();

	            int x = Math.round(event.getX()); 
	            int y = Math.round(event.getY());
	            if (video_recorder.isFocusAreaSupported()) {
	                ArrayList<Camera.Area> focus_areas = new ArrayList<>();
	                // Divisor 8 gives a focus square of half-size min(w,h)/8. Metering below uses
	                // 6, a larger area: on a 1080-wide surface that is 135 pixels versus 180.
	                focus_areas.add(new Camera.Area(computeRect(x, y, 
	                		camera_surface_view.getWidth(), 
	                		camera_surface_view.getHeight(), 8), 1));
	                p.setFocusAreas(focus_areas);
	            }
	            
	            if (video_recorder.isMeteringAreaSupported()) {
	                ArrayList<Camera.Area> metering_areas = new ArrayList<>();
	                metering_areas.add(new Camera.Area(computeRect(x, y, 
	                				camera_surface_view.getWidth(),
	                				camera_surface_view.getHeight(), 6), 1));
	                p.setMeteringAreas(metering_areas);
	            }
	            
	            try {
	            	// If the camera rejects the areas, the failure is logged and autofocus is
	            	// still started.
	            	camera_device.setParameters(p);
	            } catch(RuntimeException re) {
	            	Log.d(TAG,"WARNING set camera focus parameters failed");
	            } 
	            
	            if (video_recorder.isFocusAreaSupported()) {
	            	camera_device.autoFocus(auto_focus_callback);
	            }
	            // The tap is consumed only when focus or metering areas are supported.
	            return true;
	        }
		}
		return false;
	}
	
	/**
	 * Shows the camera layout only when video is enabled; otherwise it hides the layout and does
	 * not open the camera. An already started camera is left as is. Without a matching profile the
	 * camera is not opened.
	 */
	public void startPreviewing() {
		if (camera_settings.isVideoEnabled()) {
			camera_view_layout.setVisibility(View.VISIBLE);
		} else {
			camera_view_layout.setVisibility(View.GONE);
			return;
		}
		
		if (video_recorder.isCameraStarted())
			return;

		CamcorderProfile cam_prof = camera_settings.getCameraProfile();
		if (cam_prof == null) {
			Log.w(TAG, "No Camera profile");
			return;
		}
		video_recorder.startCamera(camera_settings.getCameraID(), cam_prof.videoFrameWidth, cam_prof.videoFrameHeight, cam_prof.videoFrameRate);			
		// The saved focus, scene and white-balance settings are applied once, right after the
		// camera opens.
		Camera.Parameters p = video_recorder.getCamera().getParameters();
		camera_settings.setCameraParametersFromSettings(p);			
		video_recorder.getCamera().setParameters(p);
		
		// If the surface is not ready yet, surfaceCreated starts the preview when it arrives.
		if (camera_surface != null) {
			video_recorder.startPreview(camera_surface, camera_surface_view.getWidth(), camera_surface_view.getHeight());
			if (video_recorder.isFocusAreaSupported() || video_recorder.isMeteringAreaSupported()) {
				Toast.makeText(ViCANdoActivity.main_activity, "Tap to focus", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void stopAll() {
		video_recorder.stop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"Surface created w:"+camera_surface_view.getWidth()+" h:"+camera_surface_view.getHeight());
		camera_surface = holder.getSurface();
		// Covers the camera being opened before the surface exists.
		if (video_recorder.isCameraStarted()) {
			video_recorder.startPreview(camera_surface, camera_surface_view.getWidth(), camera_surface_view.getHeight());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG,"Surface changed w:"+width+" h:"+height);
		video_recorder.setPreviewSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "Surface destroyed");
		camera_surface = null;
		// The camera stays open, so the next surfaceCreated can restart the preview.
		video_recorder.stopPreview();
	}

	@Override
	public boolean isReadyForRecord() {
		// A disabled source never reports ready, whatever the VideoRecorder state.
		if (isEnabled())
			return video_recorder.isReadyForRecord();
		return false;
	}

	@Override
	public void readyForRecord() {
		Log.d(TAG,"Video ready for record!");
		ViCANdoActivity.main_activity.recorder.checkIfReadyForRecord();
	}
}
