/*
 * Builds and keeps the battery-saving protected-app table in the content provider.
 * setupProtectedTable reads the packages already stored as protected (list_type=1) and scans
 * installed apps into system and user lists. It matches system apps against the XML white list and
 * queues insert operations. If the "savedDatabase" flag in the "appDatabase" preferences is not
 * yet "saved", it writes them in one batch and then sets that flag. makeSureSaveDBReady is the
 * entry point: it builds the table when the flag is missing, otherwise it re-syncs system apps
 * when the white list file's modification time differs from the stored one.
 */
package com.huawei.android.hwpowermanager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.hwpowermanager.SavingSettingActivity.ListItem;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil.WhiteListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SavingSettingsData {
    private static final String TAG = "SavingSettingsData";

    private Context mContext;

    /**
     * Rebuilt by each fetchInstalledApps call; mAllApps stays the empty list made there unless
     * setupProtectedTable runs with isFirstTimeBoot false, which replaces it with white-listed
     * system apps followed by every user app.
     */
    private List<ListItem> mSystemApps = null;
    private List<ListItem> mUserApps = null;
    private List<ListItem> mAllApps = null;

    public SavingSettingsData(Context context) {
        mContext = context;
    }

    /**
     * Returns null until setupProtectedTable has run at least once.
     */
    public List<ListItem> getAllApps() {
        return mAllApps;
    }

    /**
     * Sorts every installed app into the system or user list by FLAG_SYSTEM; items start unchecked
     * and only user apps get their checked state here, while system apps are handled in
     * setupProtectedTable.
     */
    private void fetchInstalledApps(List<String> protectedApps, boolean isFirstTimeBoot) {
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        Iterator<ApplicationInfo> appIterator = apps.iterator();
        ApplicationInfo info;
        ListItem item;
        int size = apps.size();
        mSystemApps = new ArrayList<ListItem>(size);
        mUserApps = new ArrayList<ListItem>(size);
        mAllApps = new ArrayList<ListItem>(size);
        // One drawable is loaded once and shared by every item.
        Drawable icon = mContext.getApplicationContext().getResources()
                .getDrawable(R.drawable.ic_power_system);
        // Read before the loop; setupProtectedTable sets the flag only after this scan.
        boolean isDBCreated = isDBReady();

        while (appIterator.hasNext()) {
            info = appIterator.next();
            item = new ListItem(info, info.packageName, icon, info.packageName, false);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                mSystemApps.add(item);
            } else {
                mUserApps.add(item);
                // Not first boot but no database yet: user apps are checked by default
                if (!isFirstTimeBoot && (!isDBCreated)) {
                    item.isChecked = true;
                }
                // Apps already stored as protected stay checked
                if (protectedApps.contains(item.packageName)) {
                    item.isChecked = true;
                }
            }
        }
    }

    /**
     * Adds one list_type 1 insert per app, so every given app becomes protected regardless of
     * isChecked. The values object is reused, so each pass overwrites package_name and list_type
     * and keeps any other keys the caller left in it; the builder argument is only overwritten.
     */
    public static void pushProtecedAppsToOperations(ArrayList<ContentProviderOperation> operationList,
            List<ListItem> apps, ContentValues values, ContentProviderOperation.Builder builder) {
        Iterator<ListItem> userIter = apps.iterator();
        ListItem item;
        while (userIter.hasNext()) {
            item = userIter.next();
            values.put("package_name", item.appInfo.packageName);
            values.put("list_type", 1);
            builder = ContentProviderOperation.newInsert(SavingSettingUtil.PROTECTED_APPS_URI);
            builder.withValues(values);
            operationList.add(builder.build());
        }
    }

    /**
     * Ready only when the stored flag equals "saved"; the default "noSave" makes a fresh install
     * report false.
     */
    private boolean isDBReady() {
        SharedPreferences prefShared = mContext.getSharedPreferences("appDatabase",
                Context.MODE_PRIVATE);
        String strFlagVersion = prefShared.getString("savedDatabase", "noSave");
        return strFlagVersion.equals("saved");
    }

    /**
     * Checks whether the white list file changed since the stored modification time,
     * and stores the new time if it did.
     */
    public boolean isCustUpdated() {
        long currentFileTime = SavingSettingUtil.getLastModifiedOfWhiteList();
        // A never-stored time reads as -1, so it differs from any other file time.
        long lastModified = getLastCustTimeFromPref();
        boolean isUpadte = currentFileTime != lastModified;
        Log.e(TAG, "cust file updated:" + isUpadte);
        if (isUpadte) {
            // Storing the new time makes the next call return false until the file changes again.
            setLastCustTimeToPref(currentFileTime);
        }
        return isUpadte;
    }

    private long getLastCustTimeFromPref() {
        SharedPreferences prefShared = mContext.getSharedPreferences("appDatabase",
                Context.MODE_PRIVATE);
        return prefShared.getLong("whitelist_last_modified", -1);
    }

    private void setLastCustTimeToPref(long lastModified) {
        SharedPreferences prefShared = mContext.getSharedPreferences("appDatabase",
                Context.MODE_PRIVATE);
        Editor editor = prefShared.edit();
        editor.putLong("whitelist_last_modified", lastModified);
        editor.commit();
    }

    /**
     * Records the current white list time as a baseline right after table creation, so the next
     * isCustUpdated does not report a change.
     */
    private void initLastModifiedOfWhiteList() {
        long currentFileTime = SavingSettingUtil.getLastModifiedOfWhiteList();
        setLastCustTimeToPref(currentFileTime);
    }

    /**
     * When not ready, the table is built with isFirstTimeBoot true, which leaves mAllApps empty.
     * When ready and the file changed, the new time is already stored before updateAllSystemApp
     * runs, and any exception from it is printed and not rethrown.
     */
    public void makeSureSaveDBReady() {
        if (!isDBReady()) {
            setupProtectedTable(true);
            initLastModifiedOfWhiteList();
        } else if (isCustUpdated()) {
            try {
                SavingSettingUtil.updateAllSystemApp(mContext.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With isFirstTimeBoot true it may insert preset rogue entries and does not publish mAllApps;
     * with false it marks stored protected apps as checked and publishes the merged list. Writes
     * happen only when the table flag is absent.
     */
    public void setupProtectedTable(boolean isFirstTimeBoot) {
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Fetch protected apps from content provider.
        String selectionForPreseted = "list_type=1";
        List<String> appList = SavingSettingUtil.findProtectedApps(
                mContext.getContentResolver(), selectionForPreseted);

        // Must follow findProtectedApps because it checks user apps against appList; it fills the
        // system and user lists used below.
        fetchInstalledApps(appList, isFirstTimeBoot);

        ContentProviderOperation.Builder builder = null;
        List<ListItem> list = new ArrayList<ListItem>();

        List<WhiteListItem> listForBak = SavingSettingUtil.findWhiteListFromXml(mContext);
        List<String> rogueList = SavingSettingUtil.getRogueList();
        // Read once, so the flag written at the end does not change decisions in this run.
        boolean isDBExisted = isDBReady();
        // push default white list
        ListItem item;
        Iterator<ListItem> iter = mSystemApps.iterator();
        // Rogue presets are inserted one by one through insertRogue, not in the batch, with
        // presetblackapp 1 and the other flags 0.
        if (!isDBExisted && !rogueList.isEmpty()
                && isFirstTimeBoot) {
            ContentResolver resolver = null;

            int size = rogueList.size();
            for (int i = 0; i < size; i++) {
                values.put("pkgname", rogueList.get(i));
                values.put("isrogue", 0);
                values.put("ignore", 0);
                values.put("clear", 0);
                values.put("presetblackapp", 1);
                resolver = mContext.getContentResolver();
                SavingSettingUtil.insertRogue(resolver, rogueList.get(i), values);
                // Clearing empties values for the next package and for the batch inserts below.
                values.clear();
            }
        }

        // Only system apps found in the white list reach list; others never appear in mAllApps.
        while (iter.hasNext()) {
            item = iter.next();
            String pName = item.packageName;
            WhiteListItem compareItem = new WhiteListItem(pName);
            WhiteListItem sameWhiteItem = WhiteListItem.getContainSameWhiteItem(
                    listForBak, compareItem);
            // On table creation a white-listed system app always gets a list_type 2 row, plus a
            // list_type 1 row if its white list entry is checked: a checked entry gives two
            // inserts, an unchecked one gives one.
            if (null != sameWhiteItem) {
                if (!isDBExisted) {
                    values.put("package_name", pName);
                    values.put("list_type", 2);
                    builder = ContentProviderOperation
                            .newInsert(SavingSettingUtil.PROTECTED_APPS_URI);
                    builder.withValues(values);
                    operationList.add(builder.build());
                    if (sameWhiteItem.isChecked()) {
                        values.put("package_name", pName);
                        values.put("list_type", 1);
                        builder = ContentProviderOperation
                                .newInsert(SavingSettingUtil.PROTECTED_APPS_URI);
                        builder.withValues(values);
                        operationList.add(builder.build());
                    }
                }

                // System apps take their checked state only from the stored provider rows, not
                // from the white list entry.
                if (!isFirstTimeBoot && appList.contains(pName)) {
                    item.isChecked = true;
                }
                list.add(item);
            }
        }
        // we merge UserApps into mAllApps
        if (!isFirstTimeBoot) {
            list.addAll(mUserApps);
            mAllApps = list;
        }

        if (!isDBExisted) {
            // package_name and list_type left over from the last white-list insert are overwritten
            // for each user app.
            pushProtecedAppsToOperations(operationList, mUserApps, values, builder);
            // flushToDB catches its exceptions, so the flag below is set whether or not the batch
            // applied.
            flushToDB(mContext, operationList);

            SharedPreferences prefShared = mContext.getSharedPreferences("appDatabase",
                    Context.MODE_PRIVATE);
            Editor edit = prefShared.edit();
            edit.putString("savedDatabase", "saved");
            edit.commit();
        }
    }

    /**
     * Sends all queued operations to the provider authority in one applyBatch call; an empty list
     * skips the call, and both checked exceptions are printed and not rethrown.
     */
    private void flushToDB(Context c, ArrayList<ContentProviderOperation> operationList) {
        try {
            if (operationList.size() > 0) {
                c.getContentResolver().applyBatch(
                        "com.huawei.android.batteryspriteprovider",
                        operationList);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
