/*
 * Checks the clean-up prompt across two launches in one test, so the choice made in the first
 * launch is still stored when the second starts. Confirming with the checkbox ticked must
 * broadcast the delayed clean-up action and finish the activity. The second launch must then show
 * no dialog, broadcast again and finish.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    @Test
    public void okBroadcastsDelayedCleanUpAndRemembersDontAsk() {
        DialogActivity activity = Robolectric.setupActivity(DialogActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the broadcast is recorded before
        // it is read.
        Host.idle();
        assertEquals("huawei.intent.action.SMART_POWER_CLEAR_APPS_ACTION_DELAY",
                shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());

        // the remembered OK: no dialog, the clean-up is broadcast again and the activity finishes
        DialogActivity again = Robolectric.setupActivity(DialogActivity.class);
        // The latest dialog is still the first one, which proves the second launch built no new
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, shadowOf(Host.app()).getBroadcastIntents().size());
        assertTrue(again.isFinishing());
    }
}
