/*
 * Static helpers for a power-saving feature that read and write rows in a content provider's
 * protected, rogue, forbidden and seq tables, load an app whitelist and power-warning thresholds
 * from XML, sort boot-time receivers into user and cust apps, and schedule a repeating statistics
 * alarm. Each XML loader prefers a file under the cust directory and falls back to a bundled
 * resource when that file is absent. The threshold fields and rogueList are static state shared by
 * all callers: initalPowerWarningParameter overwrites the thresholds, and findWhiteListFromXml
 * appends to rogueList. To keep the whitelist rows in step with the XML, updateAllSystemApp reads
 * both sides, computes the differences, deletes stale rows and then inserts new ones.
 */
package com.huawei.android.hwpowermanager.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.huawei.android.hwpowermanager.R;
import com.huawei.android.hwpowermanager.UserNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("deprecation")
public class SavingSettingUtil {
    /**
     * Authority shared by the four table URIs below; getRogue, setRogue and insertRogue parse the
     * same authority from a literal string, so a change here must be repeated there.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.huawei.android.batteryspriteprovider");

    /**
     * Rows hold package_name and list_type; list_type 2 marks whitelist entries copied from XML,
     * and list_type 1 marks packages currently protected (checked).
     */
    public static final Uri PROTECTED_APPS_URI = Uri.withAppendedPath(BASE_URI, "protectedapps");

    /**
     * Rows keyed by pkgname with integer columns isrogue, ignore, clear and presetblackapp, which
     * getRogue and setRogue address as flags 0 to 3.
     */
    public static final Uri ROGUE_APPS_URI = Uri.withAppendedPath(BASE_URI, "rogueapps");

    /**
     * Rows hold package_name and app_type; addAppsToForbidden seeds app_type 1 rows for user boot
     * apps, and delFromForbiddenapps prunes app_type 2 rows.
     */
    public static final Uri FORBIDDEN_APPS_URI = Uri.withAppendedPath(BASE_URI, "forbiddenapps");

    /**
     * Read only by addAppsToForbidden, where any row here counts as proof that the forbidden table
     * was already seeded once.
     */
    public static final Uri SEQ_URI = Uri.withAppendedPath(BASE_URI, "seq");

    private static final String TAG = "SavingSettingUtil";

    /**
     * Defaults for the power-warning thresholds; they stay in effect until
     * initalPowerWarningParameter replaces all of them with values from XML.
     */
    private static int high_level_standard = 10;

    private static int msg_send_interval = 240;

    /**
     * Read by setPowerNotificationAlarmTime and multiplied by 60000, so the default 60 gives a
     * period of 3,600,000 ms, i.e. one hour.
     */
    private static int count_frequency = 60;

    private static int dangerous_level_standard = 50;

    private static int app_show_level = 1;

    private static int dangerous_current_level = 30;

    private static int min_interval_time = 20;

    private static int average_current_fg = 350;

    private static int count_frequency_fg = 5;

    /**
     * Serves both as the directory prefix for override XML files and as the substring that
     * queryCustApps looks for in each app's sourceDir.
     */
    private static String CUST_URL = "/data/cust";
    
    /**
     * Filled by findWhiteListFromXml with packages whose check attribute is "rogue"; nothing here
     * clears it, so entries from every parse accumulate.
     */
    private static List<String> rogueList = new ArrayList<String>();

    /**
     * listType is passed straight through as the raw WHERE clause; a null cursor or
     * SQLiteException yields the list built so far, which may be empty.
     */
    public static List<String> findProtectedApps(ContentResolver cr,
            String listType) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // Putting "distinct" in the projection makes the provider's SELECT collapse a package
            // that has several list_type rows into one result.
            cursor = cr.query(PROTECTED_APPS_URI, new String[] {
                "distinct package_name"
            }, listType, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            }

            // Returning from inside try still runs the finally block, so the cursor is closed on
            // every path.
            return list;
        } catch (SQLiteException exception) {
            Log.e(TAG, "Database exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The value is converted through toString and Integer.parseInt, so both Integer 1 and String
     * "1" work; an unknown flag throws before any write. The update only changes existing rows, so
     * for a package with no row it changes nothing, which is why insertRogue checks first.
     */
    public static void setRogue(ContentResolver cr, String pkgname, int flag,
            Object value) {
        ContentValues values = new ContentValues();
        switch (flag) {
            case 0:
                values.put("isrogue", Integer.parseInt(value.toString()));
                break;
            case 1:
                values.put("ignore", Integer.parseInt(value.toString()));
                break;
            case 2:
                values.put("clear", Integer.parseInt(value.toString()));
                break;
            case 3:
                values.put("presetblackapp", Integer.parseInt(value.toString()));
                break;
            default:
                throw new UnsupportedOperationException(
                        "Invalid segment flag = " + flag);
        }
        Uri u = Uri.parse("content://com.huawei.android.batteryspriteprovider/rogueapps");
        cr.update(u, values, "pkgname = ?", new String[] {pkgname});

    }

    /**
     * Returns the chosen column of the first matching row as an Integer, or null when the cursor
     * is null or no row has that pkgname; callers treat null as "no row for this package".
     */
    public static Object getRogue(ContentResolver cr, String pkgname, int flag) {
        String tag = null;
        switch (flag) {
            case 0:
                tag = "isrogue";
                break;
            case 1:
                tag = "ignore";
                break;
            case 2:
                tag = "clear";
                break;
            case 3:
                tag = "presetblackapp";
                break;
            default:
                throw new UnsupportedOperationException(
                        "Invalid segment flag = " + flag);
        }
        Uri u = Uri.parse("content://com.huawei.android.batteryspriteprovider/rogueapps");
        Cursor c = cr.query(u, null, "pkgname = ?", new String[] {
            pkgname
        }, null);
        Integer ret = null;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The column is looked up by the name picked in the switch, so flag 2 reads
                // "clear" from a query that selected all columns.
                ret = Integer.valueOf(c.getInt(c.getColumnIndex(tag)));
            }
            c.close();
        }
        return ret;
    }

    /**
     * Uses a flag 0 read as an existence probe: a missing row gets one insert of all values, while
     * an existing row gets four separate column updates. On the update path the values must carry
     * isrogue, ignore, clear and presetblackapp, and any other keys are dropped.
     */
    public static void insertRogue(ContentResolver cr, String pkgname,
            ContentValues values) {
        Object isinsert = SavingSettingUtil.getRogue(cr, pkgname, 0);
        if (isinsert == null) {
            Uri u = Uri.parse("content://com.huawei.android.batteryspriteprovider/rogueapps");
            cr.insert(u, values);
        } else {
            SavingSettingUtil.setRogue(cr, pkgname, 0,
                    values.get("isrogue"));
            SavingSettingUtil.setRogue(cr, pkgname, 1,
                    values.get("ignore"));
            SavingSettingUtil.setRogue(cr, pkgname, 2,
                    values.get("clear"));
            SavingSettingUtil.setRogue(cr, pkgname, 3,
                    values.get("presetblackapp"));
            Log.i(SavingSettingUtil.TAG, "the pkgname = " + pkgname
                    + " is exist!");
        }
    }

    public static String getCustPath() {
        return CUST_URL;
    }

    /**
     * Example: DB rows {a, b} and XML entries {b, c} remove a and add c; b is left as is even if
     * its check flag changed in the XML, because only package names are compared.
     */
    public static void updateAllSystemApp(Context context) {
        List<WhiteListItem> custimized_apps_list_in_cust = getCustimizedSysAppsFromCust(context);
        List<String> custimized_apps_list_in_db = getCustimizedSysAppsFromDB(context.getContentResolver());
        List<WhiteListItem> need_to_add_apps_list = getAddedCustimizedApps(
                custimized_apps_list_in_db, custimized_apps_list_in_cust);
        List<String> need_to_remove_apps_list = getRemovedCustimizedApps(
                custimized_apps_list_in_db, custimized_apps_list_in_cust);
        removeCustimizedAppsFromDB(context, need_to_remove_apps_list);
        insertCustimizedAppsToDB(context, need_to_add_apps_list);
    }

    /**
     * Returns package names of list_type 2 rows, the whitelist copy that updateAllSystemApp
     * compares against the XML.
     */
    public static List<String> getCustimizedSysAppsFromDB(ContentResolver cr) {
        List<String> resultList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = cr.query(SavingSettingUtil.PROTECTED_APPS_URI,
                    new String[] {
                        "package_name"
                    }, "list_type=2",
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    resultList.add(cursor.getString(0));
                }
            }
        } catch (SQLiteException exception) {
            Log.e(SavingSettingUtil.TAG, "Database exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Returns 0 when the cust whitelist file is absent, the same value File.lastModified reports
     * when the time is unknown; the bundled resource has no timestamp here.
     */
    public static long getLastModifiedOfWhiteList() {
        File custWhiteListFile = new File(getCustPath()
                + "/xml/hw_powersaving_packagename_whitelist.xml");
        if (!custWhiteListFile.exists()) {
            return 0;
        }
        return custWhiteListFile.lastModified();
    }

    public static List<WhiteListItem> getCustimizedSysAppsFromCust(Context context) {
        return findWhiteListFromXml(context);
    }

    /**
     * Returns XML items whose package is not yet in the DB, keeping each item's checked flag for
     * insertCustimizedAppsToDB; List.contains makes this linear per item.
     */
    public static List<WhiteListItem> getAddedCustimizedApps(
            List<String> listInDB, List<WhiteListItem> listInCust) {
        List<WhiteListItem> addedList = new ArrayList<WhiteListItem>();
        for (WhiteListItem pkg : listInCust) {
            if (listInDB.contains(pkg.getPackageName()) == false) {
                addedList.add(pkg);
            }
        }
        return addedList;
    }

    /**
     * Package names are copied into a string list first because listInCust holds WhiteListItem
     * objects, and contains must compare strings with DB names.
     */
    public static List<String> getRemovedCustimizedApps(List<String> listInDB,
            List<WhiteListItem> listInCust) {
        List<String> removedList = new ArrayList<String>();
        List<String> packageNameList = new ArrayList<String>();
        for (WhiteListItem item : listInCust) {
            packageNameList.add(item.getPackageName());
        }
        for (String packageName : listInDB) {
            if (packageNameList.contains(packageName) == false) {
                removedList.add(packageName);
            }
        }
        return removedList;
    }

    /**
     * The selection matches on package_name alone, so both the list_type 2 row and any list_type 1
     * row of that package are deleted.
     */
    public static void removeCustimizedAppsFromDB(Context context,
            List<String> packageList) {
        for (String packageName : packageList) {
            String argStr = "package_name = " + "\"" + packageName + "\"";
            context.getContentResolver().delete(SavingSettingUtil.PROTECTED_APPS_URI, argStr, null);
        }
    }

    /**
     * One ContentValues is reused, and each put replaces both keys, so every insert carries only
     * the current item; a checked item ends up with two rows, list_type 2 and list_type 1.
     */
    public static void insertCustimizedAppsToDB(Context context,
            List<WhiteListItem> packageList) {
        ContentValues cValues = new ContentValues();
        String packageName = null;
        ContentResolver cr = context.getContentResolver();
        for (WhiteListItem item : packageList) {
            packageName = item.getPackageName();
            cValues.put("package_name", packageName);
            cValues.put("list_type", 2);
            cr.insert(SavingSettingUtil.PROTECTED_APPS_URI, cValues);
            if (item.isChecked()) {
                cValues.put("package_name", packageName);
                cValues.put("list_type", 1);
                cr.insert(SavingSettingUtil.PROTECTED_APPS_URI, cValues);
            }
        }
    }

    /**
     * Each <package> tag needs name and check attributes: check "rogue" sends the name to
     * rogueList, while any other value goes through Boolean.parseBoolean, so only "true" in any
     * case gives a checked item. Any exception stops the walk, and the items read so far are still
     * returned.
     */
    public static List<WhiteListItem> findWhiteListFromXml(Context context) {
        List<WhiteListItem> list = new ArrayList<WhiteListItem>();
        XmlPullParser parser = null;
        FileInputStream fin = null;
        try {
            File custWhiteListFile = new File(getCustPath()
                    + "/xml/hw_powersaving_packagename_whitelist.xml");
            if (!custWhiteListFile.exists()) {
                // Without the cust override the bundled whitelist resource is parsed instead.
                parser = context.getResources().getXml(R.xml.packagename_whitelist);
            } else {
                fin = new FileInputStream(custWhiteListFile);
                parser = Xml.newPullParser();
                // A null encoding lets the parser detect the file's encoding itself.
                parser.setInput(fin, null);
            }
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagname = parser.getName();
                    if ("package".equals(tagname)) {
                        String pkg = parser.getAttributeValue(null, "name");
                        String isRogue = parser.getAttributeValue(null, "check");
                        // A package tag without a check attribute makes isRogue null, and the
                        // resulting exception ends parsing at that tag.
                        if (isRogue.equals("rogue") == false) {
                            boolean isChecked = Boolean.parseBoolean(isRogue);
                            list.add(new WhiteListItem(pkg, isChecked));
                        } else {
                            rogueList.add(pkg);
                        }
                    }
                }
                parser.next();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the resource parser needs closing; the file-backed parser is released by
            // closing fin below.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the shared static list itself, so it reflects whatever findWhiteListFromXml has
     * appended up to now.
     */
    public static List<String> getRogueList() {
    	return rogueList;
    }
    
    /**
     * Same cust-or-bundled walk as findWhiteListFromXml, reading <Parameter name value> tags into
     * the map; a repeated name keeps the later value, and a non-numeric value ends parsing with
     * the map built so far.
     */
    public static Map<String, Integer> findPowerWarningParameterFromXml(
            Context context) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        XmlPullParser parser = null;
        FileInputStream fin = null;
        try {
            File custWarningParameterFile = new File(getCustPath()
                    + "/xml/hw_powersaving_powerwarning_parameter.xml");
            if (!custWarningParameterFile.exists()) {
                parser = context.getResources().getXml(R.xml.powerwarning_parameter);
            } else {
                fin = new FileInputStream(custWarningParameterFile);
                parser = Xml.newPullParser();
                parser.setInput(fin, null);
            }
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagname = parser.getName();
                    if ("Parameter".equals(tagname)) {
                        String parametername = parser.getAttributeValue(null, "name");
                        int parameter = Integer.parseInt(parser.getAttributeValue(null,"value"));
                        map.put(parametername, parameter);
                    }
                }
                parser.next();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }    

    /**
     * Keeps the text after the last dot only when the name contains both "." and "com.";
     * "com.example.app.MainActivity" becomes "MainActivity", "org.foo.Bar" comes back unchanged,
     * and null stays null.
     */
    public static String toShortName(String name) {
        if (name == null) {
            return null;
        } else if (name.contains(".") && name.contains("com.")) {
            int index = name.lastIndexOf(".");
            return name.substring(index + 1);
        } else {
            return name;
        }
    }

    /**
     * Walks the packages sharing the uid and returns as soon as one resolves, so the list holds at
     * most one ApplicationInfo; names that throw NameNotFoundException are skipped.
     */
    public static ArrayList<ApplicationInfo> getAppInfoByUid(Context context,
            int uid) {
        ArrayList<ApplicationInfo> resultApp = new ArrayList<ApplicationInfo>();
        PackageManager pm = context.getPackageManager();
        String[] pkaName = pm.getPackagesForUid(uid);
        if (pkaName == null || pkaName.length <= 0) {
            return resultApp;
        } else {
            for (int i = 0; i < pkaName.length; i++) {
                try {
                    resultApp.add(pm.getApplicationInfo(pkaName[i], 0));

                    return resultApp;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultApp;
    }

    /**
     * A package that cannot be found is reported as not a system app, because appInfo stays null.
     */
    public static boolean isSystemApp(String packageName, Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Using FLAG_CANCEL_CURRENT and cancelling first keeps at most one repeating alarm for this
     * intent. curTime must be wall-clock milliseconds to match AlarmManager.RTC, and with
     * count_frequency 60 the first broadcast comes at curTime + 3,600,000.
     */
    public static void setPowerNotificationAlarmTime(Context context,
            long curTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("android.intent.action.POWER_STATISTIC");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        // count_frequency is given in minutes
        long triggerAtTime = curTime + count_frequency * 60000L;
        long interval = count_frequency * 60000L;
        am.cancel(sender);
        am.setRepeating(AlarmManager.RTC, triggerAtTime, interval, sender);
    }

    /**
     * Every one of the nine parameter names must be present in the XML, because a missing key
     * makes get return null and unboxing it into an int field throws. Call this before
     * setPowerNotificationAlarmTime so the alarm period uses the loaded count_frequency.
     */
    public static void initalPowerWarningParameter(
            final Context context) {
        Map<String, Integer> powerWarningParameter = findPowerWarningParameterFromXml(context);
        high_level_standard = powerWarningParameter.get("high_level_standard");
        msg_send_interval = powerWarningParameter.get("msg_send_interval");
        count_frequency = powerWarningParameter
                .get("count_frequency");
        dangerous_level_standard = powerWarningParameter
                .get("dangerous_level_standard");
        app_show_level = powerWarningParameter.get("app_show_level");
        dangerous_current_level = powerWarningParameter
                .get("dangerous_current_level");
        min_interval_time = powerWarningParameter.get("min_interval_time");
        average_current_fg = powerWarningParameter.get("average_current_fg");
        count_frequency_fg = powerWarningParameter
                .get("count_frequency_fg");

        Log.i(TAG, "setAlarm and high_level_standard is "
                + getHigh_level_standard() + " msg_send_interval is "
                + getMsgSendInterval() + " count_frequency is "
                + count_frequency + " dangerous_level_standard is "
                + getDangerous_level_standard()
                + " dangerous_current_level is "
                + getDangerous_current_level() + " min_interval_time is "
                + getMin_interval_time() + " average_current_fg is "
                + getAverage_current_fg() + " count_frequency_fg is "
                + getCount_frequency_fg() + " app_show_level is "
                + getApp_show_level());
    }

    public static int getMsgSendInterval() {
        return msg_send_interval;
    }

    public static int getHigh_level_standard() {
        return high_level_standard;
    }

    public static int getDangerous_level_standard() {
        return dangerous_level_standard;
    }

    public static int getDangerous_current_level() {
        return dangerous_current_level;
    }

    public static int getMin_interval_time() {
        return min_interval_time;
    }

    public static int getAverage_current_fg() {
        return average_current_fg;
    }

    public static int getCount_frequency_fg() {
        return count_frequency_fg;
    }

    public static int getApp_show_level() {
        return app_show_level;
    }

    /**
     * Pairs a package name with a checked flag that defaults to true under the one-argument
     * constructor; a checked item also gets a list_type 1 row in insertCustimizedAppsToDB.
     */
    public static class WhiteListItem {

        private String packageName;

        private boolean isChecked = true;

        public WhiteListItem(String packageName) {
            this.packageName = packageName;
        }

        public WhiteListItem(String packageName, boolean isChecked) {
            this.packageName = packageName;
            this.isChecked = isChecked;
        }

        public String getPackageName() {
            return packageName;
        }

        @Override
        public String toString() {
            return packageName + " " + isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }

        /**
         * Linear search that returns the first item whose non-null package name equals
         * whiteItem's, or null if none matches; whiteItem itself must not be null.
         */
        public static WhiteListItem getContainSameWhiteItem(
                List<WhiteListItem> list, WhiteListItem whiteItem) {
            WhiteListItem item = null;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                item = list.get(i);
                if (item.packageName != null
                        && item.packageName.equals(whiteItem.packageName)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Protecting inserts a list_type 1 row only if none exists, so repeated calls add no
     * duplicates; unprotecting deletes list_type 1 rows without checking the count. If the package
     * has a rogue row, its clear column is then set to 0 when protected and 1 otherwise.
     */
    public static void updateProtectedAppsDB(
            final Context context, String pkgName, Boolean isProtected) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SavingSettingUtil.PROTECTED_APPS_URI, 
                    new String[] {"package_name", "list_type"}, 
                    "package_name=?and list_type=1", new String[] {pkgName},  null);
            // A null cursor returns early, so neither the protected rows nor the rogue row are
            // touched.
            if (c == null) {
                return;
            }
            if (isProtected) {
                if (c.getCount() <= 0) {
                    insertToSmartProviderDB(context,
                            SavingSettingUtil.PROTECTED_APPS_URI, pkgName,
                            1);
                }
            } else {
                deleteFromSmartProviderDB(context,
                        SavingSettingUtil.PROTECTED_APPS_URI, pkgName,
                        1);
            }
            
            Object obj = getRogue(context.getContentResolver(), pkgName, 2);
            if (obj != null) 
            	setRogue(context.getContentResolver(), pkgName,
            			2, isProtected ? Integer.valueOf(0) : Integer.valueOf(1));
            
        } catch (SQLiteException exception) {
            Log.e(TAG, "Database exception!");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts unconditionally and returns the Uri the provider reports for the new row.
     */
    public static Uri insertToSmartProviderDB(Context context, Uri uri,
            String packageName, int mType) {
        ContentValues cValues = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        cValues.put("package_name", packageName);
        cValues.put("list_type", mType);
        return cr.insert(uri, cValues);
    }

    /**
     * Inserts with an app_type column, not list_type, and only when no row for the package exists
     * at uri; a null cursor also leads to the insert, and any exception is logged and swallowed.
     */
    public static void insertToDB(Context context, Uri uri, String packName,
            int mType) {
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(uri, null, "package_name=?",
                    new String[] {
                        packName
                    }, null);
            if (cursor == null || cursor.getCount() == 0) 
            {
                ContentValues cValues = new ContentValues();
                cValues.put("package_name", packName);
                cValues.put("app_type", mType);
                cr.insert(uri, cValues);
                Log.d(TAG, "insertToDB " + packName + " successfully!");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Deletes every row for the package at uri, whatever its type column holds.
     */
    public static void deleteFromDB(Context context, Uri uri, String packName) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(uri, "package_name=?",
                new String[] {
                    packName
                });
    }

    /**
     * Unlike deleteFromDB, this removes only the rows whose list_type equals mType.
     */
    public static void deleteFromSmartProviderDB(Context context, Uri uri,
            String packageName, int mType) {
        String argStr = "package_name = " + "\"" + packageName + "\""
                + " and list_type = " + mType;
        context.getContentResolver().delete(uri, argStr, null);
    }

    /**
     * Writes msg to the drop box under the "power" tag, attributed to pkgname.
     */
    public static void logHighPowerApp(Context context, String pkgname,
            String msg) {
        DbmsHelper.addLogToDropBox(context, "power", pkgname, null, msg, null, null);
    }

    public static void cancelNotification(Context mContext) {
        UserNotifier userNotifier = new UserNotifier(mContext);
        userNotifier.destoryNotification();
    }

    /**
     * Does nothing for a null or empty list. Otherwise it broadcasts the kill request and then
     * resets the ignore column (flag 1) to 0 for each package that already has a rogue row.
     */
    public static void forceStopPackageAndSyncSaving(Context context,
            ArrayList<String> pg) {
        if (pg == null || pg.size() == 0) {
            return;
        }
        Log.d(TAG,"xxxx Force stop package by pg: " + pg.toString());
        killAppsByPG(context, pg);
        for (String pkg: pg) {
            if (getRogue(context.getContentResolver(), pkg, 1) != null) {
                setRogue(context.getContentResolver(), pkg, 1, 0);
            }
        }
    }

    /**
     * Only sends the broadcast, so the packages are stopped by whichever receiver handles this
     * action, after this method returns.
     */
    private static void killAppsByPG(Context context, ArrayList<String> pg) {
        Intent intent = new Intent("com.huawei.android.HwPowerManager.KILLAPPS");
        intent.putStringArrayListExtra("packages", pg);
        context.sendBroadcast(intent);
    }

    /**
     * Asks for just the foremost task, so only the package of its top activity is compared;
     * pkgName must be non-null.
     */
    public static boolean isTopActivity(Context mContext, String pkgName) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks.size() > 0
                && pkgName.equals(runningTasks.get(0).topActivity.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Lists receivers for BOOT_COMPLETED and CONNECTIVITY_ACTION, including disabled ones, and
     * concatenates the two lists. A package with several such receivers, or with both, therefore
     * appears more than once.
     */
    public static List<ResolveInfo> queryAllBootApps(Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        // Look for all apps that listen on boot completed and connectivity
        // change
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> mBootApps = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);

        // Add these apps which listen on ACTION_CONNECTIVITY_CHANGE
        Intent intent1 = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        List<ResolveInfo> mConnectApps = pm.queryBroadcastReceivers(intent1,
                PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);

        mBootApps.addAll(mConnectApps);
        return mBootApps;
    }

    /**
     * Collects every package, including uninstalled ones kept by GET_UNINSTALLED_PACKAGES, whose
     * sourceDir contains the cust path as a substring.
     */
    public static ArrayList<String> queryCustApps(Context mContext) {
        ArrayList<String> mCustApps = new ArrayList<String>();
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appcationsList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (ApplicationInfo app : appcationsList) {
            // keep only apps installed under the cust partition
            if (app.sourceDir.contains(CUST_URL)) {
                Log.d(TAG, "cust and third apps packageName = " + app.packageName);
                mCustApps.add(app.packageName);
            }
        }
        return mCustApps;
    }

    /**
     * Returns a map with keys "Cust" and "Usr": a system app is kept under Cust only if it is
     * installed under the cust path, and every non-system app goes to Usr. Duplicates from
     * queryAllBootApps carry through, and packages that cannot be resolved are skipped.
     */
    public static HashMap<String, ArrayList<String>> queryBootUsrAndCustApps(
            Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        HashMap<String, ArrayList<String>> mBootUsrAndCustApps = new HashMap<String, ArrayList<String>>();
        List<ResolveInfo> mBootApps = queryAllBootApps(mContext);
        ArrayList<String> mBootUsrApps = new ArrayList<String>();
        ArrayList<String> mBootCustApps = new ArrayList<String>();
        // apps installed under the cust partition
        ArrayList<String> mCustApps = queryCustApps(mContext);
        int count = mBootApps.size();
        for (int i = 0; i < count; i++) {
            ResolveInfo item = mBootApps.get(i);
            ComponentInfo ci;

            // Broadcast receiver results fill activityInfo, so serviceInfo is only a fallback when
            // that field is null.
            if (item.activityInfo != null) {
                ci = item.activityInfo;
            } else {
                ci = item.serviceInfo;
            }

            String packageName = ci.packageName;
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = pm.getApplicationInfo(packageName, 0);
            } catch (NameNotFoundException e) {
                continue;
            }
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                if (mCustApps.contains(packageName)) {
                    mBootCustApps.add(packageName);
                }
            } else {
                mBootUsrApps.add(packageName);
            }
        }
        mBootUsrAndCustApps.put("Cust", mBootCustApps);
        mBootUsrAndCustApps.put("Usr", mBootUsrApps);
        return mBootUsrAndCustApps;
    }

    /**
     * When no cust apps are installed it returns without deleting anything. Otherwise it removes
     * app_type 2 rows whose package is no longer a cust app: with DB {x, y} and cust apps {y, z},
     * only x is deleted.
     */
    public static void delFromForbiddenapps(Context mContext) {
        ArrayList<String> custApps = queryCustApps(mContext);
        int counts = custApps.size();
        if (counts > 0) {
            String[] projection = {
                "distinct package_name"
            };
            String condition = "app_type = 2";
            ArrayList<String> custAppsInDB = queryPackageNameFromForbiddenapps(
                    mContext.getContentResolver(), FORBIDDEN_APPS_URI, projection, condition);
            
            // removeAll trims the queried list in place, leaving exactly the packages to delete.
            custAppsInDB.removeAll(custApps);
            int delCounts = custAppsInDB.size();
            for (int i = 0; i < delCounts; i++) {
                String argStr = "package_name = " + "\"" + custAppsInDB.get(i)
                        + "\"";
                mContext.getContentResolver().delete(SavingSettingUtil.FORBIDDEN_APPS_URI,
                        argStr, null);
            }
        }
    }
    
    /**
     * Works on any table given by tableUri, with listType used as the raw WHERE clause; a null or
     * empty cursor, or an SQLiteException, gives whatever has been collected so far.
     */
    public static ArrayList<String> queryPackageNameFromForbiddenapps(
            ContentResolver cr,Uri tableUri,String[] projection, String listType) {
        ArrayList<String> resultList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = cr.query(tableUri,
                    projection, listType, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    resultList.add(cursor.getString(cursor
                            .getColumnIndex("package_name")));
                }
            }
        } catch (SQLiteException exception) {
            Log.e(TAG, "Database exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Seeds the forbidden table once: only when it has no rows and the seq table is empty or
     * unreadable, it inserts an app_type 1 row for each user boot app in a single batch.
     */
    public static void addAppsToForbidden(Context mContext) {
        String[] projection = new String[] {
            "distinct package_name"
        };
        ArrayList<String> allAppsInDB = queryPackageNameFromForbiddenapps(mContext.getContentResolver(), FORBIDDEN_APPS_URI, projection, null);              
        Log.d(TAG, "allAppsInDB size is " + allAppsInDB.size());
        
        boolean isOnceWrite = false;
        // Any row in the seq table counts as proof of an earlier write, while a null cursor is
        // treated as "not written yet".
        Cursor cursor = mContext.getContentResolver().query(SavingSettingUtil.SEQ_URI,
                                                            null, null, null, null);
        if (cursor == null) {
            isOnceWrite = false;
        } else if (cursor.getCount() > 0) {
            Log.d(TAG, "cursor count is " + cursor.getCount());
            isOnceWrite = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        // forbiddenApps only need to initialize once
        if (allAppsInDB.size() == 0 && isOnceWrite == false) 
        {
            ArrayList<ContentProviderOperation> operationList = 
                    new ArrayList<ContentProviderOperation>(150);
            ContentValues values = new ContentValues();
            HashMap<String,ArrayList<String>> mBootUsrAndCustAppsLists = queryBootUsrAndCustApps(mContext);
            ArrayList<String> mBootUsrApps = mBootUsrAndCustAppsLists.get("Usr");
            ArrayList<String> mBootCustApps = mBootUsrAndCustAppsLists.get("Cust");

            int mBootUsrAppsSize = mBootUsrApps.size();
            int mBootCustAppsSize = mBootCustApps.size();                
            Log.d(TAG, "mBootUsrAppsSize is " + mBootUsrAppsSize);
            Log.d(TAG, "mBootCustAppsSize is " + mBootCustAppsSize);
                
            for (int i = 0; i < mBootUsrAppsSize; i++) {
                values.put("package_name", mBootUsrApps.get(i));
                values.put("app_type", 1);
                ContentProviderOperation.Builder builder = ContentProviderOperation.
                                        newInsert(SavingSettingUtil.FORBIDDEN_APPS_URI);
                builder.withValues(values);
                operationList.add(builder.build());
            }

               // The batch is sent by provider authority rather than by URI, and both failure
               // types are only logged.
               try {
                   Log.d(TAG, "applyBatch operation !");
                   mContext.getContentResolver().applyBatch("com.huawei.android.batteryspriteprovider", 
                           operationList);
               } catch (RemoteException e) {
                   e.printStackTrace();
               } catch (OperationApplicationException e) {
                   e.printStackTrace();
               }
        }
    }
}
