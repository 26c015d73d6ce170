/*
 * Reads two battery values from sysfs text files and returns them as trimmed strings, falling back
 * to a fixed value when a file cannot be read. Both getters go through readFileByChars, and its
 * empty-string result is the only failure signal they check.
 */
package com.huawei.android.hwpowermanager.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BatteryInfo {

    private static String FILEPATHCAPACITY = "/sys/class/power_supply/Battery/capacity_fcc";

    private static String CHARGING_VALUE_PATH = "/sys/class/power_supply/Battery/current_now";

    public static String getCurrentChargingValue() {
        // A missing, unreadable or empty file becomes "-1", so callers always get a non-empty
        // string; nothing is parsed here, so non-numeric text passes through unchanged.
        String batterychargingValue = readFileByChars(CHARGING_VALUE_PATH);
        if ("".equals(batterychargingValue)) {
            batterychargingValue = "-1";
        }
        return batterychargingValue.trim();
    }

    public static String getBatteryCapacity() {
        String batteryCapacity = readFileByChars(FILEPATHCAPACITY);
        // Same fallback pattern as the charging value, but with "2000".
        if ("".equals(batteryCapacity)) {
            batteryCapacity = "2000";
        }
        return batteryCapacity.trim();
    }

    // Returns the file's lines joined without separators, or "" if the file is missing or unreadable.
    public static String readFileByChars(String fileName) {
        String strValue = "";
        File file = new File(fileName);
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try {
                String tempstr = null;
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
                while ((tempstr = reader.readLine()) != null) {
                    sb.append(tempstr);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                // This runs in finally, so if readLine throws partway through, the lines read so
                // far are still returned rather than "".
                strValue = sb.toString();
            }
        }

        return strValue;
    }
}
