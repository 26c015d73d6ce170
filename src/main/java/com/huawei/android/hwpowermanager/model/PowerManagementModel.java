/*
 * Estimates battery drain per uid from one snapshot of the system battery statistics, pricing time
 * and traffic figures with the device power profile. The constructor fetches and unparcels the
 * statistics through load(), which also fixes uSecTime, the battery realtime that every later
 * timer query uses, so results reflect that snapshot for the life of the instance.
 * computerPowerConsumption prices CPU, wakelock, TCP traffic, Wi-Fi, scan and sensor time for
 * every uid and closes with an OS entry for uid 0. computerPowerBgConsumption prices only
 * background CPU at the lowest speed step and reads traffic from the network statistics service,
 * for the uids that queryThirdUids picks. Both take their per-byte price from getAverageDataCost
 * and call getWifiScanTime, which invokes a method found by reflection, and both return lists of
 * UidAndPower pairs.
 */
package com.huawei.android.hwpowermanager.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.net.TrafficStats;
import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.PowerProfile;
import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PowerManagementModel {
    /**
     * Matched against the iface argument of getDataConsumByUid to choose the mobile or Wi-Fi
     * network template; any other string leaves the template null.
     */
    private static String WIFI_FLAG = "wifi";
    private static String MOBILE_FLAG = "mobile";
    private boolean DEBUG = false;
    private Context mContext;
    private PackageManager mPackageManager;
    private PowerProfile mPowerProfile;
    private BatteryStatsImpl mStats;
    private IBatteryStats mBatteryInfo;
    private ArrayList<UidAndPower> mAppConsume = new ArrayList();
    /**
     * Passed as the which argument to every BatteryStats query and to distributeWorkLocked, so all
     * figures come from the same accounting period.
     */
    private int mStatsType = 3;
    /**
     * Reset at the start of each computerPowerConsumption call and summed there in milliseconds;
     * computerPowerBgConsumption does not touch it.
     */
    private long mAppWifiRunning;
    /**
     * This field and mBluetoothPower are reset by computerPowerConsumption and then fed from the
     * Process.WIFI_UID entry and the uid 2000 entry respectively.
     */
    private double mWifiPower = 0.0D;
    private double mBluetoothPower = 0.0D;
    /**
     * The one uid that is still put into the consumption list when the package manager reports no
     * packages for it.
     */
    private int mMediaUid = 1013;
    /**
     * Filled once in the static block; it stays null when BatteryStats.Uid has no public
     * getWifiScanTime(long, int), and getWifiScanTime then returns 0.
     */
    private static Method sCachedMethod;
    /**
     * Battery realtime in microseconds, computed once in load(); timer totals read against it are
     * divided by 1000 to get milliseconds.
     */
    private long uSecTime;
    /**
     * Set in load(); collectHistoryForUid opens a new session on it for each query.
     */
    INetworkStatsService mStatsService;
    static {
        try {
            Class<?> clazz = BatteryStats.Uid.class;
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = Long.TYPE;
            parameterTypes[1] = Integer.TYPE;
            // Looks the method up by its name and exact (long, int) signature; a
            // NoSuchMethodException is only printed, leaving sCachedMethod null.
            sCachedMethod = clazz.getMethod("getWifiScanTime", parameterTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * mStats is null on every new instance, so load() always runs here, and the instance keeps
     * that single statistics snapshot until it is discarded.
     */
    public PowerManagementModel(Context context) {
        this.mContext = context;
        this.mPowerProfile = new PowerProfile(context);
        this.mBatteryInfo = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
        if (this.mStats == null) {
            load();
        }
    }

    /**
     * Rebuilds a BatteryStatsImpl from the bytes the battery service returns, prepares it and
     * fixes uSecTime; a RemoteException is only logged, leaving mStats and uSecTime unset.
     */
    private void load() {
        Parcel parcl = null;
        try {
            byte[] data = this.mBatteryInfo.getStatistics();
            parcl = Parcel.obtain();
            parcl.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before the stats object is read from the parcel.
            parcl.setDataPosition(0);
            this.mStats = (BatteryStatsImpl) BatteryStatsImpl.CREATOR.createFromParcel(parcl);
            // Called before any uid figure is read, with the same stats type that every later
            // query uses.
            this.mStats.distributeWorkLocked(this.mStatsType);
            // elapsedRealtime is in milliseconds, so multiplying by 1000 gives the microseconds
            // that computeBatteryRealtime expects.
            this.uSecTime = this.mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, this.mStatsType);
        } catch (RemoteException e) {
            Log.e("PowerManagementModel", "RemoteException:", e);
        } finally {
            if (parcl != null) {
                // Recycled in finally so the pooled parcel is returned even when the remote call
                // throws.
                parcl.recycle();
            }
        }

        // Runs whether or not the statistics were loaded, so the package manager and netstats
        // service are set either way.
        this.mPackageManager = this.mContext.getPackageManager();
        this.mStatsService = INetworkStatsService.Stub.asInterface(
                ServiceManager.getService("netstats"));
    }

    /**
     * Each call starts from empty totals and walks every uid in the snapshot, adding CPU,
     * wakelock, traffic, Wi-Fi, scan and sensor costs into one power value. Uids that have
     * packages, plus mMediaUid, each get an entry. Uid 0 gathers its own power and the OS wakelock
     * time and is appended last.
     */
    public ArrayList<UidAndPower> computerPowerConsumption()  {
        // A new list is made on each call, so a list returned earlier is not changed by a later
        // call.
        this.mAppConsume = new ArrayList();
        this.mAppWifiRunning = 0L;
        this.mWifiPower = 0.0D;
        this.mBluetoothPower = 0.0D;
        this.mPackageManager = this.mContext.getPackageManager();
        SensorManager sensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
        int which = this.mStatsType;
        double mAndroidPower = 0.0D;
        // One active-CPU power value per speed step; the arrays below are indexed by the same step
        // number.
        int m = this.mPowerProfile.getNumSpeedSteps();
        double[] powerCpuNormal = new double[m];
        long[] cpuSpeedStepTimes = new long[m];

        int iu;
        for (iu = 0; iu < m; ++iu) {
            powerCpuNormal[iu] = this.mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE, iu);
        }

        // Computed once per call and applied to every uid's TCP byte count below.
        double averageCostPerByte = this.getAverageDataCost();
        long appWakelockTime = 0L;
        SparseArray uidStats = this.mStats.getUidStats();
        int uidCount = uidStats.size();

        for (iu = 0; iu < uidCount; ++iu) {
            BatteryStats.Uid u = (BatteryStats.Uid) uidStats.valueAt(iu);
            double power = 0.0D;
            double highestDrain = 0.0D;
            String packageWithHighestDrain = null;
            Map processStats = u.getProcessStats();
            long cpuTime = 0L;
            long cpuFgTime = 0L;
            long wakelockTime = 0L;
            if (processStats.size() > 0) {
                Iterator procIter = processStats.entrySet().iterator();

                while (procIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) procIter.next();
                    String processName = (String) entry.getKey();
                    if (this.DEBUG) {
                        Log.i("PowerManagementModel", "Process name = " + processName);
                    }

                    BatteryStats.Uid.Proc ps = (BatteryStats.Uid.Proc) entry.getValue();
                    long userTime = ps.getUserTime(which);
                    long systemTime = ps.getSystemTime(which);
                    long foregroundTime = ps.getForegroundTime(which);
                    // User, system and foreground times are scaled by 10, and the debug check
                    // below treats the scaled sums as milliseconds.
                    cpuFgTime += 10L * foregroundTime;
                    long tmpCpuTime = 10L * (userTime + systemTime);
                    // Sums the time spent at each step so every step's share can be taken as a
                    // fraction of the whole.
                    int totalTimeAtSpeeds = 0;
                    int steps;
                    for (steps = 0; steps < m; ++steps) {
                        cpuSpeedStepTimes[steps] = ps.getTimeAtCpuSpeedStep(steps, which);
                        totalTimeAtSpeeds = (int) (totalTimeAtSpeeds + cpuSpeedStepTimes[steps]);
                    }
                    // With no recorded step time every ratio is 0, and a divisor of 1 gives a
                    // process power of 0 rather than a division by zero.
                    if (totalTimeAtSpeeds == 0) {
                        totalTimeAtSpeeds = 1;
                    }

                    double processPower = 0.0D;
                    for (steps = 0; steps < m; ++steps) {
                        // Example with two steps: step times 30 and 10 give ratios 0.75 and 0.25;
                        // tmpCpuTime 400 with step powers 100 and 200 gives 400*0.75*100 +
                        // 400*0.25*200 = 50000.
                        double ratio = (double) cpuSpeedStepTimes[steps] / totalTimeAtSpeeds;
                        processPower += tmpCpuTime * ratio * powerCpuNormal[steps];
                    }

                    cpuTime += tmpCpuTime;
                    power += processPower;
                    // Names starting with "*" only count while nothing better was found
                    if (packageWithHighestDrain == null || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = processName;
                    } else if (highestDrain < processPower && !processName.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = processName;
                    }
                }

                if (this.DEBUG) {
                    Log.i("PowerManagementModel", "Max drain of " + highestDrain + " by "
                            + packageWithHighestDrain);
                }
            }

            // Only logs, and only with DEBUG on, when foreground time exceeds CPU time by more
            // than 10000.
            if (cpuFgTime > cpuTime && this.DEBUG && cpuFgTime > 10000L + cpuTime) {
                Log.i("PowerManagementModel", "WARNING! Cputime is more than 10 seconds behind Foreground time");
            }

            // Scales the CPU total down by 1000 before the other costs are added, so the example
            // above contributes 50.
            power /= 1000.0D;
            Iterator iter = u.getWakelockStats().entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry wakelockEntry = (Map.Entry) iter.next();
                BatteryStats.Uid.Wakelock wakelock = (BatteryStats.Uid.Wakelock) wakelockEntry.getValue();
                // Only the timer for wake type 0 is counted; wakelocks that have no such timer add
                // nothing.
                BatteryStats.Timer timer = wakelock.getWakeTime(0);
                if (timer != null) {
                    wakelockTime += timer.getTotalTimeLocked(this.uSecTime, which);
                }
            }

            // Microseconds to milliseconds; the per-app sum is later subtracted from battery
            // uptime to find the time charged to the OS.
            wakelockTime /= 1000L;
            appWakelockTime += wakelockTime;
            power += (wakelockTime
                    * this.mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_AWAKE)) / 1000.0D;
            long tcpBytesReceived = u.getTcpBytesReceived(this.mStatsType);
            long tcpBytesSent = u.getTcpBytesSent(this.mStatsType);
            // Every byte, sent or received, is charged at the blended mobile and Wi-Fi price from
            // getAverageDataCost.
            power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
            // Running time goes into mAppWifiRunning as well as being priced here.
            long wifiRunningTimeMs = u.getWifiRunningTime(this.uSecTime, which) / 1000L;
            this.mAppWifiRunning += wifiRunningTimeMs;
            power += (wifiRunningTimeMs * this.mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON))
                    / 1000.0D;
            // Adds 0 when the reflective lookup failed or the call throws.
            long wifiScanTimeMs = getWifiScanTime(u, this.uSecTime, which) / 1000L;
            power += (wifiScanTimeMs * this.mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_SCAN)) / 1000.0D;
            Map sensorStats = u.getSensorStats();
            Iterator sensorIter = sensorStats.entrySet().iterator();

            while (sensorIter.hasNext()) {
                Map.Entry sensorEntry = (Map.Entry) sensorIter.next();
                BatteryStats.Uid.Sensor sensor = (BatteryStats.Uid.Sensor) sensorEntry.getValue();
                // The handle is used both to pick the GPS case and as the type passed to
                // getDefaultSensor.
                int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sensorTime = timer.getTotalTimeLocked(this.uSecTime, which) / 1000L;
                double multiplier = 0.0D;
                switch (sensorType) {
                case -10000:
                    // GPS
                    multiplier = this.mPowerProfile.getAveragePower(PowerProfile.POWER_GPS_ON);
                    break;
                default:
                    Sensor sensorData = sensorManager.getDefaultSensor(sensorType);
                    // When no default sensor matches, the multiplier stays 0 and the sensor time
                    // adds nothing.
                    if (sensorData != null) {
                        multiplier = sensorData.getPower();
                        if (this.DEBUG) {
                            Log.i("PowerManagementModel", "Got sensor " + sensorData.getName() + " with power = "
                                    + multiplier);
                        }
                    }
                }

                power += sensorTime * multiplier / 1000.0D;
            }

            if (this.DEBUG) {
                Log.i(
                        "PowerManagementModel",
                        "UID " + u.getUid() + ": power=" + power);
            }

            int uid = u.getUid();
            // A uid with no packages is only listed if it is mMediaUid; uid 0 is held back for the
            // final entry, and every other package-less uid is left out of the list.
            String[] packages = this.mPackageManager.getPackagesForUid(uid);
            if (packages == null) {
                if (uid == 0) {
                    mAndroidPower += power;
                } else if (uid == this.mMediaUid) {
                    this.mAppConsume.add(new UidAndPower(this.mMediaUid, power));
                }
            } else {
                this.mAppConsume.add(new UidAndPower(u.getUid(), power));
            }

            // Applies whether or not the uid was listed above, so these totals can include power
            // from uids that have no list entry.
            if (u.getUid() == Process.WIFI_UID) {
                this.mWifiPower += power;
            } else if (u.getUid() == 2000) {
                this.mBluetoothPower += power;
            }
        }

        // Uptime in microseconds is converted to milliseconds, matching screenTime and
        // appWakelockTime.
        long batteryUptime = this.mStats.computeBatteryUptime(
                SystemClock.uptimeMillis() * 1000, which) / 1000L;
        long screenTime = this.mStats.getScreenOnTime(this.uSecTime, which) / 1000L;
        // Example: uptime 100000 ms, screen on 40000 ms and app wakelocks 30000 ms leave 30000 ms,
        // charged at the CPU-awake rate to uid 0; a result of 0 or less adds nothing.
        long osWakeLockTime = batteryUptime - screenTime - appWakelockTime;
        if (osWakeLockTime > 0L) {
            double wakelockPower = (osWakeLockTime * this.mPowerProfile.getAveragePower(
                    PowerProfile.POWER_CPU_AWAKE)) / 1000.0D;
            if (this.DEBUG) {
                Log.i("PowerManagementModel", "OS wakeLockTime " + osWakeLockTime
                    + " power " + wakelockPower);
            }

            mAndroidPower += wakelockPower;
        }

        // The entry for uid 0 is always added last.
        this.mAppConsume.add(new UidAndPower(0, mAndroidPower));
        return this.mAppConsume;
    }

    /**
     * Scores uids from queryThirdUids on background CPU time at the lowest speed step, wakelocks,
     * netstats traffic over the snapshot window, Wi-Fi, scan and sensor time. Only uids at or
     * above Process.FIRST_APPLICATION_UID that have packages are returned, and no uid 0 entry is
     * added. Unlike computerPowerConsumption, it uses a local list and changes no totals held in
     * fields.
     */
    public ArrayList<UidAndPower> computerPowerBgConsumption()  {
        ArrayList mAppBgConsume = new ArrayList();
        this.mPackageManager = this.mContext.getPackageManager();
        SensorManager sensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
        int which = this.mStatsType;
        int m = this.mPowerProfile.getNumSpeedSteps();
        double[] powerCpuNormal = new double[m];
        for (int iu = 0; iu < m; ++iu) {
            powerCpuNormal[iu] = this.mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE, iu);
        }

        // Needs the power profile to report at least one speed step; all background CPU is priced
        // at step 0.
        double minPowerCpuStep = powerCpuNormal[0];
        double averageCostPerByte = getAverageDataCost();
        // Built from the processes running at the time of the call, so a uid that has stopped
        // running is skipped even if the snapshot holds time for it.
        Set uidList = queryThirdUids();
        SparseArray uidStats = this.mStats.getUidStats();
        int uidCount = uidStats.size();

        for (int iu = 0; iu < uidCount; ++iu) {
            BatteryStats.Uid u = (BatteryStats.Uid) uidStats.valueAt(iu);
            // The uid is autoboxed to Integer, which matches the Integer values held in the set.
            if (!uidList.contains(u.getUid())) {
                continue;
            }

            double power = 0.0D;
            double highestDrain = 0.0D;
            String packageWithHighestDrain = null;
            Map processStats = u.getProcessStats();
            long cpuTime = 0L;
            long cpuFgTime = 0L;
            long wakelockTime = 0L;
            if (processStats.size() > 0) {
                Iterator procIter = processStats.entrySet().iterator();

                while (procIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) procIter.next();
                    String processName = (String) entry.getKey();
                    if (this.DEBUG) {
                        Log.i("PowerManagementModel", "Process name = " + processName);
                    }

                    BatteryStats.Uid.Proc ps = (BatteryStats.Uid.Proc) entry.getValue();
                    long userTime = ps.getUserTime(which);
                    long systemTime = ps.getSystemTime(which);
                    long foregroundTime = ps.getForegroundTime(which);
                    cpuFgTime += 10L * foregroundTime;
                    long cputimes = 10L * (userTime + systemTime);
                    // CPU time outside the foreground, billed at the lowest speed step
                    long backgroundTime = (userTime + systemTime
                            - foregroundTime) * 10L;
                    // Example: user 50, system 30 and foreground 60 give (80 - 60) * 10 = 200; if
                    // foreground is 90, the result -100 is raised to 1, so each process costs at
                    // least one step-0 unit.
                    if (backgroundTime <= 0L) {
                        backgroundTime = 1L;
                    }

                    // 200 at a step-0 power of 100 gives 20000, which becomes 20 after the
                    // division by 1000 below.
                    double processPower = backgroundTime * minPowerCpuStep;
                    cpuTime += cputimes;
                    power += processPower;
                    if (packageWithHighestDrain == null || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = processName;
                    } else if (highestDrain < processPower && !processName.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = processName;
                    }
                }

                if (this.DEBUG) {
                    Log.i("PowerManagementModel",
                            "Max drain of " + highestDrain + " by " + packageWithHighestDrain);
                }
            }

            if (cpuFgTime > cpuTime && this.DEBUG && cpuFgTime > 10000L + cpuTime) {
                Log.i("PowerManagementModel", "WARNING! Cputime is more than 10 seconds behind Foreground time");
            }

            power /= 1000.0D;
            Iterator wakelockIter = u.getWakelockStats().entrySet().iterator();

            while (wakelockIter.hasNext()) {
                Map.Entry wakelockEntry = (Map.Entry) wakelockIter.next();
                BatteryStats.Uid.Wakelock wakelock = (BatteryStats.Uid.Wakelock) wakelockEntry.getValue();
                BatteryStats.Timer timer = wakelock.getWakeTime(0);
                if (timer != null) {
                    wakelockTime += timer.getTotalTimeLocked(this.uSecTime, which);
                }
            }

            wakelockTime /= 1000L;
            power += (wakelockTime
                    * this.mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_AWAKE)) / 1000.0D;
            // The window ends at the current wall-clock time and starts uSecTime/1000 ms earlier;
            // a uSecTime of 3600000000 us covers the last hour.
            long now = System.currentTimeMillis();
            // Type 0 reads the default set; a failed lookup inside getDataConsumByUid yields 0
            // bytes rather than an exception.
            long mobileBytes = getDataConsumByUid(u.getUid(), MOBILE_FLAG, 0, now - this.uSecTime / 1000L, now, now);
            long wifiBytes = getDataConsumByUid(u.getUid(), WIFI_FLAG, 0, now - this.uSecTime / 1000L, now, now);
            power += (mobileBytes + wifiBytes) * averageCostPerByte;

            if (this.DEBUG) {
                Log.i(
                        "PowerManagementModel",
                        "UID " + u.getUid() + ": power=" + power);
            }

            // Priced as in computerPowerConsumption, but not added to mAppWifiRunning.
            long wifiRunningTimeMs = u.getWifiRunningTime(this.uSecTime, which) / 1000L;
            power += (wifiRunningTimeMs
                    * this.mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON)) / 1000.0D;
            long wifiScanTimeMs = getWifiScanTime(u, this.uSecTime, which) / 1000L;
            power += (wifiScanTimeMs * this.mPowerProfile.getAveragePower(
                    PowerProfile.POWER_WIFI_SCAN)) / 1000.0D;

            for (Iterator sensorIter = u.getSensorStats().entrySet().iterator(); sensorIter.hasNext();) {
                Map.Entry sensorEntry = (Map.Entry) sensorIter.next();
                BatteryStats.Uid.Sensor sensor = (BatteryStats.Uid.Sensor) sensorEntry.getValue();
                int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sensorTime = timer.getTotalTimeLocked(this.uSecTime, which) / 1000L;
                double multiplier = 0.0D;
                switch (sensorType) {
                case -10000:
                    // GPS
                    multiplier = this.mPowerProfile.getAveragePower(PowerProfile.POWER_GPS_ON);
                    break;
                default:
                    Sensor sensorData = sensorManager.getDefaultSensor(sensorType);
                    if (sensorData != null) {
                        multiplier = sensorData.getPower();
                        if (this.DEBUG) {
                            Log.i("PowerManagementModel", "Got sensor " + sensorData.getName()
                                    + " with power = " + multiplier);
                        }
                    }
                }

                power += sensorTime * multiplier / 1000.0D;
            }

            int uid = u.getUid();
            String[] packages = this.mPackageManager.getPackagesForUid(uid);
            // Both conditions must hold, so package-less uids and uids below the first application
            // uid are dropped even if queryThirdUids picked them.
            if (packages != null && uid >= Process.FIRST_APPLICATION_UID) {
                mAppBgConsume.add(new UidAndPower(u.getUid(), power));
                if (this.DEBUG) {
                    Log.i("PowerManagementModel", "Added power = " + power);
                }
            }

            if (this.DEBUG) {
                Log.i("PowerManagementModel",
                 "Added background power = " + power + "  UID=" + uid);
            }
        }

        // Logs every result entry whatever the DEBUG setting.
        Iterator consumeIter = mAppBgConsume.iterator();

        while (consumeIter.hasNext()) {
            UidAndPower uidAndPower = (UidAndPower) consumeIter.next();
            Log.i("PowerManagementModel", "in bg calculate and uid is " + uidAndPower.uid + " and power is "
                 + uidAndPower.power);
        }

        return mAppBgConsume;
    }

    /**
     * Reads a uid's Wi-Fi scan time through the reflected method, using the same microsecond 'now'
     * and stats type as the other timers. Any exception from the call is printed and a missing
     * method is logged; both cases return 0, so callers simply add no scan cost.
     */
    long getWifiScanTime(BatteryStats.Uid u, long elapsedRealtimeUs, int which) {
        if (sCachedMethod != null) {
            try {
                return ((Long) sCachedMethod.invoke(u,
                        new Object[] { Long.valueOf(elapsedRealtimeUs), Integer.valueOf(which) }))
                        .longValue();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("PowerManagementModel", "method getWifiScanTime NOT found");
        }

        return 0L;
    }

    /**
     * Works out one cost per byte as the average of the mobile and Wi-Fi per-byte costs, weighted
     * by how many bytes each network carried. Wi-Fi bytes are the total TCP bytes minus the mobile
     * bytes. The result is 0 when no bytes were recorded.
     */
    private double getAverageDataCost() {
        // Dividing by 3600 turns each power-profile figure into a per-second cost, which the
        // bytes-per-second rates below then turn into a cost per byte.
        double WIFI_POWER = this.mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ACTIVE) / 3600.0D;
        double MOBILE_POWER = this.mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) / 3600.0D;
        long mobileData = this.mStats.getMobileTcpBytesReceived(this.mStatsType)
                + this.mStats.getMobileTcpBytesSent(this.mStatsType);
        long wifiData = this.mStats.getTotalTcpBytesReceived(this.mStatsType)
                + this.mStats.getTotalTcpBytesSent(this.mStatsType) - mobileData;
        // Radio data uptime is read in microseconds and converted to milliseconds, matching the
        // factor of 1000 in the rate below.
        long radioDataUptimeMs = this.mStats.getRadioDataUptime() / 1000L;
        // If no radio uptime or no mobile bytes were recorded, a default of 200000 bits/s is
        // assumed.
        long mobileBps = 200000L;
        if (radioDataUptimeMs != 0L && mobileData != 0L) {
            // Example: 1000000 mobile bytes over 10000 ms gives 8 * 1000000 * 1000 / 10000 =
            // 800000 bits per second.
            mobileBps = 8L * mobileData * 1000L / radioDataUptimeMs;
        }

        // Dividing bits per second by 8 gives bytes per second; at 800000 b/s the cost per byte is
        // MOBILE_POWER / 100000.
        double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8.0D);
        // The Wi-Fi price uses the fixed divisor 125000 in place of a measured rate.
        double wifiCostPerByte = WIFI_POWER / 125000.0D;
        long totalBytes = wifiData + mobileData;
        // Example: 100 mobile bytes at cost a and 300 Wi-Fi bytes at cost b give (100a + 300b) /
        // 400.
        double averageCostPerByte = totalBytes != 0L ? (mobileCostPerByte * mobileData
                + wifiCostPerByte * wifiData) / (mobileData + wifiData) : 0.0D;
        return averageCostPerByte;
    }

    /**
     * Returns the received plus sent bytes for one uid on the network chosen by iface, between
     * start and end. Type 0 reads the default set and type 1 the foreground set; any other type
     * returns 0. Any exception, including one from a null history, is logged and gives 0.
     */
    public long getDataConsumByUid(int uid, String iface, int type, long start, long end, long current) {
        long data = 0L;
        NetworkStatsHistory historyDataDefault = null;
        NetworkStatsHistory historyDataForeground = null;
        NetworkTemplate mTemplate = null;

        try {
            if (MOBILE_FLAG.equals(iface)) {
                mTemplate = NetworkTemplate.buildTemplateMobileAll(
                        getActiveSubscriberId(this.mContext));
            } else if (WIFI_FLAG.equals(iface)) {
                mTemplate = NetworkTemplate.buildTemplateWifiWildcard();
            }

            if (type == 0) {
                historyDataDefault = this.collectHistoryForUid(mTemplate, uid, 0,
                 historyDataDefault);
                NetworkStatsHistory.Entry e = null;
                // getValues builds and returns the entry when it is passed null, so its return
                // value must be the one used.
                e = historyDataDefault.getValues(start, end, current, e);
                data = e.rxBytes + e.txBytes;
            } else if (1 == type) {
                historyDataForeground = this.collectHistoryForUid(mTemplate, uid, 1,
                 historyDataForeground);
                NetworkStatsHistory.Entry foregroundEntry = null;
                foregroundEntry = historyDataForeground.getValues(start, end, current,
                 foregroundEntry);
                data = foregroundEntry.rxBytes + foregroundEntry.txBytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "Exception:", e);
        }
        return data;
    }

    /**
     * Opens a new netstats session for each call, fetches the uid's history for the template and
     * set, and closes the session. It returns null when the session cannot be opened, and the
     * historyData argument is replaced, not filled in.
     */
    private NetworkStatsHistory collectHistoryForUid(NetworkTemplate mTemplate, int uid, int set,
            NetworkStatsHistory historyData) throws RemoteException {
        INetworkStatsSession statsSession = null;

        try {
            statsSession = this.mStatsService.openSession();
        } catch (RemoteException e) {
            Log.e("", "RemoteException:", e);
        }

        if (statsSession == null) {
            return null;
        } else {
            historyData = statsSession.getHistoryForUid(mTemplate, uid, set, 0, 10);
            // Closes the session once the history has been read; an exception from
            // getHistoryForUid goes to the caller.
            TrafficStats.closeQuietly(statsSession);
            return historyData;
        }
    }

    /**
     * Subscriber id used to build the mobile template; a value in the test.subscriberid system
     * property takes its place when that property is set.
     */
    private static String getActiveSubscriberId(Context context) {
        TelephonyManager tele = TelephonyManager.from(context);
        String actualSubscriberId = tele.getSubscriberId();
        return SystemProperties.get("test.subscriberid", actualSubscriberId);
    }

    /**
     * Collects the uids of running processes whose packages are either in the protected list from
     * SavingSettingUtil or not flagged as system apps. Every package of every running process is
     * checked, and packages the package manager cannot resolve are skipped.
     */
    private Set<Integer> queryThirdUids() {
        HashSet uidList = new HashSet();
        ActivityManager am = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List listAppcations = am.getRunningAppProcesses();
        List protectedApp = SavingSettingUtil.findProtectedApps(this.mContext.getContentResolver(),
         null);
        uidList.clear();
        Iterator iterator = listAppcations.iterator();

        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo rapp = (ActivityManager.RunningAppProcessInfo) iterator.next();
            String[] pkgList = rapp.pkgList;

            for (int i = 0; i < pkgList.length; ++i) {
                String pkg = pkgList[i];

                try {
                    ApplicationInfo app = this.mPackageManager.getApplicationInfo(pkg, 0);
                    if (app != null && !uidList.contains(Integer.valueOf(app.uid))) {
                        // A uid is kept if one of its packages is protected and the uid is at
                        // least 10000, or if the application is not flagged as a system app. Each
                        // uid is added at most once, since the first package that qualifies wins.
                        if (protectedApp.contains(pkg) && app.uid >= Process.FIRST_APPLICATION_UID) {
                            uidList.add(Integer.valueOf(app.uid));
                        } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            uidList.add(Integer.valueOf(app.uid));
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return uidList;
    }

    /**
     * A uid paired with its estimated power; the fields are public and can be changed by any
     * holder of the list.
     */
    public static class UidAndPower {
        public double power;
        public int uid;

        UidAndPower(int uid, double power) {
            this.uid = uid;
            this.power = power;
        }
    }
}
