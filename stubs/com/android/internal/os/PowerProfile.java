// Stand-in for the old platform power profile (Android 4.x); SDK 35 no longer has this API.
// Reads power_profile.xml (average currents in mA) from the class path, once per process.
package com.android.internal.os;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class PowerProfile {
    public static final String POWER_CPU_IDLE = "cpu.idle";
    public static final String POWER_CPU_AWAKE = "cpu.awake";
    public static final String POWER_CPU_ACTIVE = "cpu.active";
    public static final String POWER_CPU_SPEEDS = "cpu.speeds";
    public static final String POWER_WIFI_ON = "wifi.on";
    public static final String POWER_WIFI_ACTIVE = "wifi.active";
    public static final String POWER_WIFI_SCAN = "wifi.scan";
    public static final String POWER_BLUETOOTH_ON = "bluetooth.on";
    public static final String POWER_GPS_ON = "gps.on";
    public static final String POWER_RADIO_ON = "radio.on";
    public static final String POWER_RADIO_ACTIVE = "radio.active";
    public static final String POWER_SCREEN_ON = "screen.on";
    public static final String POWER_SCREEN_FULL = "screen.full";
    public static final String POWER_AUDIO = "dsp.audio";
    public static final String POWER_VIDEO = "dsp.video";
    public static final String POWER_BATTERY_CAPACITY = "battery.capacity";

    // Item name to its values; a scalar item has one value.
    private static Map<String, double[]> sValues;

    public PowerProfile(Context context) {
        synchronized (PowerProfile.class) {
            if (sValues == null) {
                sValues = load();
            }
        }
    }

    /** A scalar item's value, an array's first value, 0 when absent. */
    public double getAveragePower(String type) {
        return getAveragePower(type, 0);
    }

    /** An array's value at level (its last one past the end), a scalar item's value. */
    public double getAveragePower(String type, int level) {
        double[] values = sValues.get(type);
        if (values == null || values.length == 0) {
            return 0;
        }
        // A negative level gives the first value here, while the platform class returns 0 for a
        // negative level on an array item.
        return values[Math.max(0, Math.min(level, values.length - 1))];
    }

    public int getNumSpeedSteps() {
        double[] speeds = sValues.get(POWER_CPU_SPEEDS);
        // With no cpu.speeds entry this gives 0, where the platform class returns 1, a single
        // speed.
        return speeds == null ? 0 : speeds.length;
    }

    public double getBatteryCapacity() {
        return getAveragePower(POWER_BATTERY_CAPACITY);
    }

    private static Map<String, double[]> load() {
        Map<String, double[]> values = new HashMap<>();
        try (InputStream in = PowerProfile.class.getClassLoader()
                .getResourceAsStream("power_profile.xml")) {
            if (in == null) {
                return values;
            }
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader r = factory.createXMLStreamReader(in);
            String arrayName = null;
            List<Double> array = new ArrayList<>();
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String tag = r.getLocalName();
                    if ("item".equals(tag)) {
                        String name = r.getAttributeValue(null, "name");
                        values.put(name, new double[] {Double.parseDouble(r.getElementText().trim())});
                    } else if ("array".equals(tag)) {
                        arrayName = r.getAttributeValue(null, "name");
                        array.clear();
                    } else if ("value".equals(tag) && arrayName != null) {
                        array.add(Double.parseDouble(r.getElementText().trim()));
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT
                        && "array".equals(r.getLocalName()) && arrayName != null) {
                    values.put(arrayName, array.stream().mapToDouble(Double::doubleValue).toArray());
                    arrayName = null;
                }
            }
            r.close();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read power_profile.xml", e);
        }
        return values;
    }
}
