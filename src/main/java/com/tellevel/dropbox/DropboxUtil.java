/*
 * Stateless static helpers. buildURL escapes the command as a path and each parameter as a form
 * field, while encodeUrl only patches a finished URL, escaping what may not stand in it; both
 * share isUnreserved and appendEscape. The server setting is read anew on each buildURL call, so
 * changing the property takes effect on the next URL built. The remaining helpers read a response
 * body, broadcast a result and classify a file by extension.
 */
package com.tellevel.dropbox;

import android.content.Context;
import android.content.Intent;

import com.tellevel.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * URL building for the Dropbox v1 REST calls, stream reading, the app-wide message broadcast and
 * the document type of a file name.
 */
public class DropboxUtil {

    /**
     * When this system property is set (e.g. "http://127.0.0.1:8080"), its value takes the place
     * of "https://" + host for every Dropbox host, so the app talks to another server such as the
     * stand-in in stubs/.
     */
    private static final String SERVER_PROPERTY = "dropbox.server";

    private static final String ACTION_SKYDRIVEMESSAGE = "bolero.intent.action.SKYDRIVEMESSAGE";

    /**
     * Upper-case hex digits indexed by nibble in appendEscape, so byte 0xE9 becomes "%E9".
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Builds "https://host/version/command?key=value&...". The command (which may end with a
     * cloud path) is percent-encoded as a URL path; keys and values as form fields. Pairs whose
     * value is null are left out, and no "?" is added when no pair remains.
     */
    public static String buildURL(String host, int version, String command, String[] keyValues) {
        StringBuilder url = new StringBuilder(serverFor(host));
        url.append('/').append(version).append('/');
        if (command != null) {
            // E.g. command "files/dropbox/My Docs/a.txt" becomes "files/dropbox/My%20Docs/a.txt";
            // the slashes stay as separators.
            url.append(encodePath(command));
        }

        StringBuilder query = new StringBuilder();
        if (keyValues != null) {
            // Walks key,value pairs; an odd trailing key has no value and is dropped. E.g. {"rev",
            // null, "locale", "en US"} gives "?locale=en+US".
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i] == null || keyValues[i + 1] == null) {
                    continue;
                }
                // '&' goes only between kept pairs, so skipped null pairs leave no leading or
                // doubled '&'.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encodeParam(keyValues[i])).append('=').append(encodeParam(keyValues[i + 1]));
            }
        }
        if (query.length() > 0) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    /** "https://" + host, or the server named by the "dropbox.server" setting. */
    private static String serverFor(String host) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            server = server.trim();
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            return server;
        }
        return "https://" + host;
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String read(InputStream in) throws IOException {
        // A null stream, as getErrorStream may give, reads as the empty string.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The whole body is held in memory and decoded only at the end, so a UTF-8 character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Percent-encodes the characters that may not stand in a URL (spaces, non-ASCII and the like)
     * in an already built URL. Escapes already present ("%20") and the URL's delimiters are kept.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length() + 16);
        byte[] bytes;
        try {
            bytes = url.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b == '%') {
                // A '%' followed by two hex digits is an existing escape and is copied; any other
                // '%' becomes "%25". E.g. "a b%20c%zz" becomes "a%20b%20c%25zz".
                if (i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                    sb.append('%');
                } else {
                    sb.append("%25");
                }
            } else if (b < 0x80 && (isUnreserved(b) || "!#$&'()*+,/:;=?@[]~".indexOf(b) >= 0)) {
                sb.append((char) b);
            } else {
                appendEscape(sb, b);
            }
        }
        return sb.toString();
    }

    /**
     * Broadcasts a task's result to MainActivity and SendToActivity: extras "type" (String),
     * "code" (int) and "msg" (String).
     */
    public static void sendMessage(Context context, String type, int code, String msg) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_SKYDRIVEMESSAGE);
        intent.putExtra("type", type);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }

    /**
     * The document type of a file, by its extension: Util.FILE_TYPE_WORD, _ONENOTE, _PPT, _EXCEL,
     * _PDF or _TXT; Util.FILE_TYPE_FILE for any other file.
     */
    public static int acceptWebViewFileType(String path) {
        if (path == null) {
            return Util.FILE_TYPE_FILE;
        }
        String name = path;
        // Only the last path segment counts, so a dot in a folder name such as "/a.b/readme" gives
        // no extension.
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return Util.FILE_TYPE_FILE;
        }
        // E.g. "Report.XLSX" gives "xlsx" and FILE_TYPE_EXCEL; a name ending in '.' gives an empty
        // extension and FILE_TYPE_FILE.
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        if (ext.equals("doc") || ext.equals("docx") || ext.equals("docm") || ext.equals("dot")
                || ext.equals("dotx") || ext.equals("rtf")) {
            return Util.FILE_TYPE_WORD;
        } else if (ext.equals("one")) {
            return Util.FILE_TYPE_ONENOTE;
        } else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps") || ext.equals("ppsx")
                || ext.equals("pot") || ext.equals("potx")) {
            return Util.FILE_TYPE_PPT;
        } else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("xlsm") || ext.equals("xlt")
                || ext.equals("xltx") || ext.equals("csv")) {
            return Util.FILE_TYPE_EXCEL;
        } else if (ext.equals("pdf")) {
            return Util.FILE_TYPE_PDF;
        } else if (ext.equals("txt")) {
            return Util.FILE_TYPE_TXT;
        }
        return Util.FILE_TYPE_FILE;
    }

    /**
     * Only unreserved ASCII and '/' are kept, so '?', '#', '&', ':' or '+' in a file name cannot
     * end the path, e.g. "a#b c" becomes "a%23b%20c".
     */
    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder(path.length() + 16);
        byte[] bytes;
        try {
            bytes = path.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
        for (byte value : bytes) {
            int b = value & 0xff;
            if (b < 0x80 && (isUnreserved(b) || b == '/')) {
                sb.append((char) b);
            } else {
                appendEscape(sb, b);
            }
        }
        return sb.toString();
    }

    /**
     * Form encoding as URLEncoder does it: a space becomes '+', while '*', '-', '.' and '_' stay.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static boolean isUnreserved(int b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-'
                || b == '.' || b == '_' || b == '~';
    }

    /**
     * Takes a signed byte; bytes of non-ASCII text are negative and never count as hex.
     */
    private static boolean isHex(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }

    /**
     * Expects 0 to 255 (callers pass value & 0xff), so b >> 4 picks the high digit and b & 0xf the
     * low one.
     */
    private static void appendEscape(StringBuilder sb, int b) {
        sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
    }
}
