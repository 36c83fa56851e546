/*
 * Pop-up list of SpinnerItem names in single-choice rows: setData fills it and checks the default
 * row, and a tap closes the window and hands the tapped item to the listener. The adapter is built
 * from the names in list order, so a row position is also the index into mItemList.
 */
package com.lordatia.blemodel.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of a parameter's gears: the default one is marked, and a tap reports the item
 * and closes the list.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private Context mContext;
    private OnSpinnerItemListener mListener;
    private ListView mListView;
    private List<SpinnerItem> mItemList = new ArrayList<>();

    public interface OnSpinnerItemListener {
        void onSpinnerChanged(SpinnerItem spinnerItem);
    }

    public SpinerPopWindow(Context context, OnSpinnerItemListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.spiner_window_layout, null);
        mListView = (ListView) view.findViewById(R.id.lvSpinner);
        mListView.setOnItemClickListener(this);
        setContentView(view);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside the list closes the window.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setData(List<SpinnerItem> list, int defaultIndex) {
        // Kept so that onItemClick can map a row position back to its item.
        mItemList = list;
        List<String> names = new ArrayList<>();
        for (SpinnerItem item : list) {
            names.add(item.name);
        }
        mListView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, names));
        // Marks the default row; the single-choice row layout above is what lets it show as
        // checked.
        mListView.setItemChecked(defaultIndex, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before the listener runs, so the listener sees the window already closed.
        dismiss();
        mListener.onSpinnerChanged(mItemList.get(position));
    }
}
