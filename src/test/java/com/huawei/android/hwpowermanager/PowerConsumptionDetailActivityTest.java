/*
 * Checks the per-app consumption list. Usage for two apps and the system is recorded in the
 * statistics from Host.start, then the activity is opened. Each row shows a label and a share of
 * the 10000 total, highest first. Clicking a row opens the system app details screen for that
 * package.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BatteryStatsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerConsumptionDetailActivityTest {
    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.soft_title_textview)).getText() + " "
                + ((TextView) row.findViewById(R.id.soft_content_textview)).getText();
    }

    @Test
    public void listsSharesAndOpensAppDetails() {
        BatteryStatsImpl stats = Host.start();
        Host.install("com.example.alpha", 10001, false);
        Host.install("com.example.beta", 10002, false);
        // alpha: 4000 ms cpu split 1:0:3 over the steps = 4000 * (0.25 * 95 + 0.75 * 230) / 1000
        // = 785, plus a 10 s wakelock * 45 = 450: 1235
        BatteryStatsImpl.Uid.Proc proc = stats.getUidStatsLocked(10001).getProcessStatsLocked("com.example.alpha");
        // addCpuTimeLocked(300, 100) gives 400 units, the 4000 ms above at 10 ms each. Steps 0 and
        // 2 get 100 and 300, which is the 1:0:3 split.
        proc.addCpuTimeLocked(300, 100);
        proc.addTimeAtCpuSpeedStepLocked(0, 100);
        proc.addTimeAtCpuSpeedStepLocked(2, 300);
        stats.getUidStatsLocked(10001).addWakeTimeLocked("sync", 10_000_000L);
        // beta: wifi on 505 s * 3.0 = 1515, GPS 50 s * 55 = 2750: 4265
        stats.getUidStatsLocked(10002).addWifiRunningTimeLocked(505_000_000L);
        // Sensor -10000 is the one priced as GPS in the comment above.
        stats.getUidStatsLocked(10002).addSensorTimeLocked(-10000, 50_000_000L);
        // system: uptime 110 s - 10 s of app wakelocks = 100 s * 45 = 4500; total 10000
        stats.addBatteryTimesLocked(200_000_000L, 110_000_000L);
        // the radio was up but moved no mobile bytes, while Wi-Fi did: no app sent bytes, so the
        // shares stay as they are
        stats.addRadioDataUptimeLocked(40_000_000L);
        stats.addTotalTcpBytesLocked(1000, 0);

        PowerConsumptionDetailActivity activity = Robolectric.setupActivity(PowerConsumptionDetailActivity.class);
        Host.idle();
        ListView list = (ListView) activity.findViewById(R.id.software_consume_listview);
        assertEquals(3, list.getAdapter().getCount());
        // Each share is usage over 10000: 4500 gives 45.00%, 4265 gives 42.65% and 1235 gives
        // 12.35%. The rows are ordered highest first.
        assertEquals("Android OS 45.00%", row(list, 0));
        assertEquals("Label com.example.beta 42.65%", row(list, 1));
        assertEquals("Label com.example.alpha 12.35%", row(list, 2));

        // Clicking alpha's row sends the app details action with a package: URI naming alpha.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:com.example.alpha", started.getDataString());
    }
}
