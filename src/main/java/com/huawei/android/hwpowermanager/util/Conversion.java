/*
 * Turns a capacity, a battery level and a current into a remaining-time estimate. It formats the
 * estimate either as zero-padded "HH:MM" or as hours and minutes joined with localized unit
 * strings. Only doubleToTime uses the Context passed to the constructor; the other two methods are
 * static.
 */
package com.huawei.android.hwpowermanager.util;

import android.content.Context;

import com.huawei.android.hwpowermanager.R;

public class Conversion {
    private Context mContext;

    public Conversion(Context mContext) {
        this.mContext = mContext;
    }

    // Remaining time in hours; the last 2% of the level is not counted, below 3% the result is 0.
    public static double calculateTime(double batteryCapacity, int inlevel, double current) {
        double per = 0;
        if (inlevel >= 30) {
            per = (inlevel - 2) / 100.0;
        } else if (inlevel >= 3) {
            per = (inlevel - 2) / 100.0;
        }
        // Example: capacity 3000, level 50 and current 500 give 3000 / 500 * 0.48 = 2.88.
        double charge_time = batteryCapacity / current * per;
        return charge_time;
    }

    public static String doubleToHoursAndMins(double batteryCapacity, int inlevel, double current) {
        double charge_time = calculateTime(batteryCapacity, inlevel, current);
        int hours = (int) charge_time;
        // Minutes are truncated, not rounded: 2.88 hours is 2 hours and 52.8 minutes, formatted as
        // "02:52".
        int mins = (int) ((charge_time - hours) * 60);
        StringBuilder hoursMins = new StringBuilder();
        if (10 > hours) {
            hoursMins.append("0");
        }
        hoursMins.append(hours).append(":");
        if (mins < 10) {
            hoursMins.append("0");
        }
        hoursMins.append(mins);
        return hoursMins.toString();
    }

    public String doubleToTime(double batteryCapacity, int inlevel, double current) {
        double charge_time = calculateTime(batteryCapacity, inlevel, current);
        // Same split as doubleToHoursAndMins but with no padding, so 2.88 yields "2", the hour
        // string, "52", then the minute string.
        int hours = (int) Math.floor(charge_time);
        int mins = (int) Math.floor((charge_time - hours) * 60);
        StringBuffer times = new StringBuffer();
        times.append(Integer.toString(hours));
        times.append(mContext.getResources().getString(R.string.conversion_hour));
        times.append(Integer.toString(mins));
        times.append(mContext.getResources().getString(R.string.conversion_minute_new));
        return times.toString();
    }
}
