/*
 * Public-field data holder; isDirectory() is true only when type equals Util.FILE_TYPE_FOLDER, so
 * every document type counts as a file.
 */
package com.tellevel.dropbox;

import com.tellevel.utils.Util;

/**
 * One entry of a cloud listing. The cloud path serves as its ID.
 */
public class DropboxItemInfo {
    public String id;
    public String title;
    /** One of Util.FILE_TYPE_*. */
    public int type;
    /** Thumbnail URL, or null when the server has none. */
    public String thumb;
    public long size;
    /** Last change, in ms since the epoch. */
    public long updated;
    public int topfoldertype;

    public boolean isDirectory() {
        return type == Util.FILE_TYPE_FOLDER;
    }
}
