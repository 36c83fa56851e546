package com.lordatia.blemodel.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Small progress dialog shown while the app waits for the device.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
    }

    /**
     * Shows the dialog unless it is already showing.
     */
    public void showDialog() {
        if (!isShowing()) {
            show();
        }
    }
}
