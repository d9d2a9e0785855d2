/*
 * Shows the HTML from the raw resource update in a WebView, with an accept button that returns
 * RESULT_OK. onCreate opens the resource and hands it to LicenseFileLoader on a worker thread. The
 * loader posts the text back through mHandler, which was created on the main thread, so
 * showPageOfText runs there. When the page finishes loading, the waiting text is hidden and the
 * WebView shown.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateNotify extends Activity {

	private final static String TAG = "UpdateNotify";

	private WebView mWebView;
	private TextView mTextWaiting;
	private Button mTextAccept;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);
		// Always false here, so updateUI leaves both layouts visible.
		boolean bFromAbout = false;
		getIntent();
		InputStream fileInputStream = getResources().openRawResource(
				R.raw.update);
		if (fileInputStream == null) {
			Log.e(TAG, "The system property for the license file is empty.");
		} else {
			mWebView = (WebView) findViewById(R.id.webViewEula);
			mWebView.setBackgroundColor(0);
			mTextWaiting = (TextView) findViewById(R.id.loading);
			mTextAccept = (Button) findViewById(R.id.btn_accept);
			mTextAccept.setOnClickListener(mAcceptClickListener);
			updateUI(bFromAbout);

			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The error statuses also arrive here but carry no text, so nothing is shown
					// and the waiting text stays.
					if (msg.what == LicenseFileLoader.STATUS_OK) {
						String newText = (String) msg.obj;
						showPageOfText(newText);
					}
				}
			};
			Thread converterThread = new Thread(new LicenseFileLoader(fileInputStream, mHandler));
			converterThread.start();
		}
	} // onCreate

	protected void doAccept() {
		setResult(RESULT_OK);
		finish();
	}
	
	
	private View.OnClickListener mAcceptClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			doAccept();
		}
	};

	private void updateUI(boolean bFromAbout) {
		int viewValue = bFromAbout ? View.GONE : View.VISIBLE;
		View view = findViewById(R.id.navigatorLayout);
		if (view != null)
			view.setVisibility(viewValue);
		view = findViewById(R.id.anonyLayout);
		if (view != null)
			view.setVisibility(viewValue);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showPageOfText(String htmlText) {
		AlertDialog.Builder recommendationDialog = new AlertDialog.Builder(this);
		recommendationDialog.setCancelable(true).setView(mWebView)
				.setTitle(R.string.app_name);

		// Links tapped in the page are passed to whichever app handles ACTION_VIEW for that URL;
		// returning true keeps the WebView from navigating itself.
		mWebView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setData(uri);
				startActivity(intent);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				updateUIafterLoading();
			}
		});
	}

	private void updateUIafterLoading() {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
		if (mTextWaiting != null) {
			mTextWaiting.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the whole stream on a worker thread and reports one message whose what is the status;
	 * obj holds the text only for STATUS_OK.
	 */
	private class LicenseFileLoader implements Runnable {
		private static final String INNER_TAG = "LicenseFileLoader";

		public static final int STATUS_OK = 0;
		public static final int STATUS_NOT_FOUND = 1;
		public static final int STATUS_READ_ERROR = 2;
		public static final int STATUS_EMPTY_FILE = 3;

		private InputStream mFileInputStream;
		private Handler mHandler;

		public LicenseFileLoader(InputStream inputStream, Handler handler) {
			mFileInputStream = inputStream;
			mHandler = handler;
		}

		public void run() {
			InputStreamReader reader = null;
			StringBuilder fileContent = new StringBuilder(2048);
			int status = LicenseFileLoader.STATUS_OK;
			try {
				char[] buffer = new char[2048];
				reader = new InputStreamReader(mFileInputStream);

				int numRead;
				// read returns -1 only at end of stream, so every chunk of up to 2048 chars is
				// appended. The reader uses the platform default charset and is closed in finally
				// whether or not reading failed.
				while ((numRead = reader.read(buffer)) >= 0) {
					fileContent.append(buffer, 0, numRead);
				}
			} catch (FileNotFoundException e) {
				Log.e(INNER_TAG, "License not found ", e);
				status = LicenseFileLoader.STATUS_NOT_FOUND;
			} catch (IOException e) {
				Log.e(INNER_TAG, "Error reading license HTML file ", e);
				status = LicenseFileLoader.STATUS_READ_ERROR;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			// A stream that reads without error but yields no characters is reported as
			// STATUS_EMPTY_FILE rather than OK, so no empty page is loaded.
			if (status == LicenseFileLoader.STATUS_OK
					&& TextUtils.isEmpty(fileContent)) {
				Log.e(INNER_TAG, "License HTML is empty");
				status = LicenseFileLoader.STATUS_EMPTY_FILE;
			}
			Message msg = mHandler.obtainMessage(status, null);
			if (status == LicenseFileLoader.STATUS_OK) {
				msg.obj = fileContent.toString();
			}
			mHandler.sendMessage(msg);
		}
	} // LicenseFileLoader
}
