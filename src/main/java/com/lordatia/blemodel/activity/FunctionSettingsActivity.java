/*
 * Shows a two-column grid of four function entries for a connected BLE device and runs the
 * handshake and password check that unlock them. When onConnected fires, a verify request goes out
 * after 800 ms and a 1500 ms timeout is armed. onResultCallback handles the "00" and "01" replies
 * by re-arming the timeout, resending, or posting HANDLER_VERIFY_SUC or HANDLER_VERIFY_FAIL, and
 * handleMessage acts on those codes by retrying, disconnecting, asking for the password or filling
 * the version label. Whether grid items are enabled depends on the shared
 * BluetoothLeManager.sPswVerifySucces flag and on mVerifySuc and mVerifyFail, so each change to
 * these is followed by notifyDataSetChanged. Disconnect and destroy clear the pending messages and
 * reset static load flags in WorkActivity and RealActivity.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.CustomEditDialog;
import com.lordatia.blemodel.PermissionManager;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.FunctionItem;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class FunctionSettingsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "TAG_FunctionSettings";

    /**
     * Message codes only need to be distinct from each other; handleMessage switches on them, and
     * removeMessages cancels pending ones by the same code.
     */
    private static final int HANDLER_VERIFY_TIMEOUT = 0x01;//获取版本号超时
    private static final int HANDLER_VERIFY_SUC = 0x02;//验证密码成功
    private static final int HANDLER_VERIFY_FAIL = 0x10;//验证密码成功,单片机固件有异常
    /**
     * Milliseconds to wait for a handshake reply before handleMessage treats it as a timeout and
     * resends.
     */
    private static final int VERIFY_TIMEOUT_TIME = 1500;
    /**
     * Number of resends allowed after the first request; the next timeout after these disconnects
     * the device.
     */
    private static final int RETRY_VERIFY_MAX_COUNT = 4;
    private int mRetryCount = 0;
    /**
     * Set when a handshake starts in onConnected and cleared only in onDisConnected, so a repeated
     * onConnected on the same link does not start a second handshake.
     */
    private boolean mRequestVerifing = false;
    private Button mDisconnectBtn;
    private ImageView mIvBack;
    /**
     * Counts back presses for the double-press exit; a posted Runnable resets it to 0 after 2000
     * ms.
     */
    private int mClickCount = 0;
    private RecyclerView mRecyclerview;
    private MyAdapter mAdapter;
    private String[] mTitleArr;
    /**
     * Icon resources double as item identifiers: MyAdapter.onClick and onBindViewHolder switch on
     * them. Index i here pairs with title i in mTitleArr, so both arrays must keep the same order
     * and length.
     */
    private int[] mIconArr = new int[]{R.drawable.ic_func_settings, R.drawable.ic_func_data, R.drawable.ic_func_firmware, R.drawable.ic_func__bluetooth};
    private List<FunctionItem> mFunctionItems = new ArrayList<>();
    private TextView mTvVersion;
    /**
     * True after the handshake succeeds with a verified password; only then does the settings
     * entry open WorkActivity.
     */
    private boolean mVerifySuc = false;
    /**
     * True once the device reported an abnormal firmware state; it disables every entry except
     * firmware upgrade.
     */
    private boolean mVerifyFail = false;
    /**
     * Posted 8000 ms after the first request; when it fires it shows a failure toast and reposts
     * itself every 5000 ms until one of the cleanup paths removes it.
     */
    private static final int HANDLER_TOAST_VERIFY_TIMEOUT = 0x100;//验证密码超时,提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_settings);
        Log.i(TAG, "onCreate.");
        Utils.writeContent("onCreate。");
        // initData must run before initView, because the adapter created there reads
        // mFunctionItems as soon as it is attached.
        initData();
        initView();
        // The GPS reminder is shown only once permissions are granted; otherwise onResume asks for
        // them, and onActivityResult checks again.
        if (PermissionManager.hasAllOpenPermission(this)) {
            toastOpenGpsIfNeed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PermissionManager.hasAllOpenPermission(this)) {
            PermissionManager.requestPermissions(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called when another screen returns, for example after a permission or settings request,
        // so permissions are checked again and the GPS reminder is shown if they are now granted.
        if (PermissionManager.hasAllOpenPermission(this)) {
            toastOpenGpsIfNeed();
        } else {
            PermissionManager.requestPermissions(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent.");
        Utils.writeContent("onNewIntent。");
    }


    private boolean mIsEnterBootloader = false;

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.ivBack);
        mTvVersion = (TextView) findViewById(R.id.tvVersion);
        mDisconnectBtn = (Button) findViewById(R.id.disconnectBtn);
        mRecyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        mAdapter = new MyAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        mRecyclerview.setLayoutManager(layoutManager);
        mRecyclerview.setAdapter(mAdapter);
        mRecyclerview.addItemDecoration(new MyItemDecoration());
        mAdapter.notifyDataSetChanged();
        mIvBack.setOnClickListener(this);
        mDisconnectBtn.setOnClickListener(this);
    }

    private void initData() {
        // Builds one FunctionItem per icon; the loop is bounded by mIconArr.length, so a title
        // with no matching icon would be ignored.
        mTitleArr = new String[]{getString(R.string.str_func_settings), getString(R.string.str_func_data), getString(R.string.str_func_firmware), getString(R.string.str_func_bluetooth)};
        for (int i = 0; i < mIconArr.length; i++) {
            FunctionItem item = new FunctionItem(mTitleArr[i], mIconArr[i]);
            mFunctionItems.add(item);
        }
    }

    class MyItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds 60 pixels of space below every grid cell.
            outRect.bottom = 60;
        }
    }

    /**
     * Runs through mHandler.post, so it can be called from BLE callbacks; the label shows whether
     * the password is verified, based on the shared static flag.
     */
    private void updateConnectBtn() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisconnectBtn != null)
                    mDisconnectBtn.setText(BluetoothLeManager.sPswVerifySucces ? R.string.str_device_verify_suc : R.string.str_device_verify_not);
            }
        });
    }

    /**
     * Binds mFunctionItems to the grid and is the click listener for every cell.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = LayoutInflater.from(FunctionSettingsActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_function_layout, null);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyViewHolder myholder = (MyViewHolder) holder;
            FunctionItem item = mFunctionItems.get(position);
            // The listener is attached even to disabled cells, but a disabled View does not
            // deliver clicks, so the enabled state set below decides what can be opened.
            myholder.itemView.setOnClickListener(this);
            // Every cell is disabled unless the link is up and the password is verified. After
            // that, the firmware cell is always enabled, so an upgrade stays reachable when
            // mVerifyFail is true, while the other cells follow !mVerifyFail.
            if (!BluetoothLeManager.getInstance().isConnected() || !BluetoothLeManager.sPswVerifySucces) {
                myholder.itemView.setEnabled(false);
                myholder.icon.setEnabled(false);
                myholder.tvTitle.setEnabled(false);
            } else {
                if (item.icon == R.drawable.ic_func_firmware) {
                    myholder.itemView.setEnabled(true);
                    myholder.icon.setEnabled(true);
                    myholder.tvTitle.setEnabled(true);
                } else {
                    myholder.itemView.setEnabled(!mVerifyFail);
                    myholder.icon.setEnabled(!mVerifyFail);
                    myholder.tvTitle.setEnabled(!mVerifyFail);
                }
            }
            // The tag carries the item to onClick, which tells the entries apart by its icon id.
            myholder.itemView.setTag(item);
            myholder.icon.setImageResource(item.icon);
            myholder.tvTitle.setText(item.title);
        }

        @Override
        public int getItemCount() {
            return mFunctionItems.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.itemView) {
                FunctionItem item = (FunctionItem) v.getTag();
                // The settings entry also needs mVerifySuc, so it does nothing after a
                // firmware-fail result even if the click arrives; the data, firmware and Bluetooth
                // entries open their screens without further checks.
                switch (item.icon) {
                    case R.drawable.ic_func_settings:
                        if (mVerifySuc) {
                            Utils.writeContent("start work activity.");
                            WorkActivity.launchActivity(FunctionSettingsActivity.this);
                        }
                        break;
                    case R.drawable.ic_func_data:
                        Utils.writeContent("start real activity.");
                        RealActivity.launchActivity(FunctionSettingsActivity.this);
                        break;
                    case R.drawable.ic_func_firmware:
                        Utils.writeContent("start firmware activity.");
                        UpgradeActivity.launchActivity(FunctionSettingsActivity.this);
                        break;
                    case R.drawable.ic_func__bluetooth:
                        Utils.writeContent("start blesettings activity.");
                        BleSettingsActivity.launchActivity(FunctionSettingsActivity.this);
                        break;


                }
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView tvTitle;

            public MyViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.ivIcon);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    private void toastOpenGpsIfNeed() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; if it is off, a short toast asks the user to turn it
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Please turn on GPS.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The second press within 2000 ms of the first disconnects any open link and then
        // finishes; the first press only shows a hint and starts the reset timer.
        if (mClickCount >= 1) {
            boolean isConnected = BluetoothLeManager.getInstance().isConnected();
            Log.i(TAG, "onBackPressed isConnected: " + isConnected);
            Utils.writeContent("onBackPressed isConnected: " + isConnected);
            if (isConnected)
                BluetoothLeManager.getInstance().disConnectDevice();
            finish();
            mClickCount = 0;
        } else {
            mClickCount++;
            Toast.makeText(this, getString(R.string.str_double_click_finish), Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mClickCount = 0;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        Utils.writeContent("onDestory");
        super.onDestroy();
        // Pending handshake messages are removed so none of them runs against a destroyed
        // activity.
        mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_VERIFY_FAIL);
        dimissProgressDialog();
        // These static flags outlive the activity, so they are reset here to make the other
        // screens load their data again on the next connection.
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
        BluetoothLeManager.deInit();
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        super.onConnected(device);
        Log.i(TAG, "onConnected======mRequestVerifing: " + mRequestVerifing);
        Utils.writeContent("onConnected======mRequestVerifing: " + mRequestVerifing);
        // This guard allows one handshake per connection; mRetryCount is reset here so each
        // connection gets its full set of retries.
        if (!mRequestVerifing) {
            mRequestVerifing = true;
            mRetryCount = 0;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getProgressDialog().show();
                }
            });
            // The first request goes out 800 ms after the connection. The 1500 ms timeout and the
            // 8000 ms failure toast are scheduled together with it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "发送握手包。");
                    Utils.writeContent("发送握手包。");
                    mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    mHandler.sendEmptyMessageDelayed(HANDLER_TOAST_VERIFY_TIMEOUT, 8000);//8s还没完成握手，就提示失败。
                    MediaOp.sendVerifyReq();
                }
            }, 800);

        }
    }


    @Override
    public void onDisConnected(BluetoothDevice device) {
        // Clears the load flags and the handshake guard so that a later reconnection starts
        // everything again, then cancels all pending handshake messages.
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
        Log.i(TAG, "onDisConnected======mRequestVerifing: " + mRequestVerifing);
        Utils.writeContent("onDisConnected======mRequestVerifing: " + mRequestVerifing);
        mRequestVerifing = false;
        mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_VERIFY_FAIL);
        dimissProgressDialog();
        // The grid is refreshed on the handler so its cells become disabled; the version text is
        // cleared and the button label is reset from the shared flag.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    mTvVersion.setText("");
                    updateConnectBtn();
                }
            }
        });
    }

    @Override
    public void onVerifyChange() {
        // Only refreshes the grid on the handler's thread; the flags it reads are changed by the
        // caller.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Password prompt. OK compares the typed text with BluetoothLeManager.sDevicePsw. A match
     * saves it, sets the shared verified flag, and posts HANDLER_VERIFY_SUC with
     * JNIMediaManager.sDeviceVersion. A mismatch opens a fresh prompt with an empty tip before
     * this one is dismissed.
     */
    private void verifyPasswordDialog(String strTip) {
        final CustomEditDialog keyDialog = new CustomEditDialog(this);
        keyDialog.setTip(strTip);
        keyDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = keyDialog.getEditText();
                String psw = editText.getText().toString();
                if (BluetoothLeManager.sDevicePsw.equals(psw)) {
                    SPSettingsUtils.savePsw(psw);
                    BluetoothLeManager.sPswVerifySucces = true;
                    mHandler.obtainMessage(HANDLER_VERIFY_SUC, JNIMediaManager.sDeviceVersion).sendToTarget();
                    onVerifyChange();
                    closeSoftKeyboard(FunctionSettingsActivity.this, editText);
                } else {
                    verifyPasswordDialog("");
                }
                keyDialog.dismiss();
            }
        });
        // Cancelling the prompt drops the connection, which leads to onDisConnected and its
        // cleanup.
        keyDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyDialog.dismiss();
                BluetoothLeManager.getInstance().disConnectDevice();
            }
        });
        keyDialog.show();
    }

    /**
     * Hides the keyboard using the edit field's window token; it does nothing if no
     * InputMethodManager is returned.
     */
    private static void closeSoftKeyboard(final Context context, EditText curEdit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(curEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onResultCallback(ResultBean msg) {
        if (msg == null) return;
        Log.i(TAG, "onResultChange cmd: " + msg.cmd);
        Utils.writeContent("onResultChange cmd: " + msg.cmd);
        // The command string chooses the branch. An incomplete reply in either branch re-arms the
        // 1500 ms timeout; a complete reply with empty data resends the request and re-arms it.
        switch (msg.cmd) {
            case "00"://握手
                // Any "00" reply cancels the pending timeout first, so a late timeout cannot cause
                // a retry while this reply is being handled.
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                if (msg.isComplete) {
                    String data = (String) msg.obj;
                    if (TextUtils.isEmpty(data)) {
                        Log.i(TAG, "获取版本号为空，重新获取。");
                        Utils.writeContent("获取版本号为空，重新获取。");
                        MediaOp.sendVerifyReq();
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    } else {
                        // A non-empty "00" payload is passed on as the handshake result;
                        // handleMessage then checks the password flag.
                        mHandler.obtainMessage(HANDLER_VERIFY_SUC, data).sendToTarget();
                    }
                } else {
                    mHandler.removeMessages(VERIFY_TIMEOUT_TIME);
                    mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                }
                break;
            case "01"://获取固件版本
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                if (msg.isComplete) {
                    String data = (String) msg.obj;
                    if (TextUtils.isEmpty(data)) {
                        MediaOp.sendVerifyReq();
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    } else {
                        // A non-empty "01" payload is sent as HANDLER_VERIFY_FAIL, whose constant
                        // comment marks the firmware as abnormal.
                        mHandler.obtainMessage(HANDLER_VERIFY_FAIL, data).sendToTarget();
                    }
                } else {
                    mHandler.removeMessages(VERIFY_TIMEOUT_TIME);
                    mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_VERIFY_TIMEOUT://获取版本号超时
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                // Retries happen only while the password is not verified. Trace: sends at 0 ms,
                // then on timeouts at 1500, 3000, 4500 and 6000 ms with mRetryCount going 1 to 4;
                // the timeout at 7500 ms disconnects. Each timeout also removes the pending
                // failure toast.
                if (!BluetoothLeManager.sPswVerifySucces) {
                    Log.i(TAG, "超时未收到握手结果。");
                    Utils.writeContent("超时未收到握手结果。");
                    // mRetryCount starts at 0 with each connection's handshake.
                    if (mRetryCount < RETRY_VERIFY_MAX_COUNT) {
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                        MediaOp.sendVerifyReq();
                        mRetryCount++;
                    } else {
                        dimissProgressDialog();
                        mRetryCount = 0;
                        BluetoothLeManager.getInstance().disConnectDevice();
                    }
                } else {
                    Log.i(TAG, "已连接验证密码成功，不需重新握手。");
                    Utils.writeContent("已连接验证密码成功，不需重新握手。");
                }
                break;
            case HANDLER_VERIFY_FAIL://单片机固件异常
                Log.i(TAG, "单片机固件异常，请升级。");
                Utils.writeContent("单片机固件异常，请升级。");
                Toast.makeText(this, getString(R.string.str_connect_success), Toast.LENGTH_SHORT).show();
                mVerifySuc = false;
                mVerifyFail = true;
                dimissProgressDialog();
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                // The version label shows the fourth line of the payload when it has more than
                // three lines, and the whole payload otherwise; for example "a\nb\nc\nd" shows
                // "d", while "a\nb" is shown unchanged.
                String data = (String) msg.obj;
                String[] datas = data.split("\n");
                if (datas != null && datas.length > 3) {
                    mTvVersion.setText(datas[3]);
                } else {
                    mTvVersion.setText(data);
                }
                // The grid is refreshed so mVerifyFail takes effect and only the firmware cell
                // stays enabled.
                mAdapter.notifyDataSetChanged();
                updateConnectBtn();
                break;
            case HANDLER_VERIFY_SUC://握手获取版本号成功
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);//获取版本号一定不能超时。
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                Log.i(TAG, "获取到握手数据，sPswVerifySucces： " + BluetoothLeManager.sPswVerifySucces);
                Utils.writeContent("获取到握手数据，sPswVerifySucces： " + BluetoothLeManager.sPswVerifySucces);
                // A handshake reply without a verified password opens the password prompt. Its OK
                // button posts HANDLER_VERIFY_SUC again with the flag set, which then takes this
                // branch.
                if (BluetoothLeManager.sPswVerifySucces) {
                    mVerifySuc = true;
                    mVerifyFail = false;
                    dimissProgressDialog();
                    // Uses the same fourth-line rule for the version label as the firmware-fail
                    // case.
                    String msgData = (String) msg.obj;
                    String[] msgDatas = msgData.split("\n");
                    if (msgDatas != null && msgDatas.length > 3) {
                        mTvVersion.setText(msgDatas[3]);
                    } else {
                        mTvVersion.setText(msgData);
                    }

                    Toast.makeText(this, getString(R.string.str_connect_success), Toast.LENGTH_SHORT).show();
                } else {
                    Log.i(TAG, "password is incorrect.pls enter password again.");
                    Utils.writeContent("password is incorrect.pls enter password again.");
                    dimissProgressDialog();
                    verifyPasswordDialog("");
                }
                updateConnectBtn();
                break;
            case HANDLER_TOAST_VERIFY_TIMEOUT:
                Toast.makeText(this, getString(R.string.str_connect_fail), Toast.LENGTH_SHORT).show();
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                // Reposts itself, so the failure toast repeats every 5000 ms until success,
                // firmware fail, disconnect or destroy removes it.
                mHandler.sendEmptyMessageDelayed(HANDLER_TOAST_VERIFY_TIMEOUT, 5000);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.disconnectBtn) {
            // The same button disconnects a verified device, or opens the device scan screen when
            // no verified device is connected.
            if (BluetoothLeManager.sPswVerifySucces) {
                Utils.writeContent("disconnected ble.");
                BluetoothLeManager.getInstance().disConnectDevice();
                mDisconnectBtn.setText(R.string.str_device_verify_not);
            } else {
                Utils.writeContent("start ble activity.");
                BleActivity.launchActivity(this);
            }
        } else if (v.getId() == R.id.ivBack) {
            onBackPressed();
        }
    }

    /**
     * Starts this screen from the given activity with no extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FunctionSettingsActivity.class);
        activity.startActivity(intent);
    }


}
