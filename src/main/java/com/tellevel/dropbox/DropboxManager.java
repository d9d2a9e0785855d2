/*
 * Wraps the Dropbox v1 REST API for an Android app. It keeps the session keys in the default
 * SharedPreferences, fetches JSON metadata, downloads and uploads files and whole folder trees,
 * creates, renames and deletes items, and tracks a current folder path. Most calls follow the same
 * route: an optional session check through isSessionValid, which reloads stored keys, then a URL
 * from DropboxUtil.buildURL, a signature from mDropbox.addSingHeader, and execution on the shared
 * pooled client. Transfers report to a Handler with what 10 (total size), what 11 (file name) and
 * MSG_TRANSFER_BYTES (chunk size), and stop once the shared cancel flag is set. Outcomes come back
 * as DropboxReurn objects holding integer codes.
 */
package com.tellevel.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DropboxManager {

    private static final String TAG = DropboxManager.class.getSimpleName();

    /**
     * Process-wide client that getHttpClient creates lazily; every instance's httpClient field
     * points at it.
     */
    private static DefaultHttpClient HTTP_CLIENT;
    /**
     * Singleton returned by getInstance, created on the first call.
     */
    private static DropboxManager mCloudManager = null;
    /**
     * Cancel flag read by the download loop and after an upload executes. It stays true until
     * setProcessCancel(false) is called, so any transfer started while it is still set stops at
     * once.
     */
    private boolean sCancelProcess = false;

    /**
     * Keys in the default SharedPreferences; storeAuthKeys writes all three, getAuthKeys reads
     * them, and logout removes them.
     */
    private static final String ACCOUNT_PREFS_TOKEN = "account_prefs_token";
    private static final String ACCOUNT_PREFS_UID = "ACCOUNT_PREFS_UID";
    private static final String ACCOUNT_PREFS_REFRESHTOKEN = "account_prefs_refreshtoken";

    public static final Object networkLock = new Object();

    public static final String CLOUD_CONTENT_ROOT_URL = "https://api-content.dropbox.com/1/";
    public static final String CLOUD_ROOT_URL = "https://api.dropbox.com/1/";

    /**
     * Command paths are relative; item paths are appended directly, so a command plus "/Docs"
     * gives "metadata/dropbox/Docs".
     */
    public static final String CLOUD_COMMAND_ACCOUNTINFO = "account/info";
    public static final String CLOUD_COMMAND_FILES = "files/dropbox";
    public static final String CLOUD_COMMAND_THUMBNAIL = "thumbnails/dropbox";
    public static final String CLOUD_COMMAND_MEDIA = "media/dropbox";
    public static final String CLOUD_COMMAND_SHARES = "shares/dropbox";
    public static final String CLOUD_COMMAND_METADATA = "metadata/dropbox";
    public static final String CLOUD_COMMAND_MOVE = "fileops/move";
    public static final String CLOUD_COMMAND_DELETE = "fileops/delete";
    public static final String CLOUD_COMMAND_CREATEFOLDER = "fileops/create_folder";
    
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    
    public static final int ITEM_LIMIT_SIZE = 70;
    /**
     * 150 MiB, that is 157,286,400 bytes; uploadToCloud rejects files of this length or more with
     * code -3.
     */
    private static final long MAX_UPLOAD_SIZE = 1024L * 1024 * 150;

    public static final String CLOUD_SHARED_TITLE = "Shared";
    public static final String CLOUD_SHARED_FOLDER = "/shared";
    public static final String CLOUD_ROOT_FOLDER = "/";
    public static final String CLOUD_VALUE_NULL = "null";
    
    public static final String CLOUD_PHOTO_TYPE_NORMAL = "normal";

    public static final String DOWNLOAD_FOLDER = "dropbox";
    /**
     * Handler what code for per-chunk progress; arg1 holds the byte count.
     */
    public static final int MSG_TRANSFER_BYTES = 777;

    /**
     * Current folder path as set by setCurrentFolder; the path itself also serves as the folder
     * ID.
     */
    private String mFolderHierarchy;
    public static final int CLOUD_TOP_FILE = 0;
    public static final int CLOUD_TOP_SHARED = 1;

    /**
     * Installed on the shared client by downFromCloud before the content request.
     */
    private DownloadUrlRedirectHandler mRedirectHandler = new DownloadUrlRedirectHandler();
    private Dropbox mDropbox = new Dropbox();
    /**
     * Initialized from the static client, so requests from all instances share one connection
     * pool.
     */
    private DefaultHttpClient httpClient = getHttpClient();

    /**
     * Lazy singleton; the first caller creates the instance, including its Dropbox session object
     * and the shared client.
     */
    public static DropboxManager getInstance() {
        if (mCloudManager == null) {
            mCloudManager = new DropboxManager();
        }
        return mCloudManager;
    }

    /**
     * Builds the shared client once: a thread-safe connection manager capped at 100 connections
     * overall and 100 per route, HTTP/1.1, and plain and SSL schemes on ports 80 and 443.
     */
    public static DefaultHttpClient getHttpClient() {
        if (HTTP_CLIENT == null) {

            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxTotalConnections(params, 100);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A thread-safe manager lets concurrent calls on the single shared client each lease
            // their own pooled connection.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            HTTP_CLIENT = new DefaultHttpClient(cm, params);
        }

        return HTTP_CLIENT;
    }

    public boolean getUploadProgressBySizeSupported() {
        return true;
    }

    /**
     * Set to true to stop a running transfer; reset it to false before the next transfer or that
     * one stops immediately.
     */
    public void setProcessCancel(boolean cancel) {
        sCancelProcess = cancel;
    }
    
    public boolean getProcessCancel() {
        return sCancelProcess;
    }

    public JSONObject getJSONData(String url) {
        return getJSONData(url, METHOD_GET);
    }

    /**
     * Sends a signed GET or POST to the API host and parses the body as a JSON object. It returns
     * null when the status is not 200, when I/O fails, when the body is not a JSON object, or when
     * the object carries an "error" entry (which is logged).
     */
    public JSONObject getJSONData(String url, int methodType) {
        JSONObject object = null;

        try {
            // Any methodType other than METHOD_POST sends a GET.
            String s = DropboxUtil.buildURL("api.dropbox.com", 1, url, null);
            HttpRequestBase request = null;
            if (methodType == METHOD_POST)
                request = new HttpPost(s);
            else
                request = new HttpGet(s);
            if (request != null) {

                mDropbox.addSingHeader(request);

                HttpResponse response = httpClient.execute(request);
                // Any status other than 200 returns null; its body is consumed so the pooled
                // connection is released.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String jsonString = DropboxUtil.read(entity.getContent());

                    JSONTokener tokener = new JSONTokener(jsonString);
                    // A body that parses to something other than a JSON object raises
                    // ClassCastException; the general catch logs it and leaves object null.
                    object = (JSONObject)tokener.nextValue();

                    if (object != null) {
                        // org.json's getJSONObject throws when "error" is absent; the empty
                        // JSONException catch below then returns the object parsed above, so a
                        // normal reply still reaches the caller.
                        JSONObject error = object.getJSONObject("error");
                        if (error != null) {
                            String code = error.getString("code");
                            String message = error.getString("message");
                            Log.d(TAG, code + " : " + message);
                            object = null;
                        }
                    }
                } else {
                    EntityUtils.consume(response.getEntity());
                }
            }
        } catch (JSONException e) {
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        return object;
    }


    /**
     * Signed GET on an already complete URL, which DropboxUtil.encodeUrl encodes first. The
     * response, with its body unread, goes to the caller, who must consume it so the pooled
     * connection is released; on any exception the result is null.
     */
    public HttpResponse getHttpResponse(String url) {
        HttpResponse response = null;

        try {
            String urlString = DropboxUtil.encodeUrl(url);
            HttpGet httpGet = new HttpGet(urlString);
            if (httpGet != null) {
                mDropbox.addSingHeader(httpGet);
                response = httpClient.execute(httpGet);
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return response;
    }

    /**
     * When the in-memory session is not valid, the keys are reloaded from preferences and validity
     * is checked a second time, so after a restart a stored login is restored without new user
     * action.
     */
    public boolean isSessionValid(Context context) {
        boolean bValid = mDropbox.isSessionValid();
        if (!bValid)
        {
            getAuthKeys(context);
            bValid = mDropbox.isSessionValid();
        }
        return bValid;
    }

    /**
     * Asks for a new token only while the session is not linked, and saves the refreshed keys to
     * preferences on success. It returns false both when the session is linked and when the
     * request fails.
     */
    public boolean refreshToken(Context context)
    {
        if (!mDropbox.mSession.isLinked())
        {
            Bundle params = new Bundle();
            if (mDropbox.requestRefreshToken(params))
            {
                storeAuthKeys(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the remote item at the given path. A 404 also counts as success, so deleting an item
     * that is already gone returns true.
     */
    public boolean deleteFile(String couldID) {
        boolean bRet = false;
        DefaultHttpClient httpClient = null;
        try {
            // Names and values alternate in param: root=dropbox, then path=the item path.
            String[] param = {"root","dropbox", "path", couldID };
            String url = DropboxUtil.buildURL("api.dropbox.com", 1, CLOUD_COMMAND_DELETE, param);
            HttpPost post = new HttpPost(url);
            mDropbox.addSingHeader(post);

            // This call builds a private client instead of the shared one, and the finally block
            // shuts down its connection manager whatever the outcome.
            httpClient = new DefaultHttpClient();
            HttpResponse responsePOST = httpClient.execute(post);
            int status = responsePOST.getStatusLine().getStatusCode();
            Log.d(TAG, "deleteFile status code: " + status);
            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_NOT_FOUND) {
                bRet = true;
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return bRet;
    }
    
    
    /**
     * Mirrors a remote folder into localFilePath/foldername, recursing into subfolders and calling
     * downFromCloud for files. returnValue is overwritten by each child, so the result is that of
     * the last entry processed; an empty or unreadable folder gives -1, and -2 means a regular
     * file blocks the local folder path.
     */
    public DropboxReurn downFolderFromCloud(Context context, String folderID, String foldername, String localFilePath,
            boolean doOverwrite, Handler handler) throws JSONException {

        DropboxReurn returnValue = new DropboxReurn();
        returnValue.setReturnCode(-1);

        if (folderID != null) {
            // The folder ID is a path, so "/Photos" queries "metadata/dropbox/Photos"; a null
            // reply skips the whole folder and leaves -1.
            JSONObject files = getJSONData(CLOUD_COMMAND_METADATA + folderID);
            if (files != null) {
                // Appends a slash only when needed: "/sdcard/dl" with "Photos" gives
                // "/sdcard/dl/Photos", and "/sdcard/dl/" gives the same.
                StringBuffer localfileFullPath = new StringBuffer();
                localfileFullPath.append(localFilePath);
                if (!localFilePath.endsWith("/")) {
                    localfileFullPath.append("/");
                }

                localfileFullPath.append(foldername);

                String newlocalPath = localfileFullPath.toString();
                File localFolder = new File(newlocalPath);
                if (localFolder.exists()) {
                    if (localFolder.isFile()) {
                        returnValue.setReturnCode(-2);
                        return returnValue;
                    }
                } else {
                    localFolder.mkdirs();
                }

                JSONArray filedatas = files.getJSONArray("contents");

                // Each entry's "path" is the full remote path; its last segment becomes the local
                // name, so "/Photos/a.jpg" is saved as "a.jpg" under the new local folder.
                for (int j = 0; j < filedatas.length(); j++) {
                    JSONObject file = filedatas.getJSONObject(j);
                    String fileID = file.getString("path");
                    boolean is_dir = file.getBoolean("is_dir");
                    String filename = new File(fileID).getName();
                    if (is_dir) {
                        returnValue =
                                downFolderFromCloud(context, fileID, filename, newlocalPath, doOverwrite, handler);
                    } else {
                        returnValue =
                                downFromCloud(context, fileID, filename, file.getLong("bytes"), newlocalPath,
                                        doOverwrite, handler);
                    }
                }
            }
        }
        return returnValue;
    }


    /**
     * Downloads one remote file to localFilePath/filename. Codes: -14 session invalid, 2 file
     * exists and overwrite is off, -2 a regular file stands at the target folder path, -999 HTTP
     * status not 200, -99 cancelled (partial file deleted), 1 done. Any exception leaves -1 along
     * with whatever bytes were written.
     */
    public DropboxReurn downFromCloud(Context context, String contentUrl, String filename, Long size,
            String localFilePath, boolean doOverwrite, final Handler handler) {

        DropboxReurn returnValue = new DropboxReurn();
        returnValue.setReturnCode(-1);

        if (contentUrl != null && filename != null && localFilePath != null) {

            InputStream in = null;
            FileOutputStream out = null;
            File localFile = null;
            StringBuffer url = null;

            try {
                // Checked first, so no file or folder is touched without a usable session.
                if (!isSessionValid(context)) {
                    returnValue.setReturnCode(-14);
                    return returnValue;
                }

                // what 10 carries the expected total size and what 11 the file name, sent before
                // any bytes so a listener can set up its progress display.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 10;
                    msg.obj = size;
                    handler.sendMessage(msg);

                    msg = Message.obtain();
                    msg.what = 11;
                    msg.obj = filename;
                    handler.sendMessage(msg);
                }

                StringBuffer localfileFullPath = new StringBuffer();
                localfileFullPath.append(localFilePath);
                if (!localFilePath.endsWith("/")) {
                    localfileFullPath.append("/");
                }
                localfileFullPath.append(filename);

                localFile = new File(localfileFullPath.toString());
                returnValue.setLocalPath(localfileFullPath.toString());
                // The local path is recorded before this check, so on code 2 the caller still
                // learns which existing file was skipped.
                if (!doOverwrite && localFile.exists()) {
                    returnValue.setReturnCode(2);
                    return returnValue;
                }

                File localFolder = new File(localFilePath);
                if (localFolder.exists()) {
                    if (localFolder.isFile()) {
                        returnValue.setReturnCode(-2);
                        return returnValue;
                    }
                } else {
                    localFolder.mkdirs();
                }

                // Set on the shared client, so the handler stays in place for later requests from
                // any caller.
                httpClient.setRedirectHandler(mRedirectHandler);

                // contentUrl is a remote path, not a URL: "/Docs/a.txt" becomes
                // "files/dropbox/Docs/a.txt" on the content host.
                url = new StringBuffer();
                url.append(CLOUD_COMMAND_FILES);
                url.append(contentUrl);

                String queryUrl = DropboxUtil.buildURL("api-content.dropbox.com", 1, url.toString(), null);
                HttpGet httpGet = new HttpGet(queryUrl);
                mDropbox.addSingHeader(httpGet);

                HttpResponse response = httpClient.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                Log.d(TAG, "getFileFromCloud status code: " + status);

                // The unread body is consumed so the pooled connection goes back to the pool
                // before the early return.
                if (status != HttpStatus.SC_OK) {
                    EntityUtils.consume(response.getEntity());
                    returnValue.setReturnCode(-999);
                    return returnValue;
                }

                in = response.getEntity().getContent();
                out = new FileOutputStream(localFile);

                // Transfer bytes from in to out
                int len;
                byte[] buf = new byte[1024];
                // The cancel flag is checked after each read of up to 1024 bytes, so cancellation
                // takes effect within one chunk.
                while ((len = in.read(buf)) != -1 && !getProcessCancel()) {
                    out.write(buf, 0, len);

                    if (handler != null) {
                        // arg1 carries the byte count of this chunk, at most 1024, so a listener
                        // can sum these against the size sent with what 10.
                        Message.obtain(handler, MSG_TRANSFER_BYTES, len, 0, null).sendToTarget();
                    }
                }

                // Closed here and nulled before the cancel check so the file is flushed and
                // released before it may be deleted, and the finally block does not close it
                // twice.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    out = null;
                }

                // A cancelled download deletes the partial file, so a truncated copy never remains
                // under the target name.
                if (getProcessCancel()) {
                    returnValue.setReturnCode(-99);
                    if (localFile.delete()) {
                        Log.i(TAG, " delete : " + localFile.getAbsolutePath());
                    }
                } else {
                    returnValue.setReturnCode(1);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

        }
        return returnValue;
    }


    /**
     * Starts the Dropbox authorization UI. On completion the keys are saved and a "login" message
     * with 1 is sent; an onSkyDriveError sends its error code and message instead. onCancel and
     * onError send nothing.
     */
    public void login(final Activity activity) {
        mDropbox.authorize(activity, new Dropbox.DialogListener() {
            public void onComplete(Bundle values) { 
                storeAuthKeys(activity);
                DropboxUtil.sendMessage(activity, "login", 1, null);
            }

            public void onCancel() { }

            public void onError(DropboxError e) {
            }

            @Override
            public void onSkyDriveError(DropboxError e) {
                DropboxUtil.sendMessage(activity, "login", e.getErrorCode(), e.getMessage());
            }           
        });
    }


    /**
     * A failure in the remote logout is only printed; the stored keys are removed anyway, so
     * isLogined reports false afterwards.
     */
    public void logout(Context context) {
        try {
            mDropbox.logout(context);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ACCOUNT_PREFS_TOKEN);
        editor.remove(ACCOUNT_PREFS_UID);
        editor.remove(ACCOUNT_PREFS_REFRESHTOKEN);
        editor.commit();
    }

    /**
     * Checks only that a token is stored, not that it is still accepted by the server.
     */
    public boolean isLogined(Context context) {
        boolean logined = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String authToken = prefs.getString(ACCOUNT_PREFS_TOKEN, null);
        if (authToken != null) {
            logined = true;
        }

        return logined;
    }

    /**
     * Copies the session's current token, uid and refresh token into preferences; returns the
     * result of commit().
     */
    private boolean storeAuthKeys(Context context) {
        String authToken = mDropbox.getAccessToken();
        String uid = mDropbox.getUid();
        String refreshToken = mDropbox.getRefreshToken();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(ACCOUNT_PREFS_TOKEN, authToken);
        editor.putString(ACCOUNT_PREFS_UID, uid);
        editor.putString(ACCOUNT_PREFS_REFRESHTOKEN, refreshToken);
        return editor.commit();
    }

    /**
     * Loads the stored keys into the session; keys that are missing are passed as null.
     */
    private void getAuthKeys(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String authToken = prefs.getString(ACCOUNT_PREFS_TOKEN, null);
        String uid = prefs.getString(ACCOUNT_PREFS_UID, null);
        String refreshToken = prefs.getString(ACCOUNT_PREFS_REFRESHTOKEN, null);

        mDropbox.setAccessTokenPair(authToken, refreshToken);
        mDropbox.setUid(uid);
    }

    /**
     * Sets the session keys in memory only; nothing is written to preferences.
     */
    public void setAuthKeys(String authToken, String uid, String refresh)
    {
        mDropbox.setAccessTokenPair(authToken, refresh);
        mDropbox.setUid(uid);
    }

    public String getAccessToken()
    {
        return mDropbox.getAccessToken();
    }
    public String getUid()
    {
        return mDropbox.getUid();
    }

    public String getRefreshToken()
    {
        return mDropbox.getRefreshToken();
    }

    /**
     * Creates a remote folder named after the local one under destinationId, then uploads its
     * contents recursively. As with downloads, each child overwrites returnValue, so the last
     * child's code is returned; a missing local folder or a failed folder creation gives -1.
     */
    public DropboxReurn uploadFolderToCloud(Context context, String localFolderPath, String destinationId,
            boolean doOverwrite, Handler handler) {

        DropboxReurn returnValue = new DropboxReurn();
        returnValue.setReturnCode(-1);

        File folder = new File(localFolderPath);
        if (folder != null && folder.exists()) {
            String foldername = folder.getName();
            // createFolder returns the new folder's path, which then serves as the destination for
            // every child.
            String cloudfolderId = createFolder(destinationId, foldername);
            if (cloudfolderId != null) {
                File[] files = folder.listFiles();
                // listFiles returns null for unreadable directories; the null test makes that case
                // upload nothing.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        returnValue =
                                uploadFolderToCloud(context, files[i].getAbsolutePath(), cloudfolderId, doOverwrite,
                                        handler);
                    } else {
                        returnValue =
                                uploadToCloud(context, files[i].getAbsolutePath(), cloudfolderId, doOverwrite, handler);
                    }
                }
            }
        }

        return returnValue;
    }
    
    
    /**
     * Uploads one local file as a multipart POST to files/dropbox plus destinationId. Codes: -1
     * for null arguments, a missing file or an unmapped failure; -14 session invalid or HTTP 401;
     * -3 too large; 2 already exists with overwrite off; -400 for HTTP 400; -99 cancelled during
     * transfer; 1 on 200 or 201, with the server's "path" stored as the unique value.
     */
    public DropboxReurn uploadToCloud(Context context, String localFilePath, String destinationId, boolean doOverwrite,
            Handler handler) {
        DropboxReurn returnValue = new DropboxReurn();
        returnValue.setReturnCode(-1);

        if (localFilePath == null || destinationId == null) {
            return returnValue;
        }

        if (!isSessionValid(context)) {
            returnValue.setReturnCode(-14);
            return returnValue;
        }

        File input = new File(localFilePath);
        if(!input.exists()) {
            return returnValue;
        }

        // Size is checked before any network call, so an oversized file costs no request.
        if (input.length() >= MAX_UPLOAD_SIZE) {
            returnValue.setReturnCode(-3);
            return returnValue;
        }

        String response = "";
        
        if (destinationId != null) {
            try {
                String filename = input.getName();

                // Looks up a non-folder entry with the same name, ignoring case, in the
                // destination listing; this costs one metadata request.
                if (!doOverwrite && existFolderOrFile(destinationId,false, filename) != null) {
                    returnValue.setReturnCode(2);
                    return returnValue;
                } 

                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 10;
                    msg.obj = input.length();
                    handler.sendMessage(msg);

                    msg = Message.obtain();
                    msg.what = 11;
                    msg.obj = filename;
                    handler.sendMessage(msg);
                }

                StringBuffer url = new StringBuffer();
                url.append(CLOUD_COMMAND_FILES);
                url.append(destinationId);

                String queryUrl = DropboxUtil.buildURL("api-content.dropbox.com", 1, url.toString(), null);
                HttpPost httpPost = new HttpPost(queryUrl);
                mDropbox.addSingHeader(httpPost);

                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                // Receives the handler and this manager, and the file part is sent as
                // application/octet-stream under the field name "file".
                SkyDriveMultipartEntity multi =
                        new SkyDriveMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null, handler, this);
                multi.addPart("file", new FileBody(input, filename, "application/octet-stream", null));
                httpPost.setEntity(multi);

                HttpResponse responsePOST = httpClient.execute(httpPost);
                int status = -1;
                // When the cancel flag is set after the request returns, the body is not read and
                // the status is replaced with -99.
                if (getProcessCancel()) {
                    status = -99;
                } else {
                    status = responsePOST.getStatusLine().getStatusCode();
                    try {
                        response = DropboxUtil.read(responsePOST.getEntity().getContent());
                    } catch (FileNotFoundException e) {
                        response = "";
                    }
                }

                Log.d(TAG, "Reponse code: " + status);

                if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
                    returnValue.setReturnCode(1);

                    JSONObject object = null;
                    String id = null;
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        object = (JSONObject)tokener.nextValue();

                        if (object != null) {
                            // The returned "path" is where the server actually stored the file,
                            // and it is what callers get as the unique value.
                            id = object.getString("path");
                        }
                        
                        returnValue.setUniqueValue(id);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    // For errors the server's error.message is copied into the result when the
                    // body parses; an unparseable body only logs the JSON exception.
                    String message = null;
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        JSONObject object = (JSONObject)tokener.nextValue();
                        if (object != null) {
                            JSONObject error = object.getJSONObject("error");
                            error.getString("code");
                            message = error.getString("message");
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException : " + e.getMessage());
                    }
                    if (message != null) {
                        returnValue.setMessage(message);
                    }
                    if (status == HttpStatus.SC_BAD_REQUEST) {
                        returnValue.setReturnCode(-400);
                    } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                        returnValue.setReturnCode(-14);
                    }
                }
            } catch (SkyDriveOutputStream.IOCancelException e) {
                returnValue.setReturnCode(-99);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return returnValue;
    }

    /**
     * Creates each segment of a relative path in turn under perentID, each new folder becoming the
     * parent of the next. "a/b" under "/X" creates "/X/a", then "/X/a/b", and returns the last
     * path. Any failure returns null, even if earlier folders were already created.
     */
    public String recursiveCreateFolder(Context context, String perentID, String convertedFilePath) {
        String createdFolderPath = null;
        try {
            if (convertedFilePath != null) {
                // A leading or doubled slash yields an empty segment, which stops the loop, so i
                // stays below count and the result is null.
                String[] folderPath = convertedFilePath.split("/");

                int i = 0;
                int count = folderPath.length;
                for (i = 0; i < count; i++) {
                    if (folderPath[i] == null || "".equals(folderPath[i]))
                        break;
                    String folderId = createFolder(perentID, folderPath[i]);
                    if (folderId == null)
                        break;
                    perentID = folderId;
                }

                // Only a loop that ran through every segment reports the final folder.
                if (i == count)
                    createdFolderPath = perentID;

                Log.d(TAG, "created path:" + createdFolderPath);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return createdFolderPath;
    }

    /**
     * Returns the remote path of the first child of parentId whose last path segment equals
     * folderName ignoring case, limited to folders or to files according to bFolder; null when
     * there is no match, on null input or when the metadata cannot be fetched.
     */
    private String existFolderOrFile(String parentId, boolean bFolder, String folderName) {
        String existId = null;
        if (folderName == null || parentId == null)
            return existId;

        try {
            JSONObject folderInfo = getJSONData(CLOUD_COMMAND_METADATA + parentId);
            if (folderInfo != null) {
                JSONArray filedatas = folderInfo.getJSONArray("contents");

                for (int j = 0; j < filedatas.length(); j++) {
                    JSONObject file = filedatas.getJSONObject(j);
                    boolean is_dir = file.getBoolean("is_dir");
                    String id = file.getString("path");
                    String name = new File(id).getName();

                    if (bFolder) {
                        if (is_dir && folderName.equalsIgnoreCase(name)) {
                            existId = id;
                            break;
                        }
                    } else {
                        if (!is_dir && folderName.equalsIgnoreCase(name)) {
                            existId = id;
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return existId;
    }

    /**
     * Returns the local files that have no same-named remote file, ignoring case, in parentId;
     * directories are always kept. Each remote file entry removes at most one match.
     */
    public File[] existFilesInFolder(String parentId, File[] files) {
        ArrayList<File> fileArray = new ArrayList<File>(Arrays.asList(files));

        if (parentId != null) {
            try {
                JSONObject folderInfo = getJSONData(CLOUD_COMMAND_METADATA + parentId);
                if (folderInfo != null) {
                    JSONArray filedatas = folderInfo.getJSONArray("contents");
                    for (int j = 0; j < filedatas.length(); j++) {
                        // Counts directories passed in this pass over the list; for example, with
                        // local [dir A, b.txt] and remote "B.TXT", A counts 1, b.txt is removed,
                        // the size drops to 1, and the outer scan ends early.
                        int dirCount = 0;
                        JSONObject file = filedatas.getJSONObject(j);
                        boolean is_dir = file.getBoolean("is_dir");
                        String id = file.getString("path");
                        String name = new File(id).getName();

                        if (!is_dir) {
                            for (int i = 0; i < fileArray.size(); i++) {
                                File aFile = fileArray.get(i);
                                if (!aFile.isDirectory()) { // not folder
                                    String fileName = aFile.getName();
                                    if (fileName.equalsIgnoreCase(name)) {
                                        fileArray.remove(i);
                                        break;
                                    }
                                } else {
                                    dirCount++;
                                }
                            }
                        }
                        if (dirCount == fileArray.size()) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return fileArray.toArray(new File[fileArray.size()]);
    }

    /**
     * Creates parentId/folderName remotely and returns its path. A 403 is treated as an existing
     * folder and returns the composed path; on other failures it returns null.
     */
    public String createFolder(String parentId, String folderName) {
        String createdFolderId = null;
        try {
            // The new path is composed directly, so "/Photos" and "Trip" give "/Photos/Trip".
            String[] param = {"root","dropbox", "path", parentId + "/" + folderName };
            String url = DropboxUtil.buildURL("api.dropbox.com", 1, CLOUD_COMMAND_CREATEFOLDER, param);

            HttpPost post = new HttpPost(url);
            mDropbox.addSingHeader(post);

            HttpResponse responsePOST = httpClient.execute(post);
            
            int status = responsePOST.getStatusLine().getStatusCode();
            Log.d(TAG, "createFolder getStatus() = " + status);
            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
                String response = null;
                try {
                    response = DropboxUtil.read(responsePOST.getEntity().getContent());
                } catch (FileNotFoundException e) {
                }

                JSONObject object = null;
                if (response != null) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        object = (JSONObject)tokener.nextValue();

                        if (object != null) {
                            createdFolderId = object.getString("path");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // If a success reply gives no readable path, the parent listing is searched for a
                // folder of that name instead.
                if (createdFolderId == null) {
                    createdFolderId = existFolderOrFile(parentId, true, folderName);
                }

            } else if (status == HttpStatus.SC_FORBIDDEN) { // Forbidden-> exist folder
                EntityUtils.consume(responsePOST.getEntity());
                // No lookup is made here; the path is assumed from the inputs, for example
                // "/Photos/Trip".
                createdFolderId = parentId + "/" + folderName; 
            } else {
                EntityUtils.consume(responsePOST.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return createdFolderId;
    }
    
    /**
     * Renames in place by moving the item within its parent: "/Docs/a.txt" with "b.txt" moves to
     * "/Docs/b.txt". It returns the server's new path, or null on any failure.
     */
    public String renameItem(String itemId, String newName) {

        String renamedId = null;

        try {
            String parentPath = new File(itemId).getParent();
            String newItemId = parentPath + "/" + newName;

            String[] param = {"root","dropbox", "from_path", itemId, "to_path", newItemId };
            String url = DropboxUtil.buildURL("api.dropbox.com", 1, CLOUD_COMMAND_MOVE, param);

            HttpPost post = new HttpPost(url);
            mDropbox.addSingHeader(post);

            HttpResponse responsePOST = httpClient.execute(post);

            int status = responsePOST.getStatusLine().getStatusCode();
            Log.d(TAG, "renameItem getStatus() = " + status);
            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
                String response = null;
                try {
                    response = DropboxUtil.read(responsePOST.getEntity().getContent());
                } catch (FileNotFoundException e) {
                }

                JSONObject object = null;
                if (response != null) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        object = (JSONObject)tokener.nextValue();

                        if (object != null) {
                            renamedId = object.getString("path");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                EntityUtils.consume(responsePOST.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return renamedId;
    }


    /**
     * Sets the current folder to folderID when its metadata can be fetched, and to "/" when the ID
     * is null or the fetch fails; the return value is always 1 and topFolderType is not read.
     */
    public int setCurrentFolder(int topFolderType, String folderID) {
        JSONObject file;

        int ret = 1;

        if (folderID == null) {
            mFolderHierarchy = "/";
        } else {
            file = getJSONData(CLOUD_COMMAND_METADATA + folderID);
            if (file == null) {
                mFolderHierarchy = "/";
            } else {
                mFolderHierarchy = folderID;
            }
        }

        return ret;
    }


    public String getCurrentFolderFullPath() {
        return mFolderHierarchy;
    }
    
    /**
     * Same value as getCurrentFolderFullPath, because paths serve as IDs here.
     */
    public String getCurrentFolderID() {
        return mFolderHierarchy;
    }
    
    public String getCurrentFolderTitle() {
        if (mFolderHierarchy == null)
            return null;

        File filePath = new File(mFolderHierarchy);
        return filePath.getName();
    }
    
    /**
     * Parent of the current path: "/Photos/Trip" gives "/Photos", and "/" gives null.
     */
    public String getParentFolderID() {
        if (mFolderHierarchy == null)
            return null;

        File filePath = new File(mFolderHierarchy);
        return filePath.getParent();
    }

    /**
     * Reads quota, normal and shared byte counts from account/info. It returns null when the
     * request fails or when "quota_info" or any of its three fields is missing, because org.json's
     * getters throw in that case.
     */
    public DropboxQuotaInfo getQuotaInfo(Context context) {
        try {
            DropboxQuotaInfo info = new DropboxQuotaInfo();
            JSONObject quotaJson = getJSONData(CLOUD_COMMAND_ACCOUNTINFO);
            if (quotaJson != null) {
                JSONObject quotaInfo = quotaJson.getJSONObject("quota_info");
                if (quotaInfo != null) {
                    info.quota = quotaInfo.getLong("quota");
                    info.normal = quotaInfo.getLong("normal");
                    info.shared = quotaInfo.getLong("shared");
                }
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
