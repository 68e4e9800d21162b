/*
 * Runs FTPSessionTransferThread against an Apache FtpServer serving a temporary home folder, then
 * compares what lands in that folder's sessions directory with the local session. setUp starts the
 * server and builds a session folder holding 20000 zero bytes of log and a small session file.
 * transfer wraps that folder in a SessionData list and stores the listener's last status and
 * progress. It then calls run() on the test thread, so every listener call has happened before the
 * assertions. JUnit makes a new instance for each test, so these fields start from their defaults
 * every time.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Uploads through FTPSessionTransferThread to an Apache FtpServer on 127.0.0.1:21 (test namespace). */
@RunWith(RobolectricTestRunner.class)
public class FTPSessionTransferThreadTest {

    /**
     * Holds both the server's home folder and the local session folder; it is deleted after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    FtpServer server;
    File server_sessions;
    File session_dir;
    /**
     * Written by the status listener; after a transfer they hold its final report.
     */
    String last_status;
    int last_progress;
    /**
     * Must be true after every transfer, failed ones included.
     */
    boolean finished;

    @Before
    public void setUp() throws Exception {
        File home = tmp.newFolder("ftp_home");
        // The sessions directory must exist before the server starts, since the transfer targets
        // /sessions under its home.
        server_sessions = new File(home, "sessions");
        server_sessions.mkdir();
        server = AppTestBase.startFtpServer(home);

        session_dir = tmp.newFolder("session_20240131_120000");
        // The local session: a 20000-byte log and a small session file, both of which must reach
        // the server unchanged.
        Files.write(new File(session_dir, "can0.log.gz").toPath(), new byte[20000]);
        Files.write(new File(session_dir, "ViCANdo.session").toPath(), "<session/>".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void transfer(String password) {
        ArrayList<SessionData> sessions = new ArrayList<>();
        sessions.add(new SessionData(session_dir));
        // User vicando on the local server, remote folder /sessions; only the password varies
        // between tests and decides whether login succeeds.
        FTPSessionTransferThread thread = new FTPSessionTransferThread("127.0.0.1", "vicando", password, "/sessions", sessions);
        thread.setStatusListener(new FTPSessionTransferThread.StatusListener() {
            public void newStatus(String status, int progress) { last_status = status; last_progress = progress; }
            public void transferStarted() { }
            public void transferFinished() { finished = true; }
        });
        // run() rather than start(): the upload happens on this thread and is complete when the
        // call returns.
        thread.run();
        assertTrue(finished);
    }

    private void assertUploaded(File dir) throws Exception {
        // Walks only the local files, so extra files on the server are ignored; each local file
        // must match its copy byte for byte.
        for (File f : session_dir.listFiles()) {
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dir, f.getName()).toPath()));
        }
    }

    @Test
    public void uploadsSessionFolder() throws Exception {
        transfer("secret");
        assertEquals("Session transfered sucessfully", last_status);
        // 1000 is the progress value reported at the end of a successful transfer.
        assertEquals(1000, last_progress);
        assertUploaded(new File(server_sessions, session_dir.getName()));
    }

    @Test
    public void sessionAlreadyOnServerGetsItsFilesUploadedIntoIt() throws Exception {
        File existing = new File(server_sessions, session_dir.getName());
        existing.mkdir();
        Files.write(new File(existing, "gps.log").toPath(), "fix".getBytes());
        // The stale log must be overwritten by the upload, while gps.log, which has no local
        // counterpart, must be left as it was.
        Files.write(new File(existing, "can0.log.gz").toPath(), "old".getBytes());
        transfer("secret");
        assertEquals("Session transfered sucessfully", last_status);
        assertUploaded(existing);
        assertEquals("fix", new String(Files.readAllBytes(new File(existing, "gps.log").toPath())));
    }

    @Test
    public void connectFailuresReachTheStatus() {
        transfer("wrong");
        // A wrong password is refused with a 530 reply and reported with code 4, and nothing is
        // created under sessions.
        assertTrue(last_status, last_status.startsWith("ERROR: failed to connect [4], FTP error: 530 ("));
        assertEquals(0, server_sessions.list().length);

        // With the server stopped, the connection itself fails: code 2 and no FTP reply in the
        // status.
        server.stop();
        transfer("secret");
        assertEquals("ERROR: failed to connect [2]", last_status);
    }
}
