/*
 * Records the traffic of one Kvaser CAN channel into a gzip log file and shows live bus load and
 * J1979 diagnostic status. createStatusIndicators must run first, because prepare, showInfo,
 * hideInfo and stop all touch the views it builds. prepare then creates the ring buffer, registers
 * this object for frames, opens the channel or starts a diagnostic worker on it, and starts a 500
 * ms timer for load display and clock drift. Each received frame is counted, timestamped and
 * pushed into the ring buffer. After record opens the file, every frame drains up to twelve
 * buffered frames into fixed 31-byte records, and stop flushes the rest and closes the file.
 * Per-channel settings live in the activity's SharedPreferences and are edited through the
 * controls built by createSettingsView.
 */
package com.elvanex.viCANdo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.CANListener;
import com.elvanex.canworks.KvaserChannel;
import com.elvanex.canworks.KvaserDriverException;
import com.elvanex.diagnos.DiagnosConnection;
import com.elvanex.diagnos.DiagnosStatusListener;
import com.elvanex.diagnos.DiagnosWorkerThread;
import com.elvanex.diagnos.PIDDisplayInfo;
import com.elvanex.util.AbstractRingBuffer;
import com.elvanex.util.DummyRingBuffer;
import com.elvanex.util.TimeLimitedRingBuffer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

/**
 * Acts as the data source, as the frame listener for its channel, as the diagnostic status
 * listener and as the click handler for both J1979 views.
 */
public class CANTrafficRecorder implements DataSource, CANListener, DiagnosStatusListener, View.OnClickListener {
    /**
     * Number used in the log file name and the info text; it is set through setLogicalChannelIndex
     * and is separate from the hardware channel index used in preference keys and toasts.
     */
    int logical_channel_index = 0;
    /**
     * Frames received since prepare reset it; the timer reads it without taking the lock.
     */
    int rx_count;
    /**
     * Holds frames until record opens the file and they are drained; prepare creates it and stop
     * sets it to null.
     */
    private AbstractRingBuffer<CANFrame> ring_buffer;
    /**
     * Nominal bits received since the last timer tick; canFrameReceived adds to it and the timer
     * reads and resets it, both under this object's lock.
     */
    int traffic_bit_count;
    /**
     * Scratch space for one log record: an 8-byte application stamp, an 8-byte device stamp,
     * 2-byte flags, a 4-byte id, a 1-byte DLC and 8 data bytes, 31 bytes in all, reused for every
     * frame.
     */
    ByteBuffer buffer;
    /**
     * Prefixes for the per-channel preference keys; getPreferenceKey appends the channel index and
     * the interface serial number to each.
     */
    private static final String pref_tag_channel_bitrate = "CANBITRATE_";
    private static final String pref_tag_channel_recording = "CANREC_";
    private static final String pref_tag_channel_j1979 = "CANJ1979_";
    private static final String pref_tag_channel_mode = "CANMODE_";
    SharedPreferences shared_preferences_settings = null;

    public CANTrafficRecorder(KvaserChannel kvaser_channel) {
        // This must be assigned before loadSavedPreferences runs, because every preference key is
        // built from this channel's index and serial number.
        can_channel = kvaser_channel;
        buffer = ByteBuffer.allocate(8 + 8 + 2 + 4 + 1 + 8);
        // Multi-byte fields of each record are written low byte first.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        shared_preferences_settings =
                ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
        loadSavedPreferences();
    }

    /**
     * Restores the bitrate, driver mode and J1979 flag for this channel, falling back to 500000,
     * silent mode and off. The recording flag is not cached here; isEnabled reads it from
     * preferences on every call.
     */
    private void loadSavedPreferences() {
        channel_bitrate = shared_preferences_settings.getInt(getPreferenceKey(
                pref_tag_channel_bitrate), DEFAULT_BITRATE);
        Log.d(TAG, " -- loaded bitrate " + getPreferenceKey(
                pref_tag_channel_bitrate) + " " + channel_bitrate);
        channel_driver_mode = shared_preferences_settings.getInt(getPreferenceKey(
                pref_tag_channel_mode), KvaserChannel.DRIVERMODE_SILENT);
        j1979_mode_enabled = shared_preferences_settings.getBoolean(
                getPreferenceKey(pref_tag_channel_j1979), false);
    }

    public void setLogicalChannelIndex(int idx) {
        logical_channel_index = idx;
    }

    @Override
    public synchronized void canFrameReceived(CANFrame frame) {
        // The method holds this object's lock, as do record, stop's final drain and the timer's
        // load update, so frames are never written while the output stream is being opened or
        // closed.
        int nominal_bit_count = 0;
        if (frame.isExtended()) {
            nominal_bit_count += 63;  //frame overhead with extended id
        } else {
            nominal_bit_count += 44;  //frame overhead with standard id
        }
        // Example: a standard-id frame with DLC 8 counts 44 + 64 = 108 bits.
        nominal_bit_count += frame.getDLC() * 8;  //data
        traffic_bit_count += nominal_bit_count;
        rx_count++;
        long system_ts = System.nanoTime();
        // -1 means there is no device clock reference (J1979 mode, or the device returned no
        // clock), so the frame is stamped with the system nanoTime.
        if (measure_start_time_in_us == -1) {
            frame.setApplicationTimeStamp(system_ts);
        } else {
            // Otherwise the stamp is shifted from the device clock start to the system clock start
            // and multiplied by 1000. Example: a stamp of 1,500, a device start of 1,000 and a
            // system start of 20,000 give (1,500 - 1,000 + 20,000) * 1000 = 20,500,000.
            frame.setApplicationTimeStamp(
                    (frame.getApplicationTimeStamp() - measure_start_time_in_us +
                            system_start_time_in_us) * 1000);
        }
        // The ring buffer receives the system time in milliseconds along with each frame.
        ring_buffer.write(frame, (system_ts / 1000000));
        // Until record opens the file, this returns at once, so frames only accumulate in the ring
        // buffer.
        drainRingBuffer(false);
    }

    /**
     * Writes buffered frames to the log as one 31-byte record each. With force false a call stops
     * after the twelfth frame, when i reaches 12; with force true it runs until read returns null.
     */
    private void drainRingBuffer(boolean force) {
        if (out_writer == null) {
            return;
        }
        int i = 0;
        do {
            CANFrame f = ring_buffer.read();
            if (f == null) {
                break;
            }
            long ts_out = f.getApplicationTimeStamp();
            // Resetting the position lets the same array be refilled; the whole backing array is
            // written, so every record has the same size.
            buffer.position(0);
            buffer.putLong(ts_out);
            buffer.putLong(f.getTimeStampInUs());
            buffer.putShort(f.getFlags());
            buffer.putInt(f.getId());
            buffer.put((byte) f.getDLC());
            buffer.put(f.getData());
            try {
                out_writer.write(buffer.array());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!force) {
                i++;
                if (i > 11) {
                    //limit the number of frames written in a row
                    break;
                }
            }
        } while (true);
    }

    /**
     * Opens <dest_dir>/can<logical index>.log.gz and writes a header of the int 1 and the sync
     * time in nanoseconds. It then passes the sync time in milliseconds to lockData and drains the
     * first frames. Holding the lock keeps canFrameReceived out until the stream exists and the
     * header is written. Any exception shows a toast and returns false.
     */
    @Override
    public boolean record(String dest_dir, long first_sync_time_ns, long trigger_time_in_ms) {
        try {
            synchronized (this) {
                out_writer =
                        new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(
                                dest_dir + "/can" + logical_channel_index + ".log.gz")));
                Utils.writeInt(out_writer, 1);
                Utils.writeLong(out_writer, first_sync_time_ns);
                ring_buffer.lockData(first_sync_time_ns / 1000000);
                drainRingBuffer(false);
            }
        } catch (Exception e) {
            Toast.makeText(ViCANdoActivity.main_activity,
                    "ERROR: failed to start record for CAN" + can_channel.getChannelIndex(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * In J1979 mode this stops the worker and drops the connection; otherwise an open channel is
     * taken off the bus and closed. The listener is removed before the forced drain, so no new
     * frame arrives while the rest are flushed and the file is closed. Clearing ring_buffer makes
     * isReadyForRecord false until prepare runs again. hideInfo runs even after an IOException.
     */
    @Override
    public void stop(SessionData session) {
        try {
            if (j1979_mode_enabled) {
                if (diagnos_worker_thread != null) {
                    diagnos_worker_thread.stop();
                }
                if (diagnos_connection != null) {
                    diagnos_connection.disconnect();
                }
                diagnos_worker_thread = null;
                diagnos_connection = null;
            } else {
                if (can_channel.isOpen()) {
                    can_channel.busOff();
                    can_channel.close();
                }
            }
            can_channel.unregisterCANListener(this);
            synchronized (this) {
                drainRingBuffer(true);
                if (out_writer != null) {
                    out_writer.close();
                    out_writer = null;
                }
            }
            if (info_update_timer != null) {
                info_update_timer.cancel();
                info_update_timer.purge();
                info_update_timer = null;
            }
            ring_buffer = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        //remove progress indicators and so on.
        hideInfo();
    }

    /**
     * Latest load in tenths of a percent and the latest info line; the timer thread computes them
     * and the runnables below show them on the UI thread.
     */
    int current_load;
    String current_info;
    ProgressBar bus_load_indicator;
    TextView info_text;

    TextView j1979_status_text_view;
    J1979SignalView j1979_signal_view;

    /**
     * Skips setProgress when the load has not changed since the previous post.
     */
    Runnable update_bus_indicator = new Runnable() {
        int last_value = 0;

        @Override
        public void run() {
            if (last_value != current_load) {
                bus_load_indicator.setProgress(current_load); //1000 == 100.0%
                last_value = current_load;
            }
        }
    };

    Runnable update_info_text = new Runnable() {
        @Override
        public void run() {
            info_text.setText(current_info);
        }
    };

    /**
     * The diagnostic callbacks store their data in fields and post this runnable and the next one,
     * which copy that data into the J1979 views.
     */
    Runnable update_j1979_task = new Runnable() {
        @Override
        public void run() {
            j1979_status_text_view.setText(last_j1979_status_message);
        }
    };

    Runnable update_j1979_signal_view = new Runnable() {
        @Override
        public void run() {
            j1979_signal_view.updateSignals(last_j1979_signal_view_list);
        }
    };

    /**
     * Builds the load bar, the info text and the two J1979 views, all hidden until prepare calls
     * showInfo. Clicks on either J1979 view go to onClick.
     */
    public void createStatusIndicators(Context c, ViewGroup indicator_vessel_1,
                                       LinearLayout indicator_vessel_2) {
        bus_load_indicator = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 1000, the progress value is the load in tenths of a percent.
        bus_load_indicator.setMax(1000);
        indicator_vessel_1.addView(bus_load_indicator);
        info_text = new TextView(c);
        indicator_vessel_1.addView(info_text);
        j1979_status_text_view = new TextView(c);
        j1979_status_text_view.setOnClickListener(this);
        j1979_signal_view = new J1979SignalView(c);
        j1979_signal_view.setOnClickListener(this);
        indicator_vessel_2.addView(j1979_status_text_view);
        indicator_vessel_2.addView(j1979_signal_view);
        hideInfo();
    }

    void hideInfo() {
        bus_load_indicator.setVisibility(View.GONE);
        info_text.setVisibility(View.GONE);
        j1979_status_text_view.setVisibility(View.GONE);
        j1979_signal_view.setVisibility(View.GONE);
    }

    /**
     * The load bar and info text are shown in both modes; the J1979 views are shown only in J1979
     * mode.
     */
    void showInfo() {
        bus_load_indicator.setVisibility(View.VISIBLE);
        info_text.setVisibility(View.VISIBLE);
        if (j1979_mode_enabled) {
            j1979_status_text_view.setVisibility(View.VISIBLE);
            j1979_signal_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created by prepare; stop cancels and clears it.
     */
    Timer info_update_timer = null;

    /**
     * Keys are per channel and per interface; for channel 0 the bitrate key is "CANBITRATE_" +
     * "_0_" + serial number.
     */
    private String getPreferenceKey(String tag) {
        return tag + "_" +
                can_channel.getChannelIndex() + "_" + can_channel.getInterface().getSerialNumber();
    }

    OutputStream out_writer;
    KvaserChannel can_channel;
    private static final String TAG = "CANRec";

    int channel_bitrate = DEFAULT_BITRATE;
    Spinner bitrate_spinner;
    CheckBox channel_checkbox;
    CheckBox j1979_mode_checkbox;
    Spinner mode_spinner;
    int channel_driver_mode = KvaserChannel.DRIVERMODE_SILENT;
    private static final int DEFAULT_BITRATE = 500000;

    /// Settings UI ///////////////////////////////
    public void createSettingsView(Activity activity, ViewGroup settings_vessel) {
        // Builds this channel's settings controls. Each change is written at once to
        // SharedPreferences under this channel's keys.
        channel_checkbox = new CheckBox(activity);
        channel_checkbox.setText("Channel " + (can_channel.getChannelIndex() + 1));
        settings_vessel.addView(channel_checkbox);

        j1979_mode_checkbox = new CheckBox(activity);
        j1979_mode_checkbox.setText("J1979/ISO15031 Mode");
        settings_vessel.addView(j1979_mode_checkbox);

        String[] bitrate_choices = activity.getResources().getStringArray(
                R.array.kv_can_bitrate_list);
        ArrayAdapter<String> bitrate_adapter =
                new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                        bitrate_choices);
        bitrate_spinner = new Spinner(activity);
        bitrate_spinner.setAdapter(bitrate_adapter);
        settings_vessel.addView(bitrate_spinner);
        bitrate_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, " bitrate selected pos " + i);
                // The position indexes the adapter built from kv_can_bitrate_list; it is mapped to
                // a bitrate in bit/s and stored.
                mapListPositionToBitrateAndSetBitrate(i);
                SharedPreferences.Editor preference_editor = shared_preferences_settings.edit();
                preference_editor.putInt(getPreferenceKey(pref_tag_channel_bitrate),
                        channel_bitrate);
                preference_editor.apply();
                Log.d(TAG, "write preference " + getPreferenceKey(
                        pref_tag_channel_bitrate) + " setting " + channel_bitrate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selects the stored bitrate; a bitrate that is not in the table falls back to position 1.
        bitrate_spinner.setSelection(mapBitrateToListPosition(channel_bitrate));

        String[] mode_choices = {"Silent", "Normal"};
        ArrayAdapter<String> mode_adapter =
                new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                        mode_choices);
        mode_spinner = new Spinner(activity);
        mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, " driver mode selected pos " + i);
                // Positions 0 and 1 follow mode_choices; any other position keeps the current
                // mode, which is still written back.
                switch (i) {
                    case 0:
                        channel_driver_mode = KvaserChannel.DRIVERMODE_SILENT;
                        break;
                    case 1:
                        channel_driver_mode = KvaserChannel.DRIVERMODE_NORMAL;
                        break;
                }
                SharedPreferences.Editor preference_editor = shared_preferences_settings.edit();
                preference_editor.putInt(getPreferenceKey(pref_tag_channel_mode),
                        channel_driver_mode);
                preference_editor.apply();
                Log.d(TAG, "write preference " + getPreferenceKey(
                        pref_tag_channel_mode) + " setting " + i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mode_spinner.setAdapter(mode_adapter);
        // Maps the stored mode back to a spinner position; any other stored value selects position
        // 0, "Silent".
        int mode_index = 0;
        switch (channel_driver_mode) {
            case KvaserChannel.DRIVERMODE_SILENT:
                mode_index = 0;
                break;
            case KvaserChannel.DRIVERMODE_NORMAL:
                mode_index = 1;
                break;
        }
        mode_spinner.setSelection(mode_index);

        channel_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Recording enables the J1979 checkbox, while the bitrate and mode spinners are
                // usable only when recording is on and J1979 is off.
                j1979_mode_checkbox.setEnabled(b);
                bitrate_spinner.setEnabled(b && !j1979_mode_checkbox.isChecked());
                mode_spinner.setEnabled(b && !j1979_mode_checkbox.isChecked());
                SharedPreferences.Editor preference_editor = shared_preferences_settings.edit();
                preference_editor.putBoolean(getPreferenceKey(pref_tag_channel_recording), b);
                preference_editor.apply();
                Log.d(TAG, "write preference " + getPreferenceKey(
                        pref_tag_channel_recording) + " setting " + b);

            }
        });

        j1979_mode_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean is_channel_enabled = channel_checkbox.isChecked();
                // Updates the cached flag that prepare, stop and showInfo use to choose between
                // the worker and direct channel use.
                j1979_mode_enabled = b;
                bitrate_spinner.setEnabled(is_channel_enabled && !b);
                mode_spinner.setEnabled(is_channel_enabled && !b);
                SharedPreferences.Editor preference_editor = shared_preferences_settings.edit();
                preference_editor.putBoolean(getPreferenceKey(pref_tag_channel_j1979), b);
                preference_editor.apply();
            }
        });

        boolean recording_enabled =
                shared_preferences_settings.getBoolean(getPreferenceKey(
                        pref_tag_channel_recording), false);
        boolean j1979_enabled =
                shared_preferences_settings.getBoolean(getPreferenceKey(pref_tag_channel_j1979),
                        false);
        // The J1979 box is set before the channel box, so the channel listener sees the stored
        // J1979 state when it fires.
        j1979_mode_checkbox.setChecked(j1979_enabled);
        channel_checkbox.setChecked(recording_enabled);
        // setChecked calls the listeners only when the state changes, so the enabled states are
        // set here explicitly for the case where a stored false equals the initial unchecked
        // state.
        j1979_mode_checkbox.setEnabled(recording_enabled);
        bitrate_spinner.setEnabled(recording_enabled && !j1979_enabled);
        mode_spinner.setEnabled(recording_enabled && !j1979_enabled);
        settings_vessel.addView(mode_spinner);
    }

    /**
     * Reads the recording flag on every call, so it reflects the channel checkbox as soon as that
     * is toggled.
     */
    @Override
    public boolean isEnabled() {
        return shared_preferences_settings.getBoolean(getPreferenceKey(
                pref_tag_channel_recording), false);
    }

    /**
     * Positions are taken in the entry order of kv_can_bitrate_list; for example, position 3 sets
     * 125000. Positions outside 0 to 8 leave channel_bitrate unchanged.
     */
    private void mapListPositionToBitrateAndSetBitrate(int position) {
        switch (position) {
            case 0:
                channel_bitrate = 1000000;
                break;
            case 1:
                channel_bitrate = 500000;
                break;
            case 2:
                channel_bitrate = 250000;
                break;
            case 3:
                channel_bitrate = 125000;
                break;
            case 4:
                channel_bitrate = 100000;
                break;
            case 5:
                channel_bitrate = 83000;
                break;
            case 6:
                channel_bitrate = 62000;
                break;
            case 7:
                channel_bitrate = 50000;
                break;
            case 8:
                channel_bitrate = 10000;
                break;
        }
    }

    /**
     * Inverse of mapListPositionToBitrateAndSetBitrate; any bitrate not in the table returns
     * position 1.
     */
    private int mapBitrateToListPosition(int bitrate) {
        int list_pos = 1;
        switch (bitrate) {
            case 1000000:
                list_pos = 0;
                break;
            case 500000:
                list_pos = 1;
                break;
            case 250000:
                list_pos = 2;
                break;
            case 125000:
                list_pos = 3;
                break;
            case 100000:
                list_pos = 4;
                break;
            case 83000:
                list_pos = 5;
                break;
            case 62000:
                list_pos = 6;
                break;
            case 50000:
                list_pos = 7;
                break;
            case 10000:
                list_pos = 8;
                break;
        }
        Log.d(TAG, " map bitrate " + bitrate + " pos " + list_pos);
        return list_pos;
    }

    @Override
    public void setupSettingsUI(Context context, View rootView) {

    }

    @Override
    public void resumeSettingsUI() {

    }

    /**
     * Creates the ring buffer and registers for frames. It then either starts the J1979 worker or
     * opens the channel with the stored mode and bitrate, shows the indicators and starts the 500
     * ms timer. Driver and I/O errors show a toast and return false.
     */
    @Override
    public boolean prepare(long pre_trigger_time_in_ms) {
        try {
            // A pre-trigger time of 0 selects DummyRingBuffer; otherwise a TimeLimitedRingBuffer is
            // used.
            if (pre_trigger_time_in_ms == 0) {
                ring_buffer = new DummyRingBuffer<>();
            } else {
                // The cast applies to the milliseconds before the multiplication; for example,
                // 2000 ms passes a second argument of 40000.
                ring_buffer = new TimeLimitedRingBuffer<>(pre_trigger_time_in_ms, (int) pre_trigger_time_in_ms * 20);
            }
            rx_count = 0;
            can_channel.registerCANListener(this);
            if (j1979_mode_enabled) {
                // The worker opens the channel later, so frames are stamped with System.nanoTime.
                measure_start_time_in_us = -1L;
                diagnos_connection = new DiagnosConnection(can_channel);
                diagnos_worker_thread =
                        new DiagnosWorkerThread(diagnos_connection, shared_preferences_settings);
                diagnos_worker_thread.registerStatusListener(this);
                diagnos_worker_thread.start();
            } else {
                can_channel.open(KvaserChannel.OPEN_NORMAL);
                // The bus is taken off before the mode and bitrate are set, then put back on.
                can_channel.busOff();
                can_channel.setDriverMode(channel_driver_mode);
                can_channel.setBitrate(channel_bitrate);
                can_channel.busOn();
                // Pairs a device clock reading with the system clock at the same moment.
                // canFrameReceived uses these two starts to shift frame stamps, and the timer uses
                // them to measure drift. A reading of -1 disables both.
                long initial_clock_ts = can_channel.getDeviceClockInUs();
                if (initial_clock_ts != -1) {
                    measure_start_time_in_us = initial_clock_ts;
                    system_start_time_in_us = System.nanoTime() / 1000;
                } else {
                    measure_start_time_in_us = -1L;
                    system_start_time_in_us = -1L;
                }
            }
            showInfo();
            info_update_timer = new Timer();
            info_update_timer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               // Reads rx_count once, so the info line uses a
                                               // single value.
                                               int __rx_count = rx_count;
                                               // Bits counted over 0.5 s are divided by half the
                                               // bitrate, which gives the load in tenths of a
                                               // percent. Example: 125,000 bits at 500,000 bit/s
                                               // gives 125,000 * 1000 / 250,000 = 500, shown as 50
                                               // %.
                                               // The count is reset on every tick, so each value
                                               // covers only the last interval. The lock keeps
                                               // canFrameReceived from adding in between.
                                               synchronized (CANTrafficRecorder.this) {
                                                   current_load =
                                                           (traffic_bit_count * 1000) / (channel_bitrate / 2);
                                                   traffic_bit_count = 0;
                                               }
                                               current_info =
                                                       " CAN" + logical_channel_index + " Rx " + __rx_count + " Load " +
                                                               (current_load / 10);
                                               bus_load_indicator.post(update_bus_indicator);
                                               info_text.post(update_info_text);

                                               // Elapsed device time minus elapsed system time
                                               // since prepare is passed on every tick. Example:
                                               // 10,000,050 us against 10,000,000 us passes 50 to
                                               // adjustDriftTimeInUs.
                                               if (measure_start_time_in_us != -1L) {
                                                   long measured_time_in_us =
                                                           can_channel.getDeviceClockInUs() -
                                                                   measure_start_time_in_us;
                                                   long expected_time_in_us =
                                                           (System.nanoTime() / 1000) -
                                                                   system_start_time_in_us;
                                                   long drift_error =
                                                           measured_time_in_us - expected_time_in_us;
                                                   can_channel.adjustDriftTimeInUs(drift_error);
                                               }
                                           }
                                       }
                    , 500, 500);

        } catch (KvaserDriverException e) {
            // Error code -6 is reported as a missing license; any other code is shown with its
            // number.
            if (e.errorCode() == -6) {
                Toast.makeText(ViCANdoActivity.main_activity,
                        "No valid license found on CAN" + can_channel.getChannelIndex(),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ViCANdoActivity.main_activity,
                        "ERROR: Kvaser driver error: " + e.errorCode() + " on CAN" +
                                can_channel.getChannelIndex(), Toast.LENGTH_LONG).show();
            }
            return false;
        } catch (IOException e) {
            Toast.makeText(ViCANdoActivity.main_activity,
                    "ERROR: failed to activate CAN" + can_channel.getChannelIndex(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Device clock and system clock at prepare, in microseconds; -1 in measure_start_time_in_us
     * marks that there is no device reference.
     */
    long measure_start_time_in_us = 0;
    long system_start_time_in_us = 0;

    /**
     * Loaded from preferences and changed by the J1979 checkbox; prepare and stop branch on it.
     */
    boolean j1979_mode_enabled = false;
    DiagnosConnection diagnos_connection;
    DiagnosWorkerThread diagnos_worker_thread;

    public boolean isJ1979ModeEnabled() {
        return j1979_mode_enabled;
    }

    private String last_j1979_status_message;

    @Override
    public void diagnosStatusMessage(String message) {
        // The message is stored and update_j1979_task is posted, so the text is set on the view's
        // UI thread.
        last_j1979_status_message = message;
        j1979_status_text_view.post(update_j1979_task);
    }

    private List<PIDDisplayInfo> last_j1979_signal_view_list;

    @Override
    public void pidUpdated(List<PIDDisplayInfo> pid_display_info_list) {
        // The list is stored and the signal view update is posted to the view's UI thread.
        last_j1979_signal_view_list = pid_display_info_list;
        j1979_signal_view.post(update_j1979_signal_view);
    }

    @Override
    public void onClick(View view) {
        // Opens the J1979 details dialog over the activity content with the current worker, which
        // is null outside J1979 mode and after stop. The dialog is added to the back stack, so
        // Back removes it.
        J1979DetailsDialog j1979_dialog = new J1979DetailsDialog(diagnos_worker_thread);
        FragmentTransaction dialog_transaction =
                ViCANdoActivity.main_activity.getSupportFragmentManager().beginTransaction();
        dialog_transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        dialog_transaction.add(android.R.id.content, j1979_dialog).addToBackStack(null).commit();
    }

    @Override
    public boolean isReadyForRecord() {
        // True once the channel is enabled for recording and prepare has created a ring buffer;
        // stop makes this false again.
        return isEnabled() && ring_buffer != null;
    }
}
