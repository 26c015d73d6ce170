/*
 * Lists apps whose measured background power use passes a show threshold, marks heavy users in
 * red, and lets the user tick apps and stop them all from one action-bar item. Each onResume
 * rebuilds the shared dataList, which is both the adapter's data and the source for item clicks
 * and the checked count. Two name lists, checkedItemName and unCheckedItemName, remember the
 * user's choices across rebuilds and override the default tick worked out from power and the
 * ignore flag. A package name passed in the launching intent as "pkgName" is ticked and put at the
 * top if the scan did not list it.
 */
package com.huawei.android.hwpowermanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.huawei.android.hwpowermanager.adapter.BackgroundAppPowerConsumeAdapter;
import com.huawei.android.hwpowermanager.model.PowerManagementModel;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerConsumeBackgroundActivity extends Activity {
    private Context mContext;
    /**
     * Row maps keyed "icon_app", "title", "packageName", "consume_level", "indicator" and
     * "switcher"; the same list instance is given to the adapter, so a row position indexes
     * straight into it.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private BackgroundAppPowerConsumeAdapter mBackgroundAppConsumeAdapter;
    /**
     * Null until onCreateOptionsMenu runs, which is why every update of it checks for null first.
     */
    private MenuItem mValidMenu;
    /**
     * Package names currently ticked, by default logic or by the user; kept apart from
     * unCheckedItemName by remarkCheckedItem and sent to the force-stop call.
     */
    private ArrayList<String> checkedItemName;
    /**
     * Package names the user has unticked; isNeedChecked checks this list last, so a rebuild does
     * not tick them again.
     */
    private ArrayList<String> unCheckedItemName;
    /**
     * Read from the intent on each rebuild; forceStopPackageAndSyncSaving removes the extra so
     * later rebuilds stop adding this package.
     */
    private String mPkgNameFromNotify = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backgroundapp_consume_list);
        mContext = this;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.powerapplication_title);
        // The list must be found before setClickListener, which attaches its listener to it.
        softList = (ListView) findViewById(R.id.background_consume_listview);

        SavingSettingUtil.initalPowerWarningParameter(mContext);
        setClickListener();
        // Created here, before the first onResume rebuild reads them in isNeedChecked and writes
        // them in remarkCheckedItem.
        checkedItemName = new ArrayList<>();
        unCheckedItemName = new ArrayList<>();
    }

    /**
     * Rebuilds the rows first, so the stop item's title and enabled state reflect the new rows,
     * then attaches a fresh adapter and shows either the list with its description or the empty
     * view.
     */
    private void bindAdapterToList() {
        List<Map<String, Object>> backgroundConsumeData = getBackgroundConsumeData();
        LinearLayout mNoItemLinearLayout = (LinearLayout) findViewById(R.id.backgroundapp_consume_no_item);
        LinearLayout mDiscriptionLinearLayout = (LinearLayout) findViewById(R.id.backgroundapp_consume_discription_content);
        // On the first resume the menu may not exist yet; onCreateOptionsMenu sets the same state
        // when it is created.
        if (null != mValidMenu) {
            mValidMenu.setTitle(getMenuTitle());
            if (getCheckedNumer() == 0) {
                mValidMenu.setEnabled(false);
            } else {
                mValidMenu.setEnabled(true);
            }
        }

        mBackgroundAppConsumeAdapter = new BackgroundAppPowerConsumeAdapter(PowerConsumeBackgroundActivity.this,
                backgroundConsumeData, R.layout.backgroundapp_consume_detail, new String[] { "icon_app", "title",
                "consume_level", "indicator", "switcher", }, new int[] { R.id.app_icon, R.id.app_name,
                R.id.consume_level_icon, R.id.consume_level_description, R.id.app_active }, new CheckBoxChangeListener());
        softList.setAdapter(mBackgroundAppConsumeAdapter);
        // With no rows, only the empty layout is shown and the list and description are hidden.
        if (backgroundConsumeData.size() == 0) {
            mNoItemLinearLayout.setVisibility(View.VISIBLE);
            mDiscriptionLinearLayout.setVisibility(View.GONE);
            softList.setVisibility(View.GONE);
        } else {
            mNoItemLinearLayout.setVisibility(View.GONE);
            mDiscriptionLinearLayout.setVisibility(View.VISIBLE);
            softList.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListener() {
        // The position indexes dataList directly because the adapter was built on that same list;
        // the tap opens the system app-details screen for that row's package.
        softList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", String.valueOf(dataList.get(position).get("packageName")), null);
                intent.setData(uri);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, "The target is unrearchable", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sorts the background power entries highest first, expands each uid into its packages and
     * builds one row per package, clearing dataList first so a rebuild replaces rows instead of
     * appending. Power above the high-level standard times 3600 gives the red icon and label; the
     * tick comes from isNeedChecked and is recorded with remarkCheckedItem.
     */
    private List<Map<String, Object>> getBackgroundConsumeData() {
        PowerManagementModel mPowerManagementModel = new PowerManagementModel(this);
        ArrayList<PowerManagementModel.UidAndPower> backgroundAppConsumeInfo = mPowerManagementModel
                .computerPowerBgConsumption();

        PackageManager pm = mContext.getPackageManager();
        String mHighlevel = mContext.getResources().getString(R.string.backgroundapp_high_comsuption);
        // Rows that are not high get an empty indicator text.
        String mLowlevel = "";
        String mPackageLabel;
        String mPackageName = null;
        ArrayList<ApplicationInfo> mPackageInfoList;
        Intent recIntent = getIntent();
        boolean isAlreadyContain = false;

        mPkgNameFromNotify = recIntent.getStringExtra("pkgName");
        Collections.sort(backgroundAppConsumeInfo, new ApplicationBgComparator());
        dataList.clear();
        for (PowerManagementModel.UidAndPower uap : backgroundAppConsumeInfo) {
            // A uid can map to several packages, each getting its own row; a null result skips the
            // uid.
            mPackageInfoList = SavingSettingUtil.getAppInfoByUid(PowerConsumeBackgroundActivity.this, uap.uid);
            if (mPackageInfoList == null) {
                continue;
            }
            // Hides entries below the show level scaled by 3600; for example, a show level of 10
            // needs power of at least 36000.
            if (uap.power < (SavingSettingUtil.getApp_show_level() * 3600)) {
                continue;
            }
            // skip the system uid
            if (uap.uid == Process.SYSTEM_UID)
                continue;
            for (ApplicationInfo appInfo : mPackageInfoList) {
                mPackageName = appInfo.packageName;
                // This app never lists itself.
                if (mPackageName.equals(getPackageName())) {
                    continue;
                }
                Map<String, Object> serviceMap = new HashMap<String, Object>();
                mPackageLabel = appInfo.loadLabel(getPackageManager()).toString();
                mPackageLabel = SavingSettingUtil.toShortName(mPackageLabel);
                serviceMap.put("icon_app", pm.getApplicationIcon(appInfo));
                serviceMap.put("title", mPackageLabel);
                serviceMap.put("packageName", mPackageName);
                Log.e("PowerConsumeBackgroundActivity", "mPackageName is " + mPackageName);
                if (isNeedRed(uap.power)) {
                    serviceMap.put("consume_level", mContext.getResources().getDrawable(R.drawable.comsume_high));
                    serviceMap.put("indicator", mHighlevel);
                } else {
                    serviceMap.put("consume_level", mContext.getResources().getDrawable(R.drawable.comsume_normal));
                    serviceMap.put("indicator", mLowlevel);
                }
                if (isNeedChecked(mPackageName, uap.power)) {
                    serviceMap.put("switcher", true);
                    remarkCheckedItem(true, mPackageName);
                    Log.i("PowerConsumeBackgroundActivity", "checkedItemName.add(" + mPackageName + ")");
                } else {
                    serviceMap.put("switcher", false);
                    remarkCheckedItem(false, mPackageName);
                }
                dataList.add(serviceMap);
            }
            if (mPackageName.equals(mPkgNameFromNotify)) {
                isAlreadyContain = true;
            }
        }
        // If the notified package got no row in the loop, it is ticked and inserted at index 0 as
        // a high-consumption row, so it appears first.
        if (!isAlreadyContain && mPkgNameFromNotify != null) {
            remarkCheckedItem(true, mPkgNameFromNotify);
            addExtraItemFormNotification(pm, mPkgNameFromNotify, mHighlevel);
        }
        return dataList;
    }

    /**
     * Builds a red, ticked row for a package name taken from the intent. If the package is not
     * installed, getApplicationInfo throws NameNotFoundException, the stack trace is printed and
     * no row is added, while the caller has already put the name in checkedItemName.
     */
    private void addExtraItemFormNotification(PackageManager mPm, String pkgName, String mHighlevel) {
        ApplicationInfo recAppInfo;
        String mPackageLabel;
        try {
            recAppInfo = mPm.getApplicationInfo(pkgName, 0);
            mPackageLabel = recAppInfo.loadLabel(mPm).toString();
            mPackageLabel = SavingSettingUtil.toShortName(mPackageLabel);
            Map<String, Object> serviceMap = new HashMap<String, Object>();
            serviceMap.put("icon_app", mPm.getApplicationIcon(recAppInfo));
            serviceMap.put("title", mPackageLabel);
            serviceMap.put("packageName", pkgName);
            serviceMap.put("consume_level", mContext.getResources().getDrawable(R.drawable.comsume_high));
            serviceMap.put("indicator", mHighlevel);
            serviceMap.put("switcher", true);
            dataList.add(0, serviceMap);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides the tick. It starts true when power exceeds the high standard times 3600 and turns
     * false when the stored rogue value parses to 1. After that, the user's earlier choices
     * override both, and unCheckedItemName is checked last so it wins. Example: with a standard of
     * 50 the threshold is 180000, so power 200000 ticks the row unless the value is 1 or the user
     * unticked it; a value of 1 with the name in checkedItemName still ticks it.
     */
    private boolean isNeedChecked(String mPackageName, double mPackagePower) {
        boolean isNeedChecked = false;
        Object tempObject = SavingSettingUtil.getRogue(getContentResolver(), mPackageName, 1);
        int isIgnore = 0;
        if (tempObject != null) {
            // A stored value that is not an integer makes Integer.parseInt throw
            // NumberFormatException here.
            isIgnore = Integer.parseInt(tempObject.toString());
        }
        if (mPackagePower > SavingSettingUtil.getHigh_level_standard() * 3600) {
            isNeedChecked = true;
        }
        if (isIgnore == 1) {
            isNeedChecked = false;
        }
        Log.i("PowerConsumeBackgroundActivity", "checkedItemName.contains(mPackageLabel) ? :" + checkedItemName.contains(mPackageName));
        if (checkedItemName.contains(mPackageName)) {
            isNeedChecked = true;
        }
        if (unCheckedItemName.contains(mPackageName)) {
            isNeedChecked = false;
        }
        Log.i("PowerConsumeBackgroundActivity", " checkedItemName is " + checkedItemName);
        return isNeedChecked;
    }

    /**
     * Uses the same threshold as isNeedChecked but ignores the ignore value and user choices, so a
     * red row can still be unticked.
     */
    private boolean isNeedRed(double mPackagePower) {
        boolean mIsNeedRed = false;
        if (mPackagePower > SavingSettingUtil.getHigh_level_standard() * 3600) {
            mIsNeedRed = true;
        }
        return mIsNeedRed;
    }

    private ListView softList;

    @Override
    protected void onDestroy() {
        // Empties the row list and both choice lists when the screen is destroyed.
        if (dataList != null) {
            dataList.clear();
        }
        if (checkedItemName != null) {
            checkedItemName.clear();
        }
        if (unCheckedItemName != null) {
            unCheckedItemName.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the notification, rebuilds the list, then stores the current time as the
        // notification alarm time, so the data is refreshed each time the screen comes back.
        SavingSettingUtil.cancelNotification(mContext);
        bindAdapterToList();
        SavingSettingUtil.setPowerNotificationAlarmTime(mContext, System.currentTimeMillis());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The single action item uses Menu.FIRST as its id, which onOptionsItemSelected matches;
        // its title carries the current ticked count.
        menu.add(Menu.NONE, Menu.FIRST, 0, getMenuTitle()).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mValidMenu = menu.findItem(Menu.FIRST);
        if (getCheckedNumer() == 0) {
            mValidMenu.setEnabled(false);
        } else {
            mValidMenu.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                forceStopPackageAndSyncSaving();
                // Rebuilds after stopping so the rows, the count and the notified-package row
                // reflect the new state.
                bindAdapterToList();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the ticked names into a new list and passes it to SavingSettingUtil only when it is
     * not empty. It then drops the intent's "pkgName" extra, clears checkedItemName and shows a
     * toast with getCheckedNumer. That count reads the rows of dataList, not checkedItemName, so
     * clearing the list does not reset it to zero. unCheckedItemName is kept, so the user's
     * unticks survive the rebuild that follows.
     */
    private void forceStopPackageAndSyncSaving() {
        ArrayList<String> mPackageName = new ArrayList<String>();
        int mCheckedNameSize = checkedItemName.size();
        try {
            for (int i = 0; i < mCheckedNameSize; i++) {
                mPackageName.add(checkedItemName.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPackageName != null && !mPackageName.isEmpty()) {
            SavingSettingUtil.forceStopPackageAndSyncSaving(getApplicationContext(), mPackageName);
        }
        Intent recIntent = getIntent();
        if (mPkgNameFromNotify != null) {
            // Without this, the next rebuild would read the name again and add and tick its row
            // again.
            recIntent.removeExtra("pkgName");
        }
        if (mBackgroundAppConsumeAdapter != null)
            mBackgroundAppConsumeAdapter.notifyDataSetChanged();
        checkedItemName.clear();
        Toast.makeText(getApplication(),
                getCheckedNumer() + " " + getResources().getString(R.string.toast_stop_app), Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps a row's "switcher" value and the two name lists in step with its check box, then
     * updates the stop item's title and enabled state.
     */
    private class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Map<String, Object> data;
            String[] mCheckBoxInfo;
            // The tag is read as a String array: element 0 parses to the row's index in dataList,
            // and element 1 is used as the package name.
            mCheckBoxInfo = (String[]) buttonView.getTag();
            data = dataList.get(Integer.parseInt(mCheckBoxInfo[0]));
            data.put("switcher", isChecked);
            if (isChecked == true) {
                Log.i("PowerConsumeBackgroundActivity", "id is " + Integer.parseInt(mCheckBoxInfo[0]));
                Log.i("PowerConsumeBackgroundActivity", "label is " + mCheckBoxInfo[1]);
                remarkCheckedItem(true, mCheckBoxInfo[1]);
            } else {
                Log.i("PowerConsumeBackgroundActivity", "id is " + Integer.parseInt(mCheckBoxInfo[0]));
                Log.i("PowerConsumeBackgroundActivity", "label is " + mCheckBoxInfo[1]);
                remarkCheckedItem(false, mCheckBoxInfo[1]);
            }
            if (null != mValidMenu) {
                mValidMenu.setTitle(getMenuTitle());
                if (getCheckedNumer() == 0) {
                    mValidMenu.setEnabled(false);
                } else {
                    mValidMenu.setEnabled(true);
                }
            }
        }
    }

    /**
     * Moves a package name into one list and out of the other, skipping duplicates, so a name is
     * never in both lists.
     */
    private void remarkCheckedItem(boolean isChecked, String packageName) {
        if (isChecked) {
            if (!checkedItemName.contains(packageName)) {
                checkedItemName.add(packageName);
            }
            unCheckedItemName.remove(packageName);
        } else {
            checkedItemName.remove(packageName);
            if (!unCheckedItemName.contains(packageName)) {
                unCheckedItemName.add(packageName);
            }
        }
    }

    /**
     * Builds the stop label followed by the count in brackets, for example "<label> (3)" when
     * three rows are ticked.
     */
    private String getMenuTitle() {
        StringBuilder mMenutitle = new StringBuilder(
                mContext.getResources().getString(R.string.backgroundapp_stop_apps));
        mMenutitle.append(" (");
        mMenutitle.append(String.valueOf(getCheckedNumer()));
        mMenutitle.append(")");
        return mMenutitle.toString();
    }

    /**
     * Counts rows whose "switcher" is true; a row without that key counts as unticked.
     */
    private int getCheckedNumer() {
        int checkedNumber = 0;
        for (Map<String, Object> item : dataList) {
            boolean checked = false;
            Object tempObject = item.get("switcher");
            if (tempObject != null) {
                checked = (boolean) tempObject;
            }
            if (checked) {
                checkedNumber++;
            }
        }
        return checkedNumber;
    }

    /**
     * Orders by power, largest first: power 5 against 3 returns -1, so 5 comes earlier; equal
     * powers return 0.
     */
    private static class ApplicationBgComparator implements Serializable, Comparator<PowerManagementModel.UidAndPower> {
        @Override
        public int compare(PowerManagementModel.UidAndPower lhs, PowerManagementModel.UidAndPower rhs) {
            if (lhs.power > rhs.power)
                return -1;
            return lhs.power < rhs.power ? 1 : 0;
        }

        private static final long serialVersionUID = 1L;
    }
}
