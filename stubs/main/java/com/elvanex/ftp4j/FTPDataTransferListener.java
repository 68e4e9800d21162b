// Stand-in for the ftp4j FTPDataTransferListener: told about the progress of an upload.
package com.elvanex.ftp4j;

public interface FTPDataTransferListener {
    void started();
    void transferred(int length);
    void completed();
    void aborted();
    void failed();
}
