package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.huawei.android.batteryspriteprovider.BatterySpriteProvider;
import com.huawei.android.hwpowermanager.host.AppCleaner;
import com.huawei.android.hwpowermanager.host.BatteryStatsService;
import com.huawei.android.hwpowermanager.host.NetworkStatsService;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's part, for the tests and the start example: registers the stand-ins, puts the radios
 * and the screen in a known state, sends the battery state, installs apps and reads the
 * provider's tables.
 */
public final class Host {
    private static final List<RunningAppProcessInfo> sProcesses = new ArrayList<>();
    private static BatteryStatsImpl sStats;
    private static NetworkStatsService sNetStats;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the provider, the cleaner and the battery and network statistics services to
     * record into.
     */
    public static BatteryStatsImpl start() {
        Robolectric.setupContentProvider(BatterySpriteProvider.class, BatterySpriteProvider.AUTHORITY);
        app().registerReceiver(new AppCleaner(), new IntentFilter(AppCleaner.ACTION_CLEAR));
        BatteryStatsService service = new BatteryStatsService();
        ShadowServiceManager.addBinderService("batteryinfo", IBatteryStats.class, service);
        sNetStats = new NetworkStatsService();
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, sNetStats);
        // Radios off and full brightness, so the remaining times follow from the profiles alone.
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        sProcesses.clear();
        sStats = service.getActiveStatistics();
        return sStats;
    }

    public static NetworkStatsService netStats() {
        return sNetStats;
    }

    public static void battery(int level, int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("plugged", plugged)
                .putExtra("voltage", 3800).putExtra("temperature", 300));
        idle();
    }

    public static ApplicationInfo install(String pkg, int uid, boolean system) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.processName = pkg;
        info.uid = uid;
        info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.sourceDir = "/data/app/" + pkg + ".apk";
        info.nonLocalizedLabel = "Label " + pkg;
        PackageInfo pkgInfo = new PackageInfo();
        pkgInfo.packageName = pkg;
        pkgInfo.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(pkgInfo);
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, pkg);
        return info;
    }

    /** Adds a running process for the package. */
    public static void running(String pkg) {
        sProcesses.add(new RunningAppProcessInfo(pkg, sProcesses.size() + 100, new String[] {pkg}));
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(sProcesses);
    }

    /** Installs a running app with background usage: wakelock seconds * 45 mA (cpu.awake). */
    public static void runningApp(String pkg, int uid, boolean system, long wakeSeconds) {
        install(pkg, uid, system);
        sStats.getUidStatsLocked(uid).addWakeTimeLocked("w", wakeSeconds * 1_000_000L);
        running(pkg);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void rogue(String pkg) {
        ContentValues rogue = new ContentValues();
        rogue.put("pkgname", pkg);
        rogue.put("isrogue", 1);
        app().getContentResolver().insert(SavingSettingUtil.ROGUE_APPS_URI, rogue);
    }

    /** Each row's name and first value (list_type, isrogue, app_type), sorted. */
    public static String rows(Uri uri) {
        TreeSet<String> rows = new TreeSet<String>();
        Cursor c = app().getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(1) + ":" + c.getString(2));
        }
        c.close();
        return String.join(",", rows);
    }

    /** Waits up to 5 s for a background thread to leave the table as expected. */
    public static void await(String expected, Uri uri) {
        for (int i = 0; i < 250 && !expected.equals(rows(uri)); i++) {
            pause();
        }
        assertEquals(expected, rows(uri));
    }

    /** Gives background threads 20 ms, then runs what they posted to the main thread. */
    public static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
