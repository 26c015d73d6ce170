/*
 * Binds each row of a per-app power detail list from a map with the keys "icon", "title" and
 * "progress", where "progress" is a percentage stored as a Double. The percentage is formatted to
 * two decimals in the default locale and shortened to about four characters. It is then put into a
 * string resource for the text. The same value, cut to an int, drives the progress bar. Row views
 * are recycled, with their children cached in a holder kept as the view's tag.
 */
package com.huawei.android.hwpowermanager.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.android.hwpowermanager.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class SoftwareConsumeDetailAdapter extends SimpleAdapter {

    private Context mContext;

    private List<? extends Map<String, ?>> mData;

    private int mResource;

    /**
     * Holder for the row being bound in the current getView call; it is replaced on every call.
     */
    private SoftwareConsumeView mSoftwareView;

    @SuppressWarnings("unchecked")
    public SoftwareConsumeDetailAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        mResource = resource;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mSoftwareView = new SoftwareConsumeView();
            convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            mSoftwareView.icon = (ImageView)convertView.findViewById(R.id.soft_icon_imageview);
            mSoftwareView.title = (TextView)convertView.findViewById(R.id.soft_title_textview);
            mSoftwareView.content = (TextView)convertView.findViewById(R.id.soft_content_textview);
            mSoftwareView.progress = (ProgressBar)convertView.findViewById(R.id.soft_progress_processbar);
            convertView.setTag(mSoftwareView);
        } else {
            mSoftwareView = (SoftwareConsumeView) convertView.getTag();
        }
        Map<String, ?> dataSet = mData.get(position);
        Drawable icon = (Drawable) dataSet.get("icon");
        // convert %.
        double progress = (Double)dataSet.get("progress");
        DecimalFormat df = new DecimalFormat("0.00");
        String progressText = df.format(progress);
        // The separator comes from the format's locale symbols, so the index checks below also
        // work where the separator is a comma.
        char separator = df.getDecimalFormatSymbols().getDecimalSeparator();
        // Keeps about four significant characters around the locale's decimal separator: 123.45
        // gives "123", 12.34 stays "12.34", 5.67 stays "5.67". Any string of four or more
        // characters is cut to at most five.
        if (progressText.length() >= 4) {
            if (progressText.indexOf(separator) == 3) {
                //xxx.yz -> xxx
                int len = Math.min(3, progressText.length());
                progressText = progressText.substring(0, len);
            } else if (progressText.indexOf(separator) == 2) {
                //xx.yz -> xx.yz
                int len = Math.min(5, progressText.length());
                progressText = progressText.substring(0, len);
            } else {
                // This branch covers a separator at index 1, as in "5.67", which stays unchanged,
                // and a separator at index 4 or later, as in "1234.50", which becomes "1234".
                int len = Math.min(4, progressText.length());
                progressText = progressText.substring(0, len);
            }
        }

        String title = (String) dataSet.get("title");
        mSoftwareView.icon.setImageDrawable(icon);
        mSoftwareView.title.setText(title);

        // The shortened text is the format argument of the string resource.
        String progressPercent = mContext.getResources().getString(R.string.software_consume_detail,progressText);
        mSoftwareView.content.setText(progressPercent);
        // The cast cuts off the fraction, so 12.99 gives a bar at 12 while the text shows "12.99".
        mSoftwareView.progress.setProgress((int) progress);
        return convertView;
    }

    static class SoftwareConsumeView {
        TextView title;
        TextView content;
        ImageView icon;
        ProgressBar progress;
    }
}
