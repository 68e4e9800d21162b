/*
 * Drives the sessions screen as a user reaches it, through the main screen's menu, on a storage
 * folder holding one session with a 1536-byte log and a session file of 65000000 µs. Rows are read
 * by building the adapter's views; a long press opens a dialog whose items run delete (1) and push
 * to FTP (0). The tests cover the list order and filter, editing name and comment with saves on
 * button and back, deletion, and an upload to a local FTP server checked through the progress
 * notification.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The sessions screen, opened from the main screen's menu: list, details, delete and push to FTP. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagmentActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<ViCANdoActivity> main_controller;
    SessionManagmentActivity activity;
    ListView list;
    File session_dir;

    @Before
    public void setUp() throws Exception {
        // The storage root must point at the temporary folder before the activities are built, so
        // the list reads only these sessions.
        Recorder.storage_folder_location = tmp.getRoot().getAbsolutePath();
        session_dir = tmp.newFolder("session_20240131_120000");
        // 1536 bytes is what the row shows as "1.5Kb".
        Files.write(new File(session_dir, "can0.log.gz").toPath(), new byte[1536]);
        // 65000000 µs is 65 s, shown as "(1m, 5s)".
        Files.write(new File(session_dir, "ViCANdo.session").toPath(),
                "<ViCANdoSession><SessionData time_length_in_us=\"65000000\"/></ViCANdoSession>".getBytes());
        AppHost.setUpHost();
        main_controller = Robolectric.buildActivity(ViCANdoActivity.class).setup();
        // The sessions activity is built from the intent the menu click started, so it gets the
        // same extras a real launch would.
        shadowOf(main_controller.get()).clickMenuItem(R.id.action_sessions);
        activity = Robolectric.buildActivity(SessionManagmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        list = (ListView) activity.findViewById(R.id.session_list);
    }

    @After
    public void tearDown() {
        main_controller.pause().stop().destroy();
    }

    /**
     * Builds a fresh row view for the position, since the list is never laid out in this test.
     */
    private String rowText(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Long-presses row 0 and clicks entry item of the dialog that opens; the looper is idled after
     * each step so the dialog and its result are in place.
     */
    private void longPressAndChoose(int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    @Test
    public void listsValidSessionsNewestFirstAndSavesNameAndComment() throws Exception {
        // A second session name and a folder without the session prefix; only the first is listed,
        // giving two rows.
        tmp.newFolder("session_20240201_080000");
        tmp.newFolder("notes");
        activity.refreshSessionList();
        assertEquals(2, list.getAdapter().getCount());
        // The newer session comes first, so the older one sits at index 1.
        assertEquals(session_dir, ((SessionData) list.getAdapter().getItem(1)).getSessionFile());
        assertEquals("<un-named session>", rowText(1, R.id.session_name));
        assertTrue(rowText(1, R.id.session_date_time), rowText(1, R.id.session_date_time).endsWith(" - 1.5Kb (1m, 5s)"));

        // A click opens the details view and hides the list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(View.GONE, list.getVisibility());
        ((TextView) activity.findViewById(R.id.edit_session_name)).setText("Test drive");
        ((TextView) activity.findViewById(R.id.edit_session_comment)).setText("Wet road");
        activity.findViewById(R.id.save_session_details_button).performClick();
        SessionData saved = new SessionData(session_dir);
        assertEquals("Test drive", saved.getName());
        assertEquals("Wet road", saved.getComment());
        // Saving name and comment keeps the recorded time length.
        assertEquals(65000000, saved.getTimeLengthInUs());

        // Leaving by back saves too, and the list shows again, refreshed
        ((TextView) activity.findViewById(R.id.edit_session_comment)).setText("Dry road");
        activity.onBackPressed();
        idle();
        assertEquals("Dry road", new SessionData(session_dir).getComment());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Test drive", rowText(1, R.id.session_name));
    }

    @Test
    public void deleteRemovesTheSessionFolder() {
        longPressAndChoose(1);
        assertFalse(session_dir.exists());
        // The only session is gone, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pushToFTPUploadsTheSessionFolder() throws Exception {
        File home = tmp.newFolder("ftp_home");
        new File(home, "sessions").mkdir();
        // The server home has a "sessions" folder, matching FTP_SERVER_DIRECTORY.
        FtpServer server = AppTestBase.startFtpServer(home);
        try {
            ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE).edit()
                    .putString("FTP_SERVER_HOST", "127.0.0.1")
                    .putString("FTP_SERVER_DIRECTORY", "/sessions")
                    .putString("FTP_USER_ID", "vicando")
                    .putString("FTP_PASSWORD", "secret").commit();
            // Item 0 of the dialog starts the push.
            longPressAndChoose(0);
            NotificationManager notification_manager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits for the end of the transfer: the final text stays and the progress bar goes
            String text = "";
            // Starts at 1000 so the loop cannot end before the first notification is read.
            int progress_max = 1000;
            // Polls every 100 ms for at most 100 rounds (10 s), until the progress maximum is 0
            // and the text is a final "Session…" or "ERROR…" message.
            for (int i = 0; i < 100 && (progress_max != 0 || !text.matches("Session.*|ERROR.*")); i++) {
                Thread.sleep(100);
                Notification notification = shadowOf(notification_manager).getAllNotifications().get(0);
                text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                progress_max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            assertEquals("Session transfered sucessfully", text);
            File uploaded = new File(home, "sessions/session_20240131_120000");
            // Every file of the session must arrive byte for byte under sessions/<session name>.
            for (String name : session_dir.list()) {
                assertArrayEquals(name, Files.readAllBytes(new File(session_dir, name).toPath()),
                        Files.readAllBytes(new File(uploaded, name).toPath()));
            }
        } finally {
            server.stop();
        }
    }
}
