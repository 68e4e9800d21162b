/*
 * Builds the trigger settings screen at runtime and saves the global options when the view is torn
 * down. onCreateView has the trigger factory reload its triggers, then adds views for each one: a
 * checkbox that writes straight to DataTrigger.setEnabled, a line describing the action, and a
 * spinner that calls attachToChannel. Below these come three global options read from the
 * activity's private preferences: FTP push, e-mail notify and the address, where each one is shown
 * only while the option above it is checked. onDestroyView writes those three options back and
 * then calls the factory's loadSettings.
 */
package com.elvanex.viCANdo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class TriggerSettingsFragment extends Fragment
{
    private static final String TAG = "viTriggerSettings";

    /**
     * Taken from the main activity's preferences in the constructor, so
     * ViCANdoActivity.main_activity must be set before this fragment is built; onCreateView reads
     * it and onDestroyView writes to it.
     */
    SharedPreferences    shared_preferences_settings = null;

    EditText             email_edit;
    CheckBox             push_to_ftp_checkbox;
    CheckBox             send_email_checkbox;


    public TriggerSettingsFragment()
    {
        shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
    }

    //
    // onActivityCreated
    //
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity that has a support action bar; the Up button is
        // turned on here.
        ActionBar action_bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        action_bar.setHomeButtonEnabled(true);
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setTitle("Trigger settings");
    }

    //
    // onCreateView
    //
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_triggers, container, false);
        final Activity a = getActivity();

        //
        // Load triggers and add their settings views
        //
        TriggerFactory.instance().loadTriggers();
        // The list comes from the factory after a reload, so the views reflect the triggers as
        // loaded at the moment the view is created.
        ArrayList<DataTrigger> tr_list = TriggerFactory.instance().getTriggerList();

        final LinearLayout ll = (LinearLayout) v.findViewById(R.id.trigger_settings_view);

        // With no triggers, a single label takes the place of the per-trigger rows, but the global
        // settings are still added below it.
        if (tr_list.isEmpty()) {
            TextView tv = new TextView(a);
            tv.setTextAppearance(a, android.R.style.TextAppearance_Large);
            tv.setText("No triggers defined");
            ll.addView(tv);
        }

        String[] can_channels = a.getResources().getStringArray(R.array.trigger_can_channel);

        for (final DataTrigger trigger : tr_list) {
            CheckBox cb_enabled = new CheckBox(a);
            cb_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Keeps a reference to the loop's trigger so that each checkbox changes only its
                // own DataTrigger.
                DataTrigger data_trigger = trigger;

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    data_trigger.setEnabled(isChecked);
                }
            });
            cb_enabled.setText(trigger.getDescription());
            // The listener is attached before this call, so checking an enabled trigger fires
            // setEnabled(true), which passes back the value it already has.
            cb_enabled.setChecked(trigger.isEnabled());
            ll.addView(cb_enabled);

            TextView info = new TextView(a);
            info.setTextAppearance(a, android.R.style.TextAppearance_Small);
            String trigger_action;
            // Action codes other than these three still get a row, with a generic label.
            switch (trigger.getAction()) {
                case DataTrigger.ACTION_START_RECORD:
                    trigger_action = "Start record on trigger";
                    break;
                case DataTrigger.ACTION_STOP_RECORD:
                    trigger_action = "Stop record on trigger";
                    break;
                case DataTrigger.ACTION_LOG_EVENT:
                    trigger_action = "Log marker on trigger";
                    break;
                default:
                    trigger_action = "Unknown action on trigger";
            }

            // A zero delay is left out of the text; a delay of 500 gives "Start record on trigger,
            // action delay 500ms".
            if (trigger.getActionDelay() != 0) {
                trigger_action += ", action delay " + trigger.getActionDelay() + "ms";
            }

            info.setText(trigger_action);
            ll.addView(info);

            // Every spinner shows the same channel names. The item position is used directly as
            // the channel number, so getAttachedChannel must be a valid index into this array.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, can_channels);
            Spinner can_channel_spinner = new Spinner(a);
            can_channel_spinner.setAdapter(spinnerArrayAdapter);
            ll.addView(can_channel_spinner);
            can_channel_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    // The spinner position is passed on as the channel number without any mapping.
                    trigger.attachToChannel(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            // Selection is set after the listener is attached, so the Spinner may report this
            // first selection and call attachToChannel again with the current channel.
            can_channel_spinner.setSelection(trigger.getAttachedChannel());
        }

        //
        // Global settings
        //
        TextView tv = new TextView(a);
        tv.setTextAppearance(a, android.R.style.TextAppearance_Large);
        tv.setText("Global settings");
        ll.addView(tv);

        push_to_ftp_checkbox = new CheckBox(a);
        push_to_ftp_checkbox.setText("Push to FTP when stop record triggered");
        ll.addView(push_to_ftp_checkbox);
        // The stored flag defaults to false when the key is absent, and the same applies to the
        // notify flag below.
        push_to_ftp_checkbox.setChecked(shared_preferences_settings.getBoolean("TRIGGER_PUSH_TO_FTP", false));

        send_email_checkbox = new CheckBox(a);
        send_email_checkbox.setText("Notify sending an e-mail");
        // E-mail notify depends on FTP push, so it starts hidden when push is off, while still
        // holding its stored state.
        if (!push_to_ftp_checkbox.isChecked()) send_email_checkbox.setVisibility(View.GONE);
        send_email_checkbox.setChecked(shared_preferences_settings.getBoolean("TRIGGER_EMAIL_NOTIFY", false));
        ll.addView(send_email_checkbox);


        final LinearLayout h_layout = new LinearLayout(a);
        h_layout.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(h_layout);

        TextView email_caption = new TextView(a);
        email_caption.setText("E-mail:");
        h_layout.addView(email_caption);
        email_edit = new EditText(a);
        email_edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        email_edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email_edit.setText(shared_preferences_settings.getString("TRIGGER_NOTIFICATION_EMAIL", ""));
        h_layout.addView(email_edit);
        // The address row is shown only when both the FTP push and e-mail notify boxes are
        // checked.
        if (!push_to_ftp_checkbox.isChecked() || !send_email_checkbox.isChecked()) {
            h_layout.setVisibility(View.GONE);
        }

        //
        // Set visibility for dependent settings
        //
        push_to_ftp_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Hiding the notify box also hides the address row; showing it again restores the
                // row only if notify is still checked.
                send_email_checkbox.setVisibility((isChecked)? View.VISIBLE : View.GONE);
                h_layout.setVisibility((isChecked && send_email_checkbox.isChecked())? View.VISIBLE : View.GONE);
            }
        });

        send_email_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The notify box can only be clicked while FTP push is on, so its own state is
                // enough to decide whether the address row is shown.
                h_layout.setVisibility((isChecked)? View.VISIBLE : View.GONE);
            }
        });


        return v;
    }


    //
    // onDestroyView()
    // - Save settings
    //
    public void onDestroyView()
    {
        super.onDestroyView();

        SharedPreferences.Editor editor_settings = shared_preferences_settings.edit();
        // The address is stored exactly as typed, with no format check, and the three options are
        // saved even while they are hidden.
        editor_settings.putString("TRIGGER_NOTIFICATION_EMAIL", email_edit.getText().toString());
        editor_settings.putBoolean("TRIGGER_PUSH_TO_FTP", push_to_ftp_checkbox.isChecked());
        editor_settings.putBoolean("TRIGGER_EMAIL_NOTIFY", send_email_checkbox.isChecked());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor_settings.apply();

        // Called after the edits are applied so that the factory can pick up the new global
        // options.
        TriggerFactory.instance().loadSettings();
     }
}
