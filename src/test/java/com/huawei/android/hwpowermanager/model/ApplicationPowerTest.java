/*
 * Records wifi running time for three uids and awake time for the battery, then checks the share
 * list that ApplicationPower builds. Each share is in hundredths of a percent, and alpha's tiny
 * share is dropped and counted into Other. A second computerPowerConsumption call on one
 * PowerManagementModel must give the same number of entries.
 */
package com.huawei.android.hwpowermanager.model;

import static org.junit.Assert.assertEquals;

import com.android.internal.os.BatteryStatsImpl;
import com.huawei.android.hwpowermanager.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPowerTest {
    @Test
    public void cutsTinySharesAndShowsTheRestAsOther() {
        BatteryStatsImpl stats = Host.start();
        Host.install("com.example.alpha", 10001, false);
        Host.install("com.example.beta", 10002, false);
        // media uid 1013: 4000 s wifi * 3.0 = 12000; beta: 2999 s * 3.0 = 8997; alpha: 1 s * 3.0 = 3
        stats.getUidStatsLocked(1013).addWifiRunningTimeLocked(4_000_000_000L);
        stats.getUidStatsLocked(10002).addWifiRunningTimeLocked(2_999_000_000L);
        stats.getUidStatsLocked(10001).addWifiRunningTimeLocked(1_000_000L);
        // system (the last entry): 200 s awake without wakelocks * 45 = 9000; total 30000
        stats.addBatteryTimesLocked(300_000_000L, 200_000_000L);

        List<String> rows = new ArrayList<>();
        for (ApplicationModel model : new ApplicationPower(Host.app()).getApplicationInfo()) {
            // Rounding the percentage times 100 keeps two decimals as an integer: 12000 of 30000
            // is 40.00%, shown as 4000.
            rows.add(model.getAppLabel() + " " + Math.round(model.getPercentageInSoftware() * 100));
        }
        // alpha's 0.01% is cut and comes back in "Other": 10000 - 4000 - 3000 - 2999 = 1
        assertEquals(List.of("Media server 4000", "Android OS 3000", "Label com.example.beta 2999",
                "Other 1"), rows);

        // a second pass on the same model starts afresh
        PowerManagementModel model = new PowerManagementModel(Host.app());
        int entries = model.computerPowerConsumption().size();
        // Equal sizes show the second call did not add to the first call's entries.
        assertEquals(entries, model.computerPowerConsumption().size());
    }
}
