/*
 * Runs a firmware upgrade of a connected device from one screen. The user first loads a hex file,
 * either from a fixed local path or by downloading one named after the device version string. Then
 * the user asks the device to enter its bootloader, starts the update, and the file is streamed in
 * groups. Device replies reach onResultCallback as command codes "20" to "23". Each reply is
 * posted to EventHandler, which owns button enabling, retry timers and the shared mState,
 * mCurGroupIndex and retry counters. The calls must come in this order: file read, Enter, reply
 * "20", Start, reply "21", one "22" acknowledgement per group, upgradeComplete, then reply "23".
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.download.DownloadManager;

import java.util.List;

/**
 * Also acts as the click listener for every button and as the download listener of the shared
 * DownloadManager.
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, DownloadManager.IDownloadListener {
    private static final String BASE_URL = "https://api.firmware.example/container-hex/renren-fast/api/query/";
    /**
     * The message codes sent to EventHandler, which switches on them.
     */
    private static final int HANDLER_ENTERBOOT_TIMEOUT = 258;
    private static final int HANDLER_ENTER_BOOTLOADER = 17;
    private static final int HANDLER_READ_FILE_COMPLETE = 1;
    private static final int HANDLER_SEND_DATA_TIMEOUT = 4;
    private static final int HANDLER_UPDATE_COMPLETE = 2;
    private static final int HANDLER_UPDATE_START_TIMEOUT = 3;
    private static final String LOCAL_FILE_PATH = "/sdcard/freeesc.hex";
    /**
     * Both retry counters are incremented and then compared with ==, so the fifth timeout gives
     * up. With the first send this allows five tries in total: one initial send and four resends.
     */
    private static final int RETRY_UPDATE_MAX_TIME = 5;
    private static final String TAG = "TAG_UpgradeActivity";
    private Button mBtDownload;
    private Button mBtReadLocal;
    private Button mBtnEnter;
    private Button mBtnExist;
    private Button mBtnStart;
    private ProgressBar mDlProgress;
    private DownloadManager mDownloadManager;
    private EventHandler mHandler;
    private TextView mTvDlStatus;
    private TextView mTvFileName;
    private TextView mTvFirmareState;
    private TextView mTvUpdateStatus;
    private TextView mTvVersion;
    private ProgressBar mUpdateProgress;
    /**
     * Written by the worker thread in readFile and read by the handler once
     * HANDLER_READ_FILE_COMPLETE arrives. Null or empty means the read failed.
     */
    private StringBuilder mFileData = null;
    /**
     * Built from mFileData when the device replies "21". Each element is sent as one "22" packet,
     * selected by mCurGroupIndex.
     */
    private List<String> updateGroupPkgList = null;
    private boolean mReadingFile = false;
    private boolean mUpdating = false;
    /**
     * Tries of updateStart since Start was pressed; reset only in the btStart click.
     */
    private int mRetryUpdateTime = 0;
    /**
     * Resends of the current data group; reset to 0 on each "22" acknowledgement, so every group
     * gets its own five tries.
     */
    private int mRetrySendDataTime = 0;
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * BOOTING blocks leaving through back navigation. COMPLETE makes the Exit button disconnect
     * the device instead of closing the screen.
     */
    private BOOT_STATE mState = BOOT_STATE.IDLE;
    private String mDownloadUrl = "";
    private String dlFileName = "";
    private String dlSavePath = "";
    /**
     * Index of the group being sent. It equals the list size once every group has been
     * acknowledged.
     */
    private int mCurGroupIndex = 0;

    enum BOOT_STATE {
        IDLE,
        BOOTING,
        TIMEOUT,
        COMPLETE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keep the screen on while the firmware is being transferred
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.lordatia.Upgrade");
        // Without reference counting, the single release in onDestroy frees the lock.
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();
        setContentView(R.layout.activity_upgrade);
        // Created on the main thread in onCreate, so every message and posted runnable runs where
        // views may be touched.
        this.mHandler = new EventHandler();
        this.mDownloadManager = DownloadManager.getInstance();
        // The listener is cleared in onDestroy so the singleton stops calling back into a finished
        // activity.
        this.mDownloadManager.setDownloadListener(this);
        initView();
    }

    private void initView() {
        this.mBtReadLocal = (Button) findViewById(R.id.readLocal);
        this.mBtReadLocal.setOnClickListener(this);
        this.mBtDownload = (Button) findViewById(R.id.download);
        this.mBtDownload.setOnClickListener(this);
        this.mTvDlStatus = (TextView) findViewById(R.id.tvDlStatus);
        this.mDlProgress = (ProgressBar) findViewById(R.id.dlProgress);
        this.mTvFileName = (TextView) findViewById(R.id.tvFileName);
        this.mTvFirmareState = (TextView) findViewById(R.id.tvFirmareState);
        this.mTvUpdateStatus = (TextView) findViewById(R.id.tvUpdateStatus);
        this.mUpdateProgress = (ProgressBar) findViewById(R.id.updateProgress);
        findViewById(R.id.ivBack).setOnClickListener(this);
        this.mTvVersion = (TextView) findViewById(R.id.tvVersion);
        // The version string is expected as at least three newline-separated lines. For example, a
        // first line of 19 characters is cut to its first 16, and those 16 become dlFileName and
        // the end of mDownloadUrl.
        String sDeviceVersion = JNIMediaManager.sDeviceVersion;
        Log.i(TAG, "sDeviceVersion2: " + sDeviceVersion + " containEnter：" + sDeviceVersion.contains("\n"));
        // With no version, or fewer than three lines, the version is hidden and Download stays
        // disabled, because no URL can be built.
        if (TextUtils.isEmpty(sDeviceVersion)) {
            this.mTvVersion.setVisibility(View.INVISIBLE);
            this.mBtDownload.setEnabled(false);
        } else {
            String[] versionLines = sDeviceVersion.split("\n");
            this.mTvVersion.setVisibility(View.VISIBLE);
            if (versionLines != null && versionLines.length >= 3) {
                Log.w(TAG, " len: " + versionLines.length + " str0: " + versionLines[0] + " str1: " + versionLines[1] + " str2: " + versionLines[2]);
                StringBuilder sb = new StringBuilder();
                String str0 = versionLines[0];
                if (str0.length() > 16) {
                    this.dlFileName = str0.substring(0, 16);
                } else {
                    this.dlFileName = str0;
                }
                this.mDownloadUrl = BASE_URL + this.dlFileName;
                sb.append(str0).append("\n").append(versionLines[1]).append("\n").append(versionLines[2]);
                this.mTvVersion.setText(sb.toString());
            } else {
                this.mTvVersion.setVisibility(View.INVISIBLE);
                this.mBtDownload.setEnabled(false);
            }
        }
        this.mBtnEnter = (Button) findViewById(R.id.btEnter);
        this.mBtnStart = (Button) findViewById(R.id.btStart);
        this.mBtnExist = (Button) findViewById(R.id.btExist);
        this.mBtnStart.setOnClickListener(this);
        this.mBtnEnter.setOnClickListener(this);
        this.mBtnExist.setOnClickListener(this);
        // Enter waits for a successful file read and Start waits for the device's "20" reply; Exit
        // is usable from the start.
        this.mBtnEnter.setEnabled(false);
        this.mBtnStart.setEnabled(false);
        this.mBtnExist.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mDownloadManager.setDownloadListener(null);
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Reads on a new thread so the UI thread is not blocked, then signals completion through the
     * handler. The handler decides success from mFileData.
     */
    private void readFile(final String path) {
        this.mUpdating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mFileData = Utils.readLocalFile(path);
                mHandler.sendEmptyMessage(HANDLER_READ_FILE_COMPLETE);
            }
        }).start();
    }

    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_READ_FILE_COMPLETE:
                    // On failure both load buttons are re-enabled and the upgrade buttons are
                    // disabled, so the user can only load again.
                    if (mFileData == null || mFileData.length() == 0) {
                        Log.i(TAG, "读取升级文件出错。");
                        mBtDownload.setEnabled(true);
                        mBtReadLocal.setEnabled(true);
                        mBtnEnter.setEnabled(false);
                        mBtnStart.setEnabled(false);
                        mBtnExist.setEnabled(true);
                        mTvFileName.setVisibility(View.INVISIBLE);
                        mTvFirmareState.setText(R.string.str_pls_loading_firmare);
                        Toast.makeText(UpgradeActivity.this, getString(R.string.str_read_upgrade_file_err), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i(TAG, "升级文件读取完成，mFileData len: " + mFileData.length());
                    mTvFileName.setVisibility(View.VISIBLE);
                    mTvFirmareState.setText(R.string.str_firmware_load_finish);
                    mBtDownload.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    // Success enables only Enter; Start still needs the bootloader reply.
                    mBtnEnter.setEnabled(true);
                    mBtnStart.setEnabled(false);
                    mBtnExist.setEnabled(true);
                    return;
                case HANDLER_UPDATE_COMPLETE:
                    Log.i(TAG, "升级完成。 ");
                    mTvUpdateStatus.setText(R.string.str_upgrade_success);
                    mUpdateProgress.setProgress(100);
                    mBtnExist.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    mBtDownload.setEnabled(true);
                    mState = BOOT_STATE.COMPLETE;
                    return;
                // Fires when no "21" reply arrives within 2 seconds of updateStart. Unless the
                // limit is reached it resends updateStart and re-arms itself; the "21" reply
                // removes it.
                case HANDLER_UPDATE_START_TIMEOUT:
                    mRetryUpdateTime++;
                    mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                    if (mRetryUpdateTime == RETRY_UPDATE_MAX_TIME) {
                        Toast.makeText(UpgradeActivity.this, getString(R.string.str_update_fail), Toast.LENGTH_SHORT).show();
                        mState = BOOT_STATE.TIMEOUT;
                        mBtnExist.setEnabled(true);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                        mTvUpdateStatus.setText(R.string.str_upgrade_fail);
                        return;
                    }
                    MediaOp.updateStart();
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_START_TIMEOUT, 2000);
                    return;
                // Fires when the current group gets no "22" acknowledgement within 3 seconds, and
                // resends the same group. sendPkg removes this message once the acknowledgement
                // arrives.
                case HANDLER_SEND_DATA_TIMEOUT:
                    mRetrySendDataTime++;
                    if (mRetrySendDataTime == RETRY_UPDATE_MAX_TIME) {
                        Toast.makeText(UpgradeActivity.this, getString(R.string.str_update_fail), Toast.LENGTH_SHORT).show();
                        mState = BOOT_STATE.TIMEOUT;
                        mBtnExist.setEnabled(true);
                        mTvUpdateStatus.setText(R.string.str_upgrade_fail);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                        return;
                    }
                    Log.i(TAG, "当前发送第" + mCurGroupIndex + "组升级数据。", new Throwable());
                    MediaOp.generalPkg("22", updateGroupPkgList.get(mCurGroupIndex));
                    mHandler.sendEmptyMessageDelayed(HANDLER_SEND_DATA_TIMEOUT, 3000);
                    return;
                // Reply "20" means the bootloader was entered. Removing the enter timeout keeps it
                // from re-enabling Enter and showing a timeout toast afterwards.
                case HANDLER_ENTER_BOOTLOADER:
                    mBtnEnter.setEnabled(false);
                    mBtnStart.setEnabled(true);
                    mBtnExist.setEnabled(true);
                    mHandler.removeMessages(HANDLER_ENTERBOOT_TIMEOUT);
                    Toast.makeText(UpgradeActivity.this, getString(R.string.str_enter_bootloader), Toast.LENGTH_SHORT).show();
                    return;
                // Three seconds without a "20" reply; Enter is enabled again for another try.
                case HANDLER_ENTERBOOT_TIMEOUT:
                    mBtnEnter.setEnabled(true);
                    Toast.makeText(UpgradeActivity.this, getString(R.string.str_enter_bootloader_timeout), Toast.LENGTH_SHORT).show();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called with index 0 after reply "21", and after each "22" acknowledgement with the index
     * already advanced. The pending send timeout is removed first so it cannot resend a group that
     * was just acknowledged.
     */
    public void sendPkg() {
        this.mHandler.removeMessages(HANDLER_SEND_DATA_TIMEOUT);
        // Once the index reaches the list size every group is acknowledged. No timeout is armed,
        // and the device's "23" reply ends the update.
        if (this.mCurGroupIndex == this.updateGroupPkgList.size()) {
            Log.i(TAG, "升级数据发送完成。");
            MediaOp.upgradeComplete();
            return;
        }
        Log.i(TAG, "当前发送第" + this.mCurGroupIndex + "组升级数据。", new Throwable());
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                int totalSize = updateGroupPkgList.size();
                // The progress uses the index read when the runnable runs. For 10 groups, index 3
                // gives (4*100)/10 = 40. The last group (index 9) is skipped, so the bar stays at
                // 90 until HANDLER_UPDATE_COMPLETE sets 100.
                if (mCurGroupIndex < totalSize - 1) {
                    int progress = ((mCurGroupIndex + 1) * 100) / totalSize;
                    mUpdateProgress.setProgress(progress);
                }
            }
        });
        MediaOp.generalPkg("22", this.updateGroupPkgList.get(this.mCurGroupIndex));
        // Arms the 3 second acknowledgement timeout for the group just sent.
        this.mHandler.sendEmptyMessageDelayed(HANDLER_SEND_DATA_TIMEOUT, 3000);
    }

    @Override
    protected void onResultCallback(ResultBean bean) {
        switch (bean.cmd) {
            case "22":
                // Current data group acknowledged, send the next one
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The index must advance before sendPkg so the next group is sent rather
                        // than the same one again. The reset gives that group fresh retries.
                        mCurGroupIndex++;
                        mRetrySendDataTime = 0;
                        sendPkg();
                        mState = BOOT_STATE.BOOTING;
                        mBtnExist.setEnabled(false);
                    }
                });
                return;
            case "23":
                this.mHandler.obtainMessage(HANDLER_UPDATE_COMPLETE).sendToTarget();
                return;
            case "20":
                this.mHandler.obtainMessage(HANDLER_ENTER_BOOTLOADER).sendToTarget();
                Log.i(TAG, "准备进入升级模式。");
                return;
            case "21":
                // Reply "21" means the device accepted the start, so the updateStart retry is
                // cancelled. Splitting and the first send follow 500 ms later.
                this.mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateGroupPkgList = MediaOp.sendUpgradeData(mFileData);
                        // The group list is rebuilt from mFileData on each start, so sending
                        // restarts at the first group.
                        mCurGroupIndex = 0;
                        mTvUpdateStatus.setText(R.string.str_upgrade_ing);
                        sendPkg();
                        mState = BOOT_STATE.BOOTING;
                        mBtnExist.setEnabled(false);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                    }
                }, 500);
                return;
            default:
                return;
        }
    }

    @Override
    public void onDownloadChanged(final int progress) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress == -1) {
                    mTvDlStatus.setText(R.string.str_download_fail);
                    mBtDownload.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    mBtnEnter.setEnabled(false);
                    mBtnStart.setEnabled(false);
                    mBtnExist.setEnabled(true);
                    mTvFileName.setVisibility(View.INVISIBLE);
                    return;
                }
                if (progress >= 100) {
                    mTvDlStatus.setText(R.string.str_download_succ);
                    // The downloaded file is loaded through the same readFile path as the local
                    // file, so HANDLER_READ_FILE_COMPLETE decides which buttons come back.
                    readFile("/sdcard/Download/" + DownloadManager.sRealFileName);
                    mDlProgress.setProgress(100);
                    mTvFileName.setVisibility(View.VISIBLE);
                    // The shown name is the text before the first dot, for example "fw123.hex"
                    // becomes "fw123".
                    String showFileName = DownloadManager.sRealFileName.substring(0, DownloadManager.sRealFileName.indexOf("."));
                    mTvFileName.setText(showFileName);
                    return;
                }
                // While the download runs, both load buttons stay disabled.
                mBtDownload.setEnabled(false);
                mBtReadLocal.setEnabled(false);
                mDlProgress.setProgress(progress);
            }
        });
    }

    /**
     * Opens the screen with no transition animation.
     */
    public static void launchActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, UpgradeActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when no update is in progress and no download runs. The
        // disconnect branch runs only when that test fails while mState is COMPLETE, that is
        // during a download. During BOOTING a back press does nothing.
        if (this.mState != BOOT_STATE.BOOTING && !this.mDownloadManager.isDownloading()) {
            finish();
            overridePendingTransition(0, 0);
        } else if (this.mState == BOOT_STATE.COMPLETE) {
            BluetoothLeManager.getInstance().disConnectDevice();
            this.mBtnExist.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Every button is disabled until the download callback reports failure or the
            // downloaded file has been read.
            case R.id.download:
                this.mBtReadLocal.setEnabled(false);
                this.mBtDownload.setEnabled(false);
                this.mBtnEnter.setEnabled(false);
                this.mBtnStart.setEnabled(false);
                this.mBtnExist.setEnabled(false);
                this.mTvDlStatus.setVisibility(View.VISIBLE);
                this.mDlProgress.setVisibility(View.VISIBLE);
                this.mDownloadManager.startDownload(this.mDownloadUrl);
                return;
            case R.id.readLocal:
                this.mBtReadLocal.setEnabled(false);
                this.mBtDownload.setEnabled(false);
                readFile(LOCAL_FILE_PATH);
                // The file name stays hidden until the read handler reports success.
                this.mTvFileName.setVisibility(View.INVISIBLE);
                this.mTvFileName.setText(LOCAL_FILE_PATH);
                return;
            case R.id.ivBack:
                onBackPressed();
                return;
            case R.id.btStart:
                // Removing the message before re-arming leaves exactly one start timeout pending,
                // even when Start is pressed again.
                this.mRetryUpdateTime = 0;
                MediaOp.updateStart();
                this.mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                this.mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_START_TIMEOUT, 2000);
                this.mBtnStart.setEnabled(false);
                this.mBtnExist.setEnabled(false);
                this.mState = BOOT_STATE.BOOTING;
                return;
            case R.id.btExist:
                // After a completed update, Exit disconnects the device and disables itself
                // instead of leaving the screen.
                if (this.mState == BOOT_STATE.COMPLETE) {
                    BluetoothLeManager.getInstance().disConnectDevice();
                    this.mBtnExist.setEnabled(false);
                    return;
                }
                onBackPressed();
                return;
            case R.id.btEnter:
                this.mBtnEnter.setEnabled(false);
                MediaOp.enterBootloader();
                this.mHandler.removeMessages(HANDLER_ENTERBOOT_TIMEOUT);
                this.mHandler.sendEmptyMessageDelayed(HANDLER_ENTERBOOT_TIMEOUT, 3000);
                // Resetting to IDLE lets back navigation work while waiting for the bootloader
                // reply. The 3 second timeout re-enables Enter if no "20" arrives.
                this.mState = BOOT_STATE.IDLE;
                return;
            default:
                return;
        }
    }
}
