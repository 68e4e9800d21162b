/*
 * Lets the user edit the FTP host, directory, user and password, and keeps them in the main
 * activity's private preferences. The constructor fetches the preferences, and onCreateView fills
 * the fields from the stored strings, using empty text when nothing is stored. It also wires a
 * button that replaces the fields with fixed defaults. onDestroyView writes all four fields back,
 * so edits are saved whenever the view is torn down, without a separate save action.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class FTPSettingsFragment extends Fragment {

    private Button default_settings_button;
    /**
     * Assigned in onCreateView and read in onDestroyView, which therefore relies on the view
     * having been created.
     */
    TextView ftp_server_host;
    TextView ftp_server_directory;
    TextView ftp_user_id;
    TextView ftp_password;

    private static final String TAG = "viFTPSettings";

    SharedPreferences shared_preferences_settings = null;


    /**
     * Casts the host to AppCompatActivity and expects it to have a support action bar, whose Up
     * button and title are set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar action_bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        action_bar.setHomeButtonEnabled(true);
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setTitle("FTP settings");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ftp_settings_layout = inflater.inflate(R.layout.fragment_ftp_settings, container, false);

        ftp_server_host = (TextView) ftp_settings_layout.findViewById(R.id.ftp_edit_host_address);
        ftp_server_directory = (TextView) ftp_settings_layout.findViewById(R.id.ftp_edit_server_directory);
        ftp_user_id = (TextView) ftp_settings_layout.findViewById(R.id.ftp_edit_user_id);
        ftp_password = (TextView) ftp_settings_layout.findViewById(R.id.ftp_edit_password);
        default_settings_button = (Button) ftp_settings_layout.findViewById(R.id.default_settings_button);

        // These keys must match the ones written in onDestroyView.
        ftp_server_host.setText(shared_preferences_settings.getString("FTP_SERVER_HOST", ""));
        ftp_server_directory.setText(shared_preferences_settings.getString("FTP_SERVER_DIRECTORY", ""));
        ftp_user_id.setText(shared_preferences_settings.getString("FTP_USER_ID", ""));
        ftp_password.setText(shared_preferences_settings.getString("FTP_PASSWORD", ""));

        default_settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The defaults only change the fields. They are stored like typed values when the
                // view is destroyed.
                ftp_server_host.setText("ftp.upload-host.example");
                ftp_server_directory.setText("uploads");
                ftp_user_id.setText("upload_user");
                ftp_password.setText("<FTP_PASSWORD>");
            }
        });

        return ftp_settings_layout;
    }

    /**
     * Takes the preferences from the static main_activity, which must already be set when the
     * fragment is constructed.
     */
    public FTPSettingsFragment() {
        shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "saving FTP settings");
        SharedPreferences.Editor    editor = shared_preferences_settings.edit();
        editor.putString("FTP_SERVER_HOST", ftp_server_host.getText().toString());
        editor.putString("FTP_SERVER_DIRECTORY", ftp_server_directory.getText().toString());
        editor.putString("FTP_USER_ID", ftp_user_id.getText().toString());
        editor.putString("FTP_PASSWORD", ftp_password.getText().toString());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
