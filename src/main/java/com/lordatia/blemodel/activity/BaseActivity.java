package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.views.LoadingDialog;

/**
 * Base of every screen: hears the link's connection changes while it exists, takes the device's
 * results while it is in front, and has a main-thread handler and a progress dialog.
 */
public class BaseActivity extends Activity implements JNIMediaManager.IBleResultListener {
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };
    private LoadingDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothLeManager.getInstance().addScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JNIMediaManager.getInstance().setIBleResultListener(this);
    }

    @Override
    protected void onDestroy() {
        BluetoothLeManager.getInstance().removeScreen(this);
        super.onDestroy();
    }

    @Override
    public void onResultChange(ResultBean bean) {
        onResultCallback(bean);
    }

    protected void onResultCallback(ResultBean bean) {
    }

    protected void handleMessage(Message msg) {
    }

    public void onConnected(BluetoothDevice device) {
    }

    public void onDisConnected(BluetoothDevice device) {
    }

    public void onVerifyChange() {
    }

    public LoadingDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new LoadingDialog(this);
        }
        return mProgressDialog;
    }

    public void dimissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
