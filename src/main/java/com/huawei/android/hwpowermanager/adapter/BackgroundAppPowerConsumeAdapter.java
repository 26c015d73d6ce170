/*
 * Binds each row of a list of background apps and their power use from a map with the keys
 * "packageName", "switcher", "icon_app", "title", "consume_level" and "indicator". A row view is
 * inflated only when none is recycled, and its child views are cached in a holder kept as the
 * view's tag. Each call then fills that holder from the map at the row's position. The row's
 * checkbox carries its position and package name as a tag, so the one listener the caller passes
 * in can tell which app was toggled.
 */
package com.huawei.android.hwpowermanager.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.android.hwpowermanager.R;

import java.util.List;
import java.util.Map;

public class BackgroundAppPowerConsumeAdapter extends SimpleAdapter {

    private Context mContext;

    /**
     * getView reads rows straight from this list by position, so it must stay in step with the
     * count the superclass reports.
     */
    private List<? extends Map<String, ?>> mData;

    private int mResource;

    /**
     * Holds the views of whichever row getView is binding at the moment; it is replaced on every
     * call, so it means nothing outside one call.
     */
    private BackgroundAppConsumeView mBackgroundAppConsumeView;

    /**
     * One listener is shared by the checkboxes of every row.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    @SuppressWarnings("unchecked")
    public BackgroundAppPowerConsumeAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, CompoundButton.OnCheckedChangeListener listener) {
        super(context, data, resource, from, to);
        mContext = context;
        mResource = resource;
        mData = data;
        mOnCheckedChangeListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mBackgroundAppConsumeView = new BackgroundAppConsumeView();
            // The false argument keeps the new row unattached, because the list view adds it to
            // the parent itself.
            convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            mBackgroundAppConsumeView.icon_app = (ImageView) convertView.findViewById(R.id.app_icon);
            mBackgroundAppConsumeView.title = (TextView) convertView.findViewById(R.id.app_name);
            mBackgroundAppConsumeView.consume_level = (ImageView) convertView.findViewById(R.id.consume_level_icon);
            mBackgroundAppConsumeView.indicator = (TextView) convertView.findViewById(R.id.consume_level_description);
            mBackgroundAppConsumeView.checker = (CheckBox) convertView.findViewById(R.id.app_active);
            convertView.setTag(mBackgroundAppConsumeView);
        } else {
            mBackgroundAppConsumeView = (BackgroundAppConsumeView) convertView.getTag();
        }
        Map<String, ?> dataSet = mData.get(position);
        // The tag's first element is the position as a string and its second is the package name;
        // the listener relies on this order.
        String[] mCheckBoxInfo = new String[]{String.valueOf(position),(String) dataSet.get("packageName")};
        mBackgroundAppConsumeView.checker.setTag(mCheckBoxInfo);
        // The listener is set before setChecked, so when a recycled checkbox's old state differs
        // from this row's "switcher" value, the listener is called with this row's tag.
        mBackgroundAppConsumeView.checker.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // "switcher" must hold a non-null Boolean, since unboxing null throws.
        mBackgroundAppConsumeView.checker.setChecked((Boolean)dataSet.get("switcher"));
        mBackgroundAppConsumeView.icon_app.setImageDrawable((Drawable) dataSet.get("icon_app"));
        mBackgroundAppConsumeView.title.setText((String)dataSet.get("title"));
        mBackgroundAppConsumeView.consume_level.setImageDrawable((Drawable) dataSet.get("consume_level"));
        mBackgroundAppConsumeView.indicator.setText((String)dataSet.get("indicator"));
        return convertView;
    }

    static class BackgroundAppConsumeView {
        TextView title;
        ImageView icon_app;
        ImageView consume_level;
        TextView indicator;
        CheckBox checker;
    }

}
