/*
 * Builds the ranked list of power use per app. It reads per-uid power figures from
 * PowerManagementModel and sums them into one total. It makes one row for each distinct installed
 * uid that has non-zero power, then adds a system row and a media server row. Each row gets its
 * percentage of the total, and the rows are sorted by power from highest to lowest. Only rows
 * above 0.01% are kept, and an "other" row takes whatever share of 100% those rows leave. The
 * Context supplies the package manager and the resources for labels and icons.
 */
package com.huawei.android.hwpowermanager.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.huawei.android.hwpowermanager.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationPower {

    /**
     * The comparator keeps no state, so one shared instance serves every sort.
     */
    private static final ApplicationModelComparator sComparator = new ApplicationModelComparator();

    /**
     * The power of this uid is summed into the total and also shown as its own media server row.
     */
    private int mMediaServerUid = 1013;
    private Context mContext;
    /**
     * When true, each shown row and its rounded share are logged.
     */
    private boolean DEBUG = false;

    public ApplicationPower(Context context) {
        mContext = context;
    }

    // get every app's power consumption
    public ArrayList<ApplicationModel> getApplicationInfo() {

        // totalPower adds up every entry in the consumption list, including the last one, which is
        // used below as the system share.
        double totalPower = 0, mediaPower = 0;

        // Several packages can share one uid, so only the first package met for a uid gets a row;
        // the uids seen so far are kept here.
        ArrayList<Integer> uidArray = new ArrayList<Integer>();
        ArrayList<ApplicationModel> appInfoList = new ArrayList<ApplicationModel>();
        ArrayList<PowerManagementModel.UidAndPower> appConsumption = new PowerManagementModel(mContext).computerPowerConsumption();

        for (PowerManagementModel.UidAndPower uap : appConsumption) {
            totalPower += uap.power;
            if (mMediaServerUid == uap.uid) {
                mediaPower = uap.power;
            }
        }

        PackageManager pm = mContext.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also returns packages that were removed but whose data was
        // kept.
        List<ApplicationInfo> appInfo = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo applicationInfo : appInfo) {
            int uid = applicationInfo.uid;
            boolean counted = false;
            int uidCount = uidArray.size();
            for (int i = 0; i < uidCount; i++) {
                if (uid == uidArray.get(i)) {
                    counted = true;
                    break;
                }
            }
            if (!counted) {
                uidArray.add(Integer.valueOf(uid));
                double power = 0;
                for (PowerManagementModel.UidAndPower uap : appConsumption) {
                    if (uid == uap.uid) {
                        power = uap.power;
                        break;
                    }
                }
                // A uid that has no entry in the consumption list, or has zero power, gets no row.
                if (0 != power) {
                    ApplicationModel appModel = new ApplicationModel();
                    appModel.setUid(uid);
                    appModel.setAppIcon(pm.getApplicationIcon(applicationInfo));
                    appModel.setAppLabel(String.valueOf(pm.getApplicationLabel(applicationInfo)));
                    appModel.setPkgName(applicationInfo.packageName);
                    appModel.setPower(power);
                    // The average power is a fraction from 0 to 1, unlike the percentage from 0 to
                    // 100 set below; for example, a power of 30 out of a total of 200 gives 0.15.
                    appModel.setAvaragePower(power / totalPower);
                    appModel.setProcessName(applicationInfo.processName);
                    appInfoList.add(appModel);
                }
            }
        }

        ApplicationModel systemApp = new ApplicationModel();
        // The last entry of the consumption list is taken as system power, so the list must not be
        // empty. The system and media rows get no uid or package name.
        double systemPower = appConsumption.get(appConsumption.size() - 1).power;
        systemApp.setPower(systemPower);
        Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_power_system);
        systemApp.setAppIcon(icon);
        systemApp.setAppLabel(mContext.getResources().getString(R.string.android_os_new));
        appInfoList.add(systemApp);

        ApplicationModel mediaApp = new ApplicationModel();
        mediaApp.setPower(mediaPower);
        mediaApp.setAppIcon(icon);
        mediaApp.setAppLabel(mContext.getResources().getString(R.string.process_mediaserver_label));
        appInfoList.add(mediaApp);

        for (ApplicationModel model : appInfoList) {
            // For example, a power of 30 out of a total of 200 gives 15.0.
            model.setPercentageInSoftware(100 * model.getPower() / totalPower);
        }

        // Sorting by power, from highest to lowest, puts the smallest percentages last, which lets
        // the loop below stop at the first row too small to show.
        Collections.sort(appInfoList, sComparator);

        ArrayList<ApplicationModel> shownList = new ArrayList<ApplicationModel>();
        // percentages are tracked in hundredths of a percent
        int total = 10000;
        // only show the apps whose power percentage larger than 0.01%.
        for (ApplicationModel model : appInfoList) {
            // A NaN percentage also fails this test and ends the loop.
            if (!(model.getPercentageInSoftware() > 0.01))
                break;
            if(DEBUG){
                Log.i("CurrentService", "AppLabel:" + model.getAppLabel());
                Log.i("CurrentService", "AvaragePower:" + model.getAvaragePower());
                Log.i("CurrentService", "ActiveSince:" + model.getActiveSince());
                Log.i("CurrentService", "Power:" + model.getPower());
            }
            shownList.add(model);
            // A share of 15.0% becomes 1500 and is taken off the 10000 total. Because each row is
            // rounded on its own, the remainder can drift a little from the exact figure.
            int increased100IntData = toIncreased100Int(model.getPercentageInSoftware());
            if(DEBUG){
            Log.d("CurrentService", "increased100IntData = " + increased100IntData);
            }
            total -= increased100IntData;
        }
        // the remaining share is shown as "other"
        double otherPercentage = toDecreased100Double(total);
        if(DEBUG){
        Log.d("CurrentService", "otherPercentage = " + otherPercentage);
        }
        // No "other" row is added when the rounded shown rows already come to 100% or more.
        if (otherPercentage > 0) {
            ApplicationModel otherApp = new ApplicationModel();
            otherApp.setAppLabel(mContext.getResources().getString(R.string.power_other));
            otherApp.setPercentageInSoftware(otherPercentage);
            otherApp.setAppIcon(pm.getDefaultActivityIcon());
            shownList.add(otherApp);
        }
        return shownList;

    }

    private int toIncreased100Int(double original) {
        // Scales to hundredths and rounds half up; for example, 12.3456 becomes 1234.56, which
        // rounds to 1235.
        return (int) Math.round(original * 100);
    }

    private double toDecreased100Double(int original) {
        // Undoes the scaling; for example, 1450 becomes 14.5.
        return (double) original / 100;
    }

    static class ApplicationModelComparator implements Serializable, Comparator<ApplicationModel> {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(ApplicationModel lhs, ApplicationModel rhs) {
            // Returns -1 when the left row has more power, so the result runs from highest to
            // lowest, and equal powers compare as 0.
            return lhs.getPower() > rhs.getPower() ? -1 : (lhs.getPower() < rhs.getPower() ? 1 : 0);
        }
    }

}
