/*
 * Shows one read-only real-time row with a title, a value and a unit taken from a RealDataBean.
 * setRealBean keeps the bean and fills the three text views, and calling it again with another
 * bean refreshes the row.
 */
package com.lordatia.blemodel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.RealDataBean;
import com.lordatia.blemodel.data.Utils;

/**
 * 实时测试控件
 */

public class RealItemView extends LinearLayout {

    private TextView mTvTitle;
    private TextView mTvData;
    private TextView mTvUnit;
    private RealDataBean mRealDataBean;

    public RealItemView(Context context) {
        this(context, null);
    }

    public RealItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent, so the params are set explicitly: full width and a height of
        // Utils.dip2Px(context, 45).
        View view = LayoutInflater.from(context).inflate(R.layout.item_real_layout, null);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2Px(context,45));
        view.setLayoutParams(params);
        mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
        mTvData = (TextView) view.findViewById(R.id.tvData);
        mTvUnit = (TextView) view.findViewById(R.id.tvUnit);
        this.addView(view);
    }


    public void setRealBean(RealDataBean realData) {
        mRealDataBean = realData;
        mTvTitle.setText(mRealDataBean.title);
        // Appending "" turns data into a String, so setText shows the value as text.
        mTvData.setText(mRealDataBean.data + "");
        mTvUnit.setText(mRealDataBean.unit);
    }

    /**
     * Returns the bean last passed to setRealBean, or null before the first call.
     */
    public RealDataBean getRealDataBean() {
        return mRealDataBean;
    }
}
