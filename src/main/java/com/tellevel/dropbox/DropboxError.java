/*
 * Checked exception that adds an int code to its message; the code is fixed at construction and
 * read back by getErrorCode.
 */
package com.tellevel.dropbox;

/**
 * An error of the sign-in or of the session, with its code.
 */
public class DropboxError extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public DropboxError(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
