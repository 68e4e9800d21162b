/*
 * Runs a full activate, record and stop cycle with simulated GPS and sensor input and parses the
 * two gzipped session logs byte by byte. A location helper feeds the shadow LocationManager, and a
 * sensor helper pushes events to the SensorManager listeners. One location update arrives before
 * any GnssStatus and must not appear in the log. The expected strings pin the record layout: the
 * satellite fields, the location fields, and the header and event fields of the sensor file. The
 * session length is then checked to include the pre-trigger span.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.elvanex.host.ShadowGpsStatusLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordGpsSensorsTest extends AppTestBase {
	LocationManager location_manager;
	SensorManager sensor_manager;

	/**
	 * Reads the whole decompressed file into one buffer set to little-endian, the order of the
	 * file headers; callers switch order where the records change.
	 */
	static ByteBuffer gunzip(File file) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * Strings are stored as an int byte length followed by that many UTF-8 bytes.
	 */
	static String getString(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A null altitude leaves the altitude unset, which appears as "alt 0.0" in the second record;
	 * accuracy 4.5 and speed 13.25 are fixed so both records expect the same values.
	 */
	void fix(double latitude, double longitude, Double altitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (altitude != null)
			location.setAltitude(altitude);
		location.setAccuracy(4.5f);
		location.setSpeed(13.25f);
		location.setTime(time);
		shadowOf(location_manager).simulateLocation(location);
		idle(0);
	}

	/**
	 * The sensor is looked up by type so the event carries the same sensor the recorder registered
	 * for; accuracy is always 3, which each event line expects.
	 */
	void sensorEvent(int type, long timestamp, float... values) {
		shadowOf(sensor_manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor_manager.getDefaultSensor(type)).setTimestamp(timestamp).setAccuracy(3).setValues(values).build());
	}

	@Test
	public void recordsGpsAndSensorsIntoTheSession() throws Exception {
		// A 2000 ms pre-trigger window is wide enough to keep the 500 ms of data gathered before
		// recording starts.
		prefs().edit().putLong("PRE_TRIGGER_TIME", 2000).commit();
		startMain();
		// Wall time is taken before activation, to bound the session length from above at the end.
		long start_time_in_ns = System.nanoTime();
		location_manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		sensor_manager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		click(R.id.activate_button);
		// Activation moves the recorder to state 1, and only then is the record button enabled.
		assertEquals(1, main.recorder.getState());
		assertTrue(main.findViewById(R.id.record_button).isEnabled());

		fix(1, 1, null, 1000); // dropped: no GpsStatus yet
		((ShadowGpsStatusLocationManager) Shadow.extract(location_manager)).sendGpsStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38.5f, 45f, 120f, true, false, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 21f, 10f, 300f, false, true, false, false, 0, false, 0)
				.build());
		// This is the first location logged, after the two-satellite status above; its time is
		// 1700000000000 ms.
		fix(48.1375, 11.575, 519.5, 1700000000000L);
		sensorEvent(Sensor.TYPE_ACCELEROMETER, 111, 0.5f, -9.81f, 1.25f);
		// Runs the looper for 500 ms before recording, which is time inside the pre-trigger
		// window.
		AppHost.runLooper(500);
		click(R.id.record_button);
		assertEquals(2, main.recorder.getState());
		// Recording has created exactly the session folder read below.
		File session = sessions()[0];
		fix(48.1376, 11.576, null, 1700000001000L);
		sensorEvent(Sensor.TYPE_GYROSCOPE, 222, 0.125f, 0.25f, -0.5f);
		AppHost.runLooper(1000);
		click(R.id.stop_button);
		// Nanoseconds divided by 1000 give microseconds, the unit of getTimeLengthInUs.
		long run_time_in_us = (System.nanoTime() - start_time_in_ns) / 1000;
		assertEquals(0, main.recorder.getState());

		// locations.log.gz: int version, long start, long end (little-endian), then per fix an int
		// satellite count, 17 bytes per satellite and the 61-byte location (big-endian ByteBuffers)
		ByteBuffer locations = gunzip(new File(session, "locations.log.gz"));
		// File format version 2; the two longs after it are skipped.
		assertEquals(2, locations.getInt());
		locations.getLong();
		locations.getLong();
		List<String> fixes = new ArrayList<>();
		while (locations.hasRemaining()) {
			// The satellite count is little-endian, but the records after it are big-endian, so
			// the order is switched per record and reset before the next count.
			int satellite_count = locations.order(ByteOrder.LITTLE_ENDIAN).getInt();
			StringBuilder fix = new StringBuilder();
			locations.order(ByteOrder.BIG_ENDIAN);
			// Each satellite is 17 bytes: three floats read as azimuth, elevation and C/N0 (the
			// builder's arguments in reverse), an int satellite id and one byte.
			for (int i = 0; i < satellite_count; i++)
				fix.append(String.format("sat %s %s %s %d %d; ", locations.getFloat(), locations.getFloat(),
						locations.getFloat(), locations.getInt(), locations.get()));
			// A location is 61 bytes: one flag byte, three floats (12), three doubles (24) and the
			// time long (8) make 45, and the two longs skipped below make the other 16.
			fix.append(String.format("flags %d acc %s bearing %s speed %s alt %s lat %s lon %s time %d",
					locations.get(), locations.getFloat(), locations.getFloat(), locations.getFloat(),
					locations.getDouble(), locations.getDouble(), locations.getDouble(), locations.getLong()));
			locations.getLong();
			locations.getLong();
			fixes.add(fix.toString());
		}
		// Both records repeat the two satellites, since the second status stays in force after
		// recording starts.
		String satellites = "sat 120.0 45.0 38.5 5 6; sat 300.0 10.0 21.0 12 1; ";
		assertEquals(List.of(
				satellites + "flags 11 acc 4.5 bearing 0.0 speed 13.25 alt 519.5 lat 48.1375 lon 11.575 time 1700000000000",
				satellites + "flags 9 acc 4.5 bearing 0.0 speed 13.25 alt 0.0 lat 48.1376 lon 11.576 time 1700000001000"),
				fixes);

		// sensors.log.gz (little-endian): int version, long start, int count, per sensor type, name,
		// vendor, version, min delay and 3 floats; then per event type, system time, sensor time,
		// accuracy, value count and values
		ByteBuffer sensors = gunzip(new File(session, "sensors.log.gz"));
		// Same version 2 as the locations file; the start time long is skipped.
		assertEquals(2, sensors.getInt());
		sensors.getLong();
		List<String> headers = new ArrayList<>();
		// The header count comes first; the assertion below expects two, accelerometer then
		// gyroscope.
		for (int count = sensors.getInt(); count > 0; count--) {
			headers.add(sensors.getInt() + " " + getString(sensors) + " " + getString(sensors));
			// Skips 20 bytes: the version int, the min delay int and three floats.
			sensors.position(sensors.position() + 4 + 4 + 4 * 3);
		}
		assertEquals(List.of(Sensor.TYPE_ACCELEROMETER + " Accelerometer Host", Sensor.TYPE_GYROSCOPE + " Gyroscope Host"), headers);
		List<String> events = new ArrayList<>();
		while (sensors.hasRemaining()) {
			int type = sensors.getInt();
			// The system time is skipped; the sensor time that follows is the timestamp passed in,
			// 111 or 222.
			sensors.getLong();
			String event = type + " " + sensors.getLong() + " " + sensors.getInt();
			for (int count = sensors.getInt(); count > 0; count--)
				event += " " + sensors.getFloat();
			events.add(event);
		}
		assertEquals(List.of(Sensor.TYPE_ACCELEROMETER + " 111 3 0.5 -9.81 1.25",
				Sensor.TYPE_GYROSCOPE + " 222 3 0.125 0.25 -0.5"), events);

		// 1 s recorded plus the 0.5 s since activation, within the 2 s pre-trigger time
		long time_length_in_us = new SessionData(session).getTimeLengthInUs();
		// At least the 500 ms plus 1000 ms of looper time, and never more than the real time since
		// activation.
		assertTrue(time_length_in_us >= 1500000 && time_length_in_us <= run_time_in_us);
	}
}
