package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text e-mail sent through the SMTP server of the SMTP settings (SMTPSettingsFragment).
 * The sender address is the SMTP user id; the server is logged in to only when a user id is set.
 */
public class Mail {

    private String[] to;
    private String subject = "";
    private String body = "";

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return false when no SMTP server or no recipient is set; a failure of the server throws
     */
    public boolean send() throws Exception {
        SharedPreferences shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
        String smtp_server_host = shared_preferences_settings.getString("SMTP_SERVER_HOST", "");
        String smtp_server_port = shared_preferences_settings.getString("SMTP_SERVER_PORT", "25");
        String smtp_user_id = shared_preferences_settings.getString("SMTP_USER_ID", "");
        String smtp_password = shared_preferences_settings.getString("SMTP_PASSWORD", "");

        if (smtp_server_host.isEmpty() || to == null || to.length == 0) {
            return false;
        }

        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtp_server_host);
        properties.put("mail.smtp.port", smtp_server_port);
        properties.put("mail.smtp.auth", Boolean.toString(!smtp_user_id.isEmpty()));

        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        if (!smtp_user_id.isEmpty()) {
            message.setFrom(new InternetAddress(smtp_user_id));
        }
        for (String recipient : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        message.setSubject(subject);
        message.setText(body);

        if (smtp_user_id.isEmpty()) {
            Transport.send(message);
        } else {
            Transport.send(message, smtp_user_id, smtp_password);
        }
        return true;
    }
}
