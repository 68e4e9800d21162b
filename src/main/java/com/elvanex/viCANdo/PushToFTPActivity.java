/*
 * Uploads one recorded session to an FTP server in the background, reports progress in a system
 * notification, and then may email a notice about the session. The constructor reads the server,
 * directory and login from the activity's preferences, hands a one-element session list to an
 * FTPSessionTransferThread, registers itself as that thread's status listener and starts it.
 * newStatus and transferFinished update the same notification builder under one notification id.
 * transferFinished then calls sendEmail, which builds the message from the session's metadata.
 */
package com.elvanex.viCANdo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class PushToFTPActivity implements FTPSessionTransferThread.StatusListener
{
    PushToFTPActivity(android.app.Activity activity, SessionData session_data_to_transfer)
    {
        session_data = session_data_to_transfer;
        // Each instance takes the next id from a static counter, so concurrent uploads get
        // separate notifications instead of replacing one another.
        notify_id = PushToFTPActivity.next_notify_id++;
        Log.d(TAG, "Push session to FTP " + session_data_to_transfer.getSessionFile().getName());
        // Read FTP information
        shared_preferences_settings = activity.getPreferences(Context.MODE_PRIVATE);
        // Each setting falls back to a built-in default when its key has never been stored.
        String ftp_server_host = shared_preferences_settings.getString("FTP_SERVER_HOST", "203.0.113.10");
        String ftp_server_base_directory = shared_preferences_settings.getString("FTP_SERVER_DIRECTORY", "/home/ftp_user/sessions");
        String ftp_user_id = shared_preferences_settings.getString("FTP_USER_ID", "ftp_user");
        String ftp_password = shared_preferences_settings.getString("FTP_PASSWORD", "FTP_PASSWORD_PLACEHOLDER");

        // Start sending to FTP
        ArrayList<SessionData> session_list = new ArrayList<>();
        session_list.add(session_data_to_transfer);
        transfer_trhead = new FTPSessionTransferThread(ftp_server_host, ftp_user_id, ftp_password, ftp_server_base_directory, session_list);
        transfer_trhead.setStatusListener(this);

        // Create notification
        notification_manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(activity);
        builder.setContentTitle("Uploading " + session_data_to_transfer.getSessionFile().getName())
               .setContentText("FTP upload in progress")
               .setSmallIcon(R.drawable.transfer_icon);

        // The first notify comes after the transfer starts; later callbacks reuse the same builder
        // and id, so they update this notification rather than adding another.
        transfer_trhead.startTransfer();

        Toast.makeText(activity, "Uploading " + session_data_to_transfer.getSessionFile().getName() + " to FTP ...", Toast.LENGTH_SHORT).show();

        notification_manager.notify(notify_id, builder.build());
    }

    /**
     * setProgress(0, 0, false) removes the progress bar while the last status text stays visible;
     * the email step then runs on the thread that delivered this callback.
     */
    public void transferFinished()
    {
        builder.setProgress(0,0,false);
        notification_manager.notify(notify_id, builder.build());
        sendEmail();
    }

    public void transferStarted()
    {

    }

    /**
     * progress is read on a 0 to 1000 scale, so 500 shows a half-filled bar.
     */
    public void newStatus(String message, int progress)
    {
        builder.setContentText(message);
        builder.setProgress(1000, progress, false);
        notification_manager.notify(notify_id, builder.build());
    }

    /**
     * Sends only when the notify option is enabled and a recipient is stored; if either check
     * fails it returns silently. Results are shown as toasts posted through runOnUiThread, so they
     * appear whichever thread calls this. Any exception from sending is caught and logged here.
     */
    private void sendEmail()
    {
        SharedPreferences shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
        boolean send_email_to_notify = shared_preferences_settings.getBoolean("TRIGGER_EMAIL_NOTIFY", false);
        if(!send_email_to_notify)
            return;

        String email_recipient = shared_preferences_settings.getString("TRIGGER_NOTIFICATION_EMAIL", "");
        if(email_recipient.isEmpty())
            return;

        Log.d(TAG, "Sending email to: " + email_recipient);

        Mail m = new Mail();
        m.setTo(new String[]{email_recipient});
        m.setSubject("New session " + session_data.getSessionFile().getName() + " recorded");

        // The body lists the localized recording date and time, the recorded length, the formatted
        // size and the session comment, in that order.
        String body = "New session recorded: "
                + DateFormat.getDateFormat(ViCANdoActivity.main_activity).format(session_data.getDateTime().getTime())
                + " - "
                + DateFormat.getTimeFormat(ViCANdoActivity.main_activity).format(session_data.getDateTime().getTime())
                + "\n";
        body = body + "Time recorded: " + session_data.getTimeLengthInfo() + "\n";
        body = body + "Size: " + Utils.formatSizeQuanta(session_data.getSizeInBytes()) + "\n";
        body = body + "\n" + session_data.getComment() + "\n";
        m.setBody(body);

        try {
            if(m.send()) {
                ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViCANdoActivity.main_activity, "Email was sent successfully.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                Log.d(TAG, "Email sent successfully");
            } else {
                ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViCANdoActivity.main_activity, "Email was not sent.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                Log.w(TAG, "Failed to send email to: " + email_recipient);
            }
        } catch(Exception e) {
            ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ViCANdoActivity.main_activity, "There was a problem sending the email",
                            Toast.LENGTH_LONG).show();
                }
            });
            Log.e("MailApp", "Could not send email", e);
            e.printStackTrace();
        }
    }


    /**
     * Kept from the constructor, so each status update keeps the title and icon and changes only
     * the text and progress.
     */
    NotificationCompat.Builder builder;
    NotificationManager notification_manager;
    int notify_id;
    private static int next_notify_id = 1;
    SessionData session_data;
    FTPSessionTransferThread transfer_trhead;
    SharedPreferences shared_preferences_settings;

    private static final String TAG = "PushToFTP";

}
