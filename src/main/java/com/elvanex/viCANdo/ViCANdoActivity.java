/*
 * The main screen: it publishes itself in main_activity, creates the Recorder, the Kvaser driver
 * with one CANTrafficRecorder per channel, and the location, sensor and video sources, and starts
 * the file server service on the storage folder. Its buttons call the Recorder's activate,
 * deactivate, record and stop, and the Recorder sends the state back through showRecorderState to
 * enable the buttons. Channel changes reported by the driver add or drop CAN sources and their
 * status views on the UI thread. The lifecycle pauses and resumes video previewing and ends any
 * record and the active state on destroy.
 */
package com.elvanex.viCANdo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvanex.canworks.CANInterfaceListener;
import com.elvanex.canworks.KvaserChannel;
import com.elvanex.canworks.KvaserDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: creates the Kvaser driver, every DataSource and the Recorder, and holds the
 * record controls and the status views of the sources.
 */
public class ViCANdoActivity extends AppCompatActivity implements CANInterfaceListener {
	private static final String TAG = "ViCANdo";
	private static final String[] STATE_NAMES = {"Idle", "Active", "Recording"};

	/**
	 * Set first in onCreate because Mail, TriggerFactory and the settings screens read their
	 * preferences through it.
	 */
	public static ViCANdoActivity main_activity = null;
	public KvaserDriver kvaser_driver = null;
	public Recorder recorder = null;
	EGLVideoRecorder video_recorder = null;

	private final ArrayList<CANTrafficRecorder> can_recorder_list = new ArrayList<CANTrafficRecorder>();
	private LinearLayout can_status_layout;
	private LinearLayout j1979_status_layout;
	private Button activate_button;
	private Button record_button;
	private Button stop_button;
	private TextView state_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main_activity = this;
		setContentView(R.layout.activity_vicando);
		can_status_layout = (LinearLayout) findViewById(R.id.can_status_layout);
		j1979_status_layout = (LinearLayout) findViewById(R.id.j1979_status_layout);
		activate_button = (Button) findViewById(R.id.activate_button);
		record_button = (Button) findViewById(R.id.record_button);
		stop_button = (Button) findViewById(R.id.stop_button);
		state_text = (TextView) findViewById(R.id.state_text);

		recorder = new Recorder(this);
		// When the driver fails, kvaser_driver stays null and no CAN sources are added; the other
		// sources still work.
		try {
			kvaser_driver = new KvaserDriver(this);
			kvaser_driver.registerInterfaceListener(this);
			updateCANRecorders();
		} catch (Exception e) {
			Log.e(TAG, "Kvaser driver failed", e);
			Toast.makeText(this, "Kvaser driver failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		recorder.addDataSource(new LocationRecorder());
		recorder.addDataSource(new SensorsRecorder());
		video_recorder = new EGLVideoRecorder(this);
		recorder.addDataSource(video_recorder);
		((ControlsLayout) findViewById(R.id.controls_layout)).setCameraRecorder(video_recorder);

		activate_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One button toggles idle and active; showRecorderState disables it while
				// recording.
				if (recorder.getState() == 0)
					recorder.activate();
				else
					recorder.deactivate();
			}
		});
		record_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recorder.record();
			}
		});
		stop_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recorder.stop();
			}
		});
		// Sets the initial button states before anything has been activated.
		recorder.checkIfReadyForRecord();

		// Posted, so the sources that start in onResume are up before they are prepared
		if (recorder.getDirectlyGotoPrepareStateOnStartup()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					recorder.activate();
				}
			});
		}

		Intent server_service = new Intent(this, com.elvanex.viCANdo.server.ServerService.class);
		// Passes the folder after the Recorder constructor has replaced the default with the
		// stored one.
		server_service.putExtra("rootfolder", Recorder.storage_folder_location);
		startService(server_service);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The settings screen may have changed the storage folder
		recorder.saveStorageFolder();
		video_recorder.startPreviewing();
		// onPause ended the video buffering: while Active, the video source is prepared again
		if (recorder.getState() == 1) {
			video_recorder.prepare(recorder.getPreTriggerTimeInMs());
			recorder.checkIfReadyForRecord();
		}
	}

	@Override
	protected void onPause() {
		video_recorder.stopAll();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// stop() goes first: it can call activate() again when the back-to-active setting is on,
		// and the deactivate() after it ends that active state too.
		recorder.stop();
		recorder.deactivate();
		// Null when the driver failed in onCreate.
		if (kvaser_driver != null)
			kvaser_driver.close();
		stopService(new Intent(this, com.elvanex.viCANdo.server.ServerService.class));
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_sessions:
				startActivity(new Intent(this, SessionManagmentActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the Recorder on the UI thread.
	 */
	void showRecorderState(int state, boolean ready_for_record) {
		// The state indexes STATE_NAMES directly, so it must be 0, 1 or 2.
		state_text.setText(STATE_NAMES[state]);
		activate_button.setText(state == 0 ? "Activate" : "Deactivate");
		// Activate/Deactivate is disabled while recording, so the active state cannot be left
		// without a stop.
		activate_button.setEnabled(state != 2);
		record_button.setEnabled(ready_for_record);
		stop_button.setEnabled(state == 2);
	}

	@Override
	public void interfaceListChanged(int interface_type) {
		updateCANRecorders();
	}

	/**
	 * Every channel gets a CANTrafficRecorder as its application object at once, since the settings
	 * screen reads it in its own interfaceListChanged; views and the Recorder's source list are
	 * changed on the UI thread. Recorders of channels that are gone are dropped.
	 */
	private void updateCANRecorders() {
		// Also called from interfaceListChanged, possibly off the UI thread, which is why the
		// views and lists are changed in posted runnables.
		List<KvaserChannel> channel_list = kvaser_driver.getChannelList();
		for (int i = 0; i < channel_list.size(); i++) {
			KvaserChannel channel = channel_list.get(i);
			if (channel.getApplicationObject() == null) {
				final CANTrafficRecorder can_recorder = new CANTrafficRecorder(channel);
				channel.setApplicationObject(can_recorder);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						can_recorder.createStatusIndicators(ViCANdoActivity.this, can_status_layout, j1979_status_layout);
						can_recorder_list.add(can_recorder);
						recorder.addDataSource(can_recorder);
					}
				});
			}
			((CANTrafficRecorder) channel.getApplicationObject()).setLogicalChannelIndex(i);
		}
		// Posted after the additions above, so on the UI thread the removal pass runs after the
		// new recorders are listed.
		final List<KvaserChannel> present_channel_list = channel_list;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A copy is iterated, since recorders are removed from can_recorder_list inside
				// the loop.
				for (CANTrafficRecorder can_recorder : new ArrayList<CANTrafficRecorder>(can_recorder_list)) {
					// Keeps each recorder whose channel is still in the driver's list; the others
					// lose their source entry and their four status views.
					if (present_channel_list.contains(can_recorder.can_channel))
						continue;
					can_recorder_list.remove(can_recorder);
					recorder.removeDataSource(can_recorder);
					can_status_layout.removeView(can_recorder.bus_load_indicator);
					can_status_layout.removeView(can_recorder.info_text);
					j1979_status_layout.removeView(can_recorder.j1979_status_text_view);
					j1979_status_layout.removeView(can_recorder.j1979_signal_view);
				}
			}
		});
	}

	/**
	 * Free bytes of the storage folder's file system.
	 */
	public static long getAvailableSpace() {
		File storage_folder = new File(Recorder.storage_folder_location);
		// The folder is created first so StatFs has an existing path to query.
		storage_folder.mkdirs();
		StatFs stat_fs = new StatFs(storage_folder.getPath());
		return stat_fs.getAvailableBytes();
	}
}
