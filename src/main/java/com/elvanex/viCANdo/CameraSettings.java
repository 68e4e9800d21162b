/*
 * Keeps the camera choice, the video-quality choice and the record-video switch in
 * SharedPreferences, builds the settings widgets that edit them, and gives the recorder a
 * CamcorderProfile and Camera.Parameters based on them. The constructor loads the stored values.
 * setupSettingsUI fills the camera and quality radio groups and attaches listeners that write
 * every change straight back to the preferences. resumeSetttingsUI must be called after
 * setupSettingsUI, because camera-facing changes are ignored until then. Picking another camera
 * clears the stored quality and rebuilds the quality list. getCameraProfile then looks up
 * video_quality in that camera's profile list.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class CameraSettings {
	/**
	 * Read in the constructor and written by each listener in setupSettingsUI; edits use apply(),
	 * so they are saved in the background.
	 */
	SharedPreferences shared_preferences;
	private final static String TAG = "CameraSettigns";
	
	private final static String KEY_CAMERA_FACING = "CAMERA_FACING";
	private final static String KEY_CAMERA_RECORDING = "CAMERA_RECORDING";
	private final static String KEY_FOCUS_MODE = "CAMERA_FOCUS_MODE";
	private final static String KEY_SCENE_MODE = "CAMERA_SCENE_MODE";
	private final static String KEY_WHITE_BALANCE = "CAMERA_WHITE_BALANCE";
	private final static String KEY_VIDEO_QUALITY = "CAMERA_VIDEO_QUALITY";
	
	Camera camera_device;
	/**
	 * Index passed to Camera and CamcorderProfile calls; the constructor replaces -1 with the
	 * stored or back-camera index.
	 */
	int camera_id = -1;
	/**
	 * Holds a CamcorderProfile quality constant, which also serves as the id of the matching
	 * quality radio button.
	 */
	int video_quality = -1;
	boolean record_video_enabled = true;
	
	RadioGroup camera_facing = null;
	/**
	 * False from the start of setupSettingsUI until resumeSetttingsUI; while false, the
	 * camera-facing listener discards events.
	 */
	private boolean settings_are_resumed = false;
	
	public CameraSettings(SharedPreferences prefs) {
		shared_preferences = prefs;
		// With nothing stored, the first back-facing camera is used.
		camera_id = shared_preferences.getInt(KEY_CAMERA_FACING, getBackCameraId());
		Log.d(TAG,"---**** read camera ID "+camera_id);
		video_quality = shared_preferences.getInt(KEY_VIDEO_QUALITY, CamcorderProfile.QUALITY_HIGH);
		record_video_enabled = shared_preferences.getBoolean(KEY_CAMERA_RECORDING, true);
	}
	
	/**
	 * Returns the index of the first back-facing camera, or 0 if there is none, including when the
	 * device reports no cameras.
	 */
	int getBackCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		}
		return 0;		
	}
	
	public int getCameraID() {
		return camera_id;
	}
	
	public boolean isVideoEnabled() {
		return record_video_enabled;
	}
	
	public void setupSettingsUI(Context context, View root_layout)
	{
		Log.d(TAG,"create camera settings view");
		// Cleared again on each setup, so the check events raised while the widgets are rebuilt do
		// not overwrite the stored camera.
		settings_are_resumed = false;
		camera_facing  = (RadioGroup)root_layout.findViewById(R.id.camera_facing);
		Camera.CameraInfo cam_info = new Camera.CameraInfo();
		RadioGroup.LayoutParams rb_params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		Log.d(TAG,"*** Camera ID is "+camera_id);
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			RadioButton rb = new RadioButton(context);
			// The button id is the camera index, so the checkedId the listener receives is used
			// directly as camera_id.
			rb.setId(i);
			if (i == camera_id) {
				Log.d(TAG,"*** Camera ID is checked "+i);
				rb.setChecked(true);			
			}
			Camera.getCameraInfo(i, cam_info);
			// A camera that is neither front nor back gets no button and so cannot be picked here.
			switch(cam_info.facing) {
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				rb.setText("Front");
				camera_facing.addView(rb, rb_params);
				break;
			case Camera.CameraInfo.CAMERA_FACING_BACK:
				rb.setText("Back");
				camera_facing.addView(rb, rb_params);
				break;
			}
		}
		// The camera choice is greyed out while video recording is off.
		setRadioGroupEnabled(camera_facing, record_video_enabled);
		CheckBox video_checkbox  = (CheckBox)root_layout.findViewById(R.id.camera_recording);
		video_checkbox.setChecked(record_video_enabled);		
		video_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning recording on or off saves the flag and enables or disables both radio
				// groups to match.
				record_video_enabled = isChecked;				
				SharedPreferences.Editor pref_editor = shared_preferences.edit();
				pref_editor.putBoolean(KEY_CAMERA_RECORDING, record_video_enabled);
				pref_editor.apply();
				setRadioGroupEnabled(camera_facing, record_video_enabled);
				setRadioGroupEnabled((RadioGroup)root_layout.findViewById(R.id.video_quality), record_video_enabled);
			}
		});
		
		RadioGroup video_quality_radio_group = (RadioGroup)root_layout.findViewById(R.id.video_quality);
		// Built before its listener is set, so checks made while filling the group do not reach
		// the listener below.
		buildVideoQualityRadioGroup(video_quality_radio_group, context);
		video_quality_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences.Editor pref_editor = shared_preferences.edit();
				// Button ids are quality constants, so checkedId is stored as the quality itself.
				video_quality  = checkedId;
				pref_editor.putInt(KEY_VIDEO_QUALITY, video_quality);
				pref_editor.apply();
			}
		});	
		
		setRadioGroupEnabled(video_quality_radio_group, record_video_enabled);
		
		camera_facing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (!settings_are_resumed) {
						// during "create" an automatic OnChange event is sent.
						// Ignore that.
						return;
					}
					
					// Reached only after resumeSetttingsUI; checkedId is the camera index set as
					// the button id above.
					camera_id  = checkedId;
					Log.d(TAG,"Camera ID set to "+camera_id);
					SharedPreferences.Editor pref_editor = shared_preferences.edit();
					pref_editor.putInt(KEY_CAMERA_FACING, camera_id);
					// The saved quality is dropped because each camera has its own profile list.
					// The rebuild below keeps the current quality if the new camera has it and
					// otherwise checks QUALITY_HIGH.
					pref_editor.remove(KEY_VIDEO_QUALITY);
					pref_editor.apply();
					buildVideoQualityRadioGroup(video_quality_radio_group,  context);
				}
		});
		Log.d(TAG,"View created/updated");
	}
	
	/**
	 * A group's own enabled state does not reach its buttons, so they are set one by one.
	 */
	private void setRadioGroupEnabled(RadioGroup group, boolean enabled) {
		group.setEnabled(enabled);
		for (int i = 0; i < group.getChildCount(); i++)
			group.getChildAt(i).setEnabled(enabled);
	}
	
	/**
	 * Call after setupSettingsUI, once the automatic check events have passed, so that later
	 * camera choices are saved.
	 */
	void resumeSetttingsUI() {
		settings_are_resumed = true;
	}
	
	
	
	/**
	 * Replaces the group's buttons with one per profile of the current camera, checking the one
	 * whose quality equals video_quality.
	 */
	private void buildVideoQualityRadioGroup(RadioGroup video_quality_radio_group, Context context) {
		RadioGroup.LayoutParams rb_params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		ArrayList<CamcorderProfile> camera_profiles = getCameraProfileList();
		video_quality_radio_group.removeAllViews();

		for(CamcorderProfile prof : camera_profiles) {
			RadioButton rb = new RadioButton(context);
			// A 1920x1080 profile at 30 fps is labelled "(1920x1080)@30fps".
			rb.setText("(" + prof.videoFrameWidth + "x" + prof.videoFrameHeight + ")" + "@" + prof.videoFrameRate + "fps");
			rb.setId(prof.quality);
			rb.setChecked(video_quality == prof.quality);
			video_quality_radio_group.addView(rb, rb_params);
		}
		
		// The group keeps its checked id across removeAllViews, so the profiles are asked instead.
		if (getCameraProfile() == null) {
			video_quality_radio_group.check(CamcorderProfile.QUALITY_HIGH);
		}
	}
	
	/**
	 * Returns the first profile of the current camera whose quality equals video_quality, or null
	 * when that camera lacks it. QUALITY_HIGH is always in the list, so the default value always
	 * matches.
	 */
	public CamcorderProfile getCameraProfile() {
		CamcorderProfile matched_profile = null;		
		for (CamcorderProfile prof : getCameraProfileList()) {
			if (video_quality == prof.quality) {
				matched_profile = prof;
				break;
			}
		}
		return matched_profile;
	}
	
	/**
	 * Order is HIGH, then 1080P, 720P and 480P, then LOW. Each one is kept only if its size and
	 * frame rate differ from those already listed. For example, if HIGH is 1920x1080@30 and 1080P
	 * is the same, 1080P is dropped and only the HIGH button is offered.
	 */
	private ArrayList<CamcorderProfile> getCameraProfileList() {
		ArrayList<CamcorderProfile> camera_profiles = new ArrayList<CamcorderProfile>();
		camera_profiles.add(CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_HIGH));
		// On versions before Ice Cream Sandwich the list holds only HIGH and LOW.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CamcorderProfile prof = null;
			if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_1080P)) {				
				prof = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_1080P);
				if (!sameCamcorderProfile(camera_profiles, prof)) {
					camera_profiles.add(prof);
				}
			}
			
			if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_720P)) {				
				prof = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_720P);
				if (!sameCamcorderProfile(camera_profiles, prof)) {
					camera_profiles.add(prof);
				}
			}
			
			if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P)) {				
				prof = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_480P);
				if (!sameCamcorderProfile(camera_profiles, prof)) {
					camera_profiles.add(prof);
				}
			}			
		}
		CamcorderProfile prof = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_LOW);		
		if (!sameCamcorderProfile(camera_profiles, prof)) {
			camera_profiles.add(prof);
		}
		
		return camera_profiles;
	}
	
	/**
	 * Profiles count as the same when width, height and frame rate match; quality, bit rate and
	 * audio are not compared.
	 */
	boolean sameCamcorderProfile(ArrayList<CamcorderProfile> cam_prof_list, CamcorderProfile cam_prof) {
		for(CamcorderProfile c : cam_prof_list) {
			if (c.videoFrameHeight == cam_prof.videoFrameHeight &&
				c.videoFrameWidth == cam_prof.videoFrameWidth &&
				c.videoFrameRate == cam_prof.videoFrameRate) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a button with the given id, checked state and text; the caller must add it to a
	 * group.
	 */
	RadioButton createRadioButton(Context context, String text,int id, boolean checked) {
		RadioButton rb = new RadioButton(context);
		rb.setId(id);
		rb.setChecked(checked);
		rb.setText(text);
		return rb;
	}
	
	/**
	 * Writes focus, scene and white-balance modes into p without applying them; the caller passes
	 * p to Camera.setParameters.
	 */
	void setCameraParametersFromSettings(Camera.Parameters p) {
		String focus_mode;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			focus_mode = shared_preferences.getString(KEY_FOCUS_MODE, Camera.Parameters.FOCUS_MODE_AUTO);
		else
			focus_mode = shared_preferences.getString(KEY_FOCUS_MODE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// An unsupported focus mode falls back to auto when the camera supports auto; otherwise
		// the focus mode is left as it was.
		if (p.getSupportedFocusModes() != null && p.getSupportedFocusModes().contains(focus_mode)) {
			p.setFocusMode(focus_mode);
		}
		else if (p.getSupportedFocusModes() != null && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// Scene and white balance are set only when the camera lists the value; otherwise the
		// camera keeps its current value.
		String scene_mode = shared_preferences.getString(KEY_SCENE_MODE, Camera.Parameters.SCENE_MODE_AUTO);
		if (p.getSupportedSceneModes() != null && p.getSupportedSceneModes().contains(scene_mode)) {
			p.setSceneMode(scene_mode);
		}			
		String white_balance_mode = shared_preferences.getString(KEY_WHITE_BALANCE, Camera.Parameters.WHITE_BALANCE_AUTO);
		if (p.getSupportedWhiteBalance() != null && p.getSupportedWhiteBalance().contains(white_balance_mode)) {
			p.setWhiteBalance(white_balance_mode);
		}		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			p.setRecordingHint(true);
		}
	}
}
