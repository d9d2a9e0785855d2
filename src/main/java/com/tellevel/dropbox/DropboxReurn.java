/*
 * Mutable result holder: a transfer fills it through the setters, and callers read back the code
 * and the local path; every field stays 0 or null until it is set.
 */
package com.tellevel.dropbox;

/**
 * The result of a DropboxManager transfer: its code, the local path, the new cloud path and the
 * server's error message.
 */
public class DropboxReurn {
    private int mReturnCode;
    private String mLocalPath;
    private String mUniqueValue;
    private String mMessage;

    public int getReturnCode() {
        return mReturnCode;
    }

    public void setReturnCode(int returnCode) {
        mReturnCode = returnCode;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public void setUniqueValue(String uniqueValue) {
        mUniqueValue = uniqueValue;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
