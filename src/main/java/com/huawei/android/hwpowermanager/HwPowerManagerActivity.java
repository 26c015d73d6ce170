/*
 * Shows a battery screen where the user picks one of three power-saving modes (0 normal, 1 smart,
 * 2 super) and sees the estimated remaining run time. onCreate builds the views, loads the power
 * profiles and registers one receiver, mBatInfoReceiver, for battery, charger, radio and setting
 * broadcasts. Each broadcast updates the shared fields mPlugged, mRawlevel, mVoltage and
 * mTemperature and then redraws. updateTime sums the current draw of the active components into
 * mElectricNoneBase, adds the scaled base for the current mode and publishes the estimate.
 * updateModeTime reuses that sum to label all three modes, and mode changes are confirmed in a
 * dialog and persisted through ChangeMode.
 */
package com.huawei.android.hwpowermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.os.PowerProfile;
import com.huawei.android.hwpowermanager.model.ChangeMode;
import com.huawei.android.hwpowermanager.util.Conversion;
import com.huawei.android.hwpowermanager.util.HwPowerProfile;

public class HwPowerManagerActivity extends Activity {
    private RelativeLayout mSmartModeLayout;
    private RelativeLayout mSuperModeLayout;
    private RelativeLayout mNormalModeLayout;
    private double mVoltage;
    private double mTemperature;
    private TextView mbatteryView;
    /**
     * Sum of the component draws computed by updateTime, without any mode's system base; it is
     * only recomputed while unplugged, so during charging it keeps its last value (0 until the
     * first unplugged update).
     */
    private double mElectricNoneBase = 0;
    private String time_leave;
    private Conversion mConversion;
    /**
     * Static, so it is shared by every instance of this activity; the shown code only ever sets it
     * to true, so the low-battery statistic broadcast goes out at most once while the class stays
     * loaded.
     */
    private static boolean islowBatteryPowerNotified = false;

    private ImageView mSuperModeRadio;
    private ImageView mSmartModeRadio;
    private ImageView mNormalModeRadio;
    private TextView mModeSummaryNormal;
    private TextView mModeSummarySmart;
    private TextView mModeSummarySuper;

    private ProgressBar mBatteryGreenProgressBar;
    private ProgressBar mBatteryYellowProgressBar;
    private ProgressBar mBatteryRedProgressBar;

    private ImageView mBatteryImageView;

    private LinearLayout mEndurationTimeLinearLayout;
    private TextView mTimeTitleTextView;
    private TextView mEdurationTimeHourTextView;
    private TextView mEdurationTimeMinuteTextView;
    private TextView mEdurationChargingTextView;


    private Button mPowerSaveButton;

    /**
     * Zero means not plugged in; it is set from the battery broadcast's plugged extra and forced
     * to 1 on a power-connected broadcast.
     */
    private int mPlugged = 0;
    /**
     * Current mode number, matching the view tags 0, 1 and 2; it selects which system base
     * updateTime adds.
     */
    private int mSaveMode = 1;
    private int mRawlevel;
    /**
     * Capacity passed to the time conversions, derived from the profile's battery capacity
     * truncated to int in onCreate.
     */
    private double mRealCapacity;
    private double mBatteryCapacity;
    private HwPowerProfile mHwPowerProfile;
    private PowerProfile mPowerProfile;
    private double mNormalModeSystemBase = 0;
    private double mSmartModeSystemBase = 0;
    private double mSuperModeSystemBase = 0;

    private boolean mFlagClearApps = false; // set while a clear-apps request is pending

    AlertDialog mInfoDialog = null; // battery information dialog instance

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because updateModeTime calls doubleToTime on this instance.
        mConversion = new Conversion(getApplicationContext());
        setContentView(R.layout.power_save_main);

        // setupModeView also reads the stored mode and marks the matching radio image, so it needs
        // the layout set just above.
        setupModeView();

        setupConfigManagerView();

        setupOtherInofView();

        ChangeMode changeMode = ChangeMode.getInstance(this);
        // Seeds mSaveMode from the persisted mode before any broadcast can call updateTime.
        mSaveMode = changeMode.readSaveMode();

        mBatteryGreenProgressBar = (ProgressBar) findViewById(R.id.bettary_charge_green_processbar);
        mBatteryYellowProgressBar = (ProgressBar) findViewById(R.id.bettary_charge_yellow_processbar);
        mBatteryRedProgressBar = (ProgressBar) findViewById(R.id.bettary_charge_red_processbar);

        mBatteryGreenProgressBar.setOnClickListener(progressBarOnclick);
        mBatteryYellowProgressBar.setOnClickListener(progressBarOnclick);
        mBatteryRedProgressBar.setOnClickListener(progressBarOnclick);

        mBatteryImageView = (ImageView) findViewById(R.id.bettary_charge_imageview);
        mBatteryImageView.setVisibility(View.GONE);
        mbatteryView = (TextView) findViewById(R.id.bettary_charge_textview);

        mEndurationTimeLinearLayout = (LinearLayout) findViewById(R.id.enduration_time_linearlayout);
        mTimeTitleTextView = (TextView) findViewById(R.id.enduration_time_title_textview);
        mEdurationTimeHourTextView = (TextView) findViewById(R.id.enduration_time_hour_textview);
        mEdurationTimeMinuteTextView = (TextView) findViewById(R.id.enduration_time_minute_textview);
        mEdurationChargingTextView = (TextView) findViewById(R.id.enduration_charging_textview);

        // set power save button
        mPowerSaveButton = (Button) findViewById(R.id.power_saving_button);
        mPowerSaveButton.setPadding(15, 6, 15, 8);
        mPowerSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the request as pending so that only a count result arriving after this tap
                // produces a toast; onResume and the first matching result clear it again.
                mFlagClearApps = true;
                Intent it = new Intent("huawei.intent.action.SMART_POWER_CLEAR_APPS_ACTION");
                sendBroadcast(it);
            }

        });


        // The same receiver object is registered three times with different filters; the single
        // unregisterReceiver in onDestroy removes all of them.
        registerReceiver(mBatInfoReceiver, new IntentFilter("com.huawei.power.update.time"));
        registerReceiver(mBatInfoReceiver, new IntentFilter("com.huawei.power.low.battery"));
        mHwPowerProfile = new HwPowerProfile(getApplicationContext());
        mPowerProfile = new PowerProfile(getApplicationContext());
        // The normal, smart and super system bases are read once here and used by updateModeTime
        // for the per-mode labels.
        mNormalModeSystemBase = mHwPowerProfile.getAveragePower("system.base.normal");
        mBatteryCapacity = mPowerProfile.getBatteryCapacity();
        mRealCapacity = HwPowerProfile.getRealCapacity((int) mBatteryCapacity);
        mSmartModeSystemBase = mHwPowerProfile.getAveragePower("system.base.smart");
        mSuperModeSystemBase = mHwPowerProfile.getAveragePower("system.base.super");
        // Runs last, after every profile field that updateTime and updateModeTime read has been
        // filled; because the battery-changed broadcast is sticky, registering it delivers the
        // current battery state to the receiver right away.
        register();
    }

    private View.OnClickListener modeRadioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // ask to switch to the clicked mode
            actionModeChanged(v);
        }
    };

    /**
     * Fills the three mode rows from one shared item layout, looking up the same child ids inside
     * each row, and tags each row with its mode number so one click listener can tell them apart.
     */
    private void setupModeView() {
        mNormalModeLayout = (RelativeLayout) findViewById(R.id.mode_list_item_normal);
        ((TextView) mNormalModeLayout.findViewById(R.id.mode_title_textview))
                .setText(R.string.normal_mode_title);
        mModeSummaryNormal = (TextView) mNormalModeLayout
                .findViewById(R.id.mode_summary_textview);
        ((TextView) mNormalModeLayout.findViewById(R.id.mode_content_textview))
                .setText(R.string.normal_mode_content);
        mNormalModeRadio = (ImageView) mNormalModeLayout
                .findViewById(R.id.mode_radio_radiobutton);
        mNormalModeLayout.setOnClickListener(modeRadioClickListener);
        // The tag is the mode number that actionModeChanged reads back; the rows use tags 0, 1 and
        // 2 in the same order as the titles.
        mNormalModeLayout.setTag(0);

        mSmartModeLayout = (RelativeLayout) findViewById(R.id.mode_list_item_smart);
        ((TextView) mSmartModeLayout.findViewById(R.id.mode_title_textview))
                .setText(R.string.smart_mode_title);
        mModeSummarySmart = (TextView) mSmartModeLayout
                .findViewById(R.id.mode_summary_textview);
        ((TextView) mSmartModeLayout.findViewById(R.id.mode_content_textview))
                .setText(R.string.smart_mode_content_new);
        mSmartModeRadio = (ImageView) mSmartModeLayout
                .findViewById(R.id.mode_radio_radiobutton);
        mSmartModeLayout.setOnClickListener(modeRadioClickListener);
        mSmartModeLayout.setTag(1);

        mSuperModeLayout = (RelativeLayout) findViewById(R.id.mode_list_item_super);
        ((TextView) mSuperModeLayout.findViewById(R.id.mode_title_textview))
                .setText(R.string.super_mode_title);
        mModeSummarySuper = (TextView) mSuperModeLayout
                .findViewById(R.id.mode_summary_textview);
        ((TextView) mSuperModeLayout.findViewById(R.id.mode_content_textview))
                .setText(R.string.super_mode_content_new);
        mSuperModeRadio = (ImageView) mSuperModeLayout
                .findViewById(R.id.mode_radio_radiobutton);
        mSuperModeLayout.setOnClickListener(modeRadioClickListener);
        mSuperModeLayout.setTag(2);

        // init mode radio view status
        int currentMode = ChangeMode.getInstance(this).readSaveMode();
        changeModeRadioView(currentMode);

    }

    /**
     * Wires three settings rows, which all reuse the textview1 and textview2 ids, to open their
     * own activities.
     */
    private void setupConfigManagerView() {
        LinearLayout savePowerSetting = (LinearLayout) findViewById(R.id.svae_power_setting);
        ((TextView) savePowerSetting.findViewById(R.id.textview1)).setText(R.string.menu_title_1_new);
        ((TextView) savePowerSetting.findViewById(R.id.textview2)).setText(R.string.save_power_content);
        savePowerSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                jumpToTargetActivity(SavingSettingActivity.class);
            }
        });


        LinearLayout bkgdSetting = (LinearLayout) findViewById(R.id.bkgd_apps_setting);
        ((TextView) bkgdSetting.findViewById(R.id.textview1)).setText(R.string.powerapplication_title);
        ((TextView) bkgdSetting.findViewById(R.id.textview2)).setText(R.string.powerapplication_content);
        bkgdSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                jumpToTargetActivity(PowerConsumeBackgroundActivity.class);
            }
        });

        LinearLayout bootAppSetting = (LinearLayout) findViewById(R.id.boot_manager_setting);
        ((TextView) bootAppSetting.findViewById(R.id.textview1)).setText(R.string.menu_title_2);
        ((TextView) bootAppSetting.findViewById(R.id.textview2)).setText(R.string.boot_manager_content);
        bootAppSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                jumpToTargetActivity(BootApplicationActivity.class);
            }
        });

    }

    /**
     * Any exception thrown while setting the text is swallowed, leaving whatever text the layout
     * already had.
     */
    private void setTextForChn(TextView consumption) {
        try {
            consumption.setText(R.string.consume_detail_button_for_chinease);
        }  catch (Exception e) {
            // Don't care exception
        }
    }

    private void setupOtherInofView() {
        TextView consumption = (TextView) findViewById(R.id.consumption_info);
        setTextForChn(consumption);
        consumption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                jumpToTargetActivity(PowerConsumptionDetailActivity.class);
            }
        });

        TextView timeLeftInfo = (TextView) findViewById(R.id.time_left);
        timeLeftInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                jumpToTargetActivity(PowerSavingModeActivity.class);
            }
        });
    }

    /**
     * Reads the mode from the clicked row's tag, falling back to 1 when the tag is not an Integer.
     * Clicking the row of the mode already stored does nothing; otherwise a dialog with that
     * mode's title and message asks for confirmation.
     */
    private void actionModeChanged(View view) {
        int modeNumInt = 1;
        Object radioObj = view.getTag();
        if (radioObj instanceof Integer) {
            modeNumInt = (Integer) radioObj;
        }
        final int modeNum = modeNumInt;
        final int currentMode = ChangeMode.getInstance(this).readSaveMode();
        String title;
        String msg;
        if (modeNum != currentMode) {
            if (modeNum == 0) {
                title = getBaseContext().getString(R.string.normal_mode_title);
                msg = getBaseContext().getString(R.string.normal_mode_msg);
            } else if (modeNum == 1) {
                title = getBaseContext().getString(R.string.smart_mode_title);
                msg = getBaseContext().getString(R.string.smart_mode_msg);
            } else {
                title = getBaseContext().getString(R.string.super_mode_title);
                msg = getBaseContext().getString(R.string.super_mode_msg);
            }
            AlertDialog mAlertDialog = new AlertDialog.Builder(HwPowerManagerActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                // Only the positive button changes anything: it updates the
                                // radios, persists the mode, updates mSaveMode and recomputes the
                                // estimate with the new mode's base. Cancel leaves everything as
                                // it was.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    changeModeRadioView(modeNum);
                                    ChangeMode changeMode =
                                            ChangeMode.getInstance(HwPowerManagerActivity.this);
                                    changeMode.change(modeNum);
                                    mSaveMode = modeNum;
                                    // update button text values according to mode changed
                                    updateTime();
                                }
                            }).setNegativeButton(R.string.alert_dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).create();
            mAlertDialog.show();
        }

    }

    /**
     * Shows the enabled radio image for the given mode and the disabled one for the other two; any
     * value outside 0 to 2 leaves all three images untouched.
     */
    private void changeModeRadioView(int mode) {
        if (mode == 0) {
            mNormalModeRadio.setImageResource(R.drawable.btn_radio_on_holo_light);
            mSmartModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            mSuperModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
        } else if (mode == 1) {
            mNormalModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            mSmartModeRadio.setImageResource(R.drawable.btn_radio_on_holo_light);
            mSuperModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
        } else if (mode == 2) {
            mNormalModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            mSmartModeRadio.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            mSuperModeRadio.setImageResource(R.drawable.btn_radio_on_holo_light);
        }
    }

    /**
     * Starts the given activity through an explicit intent built from this activity's context.
     */
    public void jumpToTargetActivity(Class targetActivity) {
        Intent modelIntent = new Intent();
        modelIntent.setClass(HwPowerManagerActivity.this, targetActivity);
        startActivity(modelIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any clear-apps request still pending, so a count result that arrives later shows
        // no toast.
        mFlagClearApps = false;

        ChangeMode changeMode = ChangeMode.getInstance(this);
        // Re-reads the persisted mode so that mSaveMode matches the stored value when the screen
        // comes back.
        mSaveMode = changeMode.readSaveMode();

        updateTime();

        if (mPlugged == 0) { // status is not charging
            mBatteryImageView.setVisibility(View.GONE);
            // showChargingStatus is immediately followed by showEndurationTime, so the net result
            // while unplugged is the endurance views visible and the charging text hidden.
            showChargingStatus();
            showEndurationTime();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver drops every filter registered for this receiver, which covers all
        // three registerReceiver calls made in onCreate and register.
        unregisterReceiver(mBatInfoReceiver);
        // The battery info dialog is created lazily, so it may still be null here.
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
        }
    }

    /**
     * The first two actions and the Wi-Fi and Bluetooth ones are platform broadcasts; the others
     * are custom actions that the receiver matches by the same strings.
     */
    public void register() {
        /* register received broadcast */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("com.android.huawei.GPS_ACTION_SETTING_CHANGED");
        intentFilter.addAction("com.android.huawei.DATASERVICE_SETTING_CHANGED");
        intentFilter.addAction("com.android.huawei.AUTOROTATE_ACTION_SETTING_CHANGED");
        intentFilter.addAction("com.android.huawei.BRIGHTNESS_ACTION_SETTING_CHANGED");
        intentFilter.addAction("com.android.huawei.AIRPLANEMODE_ACTION_SETTING_CHANGED");
        intentFilter.addAction("huawei.intent.action.SMART_POWER_RESULT_CLEAR_NUM");
        registerReceiver(mBatInfoReceiver, intentFilter);
    }

    /**
     * Produces one remaining-time label per mode from the same battery level and the same
     * mElectricNoneBase, changing only the system base. Each base is scaled by the same factor
     * that updateTime uses, so the label for the current mode agrees with the main estimate.
     */
    private void updateModeTime() {
        double constant = 0.7642;
        // compute the remain time according to the current power
        String normalModeLeftTime = mConversion.doubleToTime(mRealCapacity,
                mRawlevel, mElectricNoneBase + mNormalModeSystemBase * constant);
        String smartModeLeftTime = mConversion.doubleToTime(mRealCapacity,
                mRawlevel, mElectricNoneBase + mSmartModeSystemBase * constant);
        String superModeLeftTime = mConversion.doubleToTime(mRealCapacity,
                mRawlevel, mElectricNoneBase + mSuperModeSystemBase * constant);

        mModeSummaryNormal.setText(normalModeLeftTime);
        mModeSummarySmart.setText(smartModeLeftTime);
        mModeSummarySuper.setText(superModeLeftTime);
    }

    /**
     * Does nothing while plugged in. Otherwise it rebuilds mElectricNoneBase from scratch on every
     * call, so a component that was switched off stops counting, then adds the current mode's
     * scaled base and converts the total with mRealCapacity and mRawlevel.
     */
    private void updateTime() {
        double systemBase = 0;
        if (mPlugged == 0) {
            // Reset before summing, because the additions below accumulate into the field.
            mElectricNoneBase = 0;
            // sum the current draw of the active components
            mElectricNoneBase += mHwPowerProfile.wifiPower();
            mElectricNoneBase += mHwPowerProfile.blueToothPower();
            mElectricNoneBase += mHwPowerProfile.gpsPower();
            mElectricNoneBase += mHwPowerProfile.dataPower();
            mElectricNoneBase += mHwPowerProfile.futureScreenPower();
            mElectricNoneBase += mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_IDLE);
            mElectricNoneBase += mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ON, 0);
            Log.i("HwPowerManager", "mElectricNoneBase:" + mElectricNoneBase);
            // Any mode other than 0 or 1 falls to the super base, so an unexpected stored value is
            // treated like mode 2.
            switch (mSaveMode) {
                case 0:
                    systemBase = mHwPowerProfile.getAveragePower("system.base.normal");
                    break;
                case 1:
                    systemBase = mHwPowerProfile.getAveragePower("system.base.smart");
                    break;
                default:
                    systemBase = mHwPowerProfile.getAveragePower("system.base.super");
                    break;
            }

            double constant = 0.7642;
            systemBase = constant * systemBase;
            time_leave = Conversion.doubleToHoursAndMins(mRealCapacity,
                    mRawlevel, mElectricNoneBase + systemBase);

            // The converted text is split at its first colon, with the hours before it and the
            // minutes after it; for example "5:30" shows 5 and 30.
            int idx = time_leave.indexOf(':');
            mEdurationTimeHourTextView.setText(time_leave.substring(0, idx));
            mEdurationTimeMinuteTextView.setText(time_leave.substring(idx+1));

            // Publishes the estimate, the component draw and the battery level as extras. This
            // receiver is also registered for this action, so it gets its own broadcast, which
            // only reaches the visibility block at the end of onReceive.
            Intent intent = new Intent();
            intent.setAction("com.huawei.power.update.time");
            intent.putExtra("time_leave", time_leave);
            intent.putExtra("electricNoneBase", mElectricNoneBase);
            intent.putExtra("rawlevel", mRawlevel);

            sendBroadcast(intent);
        }

    }

    /**
     * Reached on the low-battery action: it switches to mode 2 without asking, updates the radios,
     * persists the mode and recomputes the estimate.
     */
    private void powerLowAction() {
        int mode = 2;
        changeModeRadioView(mode);
        ChangeMode changeMode = ChangeMode.getInstance(this);
        changeMode.change(mode);
        mSaveMode = mode;

        updateTime();

    }

    /**
     * showEndurationTime and showChargingStatus toggle the same three views in opposite ways; the
     * last one called decides what is visible.
     */
    private void showEndurationTime() {
        mTimeTitleTextView.setVisibility(View.VISIBLE);
        mEndurationTimeLinearLayout.setVisibility(View.VISIBLE);
        mEdurationChargingTextView.setVisibility(View.GONE);
    }

    private void showChargingStatus() {
        mTimeTitleTextView.setVisibility(View.GONE);
        mEndurationTimeLinearLayout.setVisibility(View.GONE);
        mEdurationChargingTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by all three progress bars, since only one of them is visible at a time.
     */
    private View.OnClickListener progressBarOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBatteryInfoDialog();
        }

    };

    /**
     * The function about battery information display start.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        // Every received action falls through to the plugged-state block further down, so the
        // charging and endurance views and the percentage text are refreshed for all actions,
        // including ones with no other handling.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                /*
                 * Update the values from the battery broadcast extras
                 */
                mPlugged = intent.getIntExtra("plugged", 0);
                mRawlevel = intent.getIntExtra("level", 0);
                // The voltage and temperature extras default to -1 when missing; they are kept
                // only for the battery info dialog.
                mVoltage = intent.getIntExtra("voltage", -1);
                mTemperature = intent.getIntExtra("temperature", -1);
                // Runs before updateModeTime below, which reuses the mElectricNoneBase computed
                // here.
                updateTime();
                // The level picks one bar: above 30 is green, 16 to 30 is yellow, and 15 or less
                // is red. Integer math maps the level onto 88 progress units, so a level of 50
                // gives 50 * 88 / 100 = 44, and 15 gives 13.
                if(30 < mRawlevel) {
                    mBatteryGreenProgressBar.setVisibility(View.VISIBLE);
                    mBatteryGreenProgressBar.setProgress(mRawlevel * 88 / 100);
                    mBatteryYellowProgressBar.setVisibility(View.GONE);
                    mBatteryRedProgressBar.setVisibility(View.GONE);
                } else if(15 < mRawlevel) {
                    mBatteryGreenProgressBar.setVisibility(View.GONE);
                    mBatteryYellowProgressBar.setVisibility(View.VISIBLE);
                    mBatteryYellowProgressBar.setProgress(mRawlevel * 88 / 100);
                    mBatteryRedProgressBar.setVisibility(View.GONE);
                } else {
                    mBatteryGreenProgressBar.setVisibility(View.GONE);
                    mBatteryYellowProgressBar.setVisibility(View.GONE);
                    mBatteryRedProgressBar.setVisibility(View.VISIBLE);
                    mBatteryRedProgressBar.setProgress(mRawlevel* 88 / 100);
                }
                /* if current power is less than 20%, then send broadcast */
                if (20 > mRawlevel && (!islowBatteryPowerNotified)) {
                    context.sendBroadcast(new Intent("android.intent.action.POWER_STATISTIC"));
                    islowBatteryPowerNotified = true;
                }

                updateModeTime();

                // refresh battery information values every time if dialog is showning
                if (mInfoDialog != null && mInfoDialog.isShowing()) {
                    refreshBatteryInfoDialog();
                }

            }
            if ("huawei.intent.action.SMART_POWER_RESULT_CLEAR_NUM".equals(action)) {
                // The result is ignored unless the button set the flag; clearing the flag first
                // means a repeated result produces no second toast.
                if (mFlagClearApps) {
                    mFlagClearApps = false;
                    int num = intent.getIntExtra("num", 0);
                    // num serves both to pick the plural form and as the format argument, so a
                    // count of 3 picks the plural form and formats 3 into it.
                    String message = getResources().getQuantityString(R.plurals.photo_saved_num, num,
                            num);
                    Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                }
            }
            if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                // Power connected only sets the flag here; mPlugged goes back to zero only through
                // the plugged extra of a later battery-changed broadcast.
                mPlugged = 1;
            }
            if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)
                    || "android.net.wifi.WIFI_STATE_CHANGED".equals(action)
                    || "android.bluetooth.adapter.action.STATE_CHANGED".equals(action)
                    || "com.android.huawei.GPS_ACTION_SETTING_CHANGED".equals(action)
                    || "com.android.huawei.DATASERVICE_SETTING_CHANGED".equals(action)
                    || "com.android.huawei.AUTOROTATE_ACTION_SETTING_CHANGED".equals(action)
                    || "com.android.huawei.BRIGHTNESS_ACTION_SETTING_CHANGED".equals(action)
                    || "com.android.huawei.AIRPLANEMODE_ACTION_SETTING_CHANGED".equals(action)) {
                // Each of these events can change which components draw current, so the estimate
                // is recomputed; updateTime returns at once while mPlugged is nonzero.
                updateTime();
            }
            // While charging, the charge icon and charging text replace the endurance views and
            // the percentage; otherwise the percentage is built from mRawlevel and the percent
            // string.
            if (mPlugged != 0) {
                // show battery charge status
                mBatteryImageView.setVisibility(View.VISIBLE);
                showChargingStatus();
                mbatteryView.setVisibility(View.GONE);
            } else {
                // hide battery charge status
                mBatteryImageView.setVisibility(View.GONE);
                showEndurationTime();
                mbatteryView.setText(Integer.toString(mRawlevel)+getBaseContext().getString(R.string.percent_identifier));
                mbatteryView.setVisibility(View.VISIBLE);
            }
            // Checked after the visibility block, so the forced switch to mode 2 happens after the
            // views for this broadcast have been set.
            if ("com.huawei.power.low.battery".equals(action)) {
                powerLowAction();
            }
        }
    };

    /**
     * The dialog is built once and reused; when it already exists, its rows are refreshed before
     * it is shown again so that they show the latest values.
     */
    private void showBatteryInfoDialog() {
        if (mInfoDialog != null) {
            refreshBatteryInfoDialog();
        } else {
            createBatteryInfoDialog();
        }
        mInfoDialog.show();
    }

    private void createBatteryInfoDialog() {
        final String title = getString(R.string.battery_activity_title);
        // The item rows are StringBuffer objects rather than plain strings, which
        // refreshBatteryInfoDialog depends on to edit them in place.
        mInfoDialog = new AlertDialog.Builder(this).setTitle(title)
                .setItems(createBatteryInfoArrays(), null).create();
    }

    /**
     * Voltage is divided by 1000 and temperature by 10, following the battery broadcast's
     * millivolt and tenth-of-a-degree units; for example 3850 gives 3.85 and 285 gives 28.5. The
     * fields are doubles, so the division keeps its fraction.
     */
    private StringBuffer[] createBatteryInfoArrays() {
        StringBuffer[] listArray = new StringBuffer[] {
                new StringBuffer(getString(R.string.voltage_identifier, mVoltage/1000)),
                new StringBuffer(getString(R.string.temperature_identifier, mTemperature/10)) };
        return listArray;
    }

    /**
     * Returns quietly unless the dialog's list is backed by an ArrayAdapter with exactly two rows.
     * It then casts each adapter item to StringBuffer and overwrites it with freshly formatted
     * text, which only works if the adapter holds the buffers built in createBatteryInfoDialog.
     */
    private void refreshBatteryInfoDialog() {
        if (mInfoDialog == null) {
            return;
        }

        ListView list = mInfoDialog.getListView();
        if (list == null || !(list.getAdapter() instanceof ArrayAdapter)) {
            return;
        }

        ArrayAdapter adapter = (ArrayAdapter) list.getAdapter();
        if (adapter == null || adapter.getCount() != 2) {
            return;
        }

        StringBuffer[] items = createBatteryInfoArrays();
        if (items.length != 2) {
            return;
        }

        // replace string value for the listview
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuffer sb = (StringBuffer) adapter.getItem(i);
            // StringBuffer.replace clamps the end index to the current length, so
            // Integer.MAX_VALUE replaces the whole old text whatever its length.
            sb.replace(0, Integer.MAX_VALUE, items[i].toString());
        }
        // Without this notification the list would keep drawing the old text even though the
        // buffers have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity with finish().
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Both estimates are recomputed on every focus gain or loss; updateTime skips its work
        // while plugged in, but updateModeTime always rewrites the three labels.
        updateTime();
        updateModeTime();
    }
}
