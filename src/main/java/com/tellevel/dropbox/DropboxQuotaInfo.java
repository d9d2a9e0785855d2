/*
 * Plain holder of three byte counts, written and read directly.
 */
package com.tellevel.dropbox;

/**
 * The account's storage quota in bytes, as account/info reports it.
 */
public class DropboxQuotaInfo {
    public long quota;
    public long normal;
    public long shared;
}
