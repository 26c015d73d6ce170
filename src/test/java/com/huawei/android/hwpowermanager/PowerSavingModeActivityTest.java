/*
 * Checks the scene list in mode 2 at 70% battery. Each row's time is 1360 mAh divided by that
 * scene's current, with any fraction of a minute dropped.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.huawei.android.hwpowermanager.model.ChangeMode;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSavingModeActivityTest {
    @Test
    public void showsRemainingTimePerScene() {
        Host.start();
        // Mode 2 adds its 10 mA base to every scene. It is set before launch so the list is built
        // with it.
        ChangeMode.getInstance(Host.app()).change(2);
        Host.battery(70, 0);
        PowerSavingModeActivity activity = Robolectric.setupActivity(PowerSavingModeActivity.class);
        Host.idle();
        ListView list = (ListView) activity.findViewById(R.id.scene_consume_listview);
        // 2000 mAh * 0.68 = 1360 mAh; super base 10, screen 80 + 260 = 340 mA; costs:
        // call 185 + 10 = 195 -> 6.974 h; internet 120 + 340 + 10 = 470 -> 2.894 h;
        // video 65 + 150 + 340 + 10 = 565 -> 2.407 h; reading 150 + 340 + 10 = 500 -> 2.72 h;
        // music 95 + 30 + 10 = 135 -> 10.074 h
        String[][] rows = {{"Calling", "6 h 58 min"}, {"Browsing the web", "2 h 53 min"},
                {"Watching videos", "2 h 24 min"}, {"Reading", "2 h 43 min"},
                {"Playing music", "10 h 4 min"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            // Adapter items are maps with the keys ItemTitle and ItemText. For calling, 6.974 h is
            // 6 h 58.44 min, shown as 58 min.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            assertEquals(rows[i][0], row.get("ItemTitle"));
            assertEquals(rows[i][1], row.get("ItemText"));
        }
    }
}
