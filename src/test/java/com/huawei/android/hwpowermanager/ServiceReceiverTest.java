/*
 * Checks how the app's package receivers update the PROTECTED, ROGUE and FORBIDDEN app tables when
 * packages are added, removed or replaced. setUp starts the host and registers every receiver the
 * package manager resolves for a package-added intent, each with its full resolved filter. It then
 * installs USER (uid 10001, flag false) and SYS (uid 10002, flag true) and calls rogue(USER). Each
 * test sends broadcasts through send and reads table rows as comma-joined "package:flag" strings.
 * It waits with await for the last expected write before asserting the rest.
 */
package com.huawei.android.hwpowermanager;

import static com.huawei.android.hwpowermanager.Host.await;
import static com.huawei.android.hwpowermanager.Host.rogue;
import static com.huawei.android.hwpowermanager.Host.rows;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {
    private static final String USER = "com.example.user";
    private static final String SYS = "com.example.sys";
    private static final Uri PROTECTED = SavingSettingUtil.PROTECTED_APPS_URI;
    private static final Uri ROGUE = SavingSettingUtil.ROGUE_APPS_URI;
    private static final Uri FORBIDDEN = SavingSettingUtil.FORBIDDEN_APPS_URI;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Robolectric registers manifest receivers by their actions alone, so no "package:" intent
        // reaches them: register the receiver with the manifest's whole filter, as the platform does.
        Intent probe = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"));
        for (ResolveInfo ri : Host.app().getPackageManager().queryBroadcastReceivers(probe,
                PackageManager.GET_RESOLVED_FILTER)) {
            // Each receiver class is built by reflection, so it needs an accessible no-argument
            // constructor; without one, setUp fails with an exception.
            Host.app().registerReceiver((BroadcastReceiver) Class.forName(ri.activityInfo.name)
                    .getDeclaredConstructor().newInstance(), ri.filter);
        }
        Host.install(USER, 10001, false);
        Host.install(SYS, 10002, true);
        rogue(USER);
    }

    private static void send(String action, String pkg, boolean replacing) {
        // EXTRA_REPLACING is always put, so false is sent explicitly too, and the package travels
        // in the package: scheme that the registered filters match.
        Host.app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        Host.idle();
    }

    @Test
    public void addedAndRemovedPackages() {
        send(Intent.ACTION_PACKAGE_ADDED, SYS, false);
        send(Intent.ACTION_PACKAGE_ADDED, USER, false);
        // the forbidden row is the last write of the last message: the others are done by then
        await(USER + ":1", FORBIDDEN);
        assertEquals(SYS + ":1," + USER + ":1", rows(PROTECTED));
        assertEquals(USER + ":0", rows(ROGUE));

        // Clearing the rogue table and calling rogue(USER) again puts the rogue row back where
        // setUp left it. That is USER:1, as replacingIsIgnored shows, so the 0 awaited below comes
        // from the removal.
        Host.app().getContentResolver().delete(ROGUE, null, null);
        rogue(USER);
        send(Intent.ACTION_PACKAGE_REMOVED, USER, false);
        // No forbidden write ends a removal, so each table is awaited for its own expected state.
        await(SYS + ":1", PROTECTED);
        await(USER + ":0", ROGUE);
    }

    @Test
    public void replacingIsIgnored() {
        send(Intent.ACTION_PACKAGE_ADDED, SYS, false);
        // Both of these carry EXTRA_REPLACING true and so must change nothing: SYS keeps its
        // protected row, and USER gets no protected row and keeps setUp's USER:1 rogue row.
        send(Intent.ACTION_PACKAGE_REMOVED, SYS, true);
        send(Intent.ACTION_PACKAGE_ADDED, USER, true);
        // handled after anything the two above could have queued
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.late", false);
        await("com.example.late:1", FORBIDDEN);
        assertEquals("com.example.late:1," + SYS + ":1", rows(PROTECTED));
        assertEquals(USER + ":1", rows(ROGUE));
    }
}
