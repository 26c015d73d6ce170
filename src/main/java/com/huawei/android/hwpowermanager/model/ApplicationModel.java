/*
 * Holds one list row's values and has no logic of its own. Each field is written and read through
 * its accessors, and no field is derived from another, so whoever fills a row must keep power,
 * average power and percentage consistent with each other.
 */
package com.huawei.android.hwpowermanager.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the software power list: an app, or the system, media or "other" share.
 */
public class ApplicationModel {
    private int mUid;
    private int mPid;
    private Drawable mAppIcon;
    private String mAppLabel;
    private String mPkgName;
    /**
     * mPower and mAvaragePower are independent, so setting one leaves the other untouched.
     */
    private double mPower;
    private double mAvaragePower;
    private String mProcessName;
    private String mServiceName;
    private long mActiveSince;
    /**
     * Stored as given rather than computed from mPower, so it is only as current as the last
     * setPercentageInSoftware call.
     */
    private double mPercentageInSoftware;

    public int getUid() {
        return mUid;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    public int getPid() {
        return mPid;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        mAppIcon = appIcon;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public void setAppLabel(String appLabel) {
        mAppLabel = appLabel;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }

    public double getPower() {
        return mPower;
    }

    public void setPower(double power) {
        mPower = power;
    }

    public double getAvaragePower() {
        return mAvaragePower;
    }

    public void setAvaragePower(double avaragePower) {
        mAvaragePower = avaragePower;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public void setProcessName(String processName) {
        mProcessName = processName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public long getActiveSince() {
        return mActiveSince;
    }

    public double getPercentageInSoftware() {
        return mPercentageInSoftware;
    }

    public void setPercentageInSoftware(double percentageInSoftware) {
        mPercentageInSoftware = percentageInSoftware;
    }
}
