/*
 * Edits the SMTP host, port, user id and password that Mail reads when it sends. The fields are
 * filled from the main activity's preferences when the view is created, using the same keys and
 * defaults as Mail, and whatever they hold is written back when the view is destroyed, so leaving
 * the screen saves the entries.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The SMTP server Mail sends through, kept in the main activity's preferences like the FTP
 * settings.
 */
public class SMTPSettingsFragment extends Fragment {

    TextView smtp_server_host;
    TextView smtp_server_port;
    TextView smtp_user_id;
    TextView smtp_password;

    private static final String TAG = "viSMTPSettings";

    SharedPreferences shared_preferences_settings = null;

    public SMTPSettingsFragment() {
        // Reads the static main activity, so the fragment can only be built after the main
        // activity's onCreate has run.
        shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs an AppCompatActivity host with a support action bar; the up arrow and
        // title are set once the activity exists.
        ActionBar action_bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        action_bar.setHomeButtonEnabled(true);
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setTitle("SMTP settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View smtp_settings_layout = inflater.inflate(R.layout.fragment_smtp_settings, container, false);

        smtp_server_host = (TextView) smtp_settings_layout.findViewById(R.id.smtp_edit_host_address);
        smtp_server_port = (TextView) smtp_settings_layout.findViewById(R.id.smtp_edit_port);
        smtp_user_id = (TextView) smtp_settings_layout.findViewById(R.id.smtp_edit_user_id);
        smtp_password = (TextView) smtp_settings_layout.findViewById(R.id.smtp_edit_password);

        smtp_server_host.setText(shared_preferences_settings.getString("SMTP_SERVER_HOST", ""));
        // The port is kept as text and defaults to 25, the same default Mail uses.
        smtp_server_port.setText(shared_preferences_settings.getString("SMTP_SERVER_PORT", "25"));
        smtp_user_id.setText(shared_preferences_settings.getString("SMTP_USER_ID", ""));
        smtp_password.setText(shared_preferences_settings.getString("SMTP_PASSWORD", ""));

        return smtp_settings_layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "saving SMTP settings");
        SharedPreferences.Editor editor = shared_preferences_settings.edit();
        editor.putString("SMTP_SERVER_HOST", smtp_server_host.getText().toString());
        editor.putString("SMTP_SERVER_PORT", smtp_server_port.getText().toString());
        editor.putString("SMTP_USER_ID", smtp_user_id.getText().toString());
        editor.putString("SMTP_PASSWORD", smtp_password.getText().toString());
        editor.apply();
    }
}
