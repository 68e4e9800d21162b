// Stand-in for the ftp4j FTPClient with the members FTPSessionTransferThread calls; commons-net does the FTP work.
// Passive mode as in ftp4j; a negative reply becomes an FTPException with its code and text.
package com.elvanex.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    /**
     * Starts as binary, and setType stores any value without a check, unlike ftp4j, whose default
     * type is TYPE_AUTO and whose setType rejects a value that is not a known type.
     */
    private int type = TYPE_BINARY;
    private volatile OutputStream data_stream;
    private volatile boolean aborted;

    public void setType(int type) {
        this.type = type;
    }

    /** Connects to port 21 of host. */
    public void connect(String host) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        client.connect(host, 21);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            FTPException e = replyException();
            client.disconnect();
            throw e;
        }
        client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(client.login(user, password));
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(client.changeWorkingDirectory(path));
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect(boolean send_quit_command) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        try {
            if (send_quit_command) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }

    public String[] listNames() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {
        String[] names = client.listNames();
        check(names != null);
        return names;
    }

    public void createDirectory(String name) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        check(client.makeDirectory(name));
    }

    /** Stores file under its own name in the current directory, telling listener the bytes sent. */
    public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        check(client.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
        try (InputStream in = new FileInputStream(file)) {
            aborted = false;
            data_stream = client.storeFileStream(file.getName());
            check(data_stream != null);
            // A null listener throws NullPointerException here, unlike ftp4j, which accepts a null
            // listener and then reports progress to no one.
            listener.started();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data_stream.write(buffer, 0, n);
                    listener.transferred(n);
                }
                data_stream.close();
            } catch (IOException e) {
                if (aborted) {
                    listener.aborted();
                    throw new FTPAbortedException();
                }
                listener.failed();
                throw new FTPDataTransferException();
            } finally {
                data_stream = null;
            }
        }
        check(client.completePendingCommand());
        listener.completed();
    }

    /** Closes the running upload's data connection; with send_abort_command the server is sent ABOR too. */
    public void abortCurrentDataTransfer(boolean send_abort_command) throws IOException, FTPIllegalReplyException {
        OutputStream out = data_stream;
        if (out == null) {
            return;
        }
        aborted = true;
        out.close();
        if (send_abort_command) {
            client.abort();
        }
    }

    private void check(boolean done) throws FTPException {
        if (!done) {
            throw replyException();
        }
    }

    private FTPException replyException() {
        String reply = client.getReplyString();
        return new FTPException(client.getReplyCode(), reply == null || reply.length() < 4 ? "" : reply.substring(4).trim());
    }
}
