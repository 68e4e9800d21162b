/*
 * Records GPS fixes, with the satellites visible at each fix, into a ring buffer and streams them
 * as a gzip-compressed binary log while a recording session is open. prepare checks the GPS
 * provider, picks the ring buffer and starts location and status updates. onGpsStatusChanged keeps
 * the latest satellite status, and onLocationChanged encodes each fix with that status into an
 * EventBufferData entry. record opens the log and writes a header, each later fix drains buffered
 * entries into it, and stop drains the rest and closes the file. The object lock guards
 * gps_status, the ring buffer and the writer between the callbacks and the recording calls.
 */
package com.elvanex.viCANdo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elvanex.util.AbstractRingBuffer;
import com.elvanex.util.DummyRingBuffer;
import com.elvanex.util.TimeLimitedRingBuffer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

public class LocationRecorder
    implements  DataSource,
                CompoundButton.OnCheckedChangeListener,
                LocationListener, GpsStatus.Listener
{

    /**
     * Must be built while ViCANdoActivity.main_activity is set and its layout holds the gps_status
     * view, since both the preferences and the status view come from it; the status line stays
     * hidden until prepare shows it.
     */
    LocationRecorder()
    {
        ViCANdoActivity current_activity = ViCANdoActivity.main_activity;
        shared_preferences_settings = current_activity.getPreferences(Context.MODE_PRIVATE);
        gps_status_text_view = (TextView)current_activity.findViewById(R.id.gps_status);
        gps_status_text_view.setVisibility(View.GONE);
    }

    /**
     * Fetches the LocationManager on first use and keeps it for startGPS and stopGPS. When the
     * manager is missing or the GPS provider is off, running updates are stopped, a non-cancelable
     * dialog offers to open the system location settings, and false is returned without waiting
     * for the user's answer.
     */
    public boolean checkLocationService()
    {
        // Check location service
        ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
        if(location_manager == null)
            location_manager = (LocationManager) main_activity.getSystemService(Context.LOCATION_SERVICE);
        if ( location_manager == null || !location_manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            stopGPS();
            AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ViCANdoActivity.main_activity.startActivity(
                                    new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", null);
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when already started or when checkLocationService has never obtained a
     * LocationManager, so that check must come first. Both listeners are registered with zero
     * minimum time and distance, so every fix the provider delivers reaches onLocationChanged.
     */
    void startGPS()
    {
        if(gps_started)
            return;

        if(location_manager == null) {
            return;
        }

        gps_status_text_view.setText("Searching for GPS ...");

        location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        location_manager.addGpsStatusListener(this);

        gps_started = true;
    }

    /**
     * Returns at once when updates are not running; otherwise it clears the status text and
     * unregisters both listeners added by startGPS.
     */
    void stopGPS()
    {
        if(!gps_started)
            return;

        gps_status_text_view.setText("");
        gps_started = false;
        if(location_manager == null)
            return;

        location_manager.removeUpdates(this);
        location_manager.removeGpsStatusListener(this);
    }

    /**
     * A failed location check leaves before the preference is written, so isEnabled keeps
     * returning the previously stored value while the settings dialog is shown.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
        {
            if(!checkLocationService())
                return;
            startGPS();
        }
        else {
            stopGPS();
        }

        // Update settings
        SharedPreferences.Editor shared_preferences_editor = shared_preferences_settings.edit();
        shared_preferences_editor.putBoolean(preference_tag_record_gps, isChecked);
        shared_preferences_editor.apply();
        Log.d(TAG, "write recordGPS setting " + isChecked);
    }


    @Override
    public boolean isEnabled() {
        // Defaults to true, so GPS is recorded until the user unchecks the box for the first time.
        return shared_preferences_settings.getBoolean(preference_tag_record_gps, true);
    }

    @Override
    public void setupSettingsUI(Context current_context, View ui) {
        CheckBox record_gps_checkbox = (CheckBox)ui.findViewById(R.id.recordGPS);
        boolean record_location = isEnabled();
        record_gps_checkbox.setChecked(record_location);
        Log.d(TAG, "found recordGPS setting " + record_location);
        // The listener is attached after setChecked, so restoring the stored value does not call
        // onCheckedChanged, which would rewrite the preference and start GPS.
        record_gps_checkbox.setOnCheckedChangeListener(this);
    }

    @Override
    public void resumeSettingsUI() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Three clocks are captured before taking the lock: the fix's own UTC time, the wall clock
        // used as the ring buffer key, and the monotonic nanoTime, so waiting for the lock does
        // not shift them.
        long time_stamp = location.getTime();
        long time_current = System.currentTimeMillis();
        long nanotime = System.nanoTime();

        synchronized (this) {
            // Set GPS status for display
            gps_status_string = String.format("GPS position: %.4f, %.4f", location.getLatitude(), location.getLongitude());
            // Views may only be changed on the UI thread, so the formatted text is posted through
            // runOnUiThread.
            ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gps_status_text_view.setText(gps_status_string);
                }
            });

            try
            {
                // Uses the status stored by the last onGpsStatusChanged, which writes it under
                // this same lock.
                Iterable<GpsSatellite> gps_satellites = gps_status.getSatellites();

                EventBufferData ring_buffer_data = new  EventBufferData();

                // Write a list of all GPS satellites in current view for this location
                for(GpsSatellite gps_satellite : gps_satellites)
                {
                    // Each satellite record is 17 big-endian bytes: azimuth, elevation and SNR as
                    // 4-byte floats, the PRN as a 4-byte int, and a flag byte with 1 for almanac,
                    // 2 for ephemeris and 4 for used in fix; a satellite with ephemeris that is
                    // used in the fix gets flags 6.
                    ByteBuffer satellite_data = ByteBuffer.allocate(17);
                    satellite_data.putFloat(gps_satellite.getAzimuth());
                    satellite_data.putFloat(gps_satellite.getElevation());
                    satellite_data.putFloat(gps_satellite.getSnr());
                    satellite_data.putInt(gps_satellite.getPrn());
                    byte satellite_flags = 0;
                    if(gps_satellite.hasAlmanac())
                        satellite_flags = (byte)(satellite_flags | 1);
                    if(gps_satellite.hasEphemeris())
                        satellite_flags = (byte)(satellite_flags | 2);
                    if(gps_satellite.usedInFix())
                        satellite_flags = (byte)(satellite_flags | 4);
                    satellite_data.put(satellite_flags);
                    ring_buffer_data.satellite_list.add(satellite_data);
                }

                // Write current location
                ByteBuffer location_buffer = ByteBuffer.allocate((Byte.SIZE + Float.SIZE * 3 + Double.SIZE * 3 + Long.SIZE * 3)/8);

                // Flag bits tell a reader which zero-filled fields hold real values: 1 accuracy, 2
                // altitude, 4 bearing, 8 speed.
                byte location_flags = 0;
                if(location.hasAccuracy())
                    location_flags = (byte)(location_flags | 1);
                if(location.hasAltitude())
                    location_flags = (byte)(location_flags | 2);
                if(location.hasBearing())
                    location_flags = (byte)(location_flags | 4);
                if(location.hasSpeed())
                    location_flags = (byte)(location_flags | 8);
                location_buffer.put(location_flags);

                // Missing values are written as zero so every record keeps the same offsets; the
                // field order is accuracy, bearing, speed, altitude, latitude, longitude, then the
                // three timestamps, which differs from the flag bit order.
                if(location.hasAccuracy())
                    location_buffer.putFloat(location.getAccuracy());
                else
                    location_buffer.putFloat(0.0f);
                if(location.hasBearing())
                    location_buffer.putFloat(location.getBearing());
                else
                    location_buffer.putFloat(0.0f);
                if(location.hasSpeed())
                    location_buffer.putFloat(location.getSpeed());
                else
                    location_buffer.putFloat(0.0f);
                if(location.hasAltitude())
                    location_buffer.putDouble(location.getAltitude());
                else
                    location_buffer.putDouble(0.0);
                location_buffer.putDouble(location.getLatitude());
                location_buffer.putDouble(location.getLongitude());
                location_buffer.putLong(time_stamp);
                location_buffer.putLong(nanotime);
                location_buffer.putLong(time_current);

                ring_buffer_data.buffer = location_buffer;
                // The entry is keyed by the wall-clock milliseconds captured before the lock.
                ring_buffer.write(ring_buffer_data, time_current);

                // While a recording is open this writes buffered entries straight to the log;
                // before record it returns at once and the fix only waits in the ring buffer.
                drainRingBuffer(false);
            }
            catch(Exception e)
            {
                // Any failure, including an I/O error from the drain, drops only this fix;
                // location updates keep arriving.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry is written as the satellite count through Utils.writeInt, each satellite's 17
     * bytes, then the 61-byte location record; array() writes whole backing arrays, which is exact
     * because every buffer was allocated at its final size. Without drain_all the loop reads up to
     * 102 entries: one before the first check, then one per true check as max_elements counts 101
     * down to 1. It stops early when read returns null.
     */
    private void drainRingBuffer(boolean drain_all) throws IOException {
        if(location_writer == null)
            return;  // Not recording

        int max_elements = 101;
        do {
            EventBufferData buffer = ring_buffer.read();
            if(buffer == null)
                return;
            // Write event information
            Utils.writeInt(location_writer, buffer.satellite_list.size());
            for(ByteBuffer satellite_buffer : buffer.satellite_list)
                location_writer.write(satellite_buffer.array());

            location_writer.write(buffer.buffer.array());

        } while(drain_all || max_elements-- > 0);  // Drain the ring buffer
    }

    /**
     * OUT_OF_SERVICE stops the whole recorder on the UI thread, not just GPS;
     * TEMPORARILY_UNAVAILABLE only resets the status line, and AVAILABLE changes nothing because
     * the next fix rewrites the text.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        ViCANdoActivity current_activity = ViCANdoActivity.main_activity;
        switch (status) {
            case LocationProvider.AVAILABLE:
                break;
            case LocationProvider.OUT_OF_SERVICE:
                current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViCANdoActivity.main_activity.recorder.stop();
                    }
                });
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gps_status_text_view.setText("Searching for GPS ...");
                    }
                });
                break;
        }
    }

    @Override
    public void onProviderEnabled (String provider) {

    }

    @Override
    public void onProviderDisabled (String provider) {

    }

    @Override
    public void onGpsStatusChanged(int event) {
        synchronized (this) {
            // Passing null makes getGpsStatus return a new GpsStatus object, so the status that
            // onLocationChanged iterates is swapped under the lock, not refilled in place.
            gps_status = location_manager.getGpsStatus(null);
        }
    }

    @Override
    public boolean record(String session_directory, long start_time, long end_time) {
        // Returns false without touching the buffer or any file when GPS recording is switched
        // off.
        if(!isEnabled())
            return false;

        synchronized (this) {
            try {
                ring_buffer.lockData(end_time);
                location_writer = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(session_directory + "/locations.log.gz")));
                // Write file version
                int version = 2;
                Utils.writeInt(location_writer, version);
                // Write Trigger start and end as longs
                Utils.writeLong(location_writer, start_time);
                Utils.writeLong(location_writer, end_time);

                // Writes a first batch of buffered fixes right away; later batches follow with
                // each new fix, and stop writes the rest.
                drainRingBuffer(false);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Close the unfinished file, so later fixes are not appended to it
                try {
                    if (location_writer != null)
                        location_writer.close();
                } catch (IOException close_error) {
                    close_error.printStackTrace();
                }
                // Clearing the writer makes drainRingBuffer and stop treat this session as not
                // recording.
                location_writer = null;
                return false;
            }
        }
        return true;
    }

    @Override
    public void stop(SessionData session_data) {
        gps_status_text_view.setVisibility(View.GONE);
        synchronized (this) {
            try {
                // Write remaining log entries
                drainRingBuffer(true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try {
                // Close the file, also after a failed drain
                if (location_writer != null) {
                    // The field is cleared before close, so even if close throws, later fixes find
                    // no open writer.
                    OutputStream writer = location_writer;
                    location_writer = null;
                    writer.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean prepare(long max_ring_buffer_time_ms) {
        if(!checkLocationService())
            return false;

        if(max_ring_buffer_time_ms == 0)
            ring_buffer = new DummyRingBuffer<>();
        else
            ring_buffer = new TimeLimitedRingBuffer<>(max_ring_buffer_time_ms, (int) max_ring_buffer_time_ms);

        gps_status_text_view.setVisibility(View.VISIBLE);
        startGPS();
        return true;
    }

    @Override
    public boolean isReadyForRecord()
    {
        // Ready only when recording is enabled and startGPS has registered its listeners; no fix
        // needs to have arrived yet.
        if(!isEnabled() || !gps_started)
            return false;
        return true;
    }

    /**
     * One buffered fix: the encoded satellite records seen at that moment, plus the 61-byte
     * location record in buffer.
     */
    static class EventBufferData
    {
        ArrayList<ByteBuffer> satellite_list;
        ByteBuffer buffer;

        EventBufferData()
        {
            satellite_list = new ArrayList<ByteBuffer>();
        }
    }


    LocationManager location_manager = null;
    GpsStatus gps_status = null;
    /**
     * Non-null only between a successful record and stop; drainRingBuffer reads null as not
     * recording.
     */
    OutputStream location_writer = null;
    TextView gps_status_text_view = null;
    String gps_status_string = null;
    SharedPreferences shared_preferences_settings = null;
    /**
     * Set by startGPS and cleared by stopGPS, so the listeners are registered at most once at a
     * time.
     */
    boolean gps_started = false;

    AbstractRingBuffer<EventBufferData> ring_buffer;

    private static final String TAG = "location";
    private static final String preference_tag_record_gps = "recordGPS";
}
