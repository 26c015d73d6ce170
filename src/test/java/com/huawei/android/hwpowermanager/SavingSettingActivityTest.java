/*
 * Tests the protected-apps screen against the provider's protectedapps table, read through
 * Host.rows as sorted "package:list_type" pairs. setUp installs the apps the tests share and flags
 * this app as a system app. Each test opens the activity, waits for row labels filled off the main
 * thread, and flips row switches or select-all. It then checks both the switches and the table.
 * The last test calls ApplicationInfoLoader directly to check that a second load replaces a first
 * one still waiting.
 */
package com.huawei.android.hwpowermanager;

import static com.huawei.android.hwpowermanager.Host.await;
import static com.huawei.android.hwpowermanager.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.huawei.android.hwpowermanager.SavingSettingActivity.ViewHolder;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavingSettingActivityTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    private static final String PHONE = "com.android.phone";
    private static final String CALENDAR = "com.android.calendar";
    private static final Uri PROTECTED = SavingSettingUtil.PROTECTED_APPS_URI;

    @Before
    public void setUp() {
        Host.start();
        // On the device this app is a system app, outside the white list.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(
                Host.app().getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // alpha gets the label "Alpha", which the tests expect on its row once loading is done.
        Host.install(ALPHA, 10001, false).nonLocalizedLabel = "Alpha";
        Host.install(CALENDAR, 10003, true);
        // A second system app outside the white list, which never shows up among the rows.
        Host.install("com.example.other", 10004, true);
    }

    /**
     * Matches rows by the packgeName in each row's ViewHolder tag rather than by position, and
     * fails the test if the package is not on screen.
     */
    private static View row(SavingSettingActivity activity, String pkg) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (pkg.equals(((ViewHolder) list.getChildAt(i).getTag()).packgeName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    private static ViewHolder holder(SavingSettingActivity activity, String pkg) {
        return (ViewHolder) row(activity, pkg).getTag();
    }

    private static Switch selectAll(SavingSettingActivity activity) {
        return (Switch) activity.findViewById(R.id.selectall_switch);
    }

    @Test
    public void listsSeedsAndSaves() {
        Host.install(BETA, 10002, false);
        Host.install(PHONE, 1001, true);
        // BETA's rogue row is what makes its message view visible while alpha's stays hidden.
        Host.rogue(BETA);

        // On a first run the table is seeded: phone gets list_type 1 and 2, calendar only 2, and
        // the user apps alpha and beta 1. This app and com.example.other get no row.
        SavingSettingActivity activity = Robolectric.setupActivity(SavingSettingActivity.class);
        // white list: phone check="true", calendar check="false"; user apps are protected
        assertEquals(CALENDAR + ":2," + PHONE + ":1," + PHONE + ":2," + ALPHA + ":1," + BETA + ":1",
                rows(PROTECTED));
        // Four rows, for alpha, beta, phone and calendar.
        assertEquals(4, activity.getListView().getCount());
        // Labels are filled off the main thread, so this polls up to 250 pauses of 20 ms, about 5
        // s, until alpha's row is visible.
        for (int i = 0; i < 250 && row(activity, ALPHA).getVisibility() != View.VISIBLE; i++) {
            Host.pause();
        }
        assertEquals(View.VISIBLE, row(activity, ALPHA).getVisibility());
        assertEquals("Alpha", holder(activity, ALPHA).name.getText().toString());
        assertEquals(View.VISIBLE, holder(activity, BETA).message.getVisibility());
        assertEquals(View.GONE, holder(activity, ALPHA).message.getVisibility());
        assertTrue(holder(activity, ALPHA).whitelistSwitch.isChecked());
        assertFalse(holder(activity, CALENDAR).whitelistSwitch.isChecked());
        assertTrue(selectAll(activity).isChecked());

        // Switching alpha off removes its list_type 1 row at once and leaves the others.
        holder(activity, ALPHA).whitelistSwitch.performClick();
        Host.idle();
        assertEquals(CALENDAR + ":2," + PHONE + ":1," + PHONE + ":2," + BETA + ":1", rows(PROTECTED));
        assertTrue(selectAll(activity).isChecked());

        // Turning select-all off clears every switch, phone's too, and turning it back on checks
        // calendar as well.
        selectAll(activity).performClick();
        Host.idle();
        for (String pkg : new String[] {ALPHA, BETA, PHONE, CALENDAR}) {
            assertFalse(holder(activity, pkg).whitelistSwitch.isChecked());
        }
        selectAll(activity).performClick();
        Host.idle();
        assertTrue(holder(activity, CALENDAR).whitelistSwitch.isChecked());
        // Leaving the screen writes the switches back from another thread, so await polls until
        // calendar also has list_type 1.
        activity.onBackPressed();
        await(CALENDAR + ":1," + CALENDAR + ":2," + PHONE + ":1," + PHONE + ":2," + ALPHA + ":1,"
                + BETA + ":1", PROTECTED);
    }

    @Test
    public void selectAllFollowsTheRows() {
        // a later run: the table is seeded and says which apps are protected
        Host.app().getSharedPreferences("appDatabase", 0).edit()
                .putString("savedDatabase", "saved").commit();
        SavingSettingUtil.insertToSmartProviderDB(Host.app(), PROTECTED, CALENDAR, 1);
        SavingSettingActivity activity = Robolectric.setupActivity(SavingSettingActivity.class);
        assertTrue(holder(activity, CALENDAR).whitelistSwitch.isChecked());
        assertFalse(holder(activity, ALPHA).whitelistSwitch.isChecked());
        assertTrue(selectAll(activity).isChecked());

        // expected[i] is the select-all state after flipping flips[i]. The package name is the
        // assertion message, so a failure shows which flip broke.
        boolean[] expected = {false, false, true, true};
        String[] flips = {CALENDAR, ALPHA, CALENDAR, ALPHA};
        for (int i = 0; i < flips.length; i++) {
            holder(activity, flips[i]).whitelistSwitch.performClick();
            Host.idle();
            assertEquals(flips[i], expected[i], selectAll(activity).isChecked());
        }
        // Calendar was switched off and on and alpha on and off, so the table ends as it began.
        assertEquals(CALENDAR + ":1", rows(PROTECTED));
    }

    @Test
    public void aRestartedLoaderFillsTheRows() throws Exception {
        SavingSettingActivity activity = Robolectric.setupActivity(SavingSettingActivity.class);
        for (int i = 0; i < 250 && row(activity, ALPHA).getVisibility() != View.VISIBLE; i++) {
            Host.pause();
        }
        // Blanking alpha's name lets the wait below tell when the second load has filled it again.
        holder(activity, ALPHA).name.setText("");

        ApplicationInfoLoader loader = new ApplicationInfoLoader(Host.app(), activity);
        loader.loadInBackground();
        // Ten 20 ms pauses give whatever the first load started time to run before the second load
        // begins.
        for (int i = 0; i < 10; i++) {
            Host.pause();
        }
        // the first loader now waits for an item; loading again replaces it
        loader.loadInBackground();
        ApplicationInfo alpha = Host.app().getPackageManager().getApplicationInfo(ALPHA, 0);
        // Items are handed to the loader directly: alpha's item first, then the item from
        // getEmptyListItem.
        loader.putWaitingObject(new SavingSettingActivity.ListItem(alpha, null, null, ALPHA, true));
        loader.putWaitingObject(SavingSettingActivity.ListItem.getEmptyListItem());
        // Polls up to 250 pauses until alpha's name is no longer empty.
        for (int i = 0; i < 250 && holder(activity, ALPHA).name.getText().length() == 0; i++) {
            Host.pause();
        }
        assertEquals("Alpha", holder(activity, ALPHA).name.getText().toString());
    }
}
