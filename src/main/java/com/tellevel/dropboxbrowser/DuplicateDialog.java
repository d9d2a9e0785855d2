/*
 * A dialog that asks whether to replace an existing local file; DownloadAsyncTask reads the answer
 * through getSelectValue from its dismiss listener. Each button stores a choice and dismisses, and
 * the "for all" checkbox turns that choice into its ALL variant, which the task then applies to
 * later files without asking.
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

public class DuplicateDialog extends Dialog {
    /**
     * Answer codes shared with DownloadAsyncTask. This class never stores 5; the task uses it as
     * its waiting sentinel, so the six values must stay distinct.
     */
    public static int DOWNLOAD_CANCEL = 0;
    public static int DOWNLOAD_COPY_N_REPLACE = 1;
    public static int DOWNLOAD_DONT_COPY = 2;
    public static int DOWNLOAD_COPY_ALL = 3;
    public static int DOWNLOAD_DONT_COPY_ALL = 4;
    public static int DOWNLOAD_DUPLICATE_DISPLAY = 5;

    public DuplicateDialog(Context context, int titleResId,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setTitle(titleResId);
        this.setContentView(R.layout.duplication);
        CheckBox dothisforall = (CheckBox) this.findViewById(R.id.check_dothisforall);
        dothisforall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDoThisForAll = isChecked;
            }
        });

        Button copynreplace = (Button) this.findViewById(R.id.cloud_copynreplace);
        copynreplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOverwirte();
            }
        });

        Button dontcopy = (Button) this.findViewById(R.id.cloud_dontcopy);
        dontcopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
        
        mFileName = (TextView)this.findViewById(R.id.duplication_name);
    }

    /**
     * Don't copy; with the box ticked, the task declines every later duplicate without asking.
     */
    protected void onClickCancel() {
        if (mDoThisForAll) {
            mCheckOverwrite = DOWNLOAD_DONT_COPY_ALL;
        } else {
            mCheckOverwrite = DOWNLOAD_DONT_COPY;
        }

        dismiss();
    }

    /**
     * Replace; with the box ticked, the task overwrites every later duplicate on the first try.
     */
    protected void onClickOverwirte() {
        if (mDoThisForAll) {
            mCheckOverwrite = DOWNLOAD_COPY_ALL;
        } else {
            mCheckOverwrite = DOWNLOAD_COPY_N_REPLACE;
        }

        dismiss();
    }

    public int getSelectValue() {
        return mCheckOverwrite;
    }

    protected boolean mDoThisForAll = false;
    /**
     * Starts as DOWNLOAD_CANCEL and is never reset, so a later showing of the same instance that
     * closes without a button press reports the previous button's choice.
     */
    private int mCheckOverwrite = DOWNLOAD_CANCEL;
    private TextView mFileName;
    
    public void setFileName(String name) {
        if (mFileName != null) {
            mFileName.setText(name);
        }
    }
}
