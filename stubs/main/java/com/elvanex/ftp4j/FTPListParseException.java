// Stand-in for the ftp4j FTPListParseException: a directory listing could not be parsed.
package com.elvanex.ftp4j;

public class FTPListParseException extends Exception {
}
