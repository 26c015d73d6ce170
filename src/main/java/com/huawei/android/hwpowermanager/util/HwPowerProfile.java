/*
 * Prices the device's power draw in two ways. Fixed figures are loaded once from an XML resource
 * into a name-to-value map at construction. The live draw of Wi-Fi, Bluetooth, GPS, mobile data
 * and the screen is priced from the platform PowerProfile, and each part counts only while it is
 * on. A part that is off, or whose service is unavailable, contributes 0, so callers can add the
 * results directly. The static capacity helper needs no instance.
 */
package com.huawei.android.hwpowermanager.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.os.PowerProfile;
import com.huawei.android.hwpowermanager.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * The app's own power figures (the system base of each saving mode and the screen-on share) from
 * res/xml/hw_power_profile.xml, and the draw of the parts that are on now, priced by the
 * platform's PowerProfile.
 */
public class HwPowerProfile {
    private static final String TAG = "HwPowerProfile";

    // The platform's default screen brightness, used while none is set.
    private static final int DEFAULT_BRIGHTNESS = 102;

    private Context mContext;
    private PowerProfile mPowerProfile;
    /**
     * Filled only by readPowerItems in the constructor; a key the XML lacks reads as 0 through
     * getAveragePower.
     */
    private HashMap<String, Double> mPowerItems = new HashMap<String, Double>();

    public HwPowerProfile(Context context) {
        mContext = context;
        mPowerProfile = new PowerProfile(context);
        readPowerItems();
    }

    private void readPowerItems() {
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.hw_power_profile);
        try {
            String name = null;
            int eventType = parser.getEventType();
            // An item's name is remembered at its start tag and paired with the next text event,
            // then reset, so text outside an item is never stored. Any parse failure, such as
            // non-numeric text, ends the loop and keeps the items read so far.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                } else if (eventType == XmlPullParser.TEXT && name != null) {
                    mPowerItems.put(name, Double.valueOf(parser.getText().trim()));
                    name = null;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "power profile not read", e);
        } finally {
            // Closed in finally so the parser is released whether reading ended normally or by an
            // exception.
            parser.close();
        }
    }

    public double getAveragePower(String type) {
        Double value = mPowerItems.get(type);
        return value == null ? 0 : value;
    }

    public double wifiPower() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled()
                ? mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON) : 0;
    }

    public double blueToothPower() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                ? mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_ON) : 0;
    }

    public double gpsPower() {
        LocationManager location = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return location != null && location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? mPowerProfile.getAveragePower(PowerProfile.POWER_GPS_ON) : 0;
    }

    public double dataPower() {
        // Only the value 1 counts as on; a missing setting reads as 0.
        return Settings.Global.getInt(mContext.getContentResolver(), "mobile_data", 0) == 1
                ? mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) : 0;
    }

    // Screen on plus the full-brightness draw scaled by the brightness setting (0 to 255).
    public double currentScreenPower() {
        ContentResolver cr = mContext.getContentResolver();
        int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS,
                DEFAULT_BRIGHTNESS);
        // The double full-brightness figure times the int brightness keeps the division by 255 in
        // floating point. At the default 102 the scaled term is 102 / 255 = 0.4 of the
        // full-brightness draw.
        return mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON)
                + mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_FULL) * brightness / 255;
    }

    // The screen's average share of its draw while the phone is left as it is.
    public double futureScreenPower() {
        // Returns 0 when screen.on.ratio is absent from the XML.
        return currentScreenPower() * getAveragePower("screen.on.ratio");
    }

    // The full-charge capacity the battery reports, else the nominal one.
    public static double getRealCapacity(int nominalCapacity) {
        try {
            // A non-positive reported value falls back to nominalCapacity, and so does a
            // non-numeric one after it is logged.
            double capacity = Double.parseDouble(BatteryInfo.getBatteryCapacity());
            if (capacity > 0) {
                return capacity;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "battery capacity not a number", e);
        }
        return nominalCapacity;
    }
}
