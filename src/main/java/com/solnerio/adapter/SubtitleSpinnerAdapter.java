/*
 * Spinner adapter over a fixed list of strings copied from the given array. The closed spinner
 * shows a row with a bold title view and the selected string, while the drop-down shows each
 * string in the platform's standard drop-down item layout. Both views are inflated fresh on every
 * call, and item ids are simply positions.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SubtitleSpinnerAdapter extends BaseAdapter {

    private ArrayList<String> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public SubtitleSpinnerAdapter(Context context, String[] spinnerData) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<String>(spinnerData.length);
        mItems.addAll(Arrays.asList(spinnerData));
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each drop-down row is a new inflate.
        View v = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        TextUtil.setRobotoRegular(tv);
        tv.setText(mItems.get(position));
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent, so the row's root layout params from the XML are not applied.
        View v = mInflater.inflate(R.layout.subtitle_spinner_adapter, null);
        // Only the title's font is set here; its text stays as the layout defines it.
        TextView title = (TextView) v.findViewById(R.id.action_bar_title);
        TextUtil.setRobotoBold(title);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        TextUtil.setRobotoRegular(tv);
        tv.setText(mItems.get(position));
        return v;
    }
}
