/*
 * Settings screen that shows the app version and a fixed build-time string, and sends a new
 * 4-digit password over BLE. Typing in the password field enables the button only for exactly 4
 * characters, and only while BaseApplication.sModifyPswDone is false. A click sends the password
 * if BluetoothLeManager.sPswVerifySucces is set, shows a progress dialog and starts a 1500 ms
 * timeout. A reply with command "05" reaches onResultCallback, which posts a success message that
 * cancels the timeout and saves the password. Each timeout re-clicks the button until the retry
 * limit is reached.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordatia.blemodel.BaseApplication;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.sp.SPSettingsUtils;

/**
 * description：设置页
 * <p>1、显示版本信息</p>
 * <p>2、修改密码</p>
 */
public class BleSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * With mRetryTime starting at 0, timeouts one to five each bump the count and resend, and the
     * sixth timeout sees 5 and reports failure: six sends in all.
     */
    private static final int RETRY_MAX_TIME = 5 ; //重传最大重传
    private static final int HANDLER_MODIFY_PSW_SUCC = 1;
    private static final int HANDLER_MODIFY_PSW_TIMEOUT = 2;
    private TextView mTvVersion, mTvBuildTime;
    private EditText mEtPsw;
    private Button mBtEnter;
    private int mRetryTime = 0;

    /**
     * Opens this screen with no transition animation, matching the zero-animation exit in
     * onBackPressed.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BleSettingsActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_settings);
        initView();
    }


    private void initView() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        mTvVersion = findViewById(R.id.tvVersion);
        mTvBuildTime = findViewById(R.id.tvBuildTime);
        mEtPsw = findViewById(R.id.etPassword);
        String passwordSP = SPSettingsUtils.loadPsw();
        // Falls back to "0000" when no password has been saved, so the field always starts with
        // four characters.
        mEtPsw.setText(TextUtils.isEmpty(passwordSP) ? "0000" : passwordSP);
        mEtPsw.setSelection(mEtPsw.getText().toString().length());
        // The watcher is added after setText, so the initial text does not trigger it before
        // mBtEnter is assigned further down.
        mEtPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once a change has succeeded in this process, the flag keeps the button disabled
                // whatever the user types.
                mBtEnter.setEnabled(!BaseApplication.sModifyPswDone && mEtPsw.getText().toString().length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mTvVersion.setText(getApkVersionName() + "");
        mBtEnter = findViewById(R.id.btEnter);
        mBtEnter.setOnClickListener(this);
        // The button starts disabled and is only enabled after the user edits the field.
        mBtEnter.setEnabled(false);
        mTvBuildTime.setText("2022-01-09 12:56:09");
    }

    @Override
    protected void onDestroy() {
        // Hides any soft keyboard opened for the password field as the screen goes away.
        closeSoftKeyboard(this, mEtPsw);
        super.onDestroy();
    }

    @Override
    protected void onResultCallback(ResultBean bean) {
        String command = bean.cmd;
        // Only command "05" is handled and other commands are ignored; success is routed through
        // mHandler so it shares handleMessage with the timeout path.
        switch (command) {
            case "05":  //修改密码后返回
                mHandler.sendEmptyMessage(HANDLER_MODIFY_PSW_SUCC);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.btEnter:
                // If password verification has not succeeded, nothing is sent and no dialog or
                // timer starts.
                if (BluetoothLeManager.sPswVerifySucces) {
                    // The 4-character text is parsed as a decimal integer before
                    // Utils.intToHexStr4Bit converts it for sending.
                    MediaOp.modifyPsw(Utils.intToHexStr4Bit(Integer.valueOf(mEtPsw.getText().toString())));
                    // The 1500 ms timeout is posted after sending; if no "05" reply cancels it
                    // first, handleMessage resends or gives up.
                    getProgressDialog().showDialog();
                    //开始修改密码超时计时
                    mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PSW_TIMEOUT, 1500);
                }
                break;
        }
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @return 当前应用的版本名称
     */
    public static String getApkVersionName() {
        Context context = BaseApplication.getContext().getApplicationContext();
        if (null != context) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // A null versionName becomes the string "null" through String.valueOf, and the
                // caller at initView shows it as is.
                return null != packageInfo ? String.valueOf(packageInfo.versionName) : null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取应用程序版本号
     *
     * @return 当前应用的版本号
     */
    public static int getApkVersion() {
        Context context = BaseApplication.getContext().getApplicationContext();
        if (null != context) {
            try {
                // Falls through to return 0 when the package lookup fails.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 关闭软键盘
     *
     * @param mContext 上下文
     * @param mEditKey 输入框
     */
    public static void closeSoftKeyboard(Context mContext, EditText mEditKey) {

        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard only when it was not explicitly forced open.
        if (imm != null)
            imm.hideSoftInputFromWindow(mEditKey.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_MODIFY_PSW_SUCC:
                // Cancels the pending timeout so a late timer cannot resend an already-applied
                // password.
                mHandler.removeMessages(HANDLER_MODIFY_PSW_TIMEOUT);
                Toast.makeText(BleSettingsActivity.this, getString(R.string.str_psw_modify_succ), Toast.LENGTH_SHORT).show();
                getProgressDialog().dismiss();
                mBtEnter.setEnabled(false);
                // Saves the text still in the field, and the flag set next blocks any further
                // change for the rest of the process.
                SPSettingsUtils.savePsw(mEtPsw.getText().toString());   //更新到sp里
                BaseApplication.sModifyPswDone = true;
                break;
            case HANDLER_MODIFY_PSW_TIMEOUT:
                if (mRetryTime == RETRY_MAX_TIME) {
                    Toast.makeText(BleSettingsActivity.this, getString(R.string.str_psw_modify_fail), Toast.LENGTH_SHORT).show();
                    mRetryTime = 0;
                    getProgressDialog().dismiss();
                    return;
                }
                mRetryTime++;
                // performClick reruns onClick, which sends again, reshows the dialog and posts a
                // fresh 1500 ms timeout.
                mBtEnter.performClick();
                break;
        }
    }
}
