// Stand-in for the ftp4j FTPAbortedException: the transfer was aborted by abortCurrentDataTransfer.
package com.elvanex.ftp4j;

public class FTPAbortedException extends Exception {
}
