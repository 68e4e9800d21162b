/*
 * Records readings of the selected Android sensor types into a gzip-compressed binary log in a
 * session folder. The selection comes from saved preferences or a default set, and the checkboxes
 * built in setupSettingsUI change it. Calls run in the order prepare, record, stop. prepare
 * creates the ring buffer and registers for events, and onSensorChanged then encodes each event
 * into that buffer. record opens the file and writes a header, after which later events and stop
 * move the buffered records into the file. The sensor callback, record, stop and the status-label
 * update all lock on this instance to share the writer, buffer and status text.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvanex.util.AbstractRingBuffer;
import com.elvanex.util.DummyRingBuffer;
import com.elvanex.util.TimeLimitedRingBuffer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sensors recorder
 *
 */
public class SensorsRecorder implements DataSource, CompoundButton.OnCheckedChangeListener,
	SensorEventListener
{
	/**
	 * This class records the selected sensor types into a gzip file per session, using the ring
	 * buffer to keep samples from before recording starts.
	 */
	private static final String TAG = "sensors";

	static final long UI_UPDATE_INTERVAL = 1000000000; // 1s

	/**
	 * Null before record and after stop; while it is null, drainRingBuffer writes nothing and
	 * events only accumulate in the ring buffer.
	 */
	OutputStream sensors_writer = null;

	long utc_boot_time_in_ns;

	/**
	 * The preference key is this prefix followed by the decimal sensor type, so all sensors of one
	 * type share one setting.
	 */
	private static final String PREF_TAG_RECORD_SENSOR = "SENSOR_";
	
	SensorManager sensor_manager = null;
	SharedPreferences shared_preferences_settings = null;
	HashSet<Integer> active_sensors = new HashSet<Integer>();
	
	TextView sensors_status = null;
	String status_string = null;
	long last_time_stamp = 0;
	
    final int[] checkedSensorsByDefault = {
    		Sensor.TYPE_ACCELEROMETER,
    		Sensor.TYPE_GYROSCOPE,
    		Sensor.TYPE_MAGNETIC_FIELD
    };	
	
	
	/**
	 * Created by prepare and set to null by stop; isReadyForRecord tests that null.
	 */
	private AbstractRingBuffer<ByteBuffer> ring_buffer;
	
	/**
	 * Fills active_sensors with each reported type whose saved preference is true, falling back to
	 * sensorCheckedByDefault when none is saved, and skips the orientation and temperature types.
	 * Needs the main activity and its sensors_status view, which starts hidden.
	 */
	SensorsRecorder() {
		
		ViCANdoActivity activity = ViCANdoActivity.main_activity; 
		shared_preferences_settings = activity.getPreferences(Context.MODE_PRIVATE);
	    sensor_manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	    
	    sensors_status = (TextView) activity.findViewById(R.id.sensors_status);
	    sensors_status.setVisibility(View.GONE);
	    
		List<Sensor> sensors_list = sensor_manager.getSensorList(Sensor.TYPE_ALL);
		ArrayList<Integer> unique_sensors_list = new ArrayList<Integer>();
		
		for (Sensor sensor : sensors_list) {
			int sensor_type = sensor.getType();
			
			if ((sensor.getType() == Sensor.TYPE_ORIENTATION) ||
				(sensor.getType() == Sensor.TYPE_TEMPERATURE) ||
				containsSensor(unique_sensors_list, sensor_type)
			   )
			{
				continue;
			}
				
			if (shared_preferences_settings.getBoolean(PREF_TAG_RECORD_SENSOR + sensor.getType(), 
					sensorCheckedByDefault(sensor_type)))
			{
				active_sensors.add(sensor_type);
			}
		}
	}

	boolean containsSensor(ArrayList<Integer> unique_sensors_list, int sensor_type) {
		for (Integer sensor_info : unique_sensors_list) {
			if (sensor_info.equals(sensor_type)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent sensor_event) {

		long current_time_in_ns = System.nanoTime();
		synchronized(SensorsRecorder.this)
		{
			try {
				// The fixed fields take 28 bytes plus 4 per float, so a three-value event makes a
				// 40-byte record whose whole backing array drainRingBuffer writes.
				ByteBuffer byte_buffer = ByteBuffer.allocate(4 + 8 + 8 + 4 + 4 + sensor_event.values.length * 4);
				byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
								
				byte_buffer.putInt(sensor_event.sensor.getType());

				byte_buffer.putLong(current_time_in_ns);               // System time
				byte_buffer.putLong(sensor_event.timestamp);           // Sensor time
				byte_buffer.putInt(sensor_event.accuracy);             // Accuracy
				byte_buffer.putInt(sensor_event.values.length);        // Number of values
				
				for (float value : sensor_event.values) {
					byte_buffer.putFloat(value);
				}

				// Keyed by arrival time in milliseconds, the same unit record passes to lockData.
				ring_buffer.write(byte_buffer, current_time_in_ns/1000000);
				
				// Only a bounded batch is written per event; the rest follows on later events or
				// in stop.
				drainRingBuffer(false);
				
				// Shows the values of whichever event crosses the interval, so with several
				// sensors the label shows one sensor at a time.
				if ((current_time_in_ns - last_time_stamp) > UI_UPDATE_INTERVAL) {
					last_time_stamp = current_time_in_ns;
					status_string = "Sensors data ";
					for (float value : sensor_event.values) {
						status_string += String.format(" %.4f", value);
					}
					ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
					      @Override
					      public void run() {
								synchronized(SensorsRecorder.this)
								{
									sensors_status.setText(status_string);
								}
					      }
					});					
				}

			}
			catch(Exception e) {
				// Exceptions, including write errors, are printed and the event is dropped rather
				// than escaping the callback.
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Writes records read from the ring buffer until read returns null. With write_all false, the
	 * post-increment check lets counts 0 to 100 pass and breaks when it reads 101, so one call
	 * writes at most 102 records.
	 */
	private void drainRingBuffer(boolean write_all) throws IOException {
		if (sensors_writer == null) {
			return;
		}
		
		int samples_count = 0;
		while (true) {
			ByteBuffer byte_buffer = ring_buffer.read();
			if (byte_buffer == null) {
				break;
			}				
			sensors_writer.write(byte_buffer.array());
			
			if (!write_all && samples_count++ > 100) {
				// Limit the number of samples written per call
				break;
			}
		}
	}	
	
	/**
	 * Checkbox ids are sensor types, so the toggled type is updated in active_sensors and saved
	 * with apply, which writes asynchronously.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button_view, boolean is_checked) {
		int sensor_type = button_view.getId();
		
		if (is_checked) {
			active_sensors.add(sensor_type);
		}
		else {
			active_sensors.remove(sensor_type);
		}
		
		SharedPreferences.Editor shared_preferences_editor = shared_preferences_settings.edit();
		shared_preferences_editor.putBoolean(PREF_TAG_RECORD_SENSOR + Integer.toString(sensor_type), is_checked);
		shared_preferences_editor.apply();

		Log.d(TAG, "writting " + PREF_TAG_RECORD_SENSOR + Integer.toString(sensor_type) + " setting " + is_checked);
	}

	boolean sensorCheckedByDefault(int sensor_type) {

		for (int type : checkedSensorsByDefault) {
			if (type ==sensor_type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one checkbox per distinct type in device list order, skipping orientation and
	 * temperature; the first sensor of a type names the box.
	 */
	@Override
	public void setupSettingsUI(Context context, View parent_view) {

	    LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    LinearLayout scrollViewLayout = (LinearLayout) parent_view.findViewById(R.id.sensorsList);
	      
		List<Sensor> sensors_list = sensor_manager.getSensorList(Sensor.TYPE_ALL);
		ArrayList<Integer> unique_sensors_list = new ArrayList<Integer>();
		 
		for (Sensor sensor : sensors_list) {
			int sensor_type = sensor.getType();

			if ((sensor.getType() == Sensor.TYPE_ORIENTATION) ||
				(sensor.getType() == Sensor.TYPE_TEMPERATURE) ||
				containsSensor(unique_sensors_list, sensor_type)
			   )
			{
				continue;
			}		
			
			unique_sensors_list.add(sensor_type);
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(sensor.getName());
			checkbox.setId(sensor_type);
			// The listener is attached before setChecked, so restoring a checked state already
			// calls onCheckedChanged; an unchecked restore does not, since a new CheckBox starts
			// unchecked.
			checkbox.setOnCheckedChangeListener(this);
			checkbox.setChecked(shared_preferences_settings.getBoolean(PREF_TAG_RECORD_SENSOR + sensor.getType(), 
					sensorCheckedByDefault(sensor_type)));
			
			scrollViewLayout.addView(checkbox, layout_params);
		}
	}

	@Override
	public void resumeSettingsUI() {
		
	}

	/**
	 * Returns true without creating a file when nothing is selected, and false after any
	 * exception.
	 */
	@Override
	public boolean record(String session_path, long start_time_in_ns, long utc_time_in_ms) {
		
		try {
			if (active_sensors.size() == 0) {
				return true;
			}

			// Keep track of boot time
			utc_boot_time_in_ns = utc_time_in_ms * 1000000 - 1000000 - start_time_in_ns; 			
			
			synchronized(SensorsRecorder.this)
			{
				sensors_writer = new GZIPOutputStream(
						new BufferedOutputStream(
								new FileOutputStream(session_path + "/sensors.log.gz")));

				// Header
				Utils.writeInt(sensors_writer, 2);

				Utils.writeLong(sensors_writer, start_time_in_ns); // Device boot time stamp
				// After the leading int and the start time come the count and then, per type, its
				// type, name, vendor, version, minimum delay, resolution, maximum range and power.
				Utils.writeInt(sensors_writer, active_sensors.size());
				for (Integer active_sensor : active_sensors) {
					Sensor sensor = sensor_manager.getDefaultSensor(active_sensor);

					Utils.writeInt(sensors_writer, sensor.getType());
					Utils.writeString(sensors_writer, sensor.getName());
					Utils.writeString(sensors_writer, sensor.getVendor());
					Utils.writeInt(sensors_writer, sensor.getVersion());
					Utils.writeInt(sensors_writer, sensor.getMinDelay());
					Utils.writeFloat(sensors_writer, sensor.getResolution());
					Utils.writeFloat(sensors_writer, sensor.getMaximumRange());
					Utils.writeFloat(sensors_writer, sensor.getPower());
				}

				// Done under the lock, so no event enters the buffer between this call and the
				// first drain.
				ring_buffer.lockData(start_time_in_ns/1000000);

				// Save to output stream all data retrieved from sensor listener's 
				// callback until that point.
				drainRingBuffer(false);
			}
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Touches sensors_status directly, so it must run on the UI thread; afterwards
	 * isReadyForRecord is false until prepare runs again.
	 */
	@Override
	public void stop(SessionData session_data) {

		sensors_status.setText("Sensors data");
		sensors_status.setVisibility(View.GONE);

		synchronized(SensorsRecorder.this)
		{
			try {
				if (sensor_manager != null) {
					// Holding the lock here means no callback is midway through a write while the
					// buffer is drained.
					sensor_manager.unregisterListener(this);
				}

				if (sensors_writer != null) {
					try {
						drainRingBuffer(true);
					} finally {
						// Closing finishes the gzip stream, also after a failed drain; a file left
						// unclosed is incomplete.
						sensors_writer.close();
						sensors_writer = null;
					}
				}
				ring_buffer = null; // Used as a check if source activated
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean prepare(long record_delay_in_ms) {
		try {
			// A zero delay uses a DummyRingBuffer. Any other delay makes a TimeLimitedRingBuffer
			// from the delay and the delay times 20, with the cast to int applied before
			// multiplying, so 2000 ms gives 40000.
			if (record_delay_in_ms == 0) {
				ring_buffer = new DummyRingBuffer<>();
			}
			else {
				// Rough estimate of the number of samples to keep
				ring_buffer = new TimeLimitedRingBuffer<>(record_delay_in_ms, (int)record_delay_in_ms * 20);
			}
			sensors_status.setText("");
			sensors_status.setVisibility(View.VISIBLE);
			// The buffer already exists at this point, because events may arrive as soon as a
			// sensor is registered.
			for (Integer active_sensor : active_sensors) {
				Sensor sensor = sensor_manager.getDefaultSensor(active_sensor);

				sensor_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
			return true;
		}
		catch(Exception e) {
			Toast.makeText(ViCANdoActivity.main_activity, "ERROR: failed to activate sensor source", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean isEnabled() {
		return !active_sensors.isEmpty();
	}

	@Override
	public boolean isReadyForRecord() {
		return isEnabled() && ring_buffer != null;
	}

}
