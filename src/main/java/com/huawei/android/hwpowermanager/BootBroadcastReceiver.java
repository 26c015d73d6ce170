/*
 * Turns system and vendor broadcasts into power-management work. At boot it restores the saved
 * power mode and prepares the databases; it also flags apps that use a lot of power in the
 * background or hold wakelocks, and applies per-package deploy settings. Statistic and waste-power
 * broadcasts are posted to mHandler. Message 1 runs notificationShowJudger, which picks the uids
 * over the thresholds and rewrites the "power_notification" preferences, then
 * handlePowerConsumeAPPs, which resolves those uids to packages and notifies. Message 2 handles
 * the single package named in the extras. Every broadcast also passes through onNotifierReceiver,
 * which handles notification dismissal and the notification's action buttons.
 */
package com.huawei.android.hwpowermanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.android.hwpowermanager.model.ChangeMode;
import com.huawei.android.hwpowermanager.model.PowerManagementModel;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.util.ArrayList;
import java.util.Map;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "BootBroadcastReceiver";
    private Context mContext;
    /**
     * Static so that handlePowerConsumeAPPs stores, as lastNotifyTime, the time
     * notificationShowJudger judged at, not the time the notification was shown.
     */
    private static Long mNowTime = 0L;
    private static UserNotifier mUserNotifier;
    private SharedPreferences power_notification;
    private SharedPreferences dialog_choice;
    /**
     * Guards the one-time initalPowerWarningParameter call for this receiver instance.
     */
    private boolean mPowerWarningParameterInited = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 re-evaluates background consumption for all uids; what 2 carries the
            // broadcast extras naming one package.
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "xxxx MSG_POWER_STATISTIC Power-hungry apps found");
                    ArrayList<Integer> mMaxConsumptionAppUids = notificationShowJudger();
                    // An empty list shows nothing and leaves lastNotifyTime unchanged.
                    if (mMaxConsumptionAppUids.size() != 0) {
                        handlePowerConsumeAPPs(mMaxConsumptionAppUids);
                    }
                    Log.d(TAG, "MSG_POWER_STATISTIC deal finished");
                    break;
                case 2:
                    Log.d(TAG, "xxxx MSG_TAKING_WAKELOCK_APP Power-hungry apps found");
                    handleTakingWakeLockAPPs(msg.getData());
                    break;
                default:break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mContext = context;
        // Both preference fields are reloaded on every broadcast because the handler methods read
        // them through these fields.
        power_notification = context.getSharedPreferences("power_notification", Activity.MODE_PRIVATE);
        dialog_choice = context.getSharedPreferences("dialog_choice", Activity.MODE_PRIVATE);
        if(!mPowerWarningParameterInited) {
            SavingSettingUtil.initalPowerWarningParameter(context);
            mPowerWarningParameterInited = true;
        }
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            Log.i(TAG, "ACTION_POWER_CONNECTED Received !");
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            ChangeMode mChangeMode = ChangeMode.getInstance(context);
            // Re-applies the mode read back from storage so the device starts in the saved power
            // mode.
            mChangeMode.change(mChangeMode.readSaveMode());
            //Record the power notification alarm time.
            SavingSettingUtil.setPowerNotificationAlarmTime(context, System.currentTimeMillis());
            // Database setup runs on a worker thread, so onReceive returns without waiting for it.
            makeSureDBReady(context);
            SharedPreferences.Editor newDialogShowEditor = dialog_choice.edit();
            // Clears the remembered dialog choice so that DialogActivity asks again after every
            // boot.
            newDialogShowEditor.putBoolean("DailogUserChoice", false);
            newDialogShowEditor.commit();
        }
        if ("android.intent.action.POWER_STATISTIC".equals(action)) {
            // Dropping a pending, unhandled request lets a burst of statistic broadcasts collapse
            // into one evaluation.
            mHandler.removeMessages(1);
            Message msg = mHandler.obtainMessage(1);
            mHandler.sendMessage(msg);
        }
        if ("huawei.intent.action.PG_FOUND_WASTE_POWER_APP".equals(action)) {
            mHandler.removeMessages(2);
            // As above, only the newest pending package survives if earlier messages have not yet
            // run.
            Message msg = mHandler.obtainMessage(2);
            msg.setData(intent.getExtras());
            mHandler.sendMessage(msg);
        }
        if ("huawei.intent.action.POWER_DEPLOY".equals(action)) {
            Log.d(TAG, "ACTION_POWER_DEPLOY Received !");
            String pkgname = intent.getStringExtra("packageName");
            // The value comes from the "notAllowedAutoClear" extra, defaults to true, and is
            // passed unchanged to updateProtectedAppsDB.
            boolean allowedAutoClear = intent.getBooleanExtra("notAllowedAutoClear", true);
            boolean isAllowedLunch = intent.getBooleanExtra("allowedAutoLunch", false);
            SavingSettingUtil.updateProtectedAppsDB(mContext, pkgname, allowedAutoClear);
            Log.d(TAG, "isAllowedLunch is " + isAllowedLunch);
            // A package that may not auto-launch is added to the forbidden list with value 1; one
            // that may is removed from it.
            if (!isAllowedLunch) {
                SavingSettingUtil.insertToDB(mContext, SavingSettingUtil.FORBIDDEN_APPS_URI, pkgname, 1);
            } else {
                SavingSettingUtil.deleteFromDB(mContext, SavingSettingUtil.FORBIDDEN_APPS_URI, pkgname);
            }
        }
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            SavingSettingUtil.cancelNotification(mContext);
        }

        // Runs for every action after the branches above; any exception is printed rather than
        // thrown out of onReceive.
        try {
            onNotifierReceiver(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*start a new thread to do initialzation*/
    private void makeSureDBReady(Context context) {
        // The save database is made ready before the startup-forbidden database is initialised, in
        // that order, on one thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                SavingSettingsData ssd = new SavingSettingsData(context);
                ssd.makeSureSaveDBReady();
                BootApplicationActivity.initStarupForbiddenAppDB(context);
            }
        }.start();
    }

    /**
     * Returns the uids that need a notification, without duplicates. A uid qualifies when its
     * power is at least getHigh_level_standard()*3600 and more than getMsgSendInterval() minutes
     * have passed since lastNotifyTime, or whenever its power is at least
     * getDangerous_level_standard()*3600. For example, with an interval of 30 the gap must exceed
     * 30*60000 = 1,800,000 ms. The preference file is replaced with the qualifying uids (key is
     * the uid as a string, value is its power) and the previous lastNotifyTime.
     */
    private ArrayList<Integer> notificationShowJudger() {
        ArrayList<PowerManagementModel.UidAndPower> appConsumption = new PowerManagementModel(mContext).computerPowerBgConsumption();
        ArrayList<Integer> needNotifyUids = new ArrayList<Integer>();
        // Snapshot taken before the clear below, so the previous pass's entries are still present.
        Map<String, ?> oldNotifyApps = power_notification.getAll();
        Long mLastNotifyTime = power_notification.getLong("lastNotifyTime", 0L);
        final Long interval_time_unit = 60000L;
        Long mIntervalTime = interval_time_unit * SavingSettingUtil.getMsgSendInterval();
        mNowTime = System.currentTimeMillis();
        SharedPreferences.Editor newNotifyAppsEditor = power_notification.edit();
        // Clear old notify app info record.
        newNotifyAppsEditor.clear();
        newNotifyAppsEditor.commit();

        Log.i(TAG, "======  notificationShowJudger begin =======");
        Log.i(TAG, "new appConsumption size is " + appConsumption.size());
        Log.i(TAG, "old appConsumption is " + oldNotifyApps);
        Log.i(TAG, "interval_time_unit is " + interval_time_unit);
        Log.i(TAG, "intervalHour is " + SavingSettingUtil.getMsgSendInterval());
        Log.i(TAG, "mAhValue is " + SavingSettingUtil.getHigh_level_standard());
        Log.i(TAG, "mNowTime is " + mNowTime);
        Log.i(TAG, "mLastNotifyTime is " + mLastNotifyTime);
        for (PowerManagementModel.UidAndPower uap : appConsumption) {
            boolean isOldContain = false;
            if (null == oldNotifyApps) {
                isOldContain = false;
            } else if (oldNotifyApps.containsKey(Integer.toString(uap.uid))) {
                isOldContain = true;
                Log.i(TAG, "oldNotifyApps contains " + uap.uid);
            } else {
                isOldContain = false;
            }
            Log.i(TAG, "uap.uid is " + uap.uid);
            Log.i(TAG, "uap.power is " + uap.power);
            Log.i(TAG, "isOldContain is " + isOldContain);
            Log.i(TAG, "is gap time allowed ? " + ((mNowTime - mLastNotifyTime) > mIntervalTime));

            //If current power consumption reaches the high level standard.
            if (uap.power >= SavingSettingUtil.getHigh_level_standard() * 3600) {
                //If not notified in max interval.
                if (mNowTime - mLastNotifyTime > mIntervalTime) {
                    //If not duplicated.
                    if (!needNotifyUids.contains(uap.uid)) {
                        needNotifyUids.add(uap.uid);
                        newNotifyAppsEditor.putFloat(Integer.toString(uap.uid), (float) uap.power);
                    }
                }
            }

            // The dangerous level ignores the interval. A uid that already qualified at the high
            // level is not added twice, so it gets one list entry and one preference entry.
            if (uap.power >= SavingSettingUtil.getDangerous_level_standard() * 3600) {
                if (!needNotifyUids.contains(uap.uid)) { //in order to avoid duplication in list.
                    needNotifyUids.add(uap.uid);
                    newNotifyAppsEditor.putFloat(Integer.toString(uap.uid), (float) uap.power);
                }
            }
        }
        // Keep the last notification time; handlePowerConsumeAPPs replaces it only when it notifies.
        newNotifyAppsEditor.putLong("lastNotifyTime", mLastNotifyTime);
        // Writes the new uid entries and the restored time in a single commit.
        newNotifyAppsEditor.commit();
        return needNotifyUids;
    }

    /**
     * A uid can map to several packages, so each package is checked on its own. Each qualifying
     * package is recorded as rogue, and all of them share one notification. lastNotifyTime
     * advances only when at least one package qualified.
     */
    private void handlePowerConsumeAPPs(ArrayList<Integer> mMaxConsumptionAppUids) {
        SharedPreferences.Editor editor = power_notification.edit();
        PackageManager pm = mContext.getPackageManager();
        ArrayList<String> notifyList = new ArrayList<String>();
        ContentValues values = new ContentValues();
        for (Integer appUid : mMaxConsumptionAppUids) {
            String[] pkaName = pm.getPackagesForUid(appUid);
            // Uids with no packages return null and are skipped.
            if (pkaName == null) {
                continue;
            }
            for (int idx = 0; idx < pkaName.length; idx++) {
                Log.d(TAG, "xxxx Max Consumption App [" + pkaName[idx] + ", "+ appUid + "]");
                if (checkIfNeedNotifier(pkaName[idx])) {
                    Log.d(TAG, "notifyList add ["+pkaName[idx]+"]");
                    notifyList.add(pkaName[idx]);
                    try {
                        values.put("pkgname", pkaName[idx]);
                        values.put("isrogue", 1);
                        values.put("ignore", 0);
                        values.put("clear", 0);
                        values.put("presetblackapp", 0);
                        // One ContentValues is reused and cleared after each insert; the next
                        // package puts the same five keys again.
                        SavingSettingUtil.insertRogue(mContext.getContentResolver(), pkaName[idx], values);
                        values.clear();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When no package qualifies, the time is not advanced, so high-level uids can be flagged
        // again on the next statistic broadcast.
        if (notifyList.size() != 0) {
            mUserNotifier = new UserNotifier(mContext);
            Intent saIntent = Intent.makeRestartActivityTask(
                    new ComponentName(mContext.getPackageName(),
                            "com.huawei.android.hwpowermanager.PowerConsumeBackgroundActivity"));
            mUserNotifier.setNotificaitonData(notifyList).
                    setContentIntent(saIntent).setBroadcastReceiver(this.getClass()).
                    createNotification().doNotification();
            // Stores the judging time from notificationShowJudger, which starts the next
            // high-level interval.
            editor.putLong("lastNotifyTime", mNowTime);
            editor.commit();
            Log.d(TAG, "Power consume notification lastNotifyTime is " + mNowTime);
            try {
                for (String pkg : notifyList) {
                    SavingSettingUtil.logHighPowerApp(mContext, pkg, "BgPower");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkIfNeedKiller(String pkgName) {
        return false;
    }

    /**
     * Handles a package reported for holding a wakelock, named by the "pkgName" extra. If
     * checkIfNeedNotifier allows it, one notification is shown and its content intent carries the
     * package name. The package is then recorded as rogue and logged as "Wakelock".
     */
    private void handleTakingWakeLockAPPs(Bundle bundle) {
        final int DEFAULT_IGNORE_ACTION = 0;
        final int NOT_CLEAR_APP = 0;
        final int ROGUE_APP = 1;
        final int PRE_SET_BLACKLIST = 0;
        String pkgName = bundle.getString("pkgName");
        Log.d(TAG, "PG_FOUND_WASTE_POWER_APP received who is " + pkgName);
        if (checkIfNeedNotifier(pkgName)) {
            mUserNotifier = new UserNotifier(mContext);
            ArrayList<String> al = new ArrayList<String> ();
            Intent saIntent = Intent.makeRestartActivityTask(
                    new ComponentName(mContext.getPackageName(),
                            "com.huawei.android.hwpowermanager.PowerConsumeBackgroundActivity"));
            saIntent.putExtra("pkgName", pkgName);
            al.add(pkgName);
            mUserNotifier.setNotificaitonData(al).setContentIntent(saIntent).setBroadcastReceiver
                    (this.getClass()).createNotification().doNotification();
            try {
                ContentValues values = new ContentValues();
                values.put("pkgname", pkgName);
                values.put("isrogue", ROGUE_APP);
                values.put("ignore", DEFAULT_IGNORE_ACTION);
                values.put("clear", NOT_CLEAR_APP);
                values.put("presetblackapp", PRE_SET_BLACKLIST);
                SavingSettingUtil.insertRogue(mContext.getContentResolver(), pkgName, values);
                values.clear();
                SavingSettingUtil.logHighPowerApp(mContext, pkgName, "Wakelock");
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (checkIfNeedKiller(pkgName)) {
            ArrayList<String> al = new ArrayList<String> ();
            al.add(pkgName);
            SavingSettingUtil.forceStopPackageAndSyncSaving(mContext, al);
        }
    }

    /**
     * Returns false when the app is in the foreground while the screen is on. Otherwise it reads
     * field 1 through getRogue: a null result (no record) returns true, 1 returns false, and any
     * other value returns true. A SQLiteException also falls through to true.
     */
    private boolean checkIfNeedNotifier(String pkgName) {
        if (!SavingSettingUtil.isTopActivity(mContext, pkgName)
            || !SavingSettingUtil.isScreenOn(mContext)) {
            try {
                Integer ignore = (Integer) SavingSettingUtil.getRogue(mContext.getContentResolver(), pkgName,
                        1);
                if(ignore == null) {
                    return true;
                }
                Log.d(TAG, pkgName+ " PACKAGE_FIELD_IGNORE=" + ignore);
                // Packages marked as ignored are never notified.
                if (ignore == 1) {
                    return false;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (!checkIfNeedKiller(pkgName)) {
                return true;
            }
        }
        return false;
    }

    private void onNotifierReceiver(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("huawei.intent.action.NOTIFICATION_DELETED")) {
            SavingSettingUtil.cancelNotification(mContext);
        } else if (action.equals("huawei.intent.action.NOTIFICATION_ACTION_1")
                || action.equals("huawei.intent.action.NOTIFICATION_ACTION_2")) {
            onAction(intent);
        }
    }

    /**
     * NOTIFICATION_ACTION_1 passes 1 and 1 to setRogue for the package; checkIfNeedNotifier treats
     * a value of 1 read from field 1 as ignored. NOTIFICATION_ACTION_2 force-stops the package.
     * Both end by cancelling the notification.
     */
    private void onAction(Intent intent) {
        if (intent.getAction().equals("huawei.intent.action.NOTIFICATION_ACTION_1")) {
            SavingSettingUtil.setRogue(mContext.getContentResolver(),
                    intent.getExtras().getString("pkgName"), 1, 1);
        } else if (intent.getAction().equals("huawei.intent.action.NOTIFICATION_ACTION_2")) {
             ArrayList<String> al = new ArrayList<String> ();
             al.add(intent.getExtras().getString("pkgName"));
             SavingSettingUtil.forceStopPackageAndSyncSaving(mContext, al);
        }
        SavingSettingUtil.cancelNotification(mContext);
    }
}
