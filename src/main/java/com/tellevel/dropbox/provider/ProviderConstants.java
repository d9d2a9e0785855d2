/*
 * Content URIs shared by the provider and its clients. The download and upload URIs also take
 * "/<id>" for one row, while the _INFO URIs and the token URI work only as whole tables.
 */
package com.tellevel.dropbox.provider;

import android.net.Uri;

/**
 * URIs of the transfer queue kept by TransferProvider. The _INFO URIs give the queue rows joined
 * with their token row's accessToken, expire (the uid) and refreshToken, for reading only.
 */
public class ProviderConstants {

	public static final String AUTHORITY = "com.tellevel.dropbox.provider";

	public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://" + AUTHORITY + "/download");
	public static final Uri CONTENT_URI_DOWNLOAD_INFO = Uri.parse("content://" + AUTHORITY + "/download_info");
	public static final Uri CONTENT_URI_UPLOAD = Uri.parse("content://" + AUTHORITY + "/upload");
	public static final Uri CONTENT_URI_UPLOAD_INFO = Uri.parse("content://" + AUTHORITY + "/upload_info");
	public static final Uri CONTENT_URI_TOKEN = Uri.parse("content://" + AUTHORITY + "/token");
}
