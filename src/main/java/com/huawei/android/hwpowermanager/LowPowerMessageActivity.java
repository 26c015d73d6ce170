/*
 * Shows a low-battery dialog. On OK it switches the power mode to 2, saves the previous mode with
 * wirteLastSaveMode, broadcasts "com.huawei.power.low.battery", finishes and shows a toast. Cancel
 * only finishes. The string resource id doubles as the dialog id, which links showDialog to
 * onCreateDialog.
 */
package com.huawei.android.hwpowermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.huawei.android.hwpowermanager.model.ChangeMode;

public class LowPowerMessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(R.string.lower_battery);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case R.string.lower_battery:
            dialog = new AlertDialog.Builder(LowPowerMessageActivity.this)
            .setTitle(R.string.lower_battery)
            .setMessage(R.string.super_mode_msg)
            .setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    ChangeMode mChangeMode = ChangeMode
                        .getInstance(LowPowerMessageActivity.this);
                    //Save origin mode for ultra's saving power process
                    int mSaveMode = mChangeMode.readSaveMode();
                    // The mode is read before change(2), so the value stored is the one in effect
                    // when OK was pressed.
                    mChangeMode.change(2);
                    mChangeMode.wirteLastSaveMode(mSaveMode);
                    Intent intent = new Intent();
                    intent.setAction("com.huawei.power.low.battery");
                    sendBroadcast(intent);
                    finish();
                    // The application context is used because the activity has already been asked
                    // to finish.
                    Toast.makeText(getApplicationContext(), R.string.save_power_toast,
                            Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                            int whichButton) {
                    finish();
                }
            })
            .create();
        break;
        default:
            // Any other id falls back to Activity's default dialog creation.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
}
