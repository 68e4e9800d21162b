/*
 * Checks outgoing mail against a GreenMail SMTP server that each test starts on a loopback port
 * with one known user and stops afterwards. The SMTP settings go into the main activity's private
 * preferences before any test runs. One test drives a session push whose FTP leg fails, so the
 * session notification is mailed, and then checks that an empty recipient adds no mail. The other
 * sends through Mail with a wrong password and expects an authentication failure and nothing
 * delivered.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import javax.mail.AuthenticationFailedException;

/** Mail through a GreenMail SMTP server on 127.0.0.1:3025 (test namespace), named by the SMTP settings. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    GreenMail green_mail;
    SharedPreferences preferences;

    @Before
    public void setUp() {
        green_mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        green_mail.start();
        // The login registered here must match SMTP_USER_ID and SMTP_PASSWORD, or sends fail to
        // authenticate.
        green_mail.setUser("vicando@example.com", "secret");
        // The settings are written into the preferences of the activity held in this static field,
        // so it is set before the preferences are fetched.
        ViCANdoActivity.main_activity = Robolectric.buildActivity(ViCANdoActivity.class).get();
        preferences = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
        preferences.edit()
                .putString("SMTP_SERVER_HOST", "127.0.0.1")
                .putString("SMTP_SERVER_PORT", "3025")
                .putString("SMTP_USER_ID", "vicando@example.com")
                .putString("SMTP_PASSWORD", "secret")
                .commit();
    }

    @After
    public void tearDown() {
        green_mail.stop();
    }

    @Test
    public void pushToFTPMailsTheNewSessionToTheRecipientOnly() throws Exception {
        // The folder name reappears in the expected subject, "New session session_20240131_120000
        // recorded".
        File session_dir = tmp.newFolder("session_20240131_120000");
        // Ten zero bytes give the session one file to push.
        Files.write(new File(session_dir, "can0.log.gz").toPath(), new byte[10]);
        // No FTP server listens: the transfer fails at once and then mails.
        preferences.edit().putString("FTP_SERVER_HOST", "127.0.0.1")
                .putBoolean("TRIGGER_EMAIL_NOTIFY", true)
                .putString("TRIGGER_NOTIFICATION_EMAIL", "fleet@example.com").commit();
        new PushToFTPActivity(ViCANdoActivity.main_activity, new SessionData(session_dir));
        // The mail is awaited for up to 10000 ms for one message rather than checked at once.
        assertTrue(green_mail.waitForIncomingEmail(10000, 1));
        MimeMessage message = green_mail.getReceivedMessages()[0];
        assertEquals("New session session_20240131_120000 recorded", message.getSubject());
        assertEquals("vicando@example.com", message.getFrom()[0].toString());
        assertEquals("fleet@example.com", message.getAllRecipients()[0].toString());

        // With an empty recipient, calling transferFinished directly must leave the count at the
        // one message already received.
        preferences.edit().putString("TRIGGER_NOTIFICATION_EMAIL", "").commit();
        new PushToFTPActivity(ViCANdoActivity.main_activity, new SessionData(session_dir)).transferFinished();
        assertEquals(1, green_mail.getReceivedMessages().length);
    }

    @Test
    public void logsInWithTheSMTPUser() throws Exception {
        // Only the password differs from the server's registered user, so the send fails at login.
        preferences.edit().putString("SMTP_PASSWORD", "wrong").commit();
        Mail mail = new Mail();
        mail.setTo(new String[]{"fleet@example.com"});
        mail.setSubject("subject");
        mail.setBody("body");
        try {
            mail.send();
            fail();
        } catch (AuthenticationFailedException expected) {
        }
        // The failed login must deliver nothing.
        assertEquals(0, green_mail.getReceivedMessages().length);
    }
}
