/*
 * Multipart upload body that changes only how it is written: each writeTo wraps the target stream
 * in a fresh SkyDriveOutputStream before MultipartEntity writes the parts, so every byte goes
 * through its cancel check and progress report. The handler and manager given to the constructor
 * are passed to each wrapper unchanged.
 */
package com.tellevel.dropbox;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart upload body whose bytes go through SkyDriveOutputStream, for progress messages to the
 * handler and for cancelling through the manager's cancel flag.
 */
public class SkyDriveMultipartEntity extends MultipartEntity {

    private final Handler mHandler;
    private final DropboxManager mManager;

    public SkyDriveMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, Handler handler,
            DropboxManager manager) {
        super(mode, boundary, charset);
        mHandler = handler;
        mManager = manager;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new SkyDriveOutputStream(outstream, mHandler, mManager));
    }
}
