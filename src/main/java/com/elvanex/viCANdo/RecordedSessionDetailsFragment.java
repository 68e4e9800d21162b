/*
 * Shows and edits the name and comment of the session selected in the hosting
 * SessionManagmentActivity, plus a read-only line with its recording date, size and length.
 * onCreateView inflates the layout and finds the views. onActivityCreated runs after it, fills the
 * views from the selected session and sets up the action bar. The edits are written back with
 * saveMetadata both when the save button is pressed and when the view is destroyed.
 */
package com.elvanex.viCANdo;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class RecordedSessionDetailsFragment extends Fragment {

    TextView name_edit;
    TextView comment_edit;
    TextView session_info;
    Button save_button;
    SessionData session_data;

    public RecordedSessionDetailsFragment() {
        Log.d(TAG, "RecordedSessionDetailsFragment created");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // The host must be a SessionManagmentActivity, since the selected session is read from its
        // field; the session is captured once, here.
        session_data = ((SessionManagmentActivity)activity).selected_session_data;

        ActionBar action_bar = activity.getSupportActionBar();
        action_bar.setHomeButtonEnabled(true);
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setTitle(R.string.session_details);
        action_bar.setIcon(R.drawable.session_icon);

        name_edit.setText(session_data.getName());
        comment_edit.setText(session_data.getComment());

        // To the recording info
        String recording_info = Utils.formatSizeQuanta(session_data.getSizeInBytes());
        // Produces text such as Recorded at date - time - size using the device's locale formats,
        // with the length appended in parentheses only when getTimeLengthInfo is non-empty.
        recording_info = "Recorded at " +
                DateFormat.getDateFormat(activity).format(session_data.getDateTime().getTime())
                + " - "
                + DateFormat.getTimeFormat(activity).format(session_data.getDateTime().getTime())
                + " - "
                + recording_info;
        String time_length_info = session_data.getTimeLengthInfo();
         if(!time_length_info.isEmpty())
             recording_info = recording_info + " (" + time_length_info + ")";

        session_info.setText(recording_info);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // session_data is still null when onActivityCreated never ran, and then there is nothing
        // to save. Otherwise the current text is saved on every view teardown, so edits persist
        // even without pressing save.
        if(session_data == null)
            return;
        session_data.setName(name_edit.getText().toString());
        session_data.setComment(comment_edit.getText().toString());
        session_data.saveMetadata();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recorded_session_details, container, false);
        Log.d(TAG, "onCreateView");


        name_edit = (TextView)view.findViewById(R.id.edit_session_name);
        comment_edit = (TextView)view.findViewById(R.id.edit_session_comment);
        save_button = (Button)view.findViewById(R.id.save_session_details_button);
        session_info = (TextView)view.findViewById(R.id.session_info);


        // Saves the same fields as onDestroyView, and relies on onActivityCreated having set
        // session_data before the user can click.
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session_data.setName(name_edit.getText().toString());
                session_data.setComment(comment_edit.getText().toString());
                session_data.saveMetadata();
            }
        });

        return view;
    }

    private static final String TAG = "RecSessionDetail";
}
