/*
 * Each write checks the manager's cancel flag first, then passes the bytes to the wrapped stream,
 * then posts their count, so progress counts only bytes the inner stream accepted and a cancel
 * takes effect before the next chunk.
 */
package com.tellevel.dropbox;

import android.os.Handler;
import android.os.Message;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Passes an upload's bytes on to the connection, telling the handler the size of each chunk
 * written (message DropboxManager.MSG_TRANSFER_BYTES with the byte count in arg1, as
 * downloads report it), and stops the upload with IOCancelException once the manager's cancel
 * flag is set.
 */
public class SkyDriveOutputStream extends FilterOutputStream {

    /**
     * Thrown when the upload is cancelled. An InterruptedIOException, so the HTTP client does not
     * retry the request.
     */
    public static class IOCancelException extends InterruptedIOException {
        private static final long serialVersionUID = 1L;

        public IOCancelException() {
            super("upload cancelled");
        }
    }

    private final Handler mHandler;
    private final DropboxManager mManager;

    public SkyDriveOutputStream(OutputStream out, Handler handler, DropboxManager manager) {
        super(out);
        mHandler = handler;
        mManager = manager;
    }

    @Override
    public void write(int b) throws IOException {
        checkCancel();
        out.write(b);
        report(1);
    }

    /**
     * Overridden because FilterOutputStream's own version writes one byte at a time through
     * write(int), which would mean a check and a message per byte.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkCancel();
        out.write(b, off, len);
        report(len);
    }

    /**
     * A null manager never cancels; once the flag is set, every later write throws, whatever chunk
     * it carries.
     */
    private void checkCancel() throws IOCancelException {
        if (mManager != null && mManager.getProcessCancel()) {
            throw new IOCancelException();
        }
    }

    /**
     * The chunk size travels in arg1; a null handler or a zero-length write sends nothing.
     */
    private void report(int len) {
        if (mHandler != null && len > 0) {
            Message.obtain(mHandler, DropboxManager.MSG_TRANSFER_BYTES, len, 0, null).sendToTarget();
        }
    }
}
