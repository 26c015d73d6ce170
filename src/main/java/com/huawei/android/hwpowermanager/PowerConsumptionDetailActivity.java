/*
 * Shows each app's share of software power use from ApplicationPower, skipping entries under 0.01,
 * and opens the system app-details screen when a row is tapped. The rows are built once in
 * onCreate and are not refreshed while the screen stays open. The Up button starts
 * HwPowerManagerActivity instead of finishing.
 */
package com.huawei.android.hwpowermanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.huawei.android.hwpowermanager.adapter.SoftwareConsumeDetailAdapter;
import com.huawei.android.hwpowermanager.model.ApplicationModel;
import com.huawei.android.hwpowermanager.model.ApplicationPower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerConsumptionDetailActivity extends Activity {
    private boolean mDebug = false;
    private SoftwareConsumeDetailAdapter mSoftwareDetailAdapter;
    private Context context;
    /**
     * getSoftwareConsumeData replaces this with the list from ApplicationPower, and the click
     * handler reads that list by row position.
     */
    private ArrayList<ApplicationModel> mServiceInfoList = new ArrayList<ApplicationModel>();

    /**
     * Replaces the title set just before it; any exception is swallowed, so the earlier title
     * stays if this one fails.
     */
    private void setTitleForChn(ActionBar actionbar){
        try {
            actionbar.setTitle(R.string.consume_detail_button_for_chinease);
        } catch (Exception ex) {
            // NOP
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_detail_list);
        context = this;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.consume_detail_button_new);
        setTitleForChn(actionBar);

        ListView softList = (ListView) findViewById(R.id.software_consume_listview);
        softList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String mPkgName = mServiceInfoList.get(position).getPkgName();
                // Rows whose model has no package name do nothing when tapped.
                if (mPkgName != null) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", mPkgName, null);
                    intent.setData(uri);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("PowerUsageSummary", e.toString());
                    }
                }
            }
        });
        // Runs after the listener is set and before the adapter is built; it also fills
        // mServiceInfoList.
        List<Map<String, Object>> softwareConsumeData = getSoftwareConsumeData();
        mSoftwareDetailAdapter = new SoftwareConsumeDetailAdapter(this, softwareConsumeData,
                R.layout.software_power_list, new String[] { "icon", "title", "content", "progress" }, new int[] {
                        R.id.soft_icon_imageview, R.id.soft_title_textview, R.id.soft_content_textview,
                        R.id.soft_progress_processbar });
        softList.setAdapter(mSoftwareDetailAdapter);
    }

    /**
     * Turns each ApplicationModel into a map keyed "icon", "progress" and "title", with the label
     * trimmed. Entries whose percentage is below 0.01 get no row: 0.005 is dropped and 0.01 is
     * kept.
     */
    private List<Map<String, Object>> getSoftwareConsumeData() {
        ApplicationPower mCurrentService = new ApplicationPower(this);
        mServiceInfoList = mCurrentService.getApplicationInfo();
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < mServiceInfoList.size(); i++) {
            ApplicationModel runServiceModel = mServiceInfoList.get(i);
            if (runServiceModel.getPercentageInSoftware() < 0.01) {
                continue;
            }
            Map<String, Object> serviceMap = new HashMap<String, Object>();

            serviceMap.put("icon", runServiceModel.getAppIcon());
            serviceMap.put("progress", runServiceModel.getPercentageInSoftware());
            serviceMap.put("title", runServiceModel.getAppLabel().trim());
            dataList.add(serviceMap);

            // Logs each kept entry's ids, names and power only when mDebug is true, and it is
            // declared false.
            if (mDebug) {
                Log.e("PowerUsageSummary", "===============================================");
                Log.e("PowerUsageSummary", "thread id :" + runServiceModel.getPid());
                Log.e("PowerUsageSummary", "thread uid :" + runServiceModel.getUid());
                Log.e("PowerUsageSummary", "thread name" + runServiceModel.getProcessName());
                Log.e("PowerUsageSummary", "service info" + runServiceModel.getServiceName());
                Log.e("PowerUsageSummary", "pkgName" + runServiceModel.getPkgName());
                Log.e("PowerUsageSummary", "battery" + runServiceModel.getPower());
                Log.e("PowerUsageSummary", "battery percent" + runServiceModel.getPercentageInSoftware());
            }
        }
        return dataList;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up starts HwPowerManagerActivity with a new intent instead of finishing this one.
            Intent intent = new Intent(this, HwPowerManagerActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
