/*
 * Drives the main power screen through Host and reads the views it renders. setUp runs Host.start,
 * so each test begins with radios off, full brightness and the statistics services registered. A
 * test may change the radios or settings, then start sends the battery broadcast and launches the
 * activity. It checks the level and remaining-time text, the longer drain with radios on, the
 * charging layout and battery dialog, the buttons that open other screens, mode switching behind a
 * confirmation, and the clean-up toast.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.huawei.android.hwpowermanager.model.ChangeMode;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HwPowerManagerActivityTest {
    @Before
    public void setUp() {
        Host.start();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String summary(HwPowerManagerActivity activity, int row) {
        // Searches inside the given row view, so the summary of that one mode row is read even
        // though every row uses the same child id.
        return text(activity.findViewById(row).findViewById(R.id.mode_summary_textview));
    }

    private HwPowerManagerActivity start(int level, int plugged) {
        // The sticky battery broadcast goes out before the launch, so level and plug state are
        // already there when the activity starts.
        Host.battery(level, plugged);
        HwPowerManagerActivity activity = Robolectric.setupActivity(HwPowerManagerActivity.class);
        // Idling after creation runs work posted during startup before any view is read.
        Host.idle();
        return activity;
    }

    private String time(HwPowerManagerActivity activity) {
        // Joins the hour and minute views with a colon, so "09" and "07" give "09:07".
        return text(activity.findViewById(R.id.enduration_time_hour_textview)) + ":"
                + text(activity.findViewById(R.id.enduration_time_minute_textview));
    }

    @Test
    public void showsLevelAndRemainingTimes() {
        HwPowerManagerActivity activity = start(50, 0);
        assertEquals("50%", text(activity.findViewById(R.id.bettary_charge_textview)));
        // smart mode: 2000 mAh * 0.48 / (3.2 + 3.5 + 340 * 0.2 + 40 * 0.7642) = 9.12 h
        assertEquals("09:07", time(activity));
        // 960 / (74.7 + 60 * 0.7642 = 120.552) = 7.963 h; 960 / 105.268 = 9.120 h;
        // 960 / (74.7 + 10 * 0.7642 = 82.342) = 11.659 h
        assertEquals("7 h 57 min", summary(activity, R.id.mode_list_item_normal));
        // Fractions of a minute are cut, not rounded. 7.963 h is 7 h 57.78 min and shows as 57,
        // 9.120 h is 9 h 7.2 min and shows as 7, and 11.659 h is 11 h 39.54 min and shows as 39.
        assertEquals("9 h 7 min", summary(activity, R.id.mode_list_item_smart));
        assertEquals("11 h 39 min", summary(activity, R.id.mode_list_item_super));
    }

    @Test
    public void radiosAndBrightnessShortenRemainingTime() {
        Context app = Host.app();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Mobile data is read from Settings.Global under mobile_data, and 1 adds the 185 mA data
        // cost to the sum below.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        // Brightness 51 of 255 scales the 260 mA screen part to 52 mA, so the screen costs 80 + 52
        // = 132 mA before the 0.2 factor. The result, 3.115 h, is 3 h 6.9 min and shows as
        // "03:06".
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // wifi 3 + bt 1.5 + gps 55 + data 185 + (80 + 260 * 51 / 255) * 0.2 + 3.2 + 3.5
        // + 40 * 0.7642 = 308.168 mA; 960 / 308.168 = 3.115 h
        assertEquals("03:06", time(start(50, 0)));
    }

    @Test
    public void chargingStateAndBatteryInfoDialog() {
        // plugged = 1 means charging, so the charging text replaces both the level text and the
        // remaining-time block.
        HwPowerManagerActivity activity = start(50, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enduration_charging_textview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bettary_charge_textview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.enduration_time_linearlayout).getVisibility());

        // The dialog reads the sticky broadcast that Host.battery sent. Voltage 3800 divided by
        // 1000 gives 3.80 V, and temperature 300 divided by 10 gives 30.0 °C.
        activity.findViewById(R.id.bettary_charge_green_processbar).performClick();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voltage: 3.80 V", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Temperature: 30.0 °C", dialog.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void startButtonsOpenTheirScreens() {
        HwPowerManagerActivity activity = start(50, 0);
        // ids and targets are parallel arrays: the button at index i must open the activity at
        // index i.
        int[] ids = {R.id.time_left, R.id.consumption_info, R.id.bkgd_apps_setting,
                R.id.svae_power_setting, R.id.boot_manager_setting};
        Class<?>[] targets = {PowerSavingModeActivity.class, PowerConsumptionDetailActivity.class,
                PowerConsumeBackgroundActivity.class, SavingSettingActivity.class,
                BootApplicationActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // getNextStartedActivity takes one intent off the queue for each click, so each
            // assertion sees only what that button started.
            activity.findViewById(ids[i]).performClick();
            assertEquals(targets[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void switchesModeAfterConfirm() {
        HwPowerManagerActivity activity = start(50, 0);
        // Choosing a mode row only opens a confirmation dialog. The mode is stored only after the
        // positive button is pressed.
        activity.findViewById(R.id.mode_list_item_normal).performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // 0 is the normal mode, so the estimate falls to the normal-mode figure.
        assertEquals(0, ChangeMode.getInstance(activity).readSaveMode());
        // normal mode: 960 / 120.552 = 7.963 h
        assertEquals("07:57", time(activity));

        activity.findViewById(R.id.mode_list_item_super).performClick();
        Host.idle();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the super-mode dialog must leave both the stored mode and the shown time as
        // they were.
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(0, ChangeMode.getInstance(activity).readSaveMode());
        assertEquals("07:57", time(activity));

        activity.findViewById(R.id.mode_list_item_normal).performClick();
        Host.idle();
        // Clicking the normal row while normal is already the mode opens no dialog, so the latest
        // dialog is still the cancelled one.
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cleanUpToastsCleanedCount() {
        Context app = Host.app();
        ContentValues row = new ContentValues();
        row.put("package_name", "com.example.kept");
        // list_type 1 puts com.example.kept in the protected table. Of the four processes below,
        // this app's own and kept are left alone, so the toast counts the other two.
        row.put("list_type", 1);
        app.getContentResolver().insert(
                Uri.parse("content://com.huawei.android.batteryspriteprovider/protectedapps"), row);
        String[] pkgs = {app.getPackageName(), "com.example.kept", "com.example.a", "com.example.b"};
        ActivityManager.RunningAppProcessInfo[] procs = new ActivityManager.RunningAppProcessInfo[4];
        for (int i = 0; i < 4; i++) {
            procs[i] = new ActivityManager.RunningAppProcessInfo(pkgs[i], 100 + i, new String[] {pkgs[i]});
        }
        // This replaces the process list directly rather than using Host.running, so only these
        // four processes exist.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(procs));

        HwPowerManagerActivity activity = start(50, 0);
        activity.findViewById(R.id.power_saving_button).performClick();
        Host.idle();
        assertEquals("2 apps cleaned", ShadowToast.getTextOfLatestToast());
    }
}
