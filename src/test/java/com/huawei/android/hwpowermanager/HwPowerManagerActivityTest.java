package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwPowerManagerActivityTest {
    @Before
    public void setUp() {
        Host.start();
    }

    private String text(HwPowerManagerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLevelAndRemainingTimes() {
        Host.battery(50, 0);
        HwPowerManagerActivity activity = Robolectric.setupActivity(HwPowerManagerActivity.class);
        Host.idle();
        assertEquals("50%", text(activity, R.id.bettary_charge_textview));
        // smart mode: 2000 mAh * 0.48 / (3.2 + 3.5 + 340 * 0.2 + 40 * 0.7642) = 9.12 h
        assertEquals("09", text(activity, R.id.enduration_time_hour_textview));
        assertEquals("07", text(activity, R.id.enduration_time_minute_textview));
    }
}
