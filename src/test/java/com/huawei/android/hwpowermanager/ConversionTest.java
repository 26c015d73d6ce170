/*
 * Checks the remaining-time text that doubleToHoursAndMins builds from capacity in mAh, battery
 * level and current in mA, with minutes truncated rather than rounded.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;

import com.huawei.android.hwpowermanager.util.Conversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    @Test
    public void remainingTimeText() {
        // The cases count level minus 2 as the usable percent, so level 2 leaves 0% and gives
        // 00:00.
        assertEquals("00:00", Conversion.doubleToHoursAndMins(2000, 2, 100));
        // 1% of 2000 mAh at 10 mA = 2 h
        assertEquals("02:00", Conversion.doubleToHoursAndMins(2000, 3, 10));
        // 48% of 2000 / 500 = 1.92 h = 1 h 55.2 min
        assertEquals("01:55", Conversion.doubleToHoursAndMins(2000, 50, 500));
        // 960 / 595 = 1.613 h = 1 h 36.8 min, truncated
        assertEquals("01:36", Conversion.doubleToHoursAndMins(2000, 50, 595));
        // 960 / 880 = 1.091 h = 1 h 5.45 min
        assertEquals("01:05", Conversion.doubleToHoursAndMins(2000, 50, 880));
        // 50% of 2000 / 100 = 10 h; 98% of 2000 / 10 = 196 h
        assertEquals("10:00", Conversion.doubleToHoursAndMins(2000, 52, 100));
        // The hour field is zero-padded to two digits but not capped, so 196 h prints in full.
        assertEquals("196:00", Conversion.doubleToHoursAndMins(2000, 100, 10));
    }
}
