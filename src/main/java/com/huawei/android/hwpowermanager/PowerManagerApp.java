/*
 * Starts the background service named by an action string whenever the application process is
 * created.
 */
package com.huawei.android.hwpowermanager;

import android.app.Application;
import android.content.Intent;

public class PowerManagerApp extends Application {
    public void onCreate() {
        super.onCreate();
        startService(
                new Intent("com.huawei.HwPowerManager.BgService").setPackage(getPackageName())
        );
    }
}
