/*
 * Robolectric tests of BootApplicationActivity, the screen of switches for apps that receive boot
 * or connectivity broadcasts. setUp installs packages and registers their receivers on the shadow
 * PackageManager. Each test then opens the activity, reads the rows through their ViewHolder tags
 * and clicks switches. After pause and stop, it checks through Host.await which packages the
 * forbidden-apps table holds. A row shown off matches a stored forbidden row, stored with 1 for
 * alpha and beta and 2 for cust.
 */
package com.huawei.android.hwpowermanager;

import static com.huawei.android.hwpowermanager.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Switch;

import com.huawei.android.batteryspriteprovider.BatterySpriteProvider;
import com.huawei.android.hwpowermanager.BootApplicationActivity.ViewHolder;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootApplicationActivityTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    private static final String CUST = "com.example.cust";
    private static final Uri FORBIDDEN = SavingSettingUtil.FORBIDDEN_APPS_URI;

    @Before
    public void setUp() {
        Host.start();
        // On the device this app is a system app outside /data/cust.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(
                Host.app().getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // alpha gets two receivers, yet the tests expect a single alpha row, so the list holds
        // each package once whatever it receives.
        ApplicationInfo alpha = Host.install(ALPHA, 10001, false);
        receiver(Intent.ACTION_BOOT_COMPLETED, alpha);
        receiver(ConnectivityManager.CONNECTIVITY_ACTION, alpha);
        ApplicationInfo cust = Host.install(CUST, 10002, true);
        cust.sourceDir = "/data/cust/app/cust.apk";
        receiver(Intent.ACTION_BOOT_COMPLETED, cust);
    }

    /**
     * Registers app as resolving action, so a PackageManager query for that broadcast returns a
     * receiver named after the package.
     */
    private static void receiver(String action, ApplicationInfo app) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = app.packageName;
        ri.activityInfo.name = app.packageName + ".Receiver";
        ri.activityInfo.applicationInfo = app;
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
    }

    /** The provider as it is when the forbidden apps cannot be read: its first query fails. */
    public static class FailsOnce extends BatterySpriteProvider {
        private boolean mFailed;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Only the first query throws, so the activity's initial read of the forbidden apps
            // fails while every later query reaches the provider's own implementation.
            if (!mFailed) {
                mFailed = true;
                throw new SQLiteException("unreadable");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Returns the visible rows as "label:on" or "label:off" in list order, separated by spaces, so
     * one string compares both order and state.
     */
    private static String switches(BootApplicationActivity activity) {
        ListView list = activity.getListView();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewHolder h = (ViewHolder) list.getChildAt(i).getTag();
            s.append(h.name.getText()).append(h.check.isChecked() ? ":on " : ":off ");
        }
        return s.toString().trim();
    }

    private static Switch rowSwitch(BootApplicationActivity activity, int position) {
        return ((ViewHolder) activity.getListView().getChildAt(position).getTag()).check;
    }

    @Test
    public void listsAndSavesBootApps() {
        ApplicationInfo beta = Host.install(BETA, 10003, false);
        receiver(ConnectivityManager.CONNECTIVITY_ACTION, beta);
        // Neither com.android.phone, though placed under /data/cust like cust, nor com.example.sys
        // is expected among the rows, although both have boot receivers.
        ApplicationInfo phone = Host.install("com.android.phone", 1001, true);
        phone.sourceDir = "/data/cust/app/phone.apk";
        receiver(Intent.ACTION_BOOT_COMPLETED, phone);
        receiver(Intent.ACTION_BOOT_COMPLETED, Host.install("com.example.sys", 1002, true));
        SavingSettingUtil.insertToDB(Host.app(), FORBIDDEN, BETA, 1);

        ActivityController<BootApplicationActivity> controller =
                Robolectric.buildActivity(BootApplicationActivity.class).setup();
        BootApplicationActivity activity = controller.get();
        // beta's stored row shows it off, while alpha and cust have none and show on; the
        // select-all switch is still expected checked with beta off.
        assertEquals("alpha:on cust:on beta:off", switches(activity));
        Switch selectAll = (Switch) activity.findViewById(R.id.selectall_switch);
        assertTrue(selectAll.isChecked());

        rowSwitch(activity, 0).performClick();
        rowSwitch(activity, 2).performClick();
        Host.idle();
        assertEquals("alpha:off cust:on beta:on", switches(activity));
        controller.pause().stop();
        // Clicking the first and third rows forbids alpha and allows beta, so after stop only
        // alpha remains, with value 1.
        await(ALPHA + ":1", FORBIDDEN);
    }

    @Test
    public void unreadForbiddenAppsAreNotDeleted() {
        SavingSettingUtil.insertToDB(Host.app(), FORBIDDEN, ALPHA, 1);
        // Replaces the provider for this authority, so the activity's first query of the table
        // fails.
        Robolectric.setupContentProvider(FailsOnce.class, BatterySpriteProvider.AUTHORITY);
        ActivityController<BootApplicationActivity> controller =
                Robolectric.buildActivity(BootApplicationActivity.class).setup();
        assertEquals("alpha:on cust:on", switches(controller.get()));
        // the user forbids cust; alpha's stored row stays although its switch shows it allowed
        rowSwitch(controller.get(), 1).performClick();
        Host.idle();
        controller.pause().stop();
        await(ALPHA + ":1," + CUST + ":2", FORBIDDEN);
    }

    @Test
    public void selectAllForbidsAndAllows() {
        ActivityController<BootApplicationActivity> controller =
                Robolectric.buildActivity(BootApplicationActivity.class).setup();
        Switch selectAll = (Switch) controller.get().findViewById(R.id.selectall_switch);
        // One click on select-all forbids both apps, storing alpha with 1 and cust with 2.
        selectAll.performClick();
        Host.idle();
        assertEquals("alpha:off cust:off", switches(controller.get()));
        controller.pause().stop();
        await(ALPHA + ":1," + CUST + ":2", FORBIDDEN);

        controller = Robolectric.buildActivity(BootApplicationActivity.class).setup();
        selectAll = (Switch) controller.get().findViewById(R.id.selectall_switch);
        // A new activity reads both apps as forbidden, so select-all starts unchecked; clicking it
        // allows both and the table ends empty.
        assertFalse(selectAll.isChecked());
        selectAll.performClick();
        Host.idle();
        assertEquals("alpha:on cust:on", switches(controller.get()));
        controller.pause().stop();
        await("", FORBIDDEN);
    }
}
