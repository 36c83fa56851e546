package com.lordatia.blemodel;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog asking for the device password: a tip line, one text field and two buttons.
 */
public class CustomEditDialog extends Dialog {
    private TextView mTvTip;
    private EditText mEtInput;
    private Button mBtOk, mBtCancel;

    public CustomEditDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_edit);
        // Only the buttons close it, so Cancel always runs its action.
        setCancelable(false);
        mTvTip = (TextView) findViewById(R.id.tvTip);
        mEtInput = (EditText) findViewById(R.id.etInput);
        mBtOk = (Button) findViewById(R.id.btOk);
        mBtCancel = (Button) findViewById(R.id.btCancel);
    }

    public void setTip(String tip) {
        mTvTip.setText(tip);
        mTvTip.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    public EditText getEditText() {
        return mEtInput;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        mBtOk.setText(text);
        mBtOk.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        mBtCancel.setText(text);
        mBtCancel.setOnClickListener(listener);
    }
}
