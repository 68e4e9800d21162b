// Stand-in for the ftp4j FTPException: a negative FTP reply, with its code and text.
package com.elvanex.ftp4j;

public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
