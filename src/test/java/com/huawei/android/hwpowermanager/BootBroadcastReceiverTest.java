/*
 * Robolectric tests of BootBroadcastReceiver that drive it by broadcasts and check its effects:
 * the three provider tables, shared preferences, the scheduled alarm, the posted notification and
 * the DropBox log. send advances the clock by a millisecond and calls Host.idle before any check.
 * boot also waits until the receiver marks its seeding as done. Background power is set up through
 * Host.runningApp and the BatteryStatsImpl that Host.start returns, with the numbers below worked
 * from the 45 mA cpu.awake figure.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.NetworkTemplate;
import android.net.Uri;
import android.os.DropBoxManager;

import com.android.internal.os.BatteryStatsImpl;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
    private static final Uri PROTECTED = SavingSettingUtil.PROTECTED_APPS_URI;
    private static final Uri ROGUE = SavingSettingUtil.ROGUE_APPS_URI;
    private static final Uri FORBIDDEN = SavingSettingUtil.FORBIDDEN_APPS_URI;
    private static final String STATISTIC = "android.intent.action.POWER_STATISTIC";
    private static final String ACTION = "huawei.intent.action.NOTIFICATION_ACTION_";
    private Application app;
    private BatteryStatsImpl stats;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Kept so a test can add battery time and traffic to these statistics later.
        stats = Host.start();
        app = Host.app();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The host clock starts at 100 ms; a device's wall clock is far past one notify interval.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
    }

    private void send(Intent intent) {
        // Time passes between broadcasts; the host's DropBox refuses two entries at one instant.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        app.sendBroadcast(intent);
        Host.idle();
    }

    /**
     * Each row's requested columns are joined with ':' and the list is sorted, so comparisons
     * ignore the order in which the provider returns rows; columns pkgname and isrogue give, for
     * example, "com.hog:1".
     */
    private List<String> rows(Uri uri, String... cols) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, cols, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < cols.length; i++) {
                    row.append(':').append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        Collections.sort(out);
        return out;
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Notification notification() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Returns the first posted notification, or null when nothing is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    private String dropBoxText() {
        DropBoxManager.Entry e = ((DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE))
                .getNextEntry("power", 0);
        return e == null ? null : e.getText(200);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void boot() {
        // Removing the flag first lets a second boot be detected, since the flag left by an
        // earlier boot would otherwise end the wait at once.
        prefs("appDatabase").edit().remove("savedForbidDatabase").commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The seeding completes after the broadcast returns, so this polls up to 250 pauses for
        // the flag and then asserts that it was set.
        for (int i = 0; i < 250 && !prefs("appDatabase").contains("savedForbidDatabase"); i++) {
            Host.pause();
        }
        assertTrue(prefs("appDatabase").contains("savedForbidDatabase"));
    }

    @Test
    public void bootReappliesModeSetsAlarmAndSeedsTablesOnce() throws Exception {
        for (String pkg : new String[] {"com.android.phone", "com.android.calendar",
                "com.android.quicksearchbox", "com.vendor.tool"}) {
            Host.install(pkg, 1001, true);
        }
        Host.install("com.user.boot", 10010, false);
        Host.install("com.user.plain", 10011, false);
        for (String pkg : new String[] {"com.user.boot", "com.android.phone"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Receiver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_BOOT_COMPLETED), ri);
        }
        // Set to true so the assertion after boot shows that boot resets this choice to false.
        prefs("dialog_choice").edit().putBoolean("DailogUserChoice", true).commit();

        boot();
        // Boot stores mode 1 and schedules the statistic broadcast to repeat every 60 * 60000 ms,
        // one hour.
        assertEquals(1, prefs("save_mode").getInt("save_mode", -1));
        assertEquals(false, prefs("dialog_choice").getBoolean("DailogUserChoice", true));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60 * 60000L, alarm.getIntervalMs());
        assertEquals(STATISTIC, saved(alarm.operation).getAction());
        // This app is a user app with a boot receiver on the host, so it is seeded as one.
        List<String> pro = Arrays.asList("com.android.calendar:2", "com.android.phone:1",
                "com.android.phone:2", "com.huawei.android.hwpowermanager:1", "com.user.boot:1",
                "com.user.plain:1");
        List<String> rogue = Arrays.asList("com.android.quicksearchbox:0:1");
        List<String> forbid =
                Arrays.asList("com.huawei.android.hwpowermanager:1", "com.user.boot:1");
        // com.android.phone is expected under both list types 1 and 2, quicksearchbox only in the
        // rogue table with presetblackapp 1, and com.vendor.tool in no table. Of these packages,
        // exactly the user apps with a boot receiver enter the forbidden table.
        assertEquals(pro, rows(PROTECTED, "package_name", "list_type"));
        assertEquals(rogue, rows(ROGUE, "pkgname", "isrogue", "presetblackapp"));
        assertEquals(forbid, rows(FORBIDDEN, "package_name", "app_type"));

        // A second boot with the tables already seeded must leave every row as it was, with no
        // duplicates.
        boot();
        assertEquals(pro, rows(PROTECTED, "package_name", "list_type"));
        assertEquals(rogue, rows(ROGUE, "pkgname", "isrogue", "presetblackapp"));
        assertEquals(forbid, rows(FORBIDDEN, "package_name", "app_type"));

        // The app's own data cleared, the provider's kept: sqlite_sequence still marks the table.
        app.getContentResolver().delete(FORBIDDEN, null, null);
        prefs("appDatabase").edit().clear().commit();
        boot();
        assertEquals(Collections.emptyList(), rows(FORBIDDEN, "package_name"));
    }

    @Test
    public void statisticsNotifiesAppsAtHighLevelOncePerInterval() {
        // background power = wakelock s * cpu.awake 45 mA; high level 10 * 3600 = 36000 mA s
        Host.runningApp("com.hog", 10020, false, 800);
        Host.runningApp("com.mild", 10021, false, 799);
        // By the figures above, com.hog reaches exactly 36000 mA s and com.mild 799 * 45 = 35955,
        // so only com.hog is named.
        send(new Intent(STATISTIC));
        Notification n = notification();
        assertEquals("High power use",
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Label com.hog", text(n));
        // The statistic path opens PowerConsumeBackgroundActivity on tap, and its delete intent
        // goes to BootBroadcastReceiver with com.hog as pkgName.
        assertEquals(PowerConsumeBackgroundActivity.class.getName(),
                saved(n.contentIntent).getComponent().getClassName());
        Intent deleted = saved(n.deleteIntent);
        assertEquals("huawei.intent.action.NOTIFICATION_DELETED", deleted.getAction());
        assertEquals(BootBroadcastReceiver.class.getName(), deleted.getComponent().getClassName());
        assertEquals("com.hog", deleted.getStringExtra("pkgName"));
        assertEquals(2, n.actions.length);
        assertEquals(ACTION + 1, saved(n.actions[0].actionIntent).getAction());
        assertEquals(ACTION + 2, saved(n.actions[1].actionIntent).getAction());
        assertEquals(Arrays.asList("com.hog:1"), rows(ROGUE, "pkgname", "isrogue"));
        String log = dropBoxText();
        assertTrue(log, log.contains("com.hog") && log.contains("BgPower"));

        nm.cancelAll();
        // Within the same interval, a second statistic run posts nothing, even after the earlier
        // notification was cancelled.
        send(new Intent(STATISTIC));
        assertNull(notification());
        // 800 s * 45 mA = 36000 plus Wi-Fi bytes alone over the last hour on battery: 6e11 at
        // wifi.active 120 / 3600 / 125000 B/s = 1 / 3750000 per byte = 160000, so 196000 mA s,
        // over the dangerous level 50 * 3600
        stats.addBatteryTimesLocked(3_600_000_000L, 3_600_000_000L);
        stats.addTotalTcpBytesLocked(1000, 0);
        Host.netStats().addBytes(10020, NetworkTemplate.MATCH_WIFI, 600_000_000_000L, 0);
        // Crossing the dangerous level posts again inside the interval that blocked the previous
        // run.
        send(new Intent(STATISTIC));
        assertEquals("Label com.hog", text(notification()));
    }

    @Test
    public void wakelockReportNotifiesMarksRogueAndLogs() {
        Host.install("com.waker", 10030, false);
        Notification n = wakelockNotification("com.waker");
        assertEquals("Label com.waker", text(n));
        // The tap intent carries the reported package as pkgName.
        assertEquals("com.waker", saved(n.contentIntent).getStringExtra("pkgName"));
        assertEquals(Arrays.asList("com.waker:1"), rows(ROGUE, "pkgname", "isrogue"));
        String log = dropBoxText();
        assertTrue(log, log.contains("com.waker") && log.contains("Wakelock"));
    }

    private Notification wakelockNotification(String pkg) {
        send(new Intent("huawei.intent.action.PG_FOUND_WASTE_POWER_APP").putExtra("pkgName", pkg));
        return notification();
    }

    @Test
    public void notificationActionsIgnoreStopDeleteAndUnplugCancel() throws Exception {
        // 4000 s * 45 mA = 180000 mA s, five times the 36000 high level, yet once com.hog is
        // ignored the statistic run below posts nothing.
        Host.runningApp("com.hog", 10020, false, 4000);
        Host.install("com.other", 10031, false);
        // actions[0] is ignore: it cancels the notification and sets the rogue row's ignore column
        // to 1.
        wakelockNotification("com.hog").actions[0].actionIntent.send();
        Host.idle();
        assertNull(notification());
        assertEquals(Arrays.asList("com.hog:1"), rows(ROGUE, "pkgname", "ignore"));
        send(new Intent(STATISTIC));
        assertNull(notification());

        // actions[1] is stop: it cancels the notification and broadcasts KILLAPPS with the package
        // list [com.other].
        wakelockNotification("com.other").actions[1].actionIntent.send();
        Host.idle();
        assertNull(notification());
        Intent kill = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.huawei.android.HwPowerManager.KILLAPPS".equals(i.getAction()))
                .findFirst().get();
        assertEquals(Arrays.asList("com.other"), kill.getStringArrayListExtra("packages"));

        // Sending the delete intent, as the system does when the notification is swiped away, also
        // leaves nothing posted.
        wakelockNotification("com.other").deleteIntent.send();
        Host.idle();
        assertNull(notification());

        wakelockNotification("com.other");
        // Unplugging the charger cancels a notification that is showing.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(notification());
    }

    @Test
    public void notificationActionsCancelInFreshProcess() throws Exception {
        Host.install("com.waker", 10030, false);
        Notification n = wakelockNotification("com.waker");
        // The process that posted the notification is gone: a new one has no notifier yet.
        ReflectionHelpers.setStaticField(BootBroadcastReceiver.class, "mUserNotifier", null);
        // The ignore still records the row and the notification still goes away, although the
        // static notifier was cleared.
        n.actions[0].actionIntent.send();
        Host.idle();
        assertEquals(Arrays.asList("com.waker:1"), rows(ROGUE, "pkgname", "ignore"));
        assertNull(notification());

        Host.install("com.other", 10031, false);
        n = wakelockNotification("com.other");
        ReflectionHelpers.setStaticField(BootBroadcastReceiver.class, "mUserNotifier", null);
        n.deleteIntent.send();
        Host.idle();
        assertNull(notification());
    }

    private void deploy(String pkg, boolean notAllowedAutoClear, boolean allowedAutoLunch) {
        send(new Intent("huawei.intent.action.POWER_DEPLOY").putExtra("packageName", pkg)
                .putExtra("notAllowedAutoClear", notAllowedAutoClear)
                .putExtra("allowedAutoLunch", allowedAutoLunch));
    }

    @Test
    public void deployAppliesAutoClearAndAutoLaunch() {
        ContentValues v = new ContentValues();
        v.put("pkgname", "com.dep");
        v.put("clear", 1);
        app.getContentResolver().insert(ROGUE, v);
        deploy("com.dep", true, false);
        // The repeat deploy checks that no duplicate row is added.
        deploy("com.dep", true, false);
        deploy("com.free", false, true);
        // com.dep, with auto-clear not allowed and auto-launch off, gets a single protected row
        // with list type 1, its existing rogue row's clear set to 0, and a forbidden row with app
        // type 1. com.free, which is allowed both, adds no row.
        assertEquals(Arrays.asList("com.dep:1"), rows(PROTECTED, "package_name", "list_type"));
        assertEquals(Arrays.asList("com.dep:0"), rows(ROGUE, "pkgname", "clear"));
        assertEquals(Arrays.asList("com.dep:1"), rows(FORBIDDEN, "package_name", "app_type"));

        // Reversing both flags removes the protected and forbidden rows and restores clear to 1 on
        // the rogue row, which itself stays.
        deploy("com.dep", false, true);
        assertEquals(Collections.emptyList(), rows(PROTECTED, "package_name"));
        assertEquals(Arrays.asList("com.dep:1"), rows(ROGUE, "pkgname", "clear"));
        assertEquals(Collections.emptyList(), rows(FORBIDDEN, "package_name"));
    }
}
