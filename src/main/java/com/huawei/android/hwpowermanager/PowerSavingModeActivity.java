/*
 * Shows five usage scenes (calling, browsing, video, reading, music), each with a figure computed
 * from the battery level and a summed power draw. onCreate reads the battery capacity from
 * PowerProfile, derives mRealCapacity through HwPowerProfile and registers a battery-changed
 * receiver. Each broadcast stores the level, rebuilds the rows in createListItem and puts a new
 * SimpleAdapter on the list view. The receiver is registered with no handler, so its callbacks run
 * on the main thread after onCreate returns, when mPowerProfile, mRealCapacity and mList are
 * already set.
 */
package com.huawei.android.hwpowermanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.internal.os.PowerProfile;
import com.huawei.android.hwpowermanager.model.ChangeMode;
import com.huawei.android.hwpowermanager.util.Conversion;
import com.huawei.android.hwpowermanager.util.HwPowerProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class PowerSavingModeActivity extends Activity {
    private PowerProfile mPowerProfile;
    private SimpleAdapter mListItemAdapter = null;
    private ListView mList;
    /**
     * Battery level from the broadcast's "level" extra, or 0 when the extra is absent; passed to
     * every doubleToTime call.
     */
    private int mRawlevel;
    private Conversion mConversion;
    private BroadcastReceiver mBatInfoReceiver;
    /**
     * Overwritten on every rebuild by ChangeMode.readSaveMode and used only to choose the system
     * base key.
     */
    private int mSaveMode = 1;
    /**
     * Replaced by a new list on every rebuild; each map's keys match the adapter's from array, so
     * each value lands in the view with the same index in the to array.
     */
    private ArrayList<HashMap<String, Object>> mListItem;
    private double mSaveModeSystemBase = 0;
    private double mBatteryCapacity;
    private double mRealCapacity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConversion = new Conversion(getApplicationContext());
        setContentView(R.layout.power_save_mode);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.enduration_time_detail_new);
        mPowerProfile = new PowerProfile(getApplicationContext());
        mBatteryCapacity = mPowerProfile
                .getAveragePower(PowerProfile.POWER_BATTERY_CAPACITY);
        // The capacity is truncated to int first, so 3000.7 is passed as 3000.
        mRealCapacity = HwPowerProfile.getRealCapacity((int)mBatteryCapacity);
        Log.i("PowerSavingModeActivity", "BatteryCapacity:" + mBatteryCapacity
                + ", real capacity:" + mRealCapacity);
        mList = (ListView) findViewById(R.id.scene_consume_listview);
        batteryLevel(this);
    }
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
     * right after registration and the list fills without waiting for the level to change.
     */
    private void batteryLevel(Context context) {
        mBatInfoReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    mRawlevel = intent.getIntExtra("level", 0);
                    createListItem();
                    // A new adapter is built because createListItem has just replaced mListItem,
                    // and the old adapter still holds the previous list.
                    mListItemAdapter = new SimpleAdapter(PowerSavingModeActivity.this, mListItem,
                           R.layout.power_scene_list, new String[] { "ItemImage",
                                    "ItemText", "ItemTitle" },
                            new int[] { R.id.scene_imageview, R.id.scene_item_textview,
                                    R.id.scene_title_textview });
                    mList.setAdapter(mListItemAdapter);
                }
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatInfoReceiver, batteryLevelFilter);
    }
    @Override
    protected void onDestroy() {
        // Unregistering here balances the registration in batteryLevel so the receiver does not
        // outlive the activity.
        if (mBatInfoReceiver != null) {
            unregisterReceiver(mBatInfoReceiver);
        }
        super.onDestroy();
    }
    /**
     * Each scene's cost is the sum of its own components plus generalBase, and doubleToTime turns
     * capacity, level and cost into the row's text; with power_radio_active 200 and generalBase
     * 50, callCost is 250.
     */
    private void createListItem() {
        ChangeMode changeMode = ChangeMode.getInstance(this);
        mSaveMode = changeMode.readSaveMode();
        HwPowerProfile hwPowerProfile = new HwPowerProfile(getApplicationContext());
        // Mode 0 maps to the normal base, 1 to smart, and any other value, including unexpected
        // ones, to super.
        if (mSaveMode == 0) {
            mSaveModeSystemBase = hwPowerProfile.getAveragePower("system.base.normal");
        } else if (mSaveMode == 1) {
            mSaveModeSystemBase = hwPowerProfile.getAveragePower("system.base.smart");
        } else {
            mSaveModeSystemBase = hwPowerProfile.getAveragePower("system.base.super");
        }
        double power_screen = hwPowerProfile.currentScreenPower();
        // generalBase collects draws shared by every scene: wifi, Bluetooth, GPS, data and the
        // mode's system base.
        double generalBase = hwPowerProfile.wifiPower();
        generalBase += hwPowerProfile.blueToothPower();
        generalBase += hwPowerProfile.gpsPower();
        generalBase += hwPowerProfile.dataPower();
        generalBase += mSaveModeSystemBase;
        // Steps 0 and 1 are speed-step indices of POWER_CPU_ACTIVE; music uses step 0, video and
        // reading use step 1.
        double power_cpu_step0 = mPowerProfile
                .getAveragePower(PowerProfile.POWER_CPU_ACTIVE, 0);
        double power_cpu_step1 = mPowerProfile
                .getAveragePower(PowerProfile.POWER_CPU_ACTIVE, 1);
        double power_radio_active = mPowerProfile
                .getAveragePower(PowerProfile.POWER_RADIO_ACTIVE);
        double power_video = mPowerProfile.getAveragePower(PowerProfile.POWER_VIDEO);
        double power_audio = mPowerProfile.getAveragePower(PowerProfile.POWER_AUDIO);
        double power_wifi_active = mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ACTIVE);
        Log.i("HwPowerManager", "special usage, currentScreenPower:" + power_screen + ", generabase:" + generalBase);
        // The order of the adds below fixes the row order: calling, internet, video, reading,
        // music.
        mListItem = new ArrayList<HashMap<String, Object>>();
        // Calling has no screen or CPU term, only the radio plus the shared base.
        double callCost = power_radio_active + generalBase;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.call);
        map.put("ItemText", mConversion.doubleToTime(mRealCapacity, mRawlevel, callCost));
        map.put("ItemTitle", getResources().getString(R.string.scene_calling));
        mListItem.add(map);
        double internetCost = power_wifi_active + power_screen + generalBase;
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.internet);
        map.put("ItemText", mConversion.doubleToTime(mRealCapacity, mRawlevel, internetCost));
        map.put("ItemTitle", getResources().getString(R.string.scene_Surfacing_internet));
        mListItem.add(map);
        double videoCost = power_video + power_cpu_step1 + power_screen + generalBase;
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.camera);
        map.put("ItemText", mConversion.doubleToTime(mRealCapacity, mRawlevel, videoCost));
        map.put("ItemTitle", getResources().getString(R.string.scene_watching_moving));
        mListItem.add(map);
        double readBookCost = power_cpu_step1 + power_screen + generalBase;
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.note);
        map.put("ItemText", mConversion.doubleToTime(mRealCapacity, mRawlevel, readBookCost));
        map.put("ItemTitle", getResources().getString(R.string.scene_reading_book));
        mListItem.add(map);
        // Music leaves out the screen term, so it usually yields the smallest cost of the five.
        double musicCost = power_cpu_step0 + power_audio + generalBase;
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.music);
        map.put("ItemText", mConversion.doubleToTime(mRealCapacity, mRawlevel, musicCost));
        map.put("ItemTitle", getResources().getString(R.string.scene_playing_music));
        mListItem.add(map);
        Log.i("HwPowerManager", "callCost:" + callCost + ", internetCost:" + internetCost
                + ", videoCost:" + videoCost + ", readBootCost:" + readBookCost + ", musicCost:"
                + musicCost);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home starts HwPowerManagerActivity and then still passes the item to the
                // superclass, whose result is returned.
                Intent intent = new Intent(this,HwPowerManagerActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
