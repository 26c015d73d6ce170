// Stand-in for the host's app cleaner: on SMART_POWER_CLEAR_APPS_ACTION it stops the running
// apps that are not protected and reports how many through SMART_POWER_RESULT_CLEAR_NUM.
package com.huawei.android.hwpowermanager.host;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppCleaner extends BroadcastReceiver {
    public static final String ACTION_CLEAR = "huawei.intent.action.SMART_POWER_CLEAR_APPS_ACTION";
    public static final String ACTION_RESULT = "huawei.intent.action.SMART_POWER_RESULT_CLEAR_NUM";

    private static final Uri PROTECTED_URI =
            Uri.parse("content://com.huawei.android.batteryspriteprovider/protectedapps");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CLEAR.equals(intent.getAction())) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Set<String> running = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.pkgList != null) {
                    for (String pkg : proc.pkgList) {
                        running.add(pkg);
                    }
                } else if (proc.processName != null) {
                    running.add(proc.processName);
                }
            }
        }
        // The asking app is in the foreground and is never stopped.
        running.remove(context.getPackageName());
        running.removeAll(protectedPackages(context));
        for (String pkg : running) {
            am.killBackgroundProcesses(pkg);
        }
        Intent result = new Intent(ACTION_RESULT);
        result.putExtra("num", running.size());
        context.sendBroadcast(result);
    }

    private static Set<String> protectedPackages(Context context) {
        Set<String> result = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(PROTECTED_URI,
                new String[] {"package_name"}, "list_type=?", new String[] {"1"}, null)) {
            while (c != null && c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }
}
