package com.tellevel.dropbox;

import org.apache.http.impl.client.DefaultRedirectHandler;

/**
 * Follows the redirects a file download may get: httpclient's own handling (GET and HEAD on 301,
 * 302 and 307, any request on 303, relative Locations resolved, circular redirects refused).
 */
public class DownloadUrlRedirectHandler extends DefaultRedirectHandler {
}
