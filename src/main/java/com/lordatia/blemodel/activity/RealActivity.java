package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.RealDataBean;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.views.RealItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时数据界面
 * Shows the device's readings and asks for them once a second while it is shown.
 */
public class RealActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TAG_RealActivity";

    private final static int HANDLER_GET_REAL_DATA = 1;
    private final static int HANDLER_RET_REAL_DATA = 2;
    private final static int GET_REAL_DATA_INTERVAL = 1000;

    /**
     * Static, so the readings outlive this activity: a later instance shows them at once while
     * mGetRealDataComplete is set.
     */
    private static List<RealDataBean> mRealDataList = new ArrayList<>();
    public static boolean mGetRealDataComplete = false;

    private LinearLayout mLlReal;
    private List<RealItemView> mItemViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real);
        findViewById(R.id.ivBack).setOnClickListener(this);
        mLlReal = (LinearLayout) findViewById(R.id.llReal);

        if (mGetRealDataComplete) {
            showRealData();
        } else {
            mRealDataList.clear();
        }
        mHandler.sendEmptyMessage(HANDLER_GET_REAL_DATA);
    }

    /**
     * Updates each row from mRealDataList, building the rows anew when their number changed.
     */
    private void showRealData() {
        if (mItemViewList.size() != mRealDataList.size()) {
            mLlReal.removeAllViews();
            mItemViewList.clear();
            for (int i = 0; i < mRealDataList.size(); i++) {
                RealItemView itemView = new RealItemView(this);
                mItemViewList.add(itemView);
                mLlReal.addView(itemView);
            }
        }
        for (int i = 0; i < mRealDataList.size(); i++) {
            mItemViewList.get(i).setRealBean(mRealDataList.get(i));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops asking once the screen is closed.
        mHandler.removeMessages(HANDLER_GET_REAL_DATA);
        mHandler.removeMessages(HANDLER_RET_REAL_DATA);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onResultCallback(ResultBean resultBean) {
        if ("30".equals(resultBean.cmd) && resultBean.isComplete) {
            mHandler.obtainMessage(HANDLER_RET_REAL_DATA, resultBean.obj).sendToTarget();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_GET_REAL_DATA:
                MediaOp.getReadData();
                mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA, GET_REAL_DATA_INTERVAL);
                break;
            case HANDLER_RET_REAL_DATA:
                List<RealDataBean> list = (List<RealDataBean>) msg.obj;
                Log.i(TAG, "收到实时数据，共" + list.size() + "项。");
                mRealDataList.clear();
                mRealDataList.addAll(list);
                mGetRealDataComplete = true;
                showRealData();
                break;
        }
    }

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, RealActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
