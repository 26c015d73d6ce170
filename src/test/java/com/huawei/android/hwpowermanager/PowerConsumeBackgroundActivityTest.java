/*
 * Tests the background-consumption list. Each test records wakelock, CPU or network usage for
 * running apps in the statistics from Host.start, opens the activity and reads each row as title,
 * indicator text and tick. The tests cover which apps are listed, how the tick follows power use,
 * the rogue table's ignore flag and the user's clicks, and how the Stop apps count tracks the
 * ticks. They also cover the kill broadcast and the ignore reset on stopping, and an app named in
 * the launch intent.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkTemplate;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BatteryStatsImpl;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerConsumeBackgroundActivityTest {
    /**
     * The statistics returned by Host.start, into which each test records usage per uid.
     */
    private BatteryStatsImpl mStats;

    @Before
    public void setUp() {
        mStats = Host.start();
    }

    /**
     * Writes a rogue-table row whose ignore value ignoreOf reads later. In these tests, ignore 1
     * leaves an app unticked even when its power use would tick it.
     */
    private static void rogue(String pkg, int ignore) {
        ContentValues values = new ContentValues();
        values.put("pkgname", pkg);
        values.put("ignore", ignore);
        Host.app().getContentResolver().insert(SavingSettingUtil.ROGUE_APPS_URI, values);
    }

    /**
     * Reads ignore from the first matching rogue row, so the package must already have a row.
     */
    private static int ignoreOf(String pkg) {
        try (Cursor c = Host.app().getContentResolver().query(SavingSettingUtil.ROGUE_APPS_URI,
                new String[] {"ignore"}, "pkgname = ?", new String[] {pkg}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.background_consume_listview);
    }

    /**
     * row is the on-screen child index, which in these tests matches the list order.
     */
    private static CheckBox box(Activity activity, int row) {
        return (CheckBox) list(activity).getChildAt(row).findViewById(R.id.app_active);
    }

    // "title|indicator|ticked" per row
    private static List<String> rows(Activity activity) {
        // The title is the short app name, such as "heavy". An empty indicator gives two bars in a
        // row, as in "mid||false".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View row = list(activity).getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.consume_level_description)).getText() + "|"
                    + box(activity, i).isChecked());
        }
        return rows;
    }

    /**
     * Menu.FIRST is the stop item, and its title carries the number of ticked rows.
     */
    private static String stopTitle(Activity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST).getTitle().toString();
    }

    /**
     * Keeps the last matching broadcast, so only the newest package list is checked, and returns
     * null when none was sent.
     */
    private static Intent killIntent() {
        Intent kill = null;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.huawei.android.HwPowerManager.KILLAPPS".equals(sent.getAction())) {
                kill = sent;
            }
        }
        return kill;
    }

    /**
     * Building with an intent lets a test pass extras such as pkgName. The idle runs what loading
     * posted to the main thread.
     */
    private static PowerConsumeBackgroundActivity open(Intent intent) {
        PowerConsumeBackgroundActivity activity = Robolectric.buildActivity(
                PowerConsumeBackgroundActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    @Test
    public void listsTicksAndStopsTickedApps() {
        // heavy: background cpu (5000 - 1000 fg) * 10 ms * 95 (lowest step) = 3800, plus 720 s
        // * 45 = 32400: 36200, over 10 * 3600; mid: 100 s * 45 = 4500, over the show level 3600
        Host.runningApp("com.example.heavy", 10011, false, 720);
        // addCpuTimeLocked(4000, 1000) gives 5000 CPU time, of which 1000 is foreground. That
        // leaves the 4000 of background time priced above.
        BatteryStatsImpl.Uid.Proc proc = mStats.getUidStatsLocked(10011).getProcessStatsLocked("heavy");
        proc.addCpuTimeLocked(4000, 1000);
        proc.addForegroundTimeLocked(1000);
        Host.runningApp("com.example.mid", 10012, false, 100);
        rogue("com.example.mid", 1);
        // net, network bytes alone over the last hour on battery, all priced at the Wi-Fi cost
        // since the battery statistics saw no mobile bytes: wifi.active 120 / 3600 / 125000 B/s
        // = 1 / 3750000 per byte; mobile 9e9 bytes = 2400 plus Wi-Fi 6e9 bytes = 1600: 4000
        mStats.addBatteryTimesLocked(3_600_000_000L, 3_600_000_000L);
        mStats.addTotalTcpBytesLocked(1000, 0);
        Host.runningApp("com.example.net", 10013, false, 0);
        // Mobile 6e9 + 3e9 = 9e9 bytes and Wi-Fi 4e9 + 2e9 = 6e9 bytes give 2400 + 1600 = 4000.
        // That is over 3600, so net is listed, but under 36000, so it is not ticked.
        Host.netStats().addBytes(10013, NetworkTemplate.MATCH_MOBILE, 6_000_000_000L, 3_000_000_000L);
        Host.netStats().addBytes(10013, NetworkTemplate.MATCH_WIFI, 4_000_000_000L, 2_000_000_000L);

        PowerConsumeBackgroundActivity activity = open(new Intent());
        // Only heavy passes 36000 and gets the indicator and a tick. mid is left unticked by both
        // its low use and its ignore flag.
        assertEquals(List.of("heavy|High power use|true", "mid||false", "net||false"), rows(activity));
        assertEquals("Stop apps (1)", stopTitle(activity));
        // Each click flips one tick and the menu count follows: ticking mid gives 2, and unticking
        // heavy brings it back to 1.
        box(activity, 1).performClick();
        assertEquals("Stop apps (2)", stopTitle(activity));
        box(activity, 0).performClick();
        assertEquals("Stop apps (1)", stopTitle(activity));

        shadowOf(activity).clickMenuItem(Menu.FIRST);
        Host.idle();
        // Only the ticked mid is in the packages extra, and stopping it resets its ignore flag
        // from 1 to 0.
        assertEquals(List.of("com.example.mid"), killIntent().getStringArrayListExtra("packages"));
        assertEquals(0, ignoreOf("com.example.mid"));
        assertEquals("1 apps stopped", ShadowToast.getTextOfLatestToast());
        // the rebuild keeps heavy unticked, as the user left it
        assertEquals(List.of("heavy|High power use|false", "mid||false", "net||false"),
                rows(activity));
    }

    @Test
    public void tickFollowsPowerThenIgnoreThenTheUser() {
        // both 900 s * 45 = 40500, over 36000
        Host.runningApp("com.example.one", 10021, false, 900);
        Host.runningApp("com.example.two", 10022, false, 900);
        rogue("com.example.two", 1);
        ActivityController<PowerConsumeBackgroundActivity> controller = Robolectric.buildActivity(
                PowerConsumeBackgroundActivity.class, new Intent()).setup();
        Host.idle();
        PowerConsumeBackgroundActivity activity = controller.get();
        assertEquals(List.of("one|High power use|true", "two|High power use|false"), rows(activity));

        box(activity, 0).performClick();
        box(activity, 1).performClick();
        // Pausing and resuming rebuilds the list. The user's flips win over both power use and the
        // ignore flag.
        controller.pause().resume();
        Host.idle();
        assertEquals(List.of("one|High power use|false", "two|High power use|true"), rows(activity));
    }

    @Test
    public void hidesLowSystemAndOwnApps() {
        // mid's 100 s * 45 = 4500 is over the 3600 show level, so it is the one row expected at
        // the end.
        Host.runningApp("com.example.mid", 10031, false, 100);
        // low: background cpu (4000 - 250 fg) * 10 ms * 95 = 3562.5, under 3600
        Host.runningApp("com.example.low", 10032, false, 0);
        BatteryStatsImpl.Uid.Proc proc = mStats.getUidStatsLocked(10032).getProcessStatsLocked("low");
        proc.addCpuTimeLocked(3000, 1000);
        proc.addForegroundTimeLocked(250);
        // a system app and this app, both 900 s * 45 = 40500
        Host.runningApp("com.example.sys", 10033, true, 900);
        int ownUid = Host.app().getApplicationInfo().uid;
        mStats.getUidStatsLocked(ownUid).addWakeTimeLocked("w", 900_000_000L);
        Host.running(Host.app().getPackageName());

        PowerConsumeBackgroundActivity activity = open(new Intent());
        assertEquals(List.of("mid||false"), rows(activity));
    }

    @Test
    public void notifiedAppIsTickedOnTop() {
        Host.runningApp("com.example.mid", 10041, false, 100);
        // low: 79 s * 45 = 3555, under 3600, so the scan leaves it out
        Host.runningApp("com.example.low", 10042, false, 79);

        // Naming low in pkgName lists it first, ticked and with the indicator, although its 3555
        // alone would keep it out.
        PowerConsumeBackgroundActivity activity = open(new Intent().putExtra("pkgName", "com.example.low"));
        assertEquals(List.of("low|High power use|true", "mid||false"), rows(activity));
        assertEquals("Stop apps (1)", stopTitle(activity));
    }
}
