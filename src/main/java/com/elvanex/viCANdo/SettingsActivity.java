/*
 * Shows and edits recorder and Kvaser device settings inside an activity that hosts one fragment
 * at a time. On first creation a PlaceholderFragment inflates the settings layout and passes its
 * root view to setupSettingsUI. That method stores three container layouts, binds spinners and
 * check boxes to getters and setters on the main activity's recorder, registers this activity with
 * the Kvaser driver, lists the USB and WLan interfaces and looks for an external card mount. Later
 * interface-list callbacks rebuild only the matching container, so setupSettingsUI must have run
 * before any rebuild. Action bar items swap in FTP, SMTP or trigger fragments on the back stack,
 * and the home button returns to a fresh settings fragment.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvanex.canworks.CANInterfaceListener;
import com.elvanex.canworks.KvaserInterface;
import com.elvanex.canworks.KvaserInterfaceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Owns the settings containers and receives Kvaser interface-list changes through
 * CANInterfaceListener; all recorder state it edits lives on ViCANdoActivity.main_activity, not in
 * this activity.
 */
public class SettingsActivity extends AppCompatActivity  implements CANInterfaceListener{

    private final static String TAG = "viCANdoSettings";

    /**
     * Gets the storage device spinner when an external card mount is found; assigned in
     * setupSettingsUI and reassigned each time a new settings view is built.
     */
    private LinearLayout storage_settings;
    /**
     * Rebuilt with one title line per Kvaser USB interface, followed by the settings views of that
     * interface's channels.
     */
    private LinearLayout can_devices_settings;
    /**
     * Holds the Kvaser WLan interfaces, and during a rescan only the "Scanning network ..." line.
     */
    private LinearLayout blackbird_devices_settings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The fragment manager restores its fragments when the activity is recreated, so adding
        // one on a saved state would put a second settings fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the driver from calling interfaceListChanged on this destroyed
        // activity, whose containers no longer belong to a visible view.
        ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
        // cleanup a bit, unregister our listener
        main_activity.kvaser_driver.unRegisterInterfaceListener(this);
    }

    /**
     *   Build UI after selection that settings menu button was pressed
     */
    void setupSettingsUI( View rootView) {
        // Runs from PlaceholderFragment.onCreateView for each newly inflated view; the fields are
        // reassigned here so that later rebuilds write into the views currently shown rather than
        // into those of an earlier fragment.
        this.storage_settings = (LinearLayout)rootView.findViewById(R.id.storage_settings);
        this.can_devices_settings = (LinearLayout)rootView.findViewById(R.id.can_devices_settings);
        this.blackbird_devices_settings = (LinearLayout)rootView.findViewById(R.id.blackbird_can_devices_settings);

        final ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
        Log.d(TAG, "Parent activity " + main_activity);

        // setup recorder related settings views
        main_activity.recorder.setupSettingsUI( this, rootView);

        // register an interface change listener (Kvaser devices)
        main_activity.kvaser_driver.registerInterfaceListener( this);

        // pre-trigger time
        {
            // Spinner positions follow the order of pre_trigger_time_list: position 0 means none
            // (0 ms), positions 1 to 7 are 2, 5, 10, 20, 30, 40 and 60 seconds.
            String[] pre_trigger_time_list = main_activity.getResources().getStringArray(R.array.pre_trigger_time_list);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>( main_activity, android.R.layout.simple_spinner_item, pre_trigger_time_list);
            Spinner pre_trigger_time_spinner = ((Spinner) rootView.findViewById(R.id.pre_trigger_select_spinner));
            pre_trigger_time_spinner.setAdapter(adapter);
            // update UI
            int config_pre_trigger_time = (int) (main_activity.recorder.getPreTriggerTimeInMs());
            // map config value to selection index
            int radio_group_index = 0; // NONE
            // Maps the stored millisecond value to a position; any value outside the table keeps
            // index 0, while for example 10000 ms selects index 3.
            if (config_pre_trigger_time == 2000)  {
                radio_group_index = 1;
            } else if (config_pre_trigger_time == 5000)  {
                radio_group_index = 2;
            } else if (config_pre_trigger_time == 10000)  {
                radio_group_index = 3;
            } else if (config_pre_trigger_time == 20000)  {
                radio_group_index = 4;
            } else if (config_pre_trigger_time == 30000)  {
                radio_group_index = 5;
            } else if (config_pre_trigger_time == 40000)  {
                radio_group_index = 6;
            } else if (config_pre_trigger_time == 60000)  {
                radio_group_index = 7;
            }
            pre_trigger_time_spinner.setSelection( radio_group_index);
            pre_trigger_time_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, " Pre-trigger selected pos " + position);
                    // Inverse of the mapping above, so position 3 gives 10000 ms and position 0,
                    // or any position outside 1 to 7, gives 0.
                    int pre_trigger_time = (position == 1) ? 2000 :
                                         ((position == 2) ? 5000 :
                                         ((position == 3) ? 10000 :
                                         ((position == 4) ? 20000 :
                                          ((position == 5) ? 30000 :
                                          ((position == 6) ? 40000 :
                                           ((position == 7) ? 60000 : 0))))));
                    Log.d(TAG, " Pre-trigger time " + pre_trigger_time);
                    main_activity.recorder.setPreTriggerTimeInMs(pre_trigger_time);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected the recorder falls back to 0 ms, the same value as
                    // position 0.
                    main_activity.recorder.setPreTriggerTimeInMs(0);
                }
            });
        }

        // maximum recording time
        {
            // Positions follow maximum_recording_time_list: 0 is unlimited, then 15 s, 30 s, 1
            // min, 2 min, 5 min and 10 min.
            String[] maximum_recording_time_list = main_activity.getResources().getStringArray(R.array.maximum_recording_time_list);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>( main_activity, android.R.layout.simple_spinner_item, maximum_recording_time_list);
            Spinner maximum_recording_time_spinner = ((Spinner) rootView.findViewById(R.id.maximum_recording_time));
            maximum_recording_time_spinner.setAdapter(adapter);
            // update UI
            int config_maximum_recording_time = (int) (main_activity.recorder.getMaximumRecordingTimeInMs());
            // Index 0 covers -1 (unlimited) and any value not in the table; for example 120*1000 =
            // 120000 ms maps to index 4.
            int radio_group_index = 0;
            // handle "unlimited"/ -1
            if ( config_maximum_recording_time == 15*1000 ) {
                radio_group_index = 1;
            } else if (config_maximum_recording_time == 30*1000) {
                radio_group_index = 2;
            } else if (config_maximum_recording_time == 60*1000) {
                radio_group_index = 3;
            } else if (config_maximum_recording_time == 120*1000) {
                radio_group_index = 4;
            } else if (config_maximum_recording_time == 300*1000) {
                radio_group_index = 5;
            } else if (config_maximum_recording_time == 600*1000) {
                radio_group_index = 6;
            }
            maximum_recording_time_spinner.setSelection(radio_group_index);
            maximum_recording_time_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, " Maximum-recording-time selected pos " + position);
                    // Position 0 and any unknown position store -1, the value the mapping above
                    // shows as unlimited.
                    int maximum_recording_time = (position == 1) ? 15*1000 :
                                                ((position == 2) ? 30*1000 :
                                                ((position == 3) ? 60*1000 :
                                                ((position == 4) ? 120*1000 :
                                                ((position == 5) ? 300*1000 :
                                                ((position == 6) ? 600*1000 : -1)))));
                    Log.d(TAG, " Maximum-recording-time " + maximum_recording_time);
                    main_activity.recorder.setMaximumRecordingTimeInMs(maximum_recording_time);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // No selection stores -1, which the recorder receives as the unlimited
                    // setting.
                    main_activity.recorder.setMaximumRecordingTimeInMs(-1);
                }
            });
        }

        // back to prepare after successful STOP&RECORD
        {
            CheckBox backtoprep_cb = ((CheckBox)rootView.findViewById(R.id.backToActiveAfterRecord));
            // The box is set from the recorder before the listener is attached, so this initial
            // setChecked does not call the setter back.
            backtoprep_cb.setChecked( main_activity.recorder.getBackToPrepareStateAfterRecord());
            backtoprep_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    main_activity.recorder.setBackToPrepareStateAfterRecord(isChecked);
                }
            });
        }

        // directly to ACTIVE after STARTUP
        {
            CheckBox directly_active_cb = ((CheckBox)rootView.findViewById(R.id.directlyToActiveStateOnStartup));
            // The stored flag is the recorder's go-to-prepare-on-startup setting; as above, the
            // initial state is set before the listener exists.
            directly_active_cb.setChecked( main_activity.recorder.getDirectlyGotoPrepareStateOnStartup());
            directly_active_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    main_activity.recorder.setDirectlyGotoPrepareStateOnStartup(isChecked);
                }
            });
        }



        // setup views for devices
        this.rebuildKvaserUSBInterfaceUI();
        // Both device lists are rebuilt from the driver's current lists, which needs the container
        // fields assigned at the top of this method.
        this.rebuildKvaserWLanInterfaceUI();

        // query storage
        enumerateStorageDevices();
    }

    /**
     * Clears the WLan list and shows a single placeholder line; the list is filled again only when
     * the driver reports a WLan change through interfaceListChanged.
     */
    void setScanningNetworkText() {
        blackbird_devices_settings.removeAllViews();
        TextView device_tv = new TextView(this);
        device_tv.setText( "Scanning network ...");
        blackbird_devices_settings.addView( device_tv);
    }


    /**
     *   Get all external mount points and validate which one is SD-card
     */
    Spinner storage_device_spinner;
    /**
     * Reads /proc/mounts line by line and stops at the first mount point ending in "/ext_card";
     * only then is a storage spinner shown. If no such mount is listed, or the file cannot be
     * read, nothing is added and Recorder.storage_folder_location keeps its value.
     */
    private void enumerateStorageDevices() {
        boolean found = false;
        // BufferedReader for /proc/mounts, closed when the scan ends
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String mount_point_line = "";
            while ((mount_point_line = reader.readLine()) != null && !found) {
                // tokenizer for line
                StringTokenizer tokens =
                        new StringTokenizer(mount_point_line, " ");
                // ignore start
                String mount_point = tokens.nextToken();
                // Each line is split on spaces into device, mount point and filesystem type; this
                // second call overwrites the device token, so mount_point holds the mount path.
                mount_point = tokens.nextToken();
                String fs = tokens.nextToken();
                if (mount_point.endsWith("/ext_card")) { // XPERIA
                    Log.d(TAG, "XPERIA mount_path " + mount_point + " fs " + fs);
                    found = true;
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
        }

        if ( found) {
            // create spinner with Internal/External storage selection, again when a new settings
            // view was built (the old spinner belongs to the replaced view)
            if ( this.storage_device_spinner == null || this.storage_device_spinner.getParent() != this.storage_settings) {
                String[] custom_settings_list = {"Internal Storage", "External SD-card"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, custom_settings_list);
                this.storage_device_spinner = new Spinner(this);
                this.storage_device_spinner.setAdapter( adapter);
                this.storage_settings.addView( this.storage_device_spinner);

                this.storage_device_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        Log.d(TAG, " storage device selected pos " + position);
                        // Position 0 points the recorder's static storage folder at "elvanex"
                        // under the external storage directory, position 1 at the fixed card path;
                        // any other position leaves it unchanged.
                        switch (position) {
                            case 0:
                                Recorder.storage_folder_location =
                                        Environment.getExternalStorageDirectory().toString() + "/elvanex";
                                break;
                            case 1:
                                Recorder.storage_folder_location = "/ext_card/elvanex"; // XPERIA
                                break;
                        }
                    }
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
            }
            // update select to saved input
            if (Recorder.storage_folder_location.equals("/ext_card/elvanex")) { // XPERIA
                // Only the exact card path selects position 1; any other stored path shows
                // internal storage.
                this.storage_device_spinner.setSelection( 1);
            } else {
                this.storage_device_spinner.setSelection( 0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch ( id) {
            // Pops any FTP, SMTP or trigger fragment, then replaces the container with a new
            // PlaceholderFragment so setupSettingsUI runs again on fresh views, and hides a soft
            // keyboard a submenu may have left open.
            case android.R.id.home:
                // possible that a submenu (FTP/SMTP) jumped back
                getSupportFragmentManager().popBackStack();
                // jump back to main settings menu (PlaceHolderFragments)
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new PlaceholderFragment())
                        .commit();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                break;
            case R.id.action_settings:
                // The main settings page is already shown, so the item is consumed without
                // changes.
                return true;
            case R.id.action_ftp_settings:
                // Sub-settings are added to the back stack under a name, which lets the home case
                // pop them before rebuilding the main page.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new FTPSettingsFragment())
                        .addToBackStack("ftp")
                        .commit();
                break;
            case R.id.action_smtp_settings:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new SMTPSettingsFragment())
                        .addToBackStack("smtp")
                        .commit();
                break;
            case R.id.action_triggers:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new TriggerSettingsFragment())
                        .addToBackStack("triggers")
                        .commit();
                break;
            case R.id.action_rescan_network:
                // The driver rescans, and the placeholder text stays until a WLan list change
                // triggers rebuildKvaserWLanInterfaceUI.
                ViCANdoActivity.main_activity.kvaser_driver.rescanInterfaces();
                setScanningNetworkText();
                return true;
        }
        // Items handled with break, including home and the three submenus, still pass through to
        // the superclass here.
        return super.onOptionsItemSelected(item);
    }

    /**
     *   CANInterfaceListener methods
     *   ---------------------------------
     */

    /**
     *   on Kvaser devices changes
     */
    @Override
    public void interfaceListChanged( int interface_type) {
        Log.d(TAG, "Kvaser interface list changed " + interface_type);
        // Only the affected container is cleared and refilled: type 1 rebuilds the USB list, type
        // 2 the WLan list, and other types are just logged.
        switch (interface_type) {
            case 1: // USB
                this.rebuildKvaserUSBInterfaceUI();
                break;
            case 2: // WLan
                this.rebuildKvaserWLanInterfaceUI();
                break;
            default:
                break;
        }
    }

    /**
     *   list current Kvaser interfaces in the ui
     */
    void rebuildKvaserUSBInterfaceUI() {
        final ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
        // Clearing first keeps each rebuild from appending copies of devices that are already
        // listed.
        can_devices_settings.removeAllViews();

        // add interface device views and its channels
        for (KvaserInterface kvaser_device : main_activity.kvaser_driver.getUSBInterfaceList()) {
            TextView device_tv = new TextView(this);
            device_tv.setTextAppearance( this, android.R.style.TextAppearance_DeviceDefault_Large);
            KvaserInterfaceInfo ii = kvaser_device.getInterfaceInfo();
            device_tv.setText( kvaser_device.getInterfaceName() + "\n" +
                                "firmware " + ii.getFWVersionString() + " " +
                                "serial " + ii.getSerialNumber());
            can_devices_settings.addView( device_tv);

            // channels
            int channel_cnt = kvaser_device.getChannelCount();
            for (int i = 0; i < channel_cnt;  i++) {
                // Each channel's application object must be a CANTrafficRecorder; it adds its own
                // settings controls to the container below the device title.
                CANTrafficRecorder recorder = (CANTrafficRecorder) kvaser_device.getChannel(i).getApplicationObject();
                recorder.createSettingsView( this, can_devices_settings);
            }
        }
    }

    /**
     *   list current Kvaser WLan interfaces in the ui
     */
    void rebuildKvaserWLanInterfaceUI() {
        final ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
        // Same steps as the USB list, but the title uses the display name and takes firmware and
        // serial from the interface itself instead of from getInterfaceInfo.
        this.blackbird_devices_settings.removeAllViews();

        // add interface device views and its channels
        for (KvaserInterface kvaser_device : main_activity.kvaser_driver.getWLanInterfaceList()) {
            TextView device_tv = new TextView(this);
            device_tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Large);
            device_tv.setText(kvaser_device.getInterfaceDisplayName() + "\n" +
                            "firmware " + kvaser_device.getFWVersionString() + " " +
                            "serial " + kvaser_device.getSerialNumber());
            this.blackbird_devices_settings.addView(device_tv);
            Log.d(TAG, "BB dev " + kvaser_device.getInterfaceDisplayName() + " serial " + kvaser_device.getSerialNumber());

            // channels
            int channel_cnt = kvaser_device.getChannelCount();
            for (int i = 0; i < channel_cnt; i++) {
                // Channel settings views are added in channel order under their interface's title,
                // as for USB devices.
                CANTrafficRecorder recorder = (CANTrafficRecorder) kvaser_device.getChannel(i).getApplicationObject();
                recorder.createSettingsView(this, this.blackbird_devices_settings);
            }
        }
    }

    /*
    **  Settings menu view
    */

    public static class PlaceholderFragment extends Fragment {

        /**
         * The public no-argument constructor lets the fragment manager recreate this fragment
         * after a configuration change.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            Log.d(TAG, "onCreateView");
            // The cast requires the host to be a SettingsActivity, whose setupSettingsUI fills the
            // new view below.
            final SettingsActivity activity = (SettingsActivity) getActivity();

            // setup prompt (and action bar too)
            final ActionBar action_bar = activity.getSupportActionBar();
            // The main settings page is the top level, so the up caret and home button are turned
            // off here.
            action_bar.setHomeButtonEnabled(false); // disable the button
            action_bar.setDisplayHomeAsUpEnabled(false);      // remove the left caret
            action_bar.setTitle("Settings"); // set title

            // start to rebuild settings UI
            activity.setupSettingsUI( rootView);
            return rootView;
        }

        @Override
        public void onPause() {
            Log.d(TAG, "Pause settings");
            super.onPause();
        }

        @Override
        public void onResume() {
            Log.d(TAG, "Resume settings");
            super.onResume();
            Log.d(TAG, "** Resume settings");
            final ViCANdoActivity main_activity = ViCANdoActivity.main_activity;
            // Calls the recorder's resumeSettingsUI on every resume, after onCreateView has
            // already passed the views to setupSettingsUI.
            main_activity.recorder.resumeSettingsUI();
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "Destroy settings");
            super.onDestroy();
        }

    }
}
