// Stand-in for the old platform battery statistics (Android 4.x); SDK 35 no longer has this API.
// Only the members the app calls. Each figure is a recorded total: the time and "which"
// arguments are accepted and ignored. Units: Proc user/system/foreground times in 10 ms units;
// timer totals, battery realtime/uptime, screen-on, wifi running/scan and radio data uptime in us.
package android.os;

import android.util.SparseArray;

import java.util.Map;

public abstract class BatteryStats {

    public abstract static class Timer {
        public abstract long getTotalTimeLocked(long elapsedRealtimeUs, int which);
    }

    public abstract static class Uid {
        public abstract Map<String, ? extends Proc> getProcessStats();

        public abstract Map<String, ? extends Wakelock> getWakelockStats();

        public abstract Map<Integer, ? extends Sensor> getSensorStats();

        public abstract int getUid();

        public abstract long getTcpBytesReceived(int which);

        public abstract long getTcpBytesSent(int which);

        public abstract long getWifiRunningTime(long elapsedRealtimeUs, int which);

        // Public: the app looks it up with getMethod.
        public abstract long getWifiScanTime(long elapsedRealtimeUs, int which);

        public abstract static class Proc {
            public abstract long getUserTime(int which);

            public abstract long getSystemTime(int which);

            public abstract long getForegroundTime(int which);

            public abstract long getTimeAtCpuSpeedStep(int step, int which);
        }

        public abstract static class Wakelock {
            public abstract Timer getWakeTime(int type);
        }

        public abstract static class Sensor {
            public abstract int getHandle();

            public abstract Timer getSensorTime();
        }
    }

    public abstract SparseArray<? extends Uid> getUidStats();

    public abstract long computeBatteryRealtime(long curTimeUs, int which);

    public abstract long computeBatteryUptime(long curTimeUs, int which);

    public abstract long getScreenOnTime(long batteryRealtime, int which);

    public abstract long getMobileTcpBytesReceived(int which);

    public abstract long getMobileTcpBytesSent(int which);

    public abstract long getTotalTcpBytesReceived(int which);

    public abstract long getTotalTcpBytesSent(int which);

    public abstract long getRadioDataUptime();
}
