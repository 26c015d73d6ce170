/*
 * Reacts to package install and removal broadcasts by updating provider tables on a background
 * thread. onReceive skips events where EXTRA_REPLACING is true. It takes the package name from the
 * intent's data URI and posts message 1 (added) or 2 (removed) to a handler on a shared thread.
 * The handler adds a new package to the protected list, and to the forbidden list when it is not a
 * system app, or deletes a removed package from the protected list. In both cases it sets rogue
 * column 0 to 0 when a rogue record exists.
 */
package com.huawei.android.hwpowermanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

public class ServiceReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it; it is started on the first broadcast and its
     * looper is reused afterwards.
     */
    private static HandlerThread handlerthread = new HandlerThread("PackageAction");

    /**
     * A new handler is made per broadcast, but all use the same looper, so messages run in order
     * on one thread.
     */
    private MyHandler handler = null;

    /**
     * Read by the handler on the background thread after onReceive has returned.
     */
    private Context mContext;

    @Override
    public void onReceive(Context ctx, Intent intent) {

        mContext = ctx;
        Log.i("ServiceReceiver", "ServiceReceiver Start !!!");
        Bundle extras = intent.getExtras();
        boolean replacing = false;
        // Without extras, replacing stays false and the event counts as a plain add or remove.
        if (extras != null) {
            replacing = extras.getBoolean(Intent.EXTRA_REPLACING, false);
            Log.d("ServiceReceiver", "replacing = " + replacing);
        }

        // Starting a thread twice throws IllegalThreadStateException, so it is started only when
        // not yet alive.
        if (!handlerthread.isAlive()) {
            handlerthread.start();
        }
        handler = new MyHandler(handlerthread.getLooper());
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !replacing) {
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name.
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.d("ServiceReceiver", "Received ACTION_PACKAGE_ADDED. PackageName: " + packageName);
            if (packageName != null && packageName.length() > 0) {
                Message postMsg = handler.obtainMessage(1, packageName);
                handler.sendMessage(postMsg);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !replacing) {
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.d("ServiceReceiver", "Received ACTION_PACKAGE_REMOVED. PackageName: " + packageName);
            if (packageName != null && packageName.length() > 0) {
                Message postMsg = handler.obtainMessage(2, packageName);
                handler.sendMessage(postMsg);
            }
        }
    }

    /**
     * Reads the column first and writes only when a value comes back, so packages without a rogue
     * record are left alone; SQLiteException is printed and not rethrown.
     */
    private void updateRogueAppDB(String mPackageName, int column, Object value) {
        try {
            Object rogue = SavingSettingUtil.getRogue(mContext.getContentResolver(),
                    mPackageName, column);
            if (rogue != null) {
                SavingSettingUtil.setRogue(mContext.getContentResolver(),
                        mPackageName, column, value);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    class MyHandler extends Handler {
        public MyHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // obj is the non-empty package name string posted by onReceive.
            String mPackageName = msg.obj.toString();
            switch (msg.what) {
                case 1:
                    Log.e("ServiceReceiver", "xxxx add or remove pkgName=" + mPackageName);
                    // Add path: protected-list insert with value 1, rogue reset, then a
                    // forbidden-list entry only for non-system apps.
                    SavingSettingUtil.insertToSmartProviderDB(mContext,
                            SavingSettingUtil.PROTECTED_APPS_URI, mPackageName,
                            1);
                    updateRogueAppDB(mPackageName,
                            0, 0);
                    if (!SavingSettingUtil.isSystemApp(mPackageName, mContext)) {
                        SavingSettingUtil.insertToDB(mContext,
                                SavingSettingUtil.FORBIDDEN_APPS_URI, mPackageName,
                                1);
                    }
                    break;
                case 2:
                    // Remove path: deletes only the protected-list entry; the forbidden list is
                    // not touched.
                    SavingSettingUtil.deleteFromSmartProviderDB(mContext,
                            SavingSettingUtil.PROTECTED_APPS_URI, mPackageName,
                            1);
                    updateRogueAppDB(mPackageName,
                            0, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
