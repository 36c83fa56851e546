/*
 * Builds one parameter row with a title and a drop-down that picks a gear from the ParamBean's
 * gearList. setParamBean must run before the row is used, because it fills the gear labels and the
 * matching SpinnerItem list. A pick in SpinerPopWindow only stages its index in preparGear and
 * shows it on the label. updateCurGear later either commits that index to curIndex or rolls
 * preparGear back to curIndex. The drop-down opens only once WorkActivity.mParamLoadComplete is
 * true.
 */
package com.lordatia.blemodel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.activity.WorkActivity;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.SpinnerItem;
import com.lordatia.blemodel.data.Utils;

import java.util.ArrayList;
import java.util.List;

public class ParamItemView extends LinearLayout implements View.OnClickListener, SpinerPopWindow.OnSpinnerItemListener {
    private TextView mTvTitle;
    private TextView mSpinnerLabel;
    private LinearLayout mSpinnerBtn;
    private ParamBean mParamBean;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Gear labels in display order; a gear's position here is the value kept in curIndex and
     * preparGear.
     */
    private List<String> mGearList = new ArrayList<>();
    private List<SpinnerItem> mSpinnerItemList = new ArrayList<>();

    public ParamItemView(Context context) {
        this(context, null);
    }

    public ParamItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParamItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so the row's layout params are set just below: full width and a
        // height of Utils.dip2Px(context, 45).
        View view = LayoutInflater.from(context).inflate(R.layout.item_param_layout, null);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2Px(context,45));
        view.setLayoutParams(params);
        // The popup reports each pick back to this view through onSpinnerChanged.
        mSpinerPopWindow = new SpinerPopWindow(context, this);
        mSpinnerBtn = (LinearLayout) view.findViewById(R.id.spinnerBtn);
        mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
        mSpinnerBtn.setOnClickListener(this);
        mSpinnerLabel = (TextView) view.findViewById(R.id.spinnerLabel);
        this.addView(view);
    }

    public void setParamBean(ParamBean paramBean) {
        mParamBean = paramBean;
        // Both branches append every gearList entry in order, and neither list is cleared first,
        // so a second call adds to the existing entries.
        if (mParamBean.multiplier == -1) {
            mGearList.addAll(paramBean.gearList);
        } else {
            for (String v : paramBean.gearList) {
                mGearList.add(v);
            }
        }
        for (int i = 0; i < mGearList.size(); i++) {
            // The id is the position as text, so the third gear gets "2", which onSpinnerChanged
            // parses back into an index.
            SpinnerItem spinnerItem = new SpinnerItem("" + i, mGearList.get(i));
            mSpinnerItemList.add(spinnerItem);
        }
        mTvTitle.setText(mParamBean.title);
        // Passing false copies curIndex into preparGear, so the popup first preselects the gear
        // that is shown.
        updateCurGear(false);
    }

    public ParamBean getParamBean() {
        return mParamBean;
    }

    /**
     * 更新当前档位
     *
     * @param isPrepar true，则需要保存到curIndex上；否则需要保存到preparGear上
     */
    public void updateCurGear(boolean isPrepar) {
        if (isPrepar) {
            mParamBean.curIndex = mParamBean.preparGear;
        } else {
            mParamBean.preparGear = mParamBean.curIndex;
        }
        // Either way the label shows the committed curIndex, which must be a valid position in
        // mGearList.
        mSpinnerLabel.setText(mGearList.get(mParamBean.curIndex));
    }

    private void showSpinnerPop(View view, List<SpinnerItem> spinnerItemList, int defaultIndex) {
        mSpinerPopWindow.setData(spinnerItemList, defaultIndex);
        // The popup is as wide as the button it drops down from.
        mSpinerPopWindow.setWidth(view.getWidth());
        mSpinerPopWindow.showAsDropDown(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spinnerBtn: {
                //在加载完后才能显示
                if (WorkActivity.mParamLoadComplete) {
                    showSpinnerPop(mSpinnerBtn, mSpinnerItemList, mParamBean.preparGear);
                }
            }
            break;
        }
    }

    @Override
    public void onSpinnerChanged(SpinnerItem spinnerItem) {
        //先暂存，point确定再刷新
        int index = Integer.valueOf(spinnerItem.id);
        // curIndex is left unchanged until updateCurGear(true) commits this pick, or
        // updateCurGear(false) discards it.
        mParamBean.preparGear = index;
        mSpinnerLabel.setText(mGearList.get(mParamBean.preparGear));
    }

}
