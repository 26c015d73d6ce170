/*
 * Asks the user whether to clear background apps and can remember the answer. While
 * "DailogUserChoice" is false, which BootBroadcastReceiver forces at every boot, a full-screen
 * activity shows a dialog that cannot be cancelled. OK sends SMART_POWER_CLEAR_APPS_ACTION_DELAY,
 * and both buttons store the checkbox state and the kill decision. Once the choice is remembered,
 * the stored "killbgApp" alone decides whether the broadcast is sent, and no UI is shown. The
 * activity finishes on every path.
 */
package com.huawei.android.hwpowermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DialogActivity extends Activity{
    /**
     * Mirrors the checkbox and is read only when a button is pressed.
     */
    private boolean mSelect = false;
    private SharedPreferences dialog_choice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog_choice = getApplicationContext().getSharedPreferences("dialog_choice", Activity.MODE_PRIVATE);
        boolean mUserChoice = dialog_choice.getBoolean("DailogUserChoice", false);
        if (!mUserChoice) {
            // Window features must be requested before setContentView, otherwise Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.dailog);
            View checkBoxView = View.inflate(this,R.layout.checkbox,null);
            int left = getResources().getDimensionPixelSize(
                    R.dimen.power_alert_checkbox_left);
            int bottom = getResources().getDimensionPixelSize(
                    R.dimen.power_alert_checkbox_bottom);
            checkBoxView.setPadding(left, 0, 0, bottom);
            CheckBox checkBox = (CheckBox)checkBoxView .findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    mSelect = isChecked;
                }
            });
             checkBox.setChecked(false);
             checkBox.setText(getResources().getString(R.string.genieengine_dailog_remind));
             // Because the dialog cannot be cancelled, the Back key does not dismiss it, so one of
             // the two buttons always runs, stores the preference and finishes the activity.
             new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.genieengine_dailog_title))
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(getResources().getString(R.string.genieengine_dailog_content))
                    .setCancelable(false)
                    .setView(checkBoxView)
                    .setPositiveButton(getResources().getString(R.string.genieengine_dailog_ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent action = new Intent("huawei.intent.action.SMART_POWER_CLEAR_APPS_ACTION_DELAY");
                            sendBroadcast(action);
                            dealSharedPreference(mSelect, true);
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString( R.string.genieengine_dailog_cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dealSharedPreference(mSelect,false);
                            finish();
                        }
                    })
                    .create().show();
        } else {
            // The remembered choice is applied without asking.
            if (dialog_choice.getBoolean("killbgApp", false)) {
                sendBroadcast(new Intent("huawei.intent.action.SMART_POWER_CLEAR_APPS_ACTION_DELAY"));
            }
            finish();
        }
    }

    /**
     * If select is true, later launches skip the dialog and apply kill silently. For example,
     * ticking the box and pressing OK makes every later launch send the clear broadcast straight
     * away. If select is false, the stored kill value is unused because the dialog is shown again.
     */
    private void dealSharedPreference(boolean select, boolean kill){
        SharedPreferences.Editor newNotifyAppsEditor = dialog_choice.edit();
        newNotifyAppsEditor.putBoolean("DailogUserChoice", select);
        newNotifyAppsEditor.putBoolean("killbgApp", kill);
        newNotifyAppsEditor.commit();
    }
}
