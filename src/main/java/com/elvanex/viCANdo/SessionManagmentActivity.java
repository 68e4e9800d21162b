/*
 * Builds the session list from the folders under the storage folder, keeps only those SessionData
 * calls valid, and sorts them newest first. A tap remembers the session in selected_session_data,
 * hides the list and shows the details fragment on the back stack; a back-stack listener shows the
 * refreshed list again once that stack is empty, whether left by the up arrow or by back. A long
 * press opens a dialog that pushes the session to FTP or deletes its files and rebuilds the list.
 */
package com.elvanex.viCANdo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the valid sessions of the storage folder, newest first. A tap opens the session's details,
 * a long press offers to push it to FTP or to delete it.
 */
public class SessionManagmentActivity extends AppCompatActivity {

    /**
     * Set on each tap before the details fragment is added, so it holds the session that fragment
     * is opened for.
     */
    SessionData selected_session_data = null;
    private SessionListAdapter session_list_adapter;
    private ListView session_list_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessions);
        session_list_adapter = new SessionListAdapter(this);
        session_list_view = (ListView) findViewById(R.id.session_list);
        session_list_view.setAdapter(session_list_adapter);

        session_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected_session_data = session_list_adapter.getItem(position);
                // The list is hidden rather than removed, so the back-stack listener only has to
                // make it visible again.
                session_list_view.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new RecordedSessionDetailsFragment())
                        .addToBackStack("details")
                        .commit();
            }
        });

        session_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final SessionData session_data = session_list_adapter.getItem(position);
                new AlertDialog.Builder(SessionManagmentActivity.this)
                        .setItems(new String[] {"Push to FTP", "Delete"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index in the item array: 0 is "Push to FTP", 1 is
                                // "Delete".
                                if (which == 0) {
                                    // The FTP settings live in the main activity's preferences
                                    new PushToFTPActivity(ViCANdoActivity.main_activity, session_data);
                                } else {
                                    session_data.deleteSessionFiles();
                                    // Rebuilt from the folders, so a session whose files are gone
                                    // disappears from the list.
                                    refreshSessionList();
                                }
                            }
                        })
                        .show();
                // Returning true consumes the long press, so the tap handler does not open the
                // details as well.
                return true;
            }
        });

        // Leaving the details, by home or by back, shows the refreshed list again
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means the details fragment has been popped; adding it raises the
                // count to one and leaves the list hidden.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setTitle("Sessions");
                    refreshSessionList();
                    session_list_view.setVisibility(View.VISIBLE);
                }
            }
        });
        getSupportActionBar().setTitle("Sessions");
        refreshSessionList();
    }

    void refreshSessionList() {
        ArrayList<SessionData> session_list = new ArrayList<SessionData>();
        // listFiles() returns null when the folder is missing or unreadable, which here gives an
        // empty list.
        File[] session_folders = new File(Recorder.storage_folder_location).listFiles();
        if (session_folders != null) {
            for (File session_folder : session_folders) {
                if (!session_folder.isDirectory())
                    continue;
                SessionData session_data = new SessionData(session_folder);
                if (session_data.isValid())
                    session_list.add(session_data);
            }
        }
        Collections.sort(session_list, new Comparator<SessionData>() {
            @Override
            public int compare(SessionData a, SessionData b) {
                // Compares b to a, so the newest date comes first.
                return b.getDateTime().compareTo(a.getDateTime());
            }
        });
        // The adapter is emptied first, so a refresh never shows a session twice.
        session_list_adapter.clear();
        session_list_adapter.addAll(session_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Popping the details fragment fires the back-stack listener, which restores the list
            // and title.
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
