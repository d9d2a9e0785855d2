/*
 * Broadcast receiver that acts only when the stored data-usage type is 0 and Wi-Fi is connected;
 * it then starts the upload service and the download service, each only if that service's last
 * stored error code is -98.
 */
package com.tellevel.dropbox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellevel.utils.Util;

public class NetWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent aIntent) {
    	// restart transfers that stopped on a network error once Wi-Fi is back
    	if (Util.getDataUsageType(context) == 0 && Util.isWIFIConnected(context)) {
    		int error = Util.getLastErrorCode(context, Util.KEY_UPLOAD_LAST_ERRORCODE);
    		if(error == -98) {
	    		Util.startUploadService(context);
    		}
    		
    		// Checked independently of the upload result, so one broadcast can start both
    		// services.
    		error = Util.getLastErrorCode(context, Util.KEY_DOWNLOAD_LAST_ERRORCODE);
    		if(error == -98) {
    			Util.startDownloadService(context);
    		}
    	}
    }
}
