// Stand-in for the ftp4j FTPIllegalReplyException: the server's reply could not be understood.
package com.elvanex.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
