/*
 * Downloads a list of Dropbox items into a local directory on a background thread, showing
 * progress and asking the user about existing files and failures, then, when asked to open,
 * launches the last local path it recorded. The worker (doInBackground and the recursive
 * downFolderFromCloud) reports to the screen by posting integer codes to mHandler, which update
 * the TransferDialog, show the DuplicateDialog or DialogSkip, or raise toasts. When a question is
 * needed the worker sets the volatile mCheckOverwrite or mCheckSkip to a waiting sentinel, posts
 * the show message and polls until a dialog listener writes the user's choice back. onPreExecute
 * takes a wake lock and a Wi-Fi lock and creates the media scanner; closeDialog, reached from
 * onPostExecute or onCancelled, releases them and dismisses the three dialogs. Choices made "for
 * all" stay in the fields and apply to later items, including files inside subfolders.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxReurn;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.MediaScanner;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer result is the code of the last item processed: 1 for a download, 2 for a file
 * handled through the duplicate dialog, -99 for a cancel, -14 when the session could not be
 * refreshed, and other values below 1 for failures.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = DownloadAsyncTask.class.getSimpleName();

    /**
     * Expected to run on a thread with a Looper, normally the UI thread, because mHandler binds to
     * the Looper of the thread that constructs the task and the dialogs are built here.
     */
    public DownloadAsyncTask(Context ctx, DropboxManager cm,
            List<DropboxItemInfo> downloadList, String storePath, boolean open) {
        mContext = ctx;
        mCloudManager = cm;
        mDownloadCadidates = downloadList;
        mStorePath = storePath;
        mbOpen = open;

        // 작업 취소용값 초기화
        mCloudManager.setProcessCancel(false);

        // 다운로드 다일로그
        int titleResId = R.string.download;
        if (mbOpen)
            titleResId = R.string.downloadandopen;
        // The dialog is given the number of top-level items as its count; cancelling it, for
        // example with the back key, stops the whole task through cancelDownload.
        mDownloadingDialog = new TransferDialog(mContext,
                titleResId, mDownloadCadidates.size(),
                true /* results in cancel */, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelDownload();
                    }
                });
        mDownloadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // 복제 확인 다일로그
        mDuplicateDialog = new DuplicateDialog(mContext,
                titleResId,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key answers cancel, but the dismiss below then runs the dismiss
                        // listener, which overwrites this with the dialog's stored choice.
                        mCheckOverwrite = DuplicateDialog.DOWNLOAD_CANCEL;
                        if (mDuplicateDialog != null) {
                            mDuplicateDialog.dismiss();
                        }
                    }
                });
        mDuplicateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This write ends the worker's wait loop, since any value other than
                // DOWNLOAD_DUPLICATE_DISPLAY lets it go on; the value is the last button pressed
                // on this instance, or DOWNLOAD_CANCEL if none was.
                mCheckOverwrite = mDuplicateDialog.getSelectValue();
            }
        });
        
        // 작업 오류 다일로그
        mSkipDialog = new DialogSkip(mContext, R.string.error,
                true /* results in cancel */, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Same pattern as the duplicate dialog: cancel writes DOWNLOAD_CANCEL,
                        // then the dismiss listener replaces it with the dialog's own stored
                        // value.
                        mCheckSkip = DialogSkip.DOWNLOAD_CANCEL;
                        if (mSkipDialog != null) {
                            mSkipDialog.dismiss();
                        }
                    }
                });
        mSkipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ends the worker's wait on a failed item, whichever way the skip dialog closes.
                mCheckSkip = mSkipDialog.getSelectValue();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        try {
            // The partial wake lock keeps the CPU running and the full Wi-Fi lock keeps Wi-Fi up
            // while the screen is off; closeDialog releases both on every ending.
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                if (mWakeLock != null) {
                    mWakeLock.acquire();
                }
            }

            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                if (mWifiLock != null) {
                    mWifiLock.acquire();
                }
            }
            
            // Counters restart at zero; after this, mSuccessCount and mProgressCount are changed
            // only in mHandler.
            mSuccessCount = 0;
            mProgressCount = 0;
            mSubSuccessCount = 0;
            if (mDownloadingDialog != null) {
                String msg = String.format(mContext.getString(R.string.downloading),
                        mProgressCount, mDownloadCadidates.size());
                mDownloadingDialog.setMessage2(msg);
            }
            // The cast assumes the context is an Activity; otherwise the exception lands in the
            // catch below. The scanner is created only when the dialog is shown, so scans are
            // skipped when it is not.
            if (mContext != null && ((Activity) mContext).isFinishing() == false) {
                mDownloadingDialog.show();
                mMediaScanner = new MediaScanner(mContext);
            }
        } catch (Exception e) {
            // A failure here only posts the failure toast; AsyncTask still goes on to run
            // doInBackground.
            mHandler.sendEmptyMessage(-1);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 when the list is empty or the store path is null, since the loop never runs.
        int result = -1;
        try {
            if (mDownloadCadidates != null && mStorePath != null) {
                Iterator<DropboxItemInfo> iter = mDownloadCadidates.iterator();
                // isCancelled is checked once per top-level item, so an item already in progress
                // runs until its own end or its own cancel check.
                while (iter.hasNext() && isCancelled() == false) {
                    // The session is checked before each item; if the refresh fails the task ends
                    // at once with -14, which mHandler has no case for, so no toast appears.
                    if (mCloudManager.isSessionValid(mContext) == false) {
                        if (mCloudManager.refreshToken(mContext) == false) {
                            return -14;
                        }
                    }

                    DropboxItemInfo entity = iter.next();
                    if (entity.type == Util.FILE_TYPE_FOLDER) {
                        // Folders recurse through downFolderFromCloud, which runs its own
                        // duplicate and skip dialogs. Its code is posted so that 1 counts as a
                        // success, and any code below 1 ends the batch without showing the skip
                        // dialog.
                        DropboxReurn ret = downFolderFromCloud(entity.id, entity.title, mStorePath);
                        result = ret.getReturnCode();
                        mHandler.sendEmptyMessage(result);
                        if (result < 1) {
                            break;
                        }
                    } else {
                        boolean bOverwrite = false;
                        // A "copy all" choice made earlier in the batch sends overwrite on the
                        // first try, so no dialog is shown.
                        if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)
                            bOverwrite = true;
                        DropboxReurn ret = mCloudManager.downFromCloud(
                                mContext, entity.id, entity.title, entity.size, mStorePath,
                                bOverwrite, mHandler);
                        result = ret.getReturnCode();
                        // Code 2 is handled as an existing local file: its path is recorded so an
                        // open request can still launch it, and the user is asked unless a "for
                        // all" choice already stands.
                        if (result == 2) {
                            mLocalPath = ret.getLocalPath();

                            // 다일로그 제어
                            if (mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL
                                    && mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL) {
                                // The sentinel is set before message 13 is posted; set afterwards,
                                // a quick answer could be overwritten by it and the loop below
                                // would not end.
                                mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
                                Message.obtain(mHandler, 13,
                                        0/* cur */, 0/* total */, entity.title).sendToTarget();

                                // 선택 대기처리
                                while (mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // 선택 값이 덮어쓰기인 경우 재시도 한다.
                            if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE
                                    || mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
                                ret = mCloudManager.downFromCloud(
                                        mContext, entity.id, entity.title, entity.size, mStorePath,
                                        true, mHandler);
                                result = ret.getReturnCode();
                            } else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) {
                                result = -99;
                            } else {
                                // Don't copy: progress advances through 14 while result stays 2,
                                // which mHandler ignores when it is posted below, so the item is
                                // counted once.
                                mHandler.sendEmptyMessage(14);
                            }
                        }

                        // Only a completed download (1) queues a media scan and becomes the path
                        // to open.
                        if (result == 1) {
                            mLocalPath = ret.getLocalPath();
                            if (mMediaScanner != null) {
                                mMediaScanner.addScanFile(ret.getLocalPath());
                            }
                        }

                        // 에러 처리
                        mHandler.sendEmptyMessage(result);
                        // result has just been posted, so mHandler counts 1 and shows toasts for
                        // -1, -999 and -99. On failure the user chooses skip or stop unless
                        // skip-all stands; skip advances progress with 14, stop ends the batch
                        // with this failing code.
                        if (result < 1) {
                            // 다일로그 제어
                            if (mCheckSkip != DialogSkip.DOWNLOAD_SKIP_ALL) {
                                mCheckSkip = DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY;
                                Message.obtain(mHandler, 16,
                                        0/* cur */, 0/* total */, entity.title).sendToTarget();

                                // 선택 대기처리
                                while (mCheckSkip == DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // 선택 값이 중지인 경우 처리
                            if (mCheckSkip == DialogSkip.DOWNLOAD_CANCEL) {
                                break;
                            } else {
                                mHandler.sendEmptyMessage(14);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The batch fails (-1), whatever the items before the exception gave.
            result = -1;
            mHandler.sendEmptyMessage(result);
            Log.e(TAG, e.getMessage(), e);
        }

        // The last item's code, not a summary: a batch whose final file failed and was skipped
        // returns that failure code even when earlier files succeeded, so nothing is opened.
        return result;
    }

    /**
     * Recreates one remote folder under localFilePath and downloads its contents depth-first.
     * Returns -1 for a null id, -2 when a regular file already has the folder's name, 1 when the
     * folder is empty or has no metadata, -99 on cancel, otherwise the last entry's code (2 after
     * a skipped failure). Missing JSON keys throw and reach doInBackground's catch as -1.
     */
    private DropboxReurn downFolderFromCloud(String folderID, String foldername,
            String localFilePath) throws JSONException {
        DropboxReurn returnValue = new DropboxReurn();
        returnValue.setReturnCode(-1);

        if (folderID != null) {
            // 로컬 폴더경로조합
            StringBuffer localfileFullPath = new StringBuffer();
            localfileFullPath.append(localFilePath);
            // Example: "/sdcard/Download" and folder "Photos" give "/sdcard/Download/Photos"; a
            // path that already ends in a slash gets no second one.
            if (localFilePath.endsWith("/") == false) {
                localfileFullPath.append("/");
            }
            localfileFullPath.append(foldername);
            String newlocalPath = localfileFullPath.toString();

            // 로컬 폴더 생성
            File localFolder = new File(newlocalPath);
            if (localFolder.exists()) {
                if (localFolder.isFile()) {
                    returnValue.setReturnCode(-2);
                    return returnValue;
                }
            } else {
                // mkdirs also creates any missing parent directories.
                localFolder.mkdirs();
            }

            // 폴더 안에 내용을 가져오는 경로
            JSONObject folderInfo = mCloudManager.getJSONData("metadata/dropbox" + folderID);
            if (folderInfo != null) {
                JSONArray filedatas = folderInfo.getJSONArray("contents");
                int count = filedatas.length();
                int successCount = 0;
                // Message 15 points the secondary progress at this folder: arg1 entries done, arg2
                // entry count, obj the folder name, starting at 0 of count.
                Message.obtain(mHandler, 15, 
                        successCount, count, foldername).sendToTarget();
                
                if (filedatas.length() != 0) {
                    for (int j = 0; j < filedatas.length(); j++) {
                        // 작업 취소 체크
                        if (isCancelled() == true) {
                            returnValue.setReturnCode(-99);
                            break;
                        }
                        
                        JSONObject file = filedatas.getJSONObject(j);
                        String fileID = file.getString("path");
                        boolean is_dir = file.getBoolean("is_dir");
                        // The local name is the last segment of the remote path; "/a/b/c.jpg"
                        // gives "c.jpg".
                        String filename = new File(fileID).getName();

                        if (is_dir) {
                            // A nested folder's code becomes this folder's code; a code below 1
                            // stops this folder too, so a failure or cancel in a subfolder unwinds
                            // through every level.
                            returnValue = downFolderFromCloud(fileID, filename, newlocalPath);
                            int result = returnValue.getReturnCode();
                            if (result < 1) {
                                break;
                            }
                        } else {
                            long size = file.getLong("bytes");
                            boolean bOverwrite = false;
                            if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)
                                bOverwrite = true;
                            returnValue = mCloudManager.downFromCloud(mContext,
                                    fileID, filename, size, newlocalPath,
                                    bOverwrite, mHandler);
                            int result = returnValue.getReturnCode();
                            if (result == 2) {
                                // 다일로그 제어
                                if (mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL
                                        && mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL) {
                                    // Same order as in doInBackground: the sentinel is set before
                                    // the dialog is requested.
                                    mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
                                    Message.obtain(mHandler, 13,
                                            0/* cur */, 0/* total */, filename).sendToTarget();

                                    // 선택 대기처리
                                    while (mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
                                        try {
                                            // 작업 취소 체크
                                            if (isCancelled() == true) {
                                                returnValue.setReturnCode(-99);
                                                return returnValue;
                                            }

                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // 선택 값이 덮어쓰기인 경우 재시도 한다.
                                if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE
                                        || mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
                                    // Replace retries with overwrite true; a declined replace
                                    // leaves result at 2, which the else branch below counts as
                                    // processed.
                                    returnValue = mCloudManager.downFromCloud(mContext,
                                            fileID, filename, size, newlocalPath,
                                            true, mHandler);
                                    result = returnValue.getReturnCode();
                                } else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) {
                                    // Cancel from the duplicate dialog becomes -99 and then passes
                                    // through the skip dialog below like any other failure.
                                    result = -99;
                                    returnValue.setReturnCode(result);
                                }
                            }
                            
                            // 결과 처리
                            if (result < 1) {
                                // Posted right away so mHandler can show the matching toast.
                                mHandler.sendEmptyMessage(result);
                                // 에러 처리
                                if (mCheckSkip != DialogSkip.DOWNLOAD_SKIP_ALL) {
                                    mCheckSkip = DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY;
                                    Message.obtain(mHandler, 16,
                                            0/* cur */, 0/* total */, filename).sendToTarget();

                                    // 선택 대기처리
                                    while (mCheckSkip == DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // 선택 값이 중지인 경우 처리
                                if (mCheckSkip == DialogSkip.DOWNLOAD_CANCEL) {
                                    // Stop ends this folder with the failing code, and the caller
                                    // then stops as well because the code is below 1.
                                    break;
                                } else {
                                    // A skipped failure still advances this folder's count, so the
                                    // bar can reach its total, and leaves the folder's code at 2
                                    // (neither success nor failure), so the batch goes on.
                                    returnValue.setReturnCode(2);
                                    successCount++;
                                    Message.obtain(mHandler, 15, 
                                            successCount, count, foldername).sendToTarget();
                                }

                            } else {
                                // Only completed downloads (1) are scanned; a declined duplicate
                                // (2) is not.
                                if (mMediaScanner != null && result == 1) {
                                    mMediaScanner.addScanFile(returnValue.getLocalPath());
                                }
                                // 결과 처리 (a declined overwrite, 2, is not a success)
                                if (result == 1) {
                                    mSubSuccessCount ++;
                                }
                                // successCount counts entries processed, downloaded or declined,
                                // so the bar reaches its total: 3 entries with one declined
                                // duplicate end at 3 of 3 while mSubSuccessCount grows by 2.
                                successCount ++;
                                Message.obtain(mHandler, 15, 
                                        successCount, count, foldername).sendToTarget();
                            }
                        }
                    }
                } else {
                    // 폴더가 빈 경우는 성공처리
                    returnValue.setReturnCode(1);
                }
            } else {
                // 폴더 정보가 없는 경우도 성공처리
                returnValue.setReturnCode(1);
            }
        }

        // After a normal loop the code is the last entry's, so a folder whose last entry was a
        // declined duplicate returns 2.
        return returnValue;
    }

    @Override
    protected void onPostExecute(Integer postResult) {
        // Cleanup runs first; opening needs a recorded path and a final code of 1 or 2, so a batch
        // of folders alone never opens anything, because the folder path never sets mLocalPath.
        closeDialog(postResult);
        if (mbOpen && mLocalPath != null &&
                (postResult == 1 || postResult == 2)) {
            File file = new File(mLocalPath);
            Util.launchLocalFile(mContext, file);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this in place of onPostExecute after a cancel, so cleanup gets 0 as its
        // result.
        closeDialog(0);
        super.onCancelled();
    }

    /**
     * 다일로그 닫기 및 처분
     * @param postResult
     */
    private void closeDialog(int postResult) {
        // Both locks were taken in onPreExecute; this method is the release point for the normal
        // and the cancelled ending.
        if (mWakeLock != null) {
            mWakeLock.release();
        }

        if (mWifiLock != null) {
            mWifiLock.release();
        }

        if (mMediaScanner != null) {
            mMediaScanner.disconnect();
            mMediaScanner = null;
        }

        try {
            if (mDuplicateDialog != null) {
                mDuplicateDialog.dismiss();
            }

            if (mDownloadingDialog != null) {
                mDownloadingDialog.dismiss();
            }
            
            if (mSkipDialog != null) {
                mSkipDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Lost parent window : " + e.getMessage());
        }
        // Notifies with the final code only when something was downloaded, counting code-1
        // messages and files completed inside folders.
        if (mSuccessCount > 0 || mSubSuccessCount > 0) {
            DropboxUtil.sendMessage(mContext, "download",
                    postResult, null);
        }
    }

    /**
     * Called from the transfer dialog's cancel listener. Sets the manager's flag, then cancels
     * with interruption, which leads AsyncTask to call onCancelled; when something was already
     * downloaded it sends a -99 notice, and closeDialog then sends one more with 0 under the same
     * condition.
     */
    protected void cancelDownload() {
        mCloudManager.setProcessCancel(true);
        cancel(true);

        if (mSuccessCount > 0  || mSubSuccessCount > 0) {
            DropboxUtil.sendMessage(mContext, "download",
                    -99, null);
        }
    }

    private List<DropboxItemInfo> mDownloadCadidates = null;
    DropboxManager mCloudManager;
    Context mContext;

    private TransferDialog mDownloadingDialog;
    private DuplicateDialog mDuplicateDialog;
    private DialogSkip mSkipDialog;

    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;
    private String mLocalPath;
    private MediaScanner mMediaScanner;
    private String mStorePath;

    /**
     * Shared with the UI thread: written by dialog listeners and mHandler, read by the worker's
     * wait loops, hence volatile; -1 means no answer yet.
     */
    private volatile int mCheckOverwrite = -1;
    private volatile int mCheckSkip = -1;
    private boolean mbOpen;
    /**
     * mSuccessCount is changed in onPreExecute and mHandler, mSubSuccessCount on the worker;
     * closeDialog and cancelDownload read both.
     */
    private int mSuccessCount;
    private int mSubSuccessCount;
    private int mProgressCount;

    /**
     * Bound to the Looper of the constructing thread. It handles every code the worker posts and
     * those downFromCloud posts through the handler passed to it; codes with no case, such as 2 or
     * -2, change nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Falls through into 14, so a success both counts and advances progress.
                case 1:
                    mSuccessCount++;
                    // 진행 표시 갱신으로 이어짐
                case 14:
                    // The progress count is kept on this thread only.
                    mProgressCount ++;
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.setProgress2(mProgressCount);
                        // Example with 3 items: after the second, the text is formatted with 2 and
                        // 3; a count past 3 still moves the bar but leaves the text unchanged.
                        if (mProgressCount <= mDownloadCadidates.size()) {
                            String str = String.format(mContext.getString(R.string.downloading),
                                    mProgressCount, mDownloadCadidates.size());
                            mDownloadingDialog.setMessage2(str);
                        }
                    }
                    break;
                // Codes 10, 11 and MSG_TRANSFER_BYTES are not posted by this class's own code: 10
                // sets a maximum from a Long in obj, MSG_TRANSFER_BYTES sets the position from
                // arg1, and 11 calls initProgress with a String.
                case 10:
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.setProgressMax((Long) msg.obj);
                    }
                    break;
                case DropboxManager.MSG_TRANSFER_BYTES:
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.setProgress(msg.arg1);
                    }
                    break;

                case 13:
                    // Shown only while the Activity is alive. Otherwise the worker's wait ends
                    // with a cancel answer.
                    if (mContext != null && ((Activity) mContext).isFinishing() == false) {
                        mDuplicateDialog.setFileName((String) msg.obj);
                        mDuplicateDialog.show();
                    } else {
                        mCheckOverwrite = DuplicateDialog.DOWNLOAD_CANCEL;
                    }
                    break;

                case 15:
                    if (mDownloadingDialog != null) {
                        // Replaces the secondary range with the current folder's, so inside a
                        // folder the bar counts that folder's entries, not top-level items; e.g.
                        // "Photos - " followed by the text formatted with 2 and 5.
                        mDownloadingDialog.setProgress2Max(msg.arg2);
                        mDownloadingDialog.setProgress2(msg.arg1);
                        String folderName = (String)msg.obj;
                        String str = folderName + " - " + String.format(mContext.getString(R.string.downloading),
                                msg.arg1, msg.arg2);
                        mDownloadingDialog.setMessage2(str);
                    }
                    break;

                case 11:
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.initProgress((String) msg.obj);
                    }
                    break;

                case 16:
                    // Same rule as 13: while the Activity is finishing, the worker is released
                    // with DOWNLOAD_CANCEL, which stops the batch.
                    if (mContext != null && ((Activity) mContext).isFinishing() == false) {
                        mSkipDialog.setFileName((String) msg.obj);
                        mSkipDialog.show();
                    } else {
                        mCheckSkip = DialogSkip.DOWNLOAD_CANCEL;
                    }
                    break;

                // Failure toast for an exception in either task phase and for -999 posted to this
                // handler.
                case -1:
                case -999:
                    Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_download));
                    break;

                case -99:
                    Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_download));
                    break;
            }
        }
    };
}
