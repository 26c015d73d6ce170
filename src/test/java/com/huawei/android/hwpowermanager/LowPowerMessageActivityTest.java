/*
 * Checks the low-battery prompt in one test. The negative answer is tried first, so the checks
 * after OK see only what OK did. The negative answer keeps the current mode and sends nothing. OK
 * switches to mode 2, stores the previous mode as last_save_mode in the save_mode preferences, and
 * broadcasts the low-battery action.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hwpowermanager.model.ChangeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LowPowerMessageActivityTest {
    private static final String LOW_BATTERY = "com.huawei.power.low.battery";

    private LowPowerMessageActivity answer(int button) {
        // Each call launches a fresh activity and presses one button of the dialog it shows.
        LowPowerMessageActivity activity = Robolectric.setupActivity(LowPowerMessageActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
        return activity;
    }

    /**
     * Scans every recorded broadcast, since the low-battery intent may be neither the first nor
     * the last one.
     */
    private boolean lowBatterySent() {
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (LOW_BATTERY.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void okSwitchesToSuperModeAndKeepsOldOne() {
        ChangeMode mode = ChangeMode.getInstance(Host.app());
        SharedPreferences prefs = Host.app().getSharedPreferences("save_mode", Context.MODE_PRIVATE);
        // Starting from mode 0 makes the saved previous mode different from the new mode 2, so the
        // two can be told apart.
        mode.change(0);

        assertTrue(answer(AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertEquals(0, mode.readSaveMode());
        assertFalse(prefs.contains("last_save_mode"));
        assertFalse(lowBatterySent());

        assertTrue(answer(AlertDialog.BUTTON_POSITIVE).isFinishing());
        assertEquals(2, mode.readSaveMode());
        // The -1 default makes a missing key fail the check instead of passing as 0.
        assertEquals(0, prefs.getInt("last_save_mode", -1));
        assertTrue(lowBatterySent());
    }
}
