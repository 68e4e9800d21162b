// Stand-in for the ftp4j FTPDataTransferException: the data connection failed during a transfer.
package com.elvanex.ftp4j;

public class FTPDataTransferException extends Exception {
}
