/*
 * Reads a device's parameter categories and then its parameter items one request at a time through
 * MediaOp, shows the items grouped by category, and writes changed or default values back. Device
 * replies arrive in onResultCallback, which maps each command code to an mHandler message so that
 * handleMessage updates the views and sends the next request. Each request is paired with a
 * delayed timeout message that resends it until a retry limit is reached. The category and
 * parameter maps and the two load flags are static, so a later instance of this screen can rebuild
 * its views without reading the device again. Categories must finish loading before parameters are
 * requested, because views are filtered by the current category number.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.ParamCategoryBean;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.views.ParamItemView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 作业界面
 */

public class WorkActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TAG_WorkActivity";

    /**
     * Message codes for mHandler; reply codes from onResultCallback become these so the work runs
     * in handleMessage, while the two timeout codes are posted delayed and cancelled or re-armed
     * whenever a reply arrives.
     */
    private final static int HANDLER_MODIFY_PARAM_SUCC = 3;
    private final static int HANDLER_RET_PARAM_CATEGORY_SUCC = 4;
    private final static int HANDLER_RET_PARAM_CATEGORY_END = 5;
    private final static int HANDLER_RET_PARAM_SUCC = 6;
    private final static int HANDLER_RET_PARAM_END = 7;
    private final static int HANDLER_RET_PARAM_TIMEOUT = 8;
    private final static int HANDLER_GET_REAL_COUNT = 9;
    private final static int HANDLER_MODIFY_PARAM_TIMEOUT = 257;

    /**
     * Milliseconds to wait for a category or parameter reply before resending; with a limit of 10
     * failed tries in a row, a silent device ends the read after about 10 × 1500 = 15000 ms.
     */
    private final static int REQ_PARAM_TIMEOUT_TIME = 1500;

    /**
     * Keyed by the category number in each reply; lookups use mCurParamCategory, which runs from 0
     * to size-1, so the keys are taken to be 0, 1, 2 and so on.
     */
    private static LinkedHashMap<Integer, ParamCategoryBean> mParamCategroyList = new LinkedHashMap<>();
    /**
     * Keyed by paramIndex; Write and the modify-success handler read it with get(i) for i from 0
     * to size-1, so the keys are taken to be 0 to n-1.
     */
    private static LinkedHashMap<Integer, ParamBean> mParamList = new LinkedHashMap<>();
    /**
     * Set when codes "11" and "13" arrive; onCreate checks them to decide how much must be read
     * again.
     */
    public static boolean mCategoryLoadComplete = false;
    public static boolean mParamLoadComplete = false;

    private Button mBtReset, mBtWrite;
    private TextView mTvStep;
    private ProgressBar mProgressBar;
    private LinearLayout mIvSwitchLeft;
    private RelativeLayout mIvSwitchRight;
    private LinearLayout mLlParam;
    private LinearLayout mLlCategory;
    private TextView mTvCategory;
    /**
     * One view per parameter across all categories, in load order; only the current category's
     * views are attached to mLlParam, and switchShowParams re-attaches from this list.
     */
    private List<ParamItemView> mItemViewList = new ArrayList<>();

    /**
     * Next category number to request; readData starts it at 0 and each new category frame
     * advances it by one.
     */
    private int mReqParamCategoryIndex = -1;
    /**
     * -1 means the parameter phase has not started; the timeout handler uses this to choose
     * between resending a category request and a parameter request.
     */
    private int mReqParamIndex = -1;
    /**
     * Counts failures in a row during the read, both timeouts and error frames; reset to 0 on
     * every good frame and when the limit is reached.
     */
    private int mRetryReqParamTime = 0;
    private final int mReqParamMaxRetryCount = 10;

    /**
     * Counts modify timeouts; reset on success or when mModifyParamMaxRetryCount is reached.
     */
    private int mRetryModifyParamTime = 0;
    private final int mModifyParamMaxRetryCount = 5;
    /**
     * Tells the modify timeout handler whether to resend resetDef or modifyParam.
     */
    private boolean mIsModifyDefault = false;

    /**
     * Kept within 0 to size-1 by the wrap-around in the switch buttons.
     */
    private int mCurParamCategory = 0; //当前分类，默认取第一个。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        initView();

        // Buttons start disabled; setBtnEnable also keeps them off while mParamList is empty.
        setBtnEnable(false);
        if (mCategoryLoadComplete) {//参数类别已加载完成。
            Log.i(TAG,"参数类别已加载完成。");
            mLlCategory.setVisibility(View.VISIBLE);
            mTvCategory.setText(mParamCategroyList.get(mCurParamCategory).name);

            // With both flags set, the views are rebuilt from the static map with no device
            // traffic; since mCurParamCategory starts at 0, only category 0 items are attached at
            // first.
            if (mParamLoadComplete) {
                Log.i(TAG,"参数项已加载完成，直接显示界面");
                for (ParamBean paramBean : mParamList.values()) {
                    addParamView(paramBean);
                }
                addEmptyView();

                setBtnEnable(true);
                updateStep(true, false, false);
            } else {//参数项未加载完成。
                Log.i(TAG,"参数项未加载，获取参数项");
                updateStep(false, false, false);

                // Categories are kept but parameters are read again: posting
                // HANDLER_RET_PARAM_CATEGORY_END runs the same step that follows a finished
                // category read, which requests parameter 0.
                mParamList.clear();
                mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_END).sendToTarget();
            }
        } else {
            updateStep(false, false, false);

            // Nothing cached is usable, so the whole read starts from category 0.
            mParamCategroyList.clear();
            mParamList.clear();
            mParamLoadComplete = false;
            readData();
        }
    }

    private void initView() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        mBtReset = (Button) findViewById(R.id.btReset);
        mBtWrite = (Button) findViewById(R.id.btWrite);
        mTvStep = (TextView) findViewById(R.id.tvStep);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mLlParam = (LinearLayout) findViewById(R.id.llParam);
        mLlCategory = (LinearLayout) findViewById(R.id.llCategory);
        mIvSwitchLeft = (LinearLayout) findViewById(R.id.ivSwitchLeft);
        mIvSwitchRight = (RelativeLayout) findViewById(R.id.ivSwitchRight);
        mTvCategory = (TextView) findViewById(R.id.tvCategory);

        mBtReset.setOnClickListener(this);
        mBtWrite.setOnClickListener(this);
        mIvSwitchLeft.setOnClickListener(this);
        mIvSwitchRight.setOnClickListener(this);
    }


    /**
     * 更新步骤处理
     *
     * @param loadParamComplete 参数读取是否处理完成
     * @param modifingParam     是否正在修改参数
     * @param modifingSucc      修改是否完成
     */
    private void updateStep(boolean loadParamComplete, boolean modifingParam, boolean modifingSucc) {
        // The step text view is hidden on every call, so the visible cue is the progress bar:
        // shown while a read or modify is running, hidden once it completes.
        mTvStep.setVisibility(View.GONE);
        if (modifingParam) {
            if (modifingSucc) {
                mProgressBar.setVisibility(View.GONE);
                mTvStep.setText("The parameter modification is completed.");

            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setText("Modifying parameters, please wait.");
            }
        } else {
            if (loadParamComplete) {
                mProgressBar.setVisibility(View.GONE);
                mTvStep.setText("The data has been loaded.");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setText("Reading data, please wait.");
            }
        }
    }

    /**数据读取流程初始化
     * Data reading process initialization
     */
    private void readData() {
        // Resets the phase marker to categories so the timeout handler resends category requests.
        mReqParamIndex = -1;
        mReqParamCategoryIndex = 0;
        mCurParamCategory = 0;
        mParamCategroyList.clear();
        mItemViewList.clear();
        mLlParam.removeAllViews();
        mParamList.clear();
        setBtnEnable(false);
        mLlCategory.setVisibility(View.GONE);

        // The first request and its timeout; from here each reply either re-arms the timeout with
        // the next request or cancels it.
        MediaOp.reqParaCategory(mReqParamCategoryIndex);
        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
    }

    /**
     * 修改Reset和Write按钮状态。
     * @param enable 有效性
     */
    private void setBtnEnable(boolean enable) {
        // Both buttons stay off while no parameters are loaded, whatever enable says.
        mBtReset.setEnabled(mParamList.size() > 0 && enable);
        mBtWrite.setEnabled(mParamList.size() > 0 && enable);
    }

    private void addParamView(ParamBean paramBean) {
        ParamItemView paramItemView = new ParamItemView(this);
        paramItemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paramItemView.setParamBean(paramBean);
        mItemViewList.add(paramItemView);
        // Every view is kept in mItemViewList, but only views in the current category go on
        // screen; others are attached later by switchShowParams.
        if (mCurParamCategory == paramBean.category) {
            mLlParam.addView(paramItemView);
        }
    }

    /**选择显示参数类别参数项。
     * @param whichCategory 参数类别索引
     */
    private void switchShowParams(int whichCategory) {
        // Clearing mLlParam also drops the spacer, so a fresh one is appended after the items.
        mLlParam.removeAllViews();
        ParamCategoryBean paramCategoryBean = mParamCategroyList.get(whichCategory);
        mTvCategory.setText(paramCategoryBean.name);
        for (ParamItemView paramItemView : mItemViewList) {
            if (whichCategory == paramItemView.getParamBean().category) {
                mLlParam.addView(paramItemView);
            }
        }
        addEmptyView();
    }

    /**添加一个屏幕一半高度的空LinearLayout。
     * Add a blank LinearLayout half the screen height.
     */
    private void addEmptyView() {
        // Index 1 of the screen size is used as the height; for example 1920 gives a 960-pixel
        // spacer after the last item.
        int screenHeight = Utils.getScreenSize()[1];
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 2));
        mLlParam.addView(linearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the result listener and cancels pending timeout messages, so no request is resent
        // after the screen closes.
        JNIMediaManager.getInstance().setIBleResultListener(null);
        dimissProgressDialog();

        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
        mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while work is running; leaving needs either Write enabled or the
        // progress bar hidden.
        if (mBtWrite.isEnabled() || mProgressBar.getVisibility() == View.GONE) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.btReset:
                // Reset sets each parameter's pending gear to its default and rebuilds mParamList
                // from the views, so the success handler can copy those gears into curIndex.
                updateStep(false, true, false);
                mIsModifyDefault = true;
                setBtnEnable(false);
                mParamList.clear();
                for (int i = 0; i < mItemViewList.size(); i++) {
                    ParamBean paramBean = mItemViewList.get(i).getParamBean();
                    paramBean.preparGear = paramBean.defIndex;
                    mParamList.put(paramBean.paramIndex, paramBean);
                }
                MediaOp.resetDef();

                // Removing any earlier timeout before arming a new 3000 ms one keeps a single
                // modify timer running.
                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                break;
            case R.id.btWrite:
                updateStep(false, true, false);
                mIsModifyDefault = false;
                // Concatenates the hex form of each pending gear in index order 0 to n-1; for
                // gears 1 and 3 the string is intToHexStr(1) followed by intToHexStr(3).
                String retParam = "";
                for (int i = 0; i < mParamList.size(); i++) {
                    retParam += Utils.intToHexStr(mParamList.get(i).preparGear);
                }
                setBtnEnable(false);

                MediaOp.modifyParam(retParam);

                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                break;
            case R.id.ivSwitchLeft:
                // Wraps around: with 3 categories, going left from 0 lands on 2.
                if (mCurParamCategory <= 0) {
                    mCurParamCategory = mParamCategroyList.size() - 1;
                } else {
                    mCurParamCategory--;
                }
                switchShowParams(mCurParamCategory);
                break;
            case R.id.ivSwitchRight:
                // Wraps around: with 3 categories, going right from 2 lands on 0.
                if (mCurParamCategory >= mParamCategroyList.size() - 1) {
                    mCurParamCategory = 0;
                } else {
                    mCurParamCategory++;
                }
                switchShowParams(mCurParamCategory);
                break;
        }
    }

    @Override
    public void onResultCallback(ResultBean resultBean) {
        Log.i(TAG, "onResultChange cmd: " + resultBean.cmd);
        if (resultBean != null) {
            // "14" confirms a modify, "10" carries a category frame, "11" ends the categories,
            // "12" carries a parameter frame and "13" ends the parameters.
            switch (resultBean.cmd) {
                case "14":
                    mHandler.obtainMessage(HANDLER_MODIFY_PARAM_SUCC, resultBean.obj).sendToTarget();
                    break;
                case "10":
                    // A frame not yet complete only re-arms the timeout, giving the rest of it
                    // another 1500 ms.
                    if (resultBean.isComplete) {
                        ParamCategoryBean paramCategoryBean = (ParamCategoryBean) resultBean.obj;
                        // An error frame counts as a failed try: the same category number is
                        // requested again, and after ten failures in a row reading stops with the
                        // buttons enabled and the progress bar hidden.
                        if (paramCategoryBean.error) {
                            mRetryReqParamTime++;
                            if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                                mRetryReqParamTime = 0;
                                setBtnEnable(true);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);

                                // Hiding the progress bar is posted to mHandler rather than done
                                // here.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                MediaOp.reqParaCategory(mReqParamCategoryIndex);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                            }
                        } else {
                            mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_SUCC, resultBean.obj).sendToTarget();
                        }
                    } else {
                        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                    }
                    break;
                case "11":
                    // Records that categories are complete, for later instances too, and starts
                    // the parameter phase.
                    mCategoryLoadComplete = true;
                    mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_END).sendToTarget();
                    break;
                case "12":
                    // Same handling as category frames, but failures resend the current parameter
                    // index and the final failure also shows a toast.
                    if (resultBean.isComplete) {
                        ParamBean paramBean = (ParamBean) resultBean.obj;
                        if (paramBean.error) {
                            mRetryReqParamTime++;
                            if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                                mRetryReqParamTime = 0;
                                setBtnEnable(true);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.GONE);
                                        Toast.makeText(WorkActivity.this, getString(R.string.str_ret_param_error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                MediaOp.senReqParaStart(mReqParamIndex);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                            }
                        } else {
                            mHandler.obtainMessage(HANDLER_RET_PARAM_SUCC, resultBean.obj).sendToTarget();
                        }
                    } else {
                        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                    }

                    break;
                case "13":
                    // Records that parameters are complete so a later instance can rebuild without
                    // reading.
                    mParamLoadComplete = true;
                    mHandler.obtainMessage(HANDLER_RET_PARAM_END).sendToTarget();
                    break;
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_MODIFY_PARAM_SUCC:
                // The modify was confirmed: each pending gear becomes the current gear and every
                // item view refreshes.
                updateStep(false, true, true);
                setBtnEnable(true);
                for (int i = 0; i < mParamList.size(); i++) {
                    ParamBean paramBean = mParamList.get(i);
                    paramBean.curIndex = paramBean.preparGear;
                }
                for (int i = 0; i < mItemViewList.size(); i++) {
                    mItemViewList.get(i).updateCurGear(true);
                }

                mRetryModifyParamTime = 0;
                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                Toast.makeText(WorkActivity.this, getString(R.string.str_modify_param_succ), Toast.LENGTH_SHORT).show();
                break;
            case HANDLER_RET_PARAM_CATEGORY_SUCC://返回一帧参数类别
                // A good frame ends the run of failures.
                mRetryReqParamTime = 0;
                ParamCategoryBean paramCategoryBean = (ParamCategoryBean) msg.obj;
                Log.i(TAG,"收到一帧参数类别，category: " + paramCategoryBean + " mReqParamCategoryIndex: " + mReqParamCategoryIndex);
                // A repeated category number is dropped with no new request; the timeout already
                // armed for the current request then resends it.
                if (!mParamCategroyList.containsKey(paramCategoryBean.category)) {
                    mParamCategroyList.put(paramCategoryBean.category, paramCategoryBean);

                    mReqParamCategoryIndex += 1;
                    MediaOp.reqParaCategory(mReqParamCategoryIndex);
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_RET_PARAM_CATEGORY_END://参数类别处理完成。
                Log.i(TAG,"参数类别获取完成，共有" + mParamCategroyList.size() + "类别。");
                mLlCategory.setVisibility(View.VISIBLE);
                mTvCategory.setText(mParamCategroyList.get(mCurParamCategory).name);
                // Switching stays off until every parameter has arrived, since views are still
                // being added.
                mIvSwitchLeft.setEnabled(false);
                mIvSwitchRight.setEnabled(false);
                //Start getting parameter items.
                mReqParamIndex = 0;
                // Parameters are requested from index 0, one per reply, until code "13" arrives.
                MediaOp.senReqParaStart(mReqParamIndex);
                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                break;
            case HANDLER_RET_PARAM_SUCC://返回一帧参数
                mRetryReqParamTime = 0;

                ParamBean paramBean = (ParamBean) msg.obj;
                Log.i(TAG,"收到一帧参数，param: " + paramBean + " mReqParamIndex: " + mReqParamIndex);
                // A repeated paramIndex is dropped with no new request, leaving the armed timeout
                // to resend the current index.
                if (!mParamList.containsKey(paramBean.paramIndex)) {
                    mParamList.put(paramBean.paramIndex, paramBean);
                    addParamView(paramBean);

                    mReqParamIndex += 1;
                    MediaOp.senReqParaStart(mReqParamIndex);
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_RET_PARAM_END://参数处理完成。
                // Cancels the last request's timeout, since no more parameter replies are
                // expected.
                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                mIvSwitchLeft.setEnabled(true);
                mIvSwitchRight.setEnabled(true);
                updateStep(true, false, false);
                setBtnEnable(true);

                Toast.makeText(WorkActivity.this, getString(R.string.str_ret_param_endd), Toast.LENGTH_SHORT).show();
                // The spacer goes after all items have been added.
                addEmptyView();
                break;
            case HANDLER_RET_PARAM_TIMEOUT:
                mRetryReqParamTime++;
                // On the tenth failure in a row the read ends; mReqParamIndex of -1 tells whether
                // the category or parameter phase was running, which selects the toast here and
                // the request resent below.
                if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                    mRetryReqParamTime = 0;
                    setBtnEnable(true);
                    mProgressBar.setVisibility(View.GONE);

                    if (mReqParamIndex == -1) {
                        Toast.makeText(WorkActivity.this, getString(R.string.str_ret_param_category_timeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WorkActivity.this, getString(R.string.str_ret_param_timeout), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mReqParamIndex == -1) {
                        MediaOp.reqParaCategory(mReqParamCategoryIndex);
                    } else {
                        MediaOp.senReqParaStart(mReqParamIndex);
                    }
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_MODIFY_PARAM_TIMEOUT:
                // The first send happens on click. At 3000 ms per try and a limit of 5, this
                // resends 4 times and gives up after about 15 s, then turns the buttons back on and
                // hides the bar.
                mRetryModifyParamTime++;
                if (mRetryModifyParamTime == mModifyParamMaxRetryCount) {
                    mRetryModifyParamTime = 0;
                    setBtnEnable(true);
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(WorkActivity.this, getString(R.string.str_modify_param_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    String retParam = "";
                    // Reset is resent by rebuilding mParamList and default gears as the click
                    // handler does; Write rebuilds its hex string from the pending gears held by
                    // the item views.
                    if (mIsModifyDefault) {//恢复默认值。
                        mParamList.clear();
                        for (int i = 0; i < mItemViewList.size(); i++) {
                            ParamBean param = mItemViewList.get(i).getParamBean();
                            mParamList.put(param.paramIndex, param);

                            param.preparGear = param.defIndex;
                        }

                        MediaOp.resetDef();
                    } else {
                        for (int i = 0; i < mItemViewList.size(); i++) {
                            retParam += Utils.intToHexStr(mItemViewList.get(i).getParamBean().preparGear);
                        }

                        MediaOp.modifyParam(retParam);
                    }

                    mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                }
                break;
            case HANDLER_GET_REAL_COUNT://获取实时数据项成功
                Log.i(TAG,"获取实时数据项成功。");

                // Requests data through MediaOp.getReadData and then opens RealActivity.
                MediaOp.getReadData();
                RealActivity.launchActivity(this);
                break;
        }
    }

    /**
     * Starts this screen from the given activity with the transition animation turned off.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkActivity.class);
        activity.startActivity(intent);

        activity.overridePendingTransition(0, 0);
    }
}
