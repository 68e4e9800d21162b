/*
 * Uploads a list of recorded session directories to an FTP server on a background thread and
 * reports status text with a 0–1000 progress value to an optional listener. startTransfer aborts
 * any running upload and then starts a new thread. That thread connects, logs in, changes to the
 * configured directory and uploads each session in turn through transferSession. Each session gets
 * an equal slice of the 0–1000 range and each file an equal slice of that, and the byte callbacks
 * this object receives as the transfer listener fill in progress within a file's slice. ftp_client
 * and transfer_thread are shared between the caller and the worker, and only the worker that owns
 * them clears them.
 */
package com.elvanex.viCANdo;

import android.util.Log;

import com.elvanex.ftp4j.FTPAbortedException;
import com.elvanex.ftp4j.FTPClient;
import com.elvanex.ftp4j.FTPDataTransferException;
import com.elvanex.ftp4j.FTPDataTransferListener;
import com.elvanex.ftp4j.FTPException;
import com.elvanex.ftp4j.FTPIllegalReplyException;
import com.elvanex.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FTPSessionTransferThread implements Runnable, FTPDataTransferListener {

    /**
     * Called from the thread that runs run(). transferStarted comes before connecting, newStatus
     * comes on every status change with progress from 0 to 1000, and transferFinished comes once
     * at the end, whether the upload succeeded or failed.
     */
    public interface StatusListener {
        void newStatus(String status, int progress);
        void transferStarted();
        void transferFinished();
    }

    private static final String TAG = "FTPTransferThread";

    String  ftp_server_host;
    String  ftp_user_id;
    String  ftp_password;
    String  ftp_server_directory;

    ArrayList<SessionData> session_data_list;
    FTPClient ftp_client;
    /**
     * current_progress and next_progress_step bound the progress slice of the item being uploaded.
     * doTransfer sets them per session, transferSession narrows them per file, and transferred
     * interpolates between them.
     */
    int current_progress;
    int next_progress_step;
    File current_session_file;
    File current_transfer_file;
    /**
     * Byte count of the current file only, reset before each upload.
     */
    long bytes_trasnfered;

    StatusListener status_listener;
    Thread transfer_thread;


    public FTPSessionTransferThread(String host, String user_id, String passwd, String dir, ArrayList<SessionData> data_list) {
        ftp_server_host = host;
        ftp_user_id = user_id;
        ftp_password = passwd;
        ftp_server_directory = dir;
        session_data_list = data_list;
    }
    
    void setStatusListener(StatusListener status_listener) {
        this.status_listener = status_listener;
    }

    /**
     * stopFTPTransfer(true) aborts a running client and waits at most 250 ms for its thread, so
     * the old worker may still be finishing when the new thread starts. That is why doTransfer
     * clears the shared fields only while they still belong to its own thread.
     */
    public void startTransfer() {
        stopFTPTransfer(true);
        transfer_thread = new Thread(this);
        transfer_thread.start();
    }

    /**
     * Same stop path as startTransfer, but passes false to the client's abort and starts nothing
     * new.
     */
    public void abortTransfer() {
        stopFTPTransfer(false);
    }

    @Override
    public void run() {
        doTransfer();
    }

    /**
     * Copies both fields into locals first because the worker can null them at any moment. The
     * abort is tried only when both a client and a thread exist, and any exception from the abort
     * or the join is printed and ignored.
     */
    public void stopFTPTransfer(boolean wait_the_end) {

        FTPClient       ftp_client_cpy = ftp_client;
        Thread          thread_cpy = transfer_thread;
        
        if (ftp_client_cpy != null && thread_cpy != null) {
            try {
                ftp_client_cpy.abortCurrentDataTransfer(wait_the_end);
                thread_cpy.join(250);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A null list ends the run without any listener callbacks.
     */
    private void doTransfer() {
        
        if (session_data_list==null) {
            return;
        }

        // This run's own client; a later startTransfer sets the field to its own
        FTPClient ftp_client = new FTPClient();
        this.ftp_client = ftp_client;
        // Set by every connect-phase catch, so the upload phase is skipped even if the control
        // connection is open, for example after a refused login.
        boolean failed_to_connect = false;
        try {
            if (status_listener != null) {
                status_listener.transferStarted();
            }

            setStatus("Connecting ... ", 0);
            // binary transfer type
            ftp_client.setType(FTPClient.TYPE_BINARY);
            ftp_client.connect(ftp_server_host);
            ftp_client.login(ftp_user_id, ftp_password);
            ftp_client.changeDirectory(ftp_server_directory);
            setStatus("Connected ... ", 0);
        }
        catch (IllegalStateException e) {
            failed_to_connect = true;
            setStatus("ERROR: failed to connect [1]", 1000);
            e.printStackTrace();
        }
        catch (IOException e) {
            failed_to_connect = true;
            setStatus("ERROR: failed to connect [2]", 1000);
            e.printStackTrace();
        }
        catch (FTPIllegalReplyException e) {
            failed_to_connect = true;
            setStatus("ERROR: failed to connect [3], illegal reply ", 1000);
            e.printStackTrace();
        }
        catch (FTPException e) {
            failed_to_connect = true;
            setStatus("ERROR: failed to connect [4], FTP error: " + e.getCode() + " (" + e.getMessage() + ")", 1000);
            e.printStackTrace();
        }

        if (ftp_client.isConnected() && !failed_to_connect) {
            try {
                // An exception from any session ends this loop. Later sessions are not uploaded,
                // and the catches below only report the error.
                for (int i = 0; i < session_data_list.size(); ++i) {
                    SessionData session_data = session_data_list.get(i);
                    // With 3 sessions, integer division gives the slices 0–333, 333–666 and
                    // 666–1000. Session i=1 has current_progress 333 and next_progress_step 666.
                    current_progress = (i * 1000)/session_data_list.size();
                    next_progress_step = ((i+1) * 1000)/session_data_list.size();

                    transferSession(ftp_client, session_data);
                }

                // Disconnects with true only after every session is uploaded. The success status
                // is sent after this call returns.
                ftp_client.disconnect(true);
                setStatus("Session transfered sucessfully", 1000);
            }
            catch (IllegalStateException e) {
                setStatus("ERROR: failed to transfer [1]", 1000);
                e.printStackTrace();
            }
            catch (IOException e) {
                setStatus("ERROR: failed to transfer [2]", 1000);
                e.printStackTrace();
            }
            catch (FTPIllegalReplyException e) {
                setStatus("ERROR: illegal reply [3]", 1000);
                e.printStackTrace();
            }
            catch (FTPException e) {
                setStatus("ERROR: ftp error [4] code: " + e.getCode() + " (" + e.getMessage() + ")", 1000);
                e.printStackTrace();
            }
            catch (FTPAbortedException e) {
                setStatus("ERROR: transfer aborted [5]", 1000);
                e.printStackTrace();
            }
            catch (FTPDataTransferException e) {
                setStatus("ERROR: data transfer error [5]", 1000);
                e.printStackTrace();
            }
            catch (FTPListParseException e) {
                setStatus("ERROR: error parsing list [6]", 1000);
                e.printStackTrace();
            }
        }

        // A failed login, directory change or upload leaves the control connection open
        if (ftp_client.isConnected()) {
            try {
                ftp_client.disconnect(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // worker thread is done; the fields of a newer transfer stay as they are
        if (transfer_thread == Thread.currentThread()) {
            transfer_thread = null;
            this.ftp_client = null;
        }
        
        // Reached on every path past the null-list check.
        if (status_listener != null) {
            status_listener.transferFinished();
        }
    }

    /**
     * Mirrors one local session directory as a same-named subdirectory of the current server
     * directory. It creates that directory unless the name list already contains it, changes into
     * it, uploads every local file, then returns to the parent. When the directory exists, its
     * files are uploaded again and only the creation step is skipped.
     */
    private void transferSession(FTPClient ftp_client, SessionData session_data)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {

        File    session_dir = session_data.getSessionFile();

        String[]    file_name_list = ftp_client.listNames();

        String session_dir_name = session_dir.getName();
        boolean add_file_list = false;

        for (String file_name : file_name_list) {
            // Exact match against the plain names in the current remote directory.
            if (file_name.equals(session_dir_name)) {
                Log.d(TAG, "Session " + session_dir_name + " already transfered");
                add_file_list = true;
                break;
            }
        }

        if (!add_file_list) {
            ftp_client.createDirectory(session_dir_name);
        }

        ftp_client.changeDirectory(session_dir_name);

        setStatus("Uploading " + session_dir.getName() + " ...", current_progress);

        File[]  session_files = session_dir.listFiles();

        // Captured before the loop, because the loop overwrites current_progress and
        // next_progress_step. Example: a session slice of 250–500 with 5 files gives a step of
        // 250, so file i=1 gets 250+50=300 to 250+100=350.
        int local_progress_step = next_progress_step - current_progress;
        int base_progress = current_progress;
        // transferred reads this for its status text.
        current_session_file = session_dir;

        for (int i = 0; i < session_files.length; ++i) {
            File session_file = session_files[i];
            current_transfer_file = session_file;
            bytes_trasnfered = 0;
            current_progress = ((i * local_progress_step)/session_files.length) + base_progress;
            next_progress_step = (((i+1) * local_progress_step)/session_files.length) + base_progress;

            setStatus("Uploading " + session_dir.getName() + " - " + session_file.getName() + " ..." , current_progress);
            // Passes this object as the listener, so the client reports byte counts to transferred
            // for this file.
            ftp_client.upload(session_file, this);

        }
        current_transfer_file = null;
        current_session_file = null;
        // Going back to the parent keeps the next session's directory relative to the configured
        // one.
        ftp_client.changeDirectory("..");
    }

    /**
     * All status reporting in this class goes through here and does nothing without a listener.
     */
    private void setStatus(String new_status, int progress) {
        if (status_listener != null) {
            status_listener.newStatus(new_status, progress);
        }
    }


    /**
     * started, completed, aborted and failed are empty. The outcome comes from the exceptions
     * thrown by upload instead.
     */
    @Override
    public void started() {
    }

    @Override
    public void transferred(int byte_count) {
        // Adds the chunk to the running count and scales it into the file's slice. With a slice of
        // 300–350 and 2,000 of 8,000 bytes sent, progress is 300 + 2000*50/8000 = 312. The product
        // is computed in long before the division and the int cast.
        bytes_trasnfered += byte_count;
        int progress = (int) (current_progress + ((bytes_trasnfered * (next_progress_step-current_progress))/current_transfer_file.length()));
        setStatus("Uploading " + current_session_file.getName() + " - " + current_transfer_file.getName() + " (" + Utils.formatSizeQuanta(bytes_trasnfered)  + " of " + Utils.formatSizeQuanta(current_transfer_file.length()) + ") ..." , progress);
    }

    @Override
    public void completed() {

    }

    @Override
    public void aborted() {

    }

    @Override
    public void failed() {

    }
}
