/*
 * A dialog that shows a file name and lets the user choose Skip or Cancel, with a "do this for
 * all" checkbox. A button press records the choice and dismisses the dialog, and the caller reads
 * the choice afterwards through getSelectValue. mCheckSkip starts as DOWNLOAD_CANCEL, so a dialog
 * closed without a button press reports cancel.
 */
package com.tellevel.dropboxbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DialogSkip extends Dialog{

	public static int 	DOWNLOAD_CANCEL = 0;
	public static int 	DOWNLOAD_SKIP = 1;
	public static int 	DOWNLOAD_SKIP_ALL = 2;

	/**
	 * Mirrors the checkbox state, and is read only when Skip is pressed.
	 */
	protected boolean	mDoThisForAll = false;
	public static int 	DOWNLOAD_DUPLICATE_DISPLAY = 5;
	
	private int	mCheckSkip = DOWNLOAD_CANCEL;
	private TextView	mFileName;

	public DialogSkip(Context context, int titleid, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setTitle(titleid);
		setContentView(R.layout.skip);

		CheckBox	dothisforall = (CheckBox) findViewById(R.id.check_dothisforall);
		dothisforall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mDoThisForAll = isChecked;
			}
		});

		Button	copynreplace = (Button) findViewById(R.id.btn_skip);
		copynreplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSkip();
			}
		});
		
		Button	dontcopy = (Button) findViewById(R.id.btn_cancel);
		dontcopy.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				onClickCancel();
			}
		});
		
		mFileName = (TextView) findViewById(R.id.duplication_name);
	}

	protected void onClickCancel() {
		mCheckSkip = DOWNLOAD_CANCEL;
		dismiss();		
	}	
	
	protected void onClickSkip() {
		// With the checkbox ticked, Skip yields DOWNLOAD_SKIP_ALL (2); otherwise it yields
		// DOWNLOAD_SKIP (1).
		if(mDoThisForAll) 	mCheckSkip = DOWNLOAD_SKIP_ALL;
		else 				mCheckSkip = DOWNLOAD_SKIP;
		dismiss();		
	}

	public	int	getSelectValue(){
		return mCheckSkip;
	}
	
	public	void	setFileName(String name){
		// Guarded because findViewById returns null if the layout lacks that view.
		if(mFileName!=null){
			mFileName.setText(name);
		}
	}	
}
