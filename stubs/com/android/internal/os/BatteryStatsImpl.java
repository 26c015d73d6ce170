// Stand-in for the old platform battery statistics (Android 4.x); SDK 35 no longer has this API.
package com.android.internal.os;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The recorded statistics. Every add method adds to a running total; the getters return it.
 * Recording API (times in microseconds unless said otherwise):
 * <ul>
 * <li>{@code Uid getUidStatsLocked(int uid)}: the uid's stats, created on first use</li>
 * <li>{@code addBatteryTimesLocked(long realtimeUs, long uptimeUs)}</li>
 * <li>{@code addScreenOnTimeLocked(long us)}, {@code addRadioDataUptimeLocked(long us)}</li>
 * <li>{@code addMobileTcpBytesLocked(long received, long sent)},
 *     {@code addTotalTcpBytesLocked(long received, long sent)} (total = mobile + wifi)</li>
 * <li>{@code Uid.getProcessStatsLocked(String name)}: the process, created on first use</li>
 * <li>{@code Proc.addCpuTimeLocked(long user, long system)},
 *     {@code Proc.addForegroundTimeLocked(long fg)}: in 10 ms units</li>
 * <li>{@code Proc.addTimeAtCpuSpeedStepLocked(int step, long time)}: any unit, only ratios count</li>
 * <li>{@code Uid.addWakeTimeLocked(String name, long us)}: the wakelock's type-0 timer</li>
 * <li>{@code Uid.addTcpBytesLocked(long received, long sent)}</li>
 * <li>{@code Uid.addWifiRunningTimeLocked(long us)}, {@code Uid.addWifiScanTimeLocked(long us)}</li>
 * <li>{@code Uid.addSensorTimeLocked(int handle, long us)}: handle -10000 is GPS</li>
 * </ul>
 */
public final class BatteryStatsImpl extends BatteryStats implements Parcelable {
    private final SparseArray<Uid> mUidStats = new SparseArray<>();
    private long mBatteryRealtimeUs;
    private long mBatteryUptimeUs;
    private long mScreenOnTimeUs;
    private long mRadioDataUptimeUs;
    private long mMobileTcpBytesReceived;
    private long mMobileTcpBytesSent;
    private long mTotalTcpBytesReceived;
    private long mTotalTcpBytesSent;

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR =
            new Parcelable.Creator<BatteryStatsImpl>() {
                @Override
                public BatteryStatsImpl createFromParcel(Parcel in) {
                    return new BatteryStatsImpl(in);
                }

                @Override
                public BatteryStatsImpl[] newArray(int size) {
                    return new BatteryStatsImpl[size];
                }
            };

    public BatteryStatsImpl() {
    }

    /**
     * Reads fields in exactly writeToParcel's order with no header check. The platform class's
     * readFromParcel first checks a magic number and throws on a mismatch, so a parcel from either
     * class can't be read by the other.
     */
    private BatteryStatsImpl(Parcel in) {
        mBatteryRealtimeUs = in.readLong();
        mBatteryUptimeUs = in.readLong();
        mScreenOnTimeUs = in.readLong();
        mRadioDataUptimeUs = in.readLong();
        mMobileTcpBytesReceived = in.readLong();
        mMobileTcpBytesSent = in.readLong();
        mTotalTcpBytesReceived = in.readLong();
        mTotalTcpBytesSent = in.readLong();
        for (int n = in.readInt(); n > 0; n--) {
            Uid u = getUidStatsLocked(in.readInt());
            u.mTcpBytesReceived = in.readLong();
            u.mTcpBytesSent = in.readLong();
            u.mWifiRunningTimeUs = in.readLong();
            u.mWifiScanTimeUs = in.readLong();
            for (int p = in.readInt(); p > 0; p--) {
                Uid.Proc proc = u.getProcessStatsLocked(in.readString());
                proc.mUserTime = in.readLong();
                proc.mSystemTime = in.readLong();
                proc.mForegroundTime = in.readLong();
                proc.mSpeedStepTimes = in.createLongArray();
            }
            for (int w = in.readInt(); w > 0; w--) {
                u.addWakeTimeLocked(in.readString(), in.readLong());
            }
            for (int s = in.readInt(); s > 0; s--) {
                u.addSensorTimeLocked(in.readInt(), in.readLong());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mBatteryRealtimeUs);
        out.writeLong(mBatteryUptimeUs);
        out.writeLong(mScreenOnTimeUs);
        out.writeLong(mRadioDataUptimeUs);
        out.writeLong(mMobileTcpBytesReceived);
        out.writeLong(mMobileTcpBytesSent);
        out.writeLong(mTotalTcpBytesReceived);
        out.writeLong(mTotalTcpBytesSent);
        out.writeInt(mUidStats.size());
        for (int i = 0; i < mUidStats.size(); i++) {
            Uid u = mUidStats.valueAt(i);
            out.writeInt(u.mUid);
            out.writeLong(u.mTcpBytesReceived);
            out.writeLong(u.mTcpBytesSent);
            out.writeLong(u.mWifiRunningTimeUs);
            out.writeLong(u.mWifiScanTimeUs);
            out.writeInt(u.mProcessStats.size());
            for (Map.Entry<String, Uid.Proc> e : u.mProcessStats.entrySet()) {
                Uid.Proc proc = e.getValue();
                out.writeString(e.getKey());
                out.writeLong(proc.mUserTime);
                out.writeLong(proc.mSystemTime);
                out.writeLong(proc.mForegroundTime);
                out.writeLongArray(proc.mSpeedStepTimes);
            }
            out.writeInt(u.mWakelockStats.size());
            for (Map.Entry<String, Uid.Wakelock> e : u.mWakelockStats.entrySet()) {
                out.writeString(e.getKey());
                out.writeLong(e.getValue().mTimer.mTotalTimeUs);
            }
            out.writeInt(u.mSensorStats.size());
            for (Uid.Sensor sensor : u.mSensorStats.values()) {
                out.writeInt(sensor.mHandle);
                out.writeLong(sensor.mTimer.mTotalTimeUs);
            }
        }
    }

    // The app calls this after unparcelling; these totals need no further distribution.
    public void distributeWorkLocked(int which) {
    }

    public Uid getUidStatsLocked(int uid) {
        Uid u = mUidStats.get(uid);
        if (u == null) {
            u = new Uid(uid);
            mUidStats.put(uid, u);
        }
        return u;
    }

    public void addBatteryTimesLocked(long realtimeUs, long uptimeUs) {
        mBatteryRealtimeUs += realtimeUs;
        mBatteryUptimeUs += uptimeUs;
    }

    public void addScreenOnTimeLocked(long us) {
        mScreenOnTimeUs += us;
    }

    public void addRadioDataUptimeLocked(long us) {
        mRadioDataUptimeUs += us;
    }

    public void addMobileTcpBytesLocked(long received, long sent) {
        mMobileTcpBytesReceived += received;
        mMobileTcpBytesSent += sent;
    }

    public void addTotalTcpBytesLocked(long received, long sent) {
        mTotalTcpBytesReceived += received;
        mTotalTcpBytesSent += sent;
    }

    @Override
    public SparseArray<Uid> getUidStats() {
        return mUidStats;
    }

    @Override
    public long computeBatteryRealtime(long curTimeUs, int which) {
        // The platform class adds the battery time still running up to curTimeUs and picks the
        // window by which; here the recorded sum comes back unchanged.
        return mBatteryRealtimeUs;
    }

    @Override
    public long computeBatteryUptime(long curTimeUs, int which) {
        return mBatteryUptimeUs;
    }

    @Override
    public long getScreenOnTime(long batteryRealtime, int which) {
        return mScreenOnTimeUs;
    }

    @Override
    public long getMobileTcpBytesReceived(int which) {
        return mMobileTcpBytesReceived;
    }

    @Override
    public long getMobileTcpBytesSent(int which) {
        return mMobileTcpBytesSent;
    }

    @Override
    public long getTotalTcpBytesReceived(int which) {
        return mTotalTcpBytesReceived;
    }

    @Override
    public long getTotalTcpBytesSent(int which) {
        return mTotalTcpBytesSent;
    }

    @Override
    public long getRadioDataUptime() {
        return mRadioDataUptimeUs;
    }

    /** A running total in microseconds. */
    public static final class Timer extends BatteryStats.Timer {
        private long mTotalTimeUs;

        public void addTimeLocked(long us) {
            mTotalTimeUs += us;
        }

        @Override
        public long getTotalTimeLocked(long elapsedRealtimeUs, int which) {
            // The platform timer adds the time of a still-running timer up to elapsedRealtimeUs
            // and picks the window by which. This one returns only the sum of addTimeLocked calls.
            return mTotalTimeUs;
        }
    }

    public static final class Uid extends BatteryStats.Uid {
        private final int mUid;
        private final Map<String, Proc> mProcessStats = new LinkedHashMap<>();
        private final Map<String, Wakelock> mWakelockStats = new LinkedHashMap<>();
        private final Map<Integer, Sensor> mSensorStats = new LinkedHashMap<>();
        private long mTcpBytesReceived;
        private long mTcpBytesSent;
        private long mWifiRunningTimeUs;
        private long mWifiScanTimeUs;

        Uid(int uid) {
            mUid = uid;
        }

        public Proc getProcessStatsLocked(String name) {
            return mProcessStats.computeIfAbsent(name, k -> new Proc());
        }

        public void addWakeTimeLocked(String name, long us) {
            mWakelockStats.computeIfAbsent(name, k -> new Wakelock()).mTimer.addTimeLocked(us);
        }

        public void addSensorTimeLocked(int handle, long us) {
            mSensorStats.computeIfAbsent(handle, Sensor::new).mTimer.addTimeLocked(us);
        }

        public void addTcpBytesLocked(long received, long sent) {
            mTcpBytesReceived += received;
            mTcpBytesSent += sent;
        }

        public void addWifiRunningTimeLocked(long us) {
            mWifiRunningTimeUs += us;
        }

        public void addWifiScanTimeLocked(long us) {
            mWifiScanTimeUs += us;
        }

        @Override
        public Map<String, Proc> getProcessStats() {
            return mProcessStats;
        }

        @Override
        public Map<String, Wakelock> getWakelockStats() {
            return mWakelockStats;
        }

        @Override
        public Map<Integer, Sensor> getSensorStats() {
            return mSensorStats;
        }

        @Override
        public int getUid() {
            return mUid;
        }

        @Override
        public long getTcpBytesReceived(int which) {
            return mTcpBytesReceived;
        }

        @Override
        public long getTcpBytesSent(int which) {
            return mTcpBytesSent;
        }

        @Override
        public long getWifiRunningTime(long elapsedRealtimeUs, int which) {
            return mWifiRunningTimeUs;
        }

        @Override
        public long getWifiScanTime(long elapsedRealtimeUs, int which) {
            return mWifiScanTimeUs;
        }

        public static final class Proc extends BatteryStats.Uid.Proc {
            private long mUserTime;
            private long mSystemTime;
            private long mForegroundTime;
            private long[] mSpeedStepTimes = new long[0];

            public void addCpuTimeLocked(long user, long system) {
                mUserTime += user;
                mSystemTime += system;
            }

            public void addForegroundTimeLocked(long fg) {
                mForegroundTime += fg;
            }

            public void addTimeAtCpuSpeedStepLocked(int step, long time) {
                if (step >= mSpeedStepTimes.length) {
                    mSpeedStepTimes = Arrays.copyOf(mSpeedStepTimes, step + 1);
                }
                mSpeedStepTimes[step] += time;
            }

            @Override
            public long getUserTime(int which) {
                return mUserTime;
            }

            @Override
            public long getSystemTime(int which) {
                return mSystemTime;
            }

            @Override
            public long getForegroundTime(int which) {
                return mForegroundTime;
            }

            @Override
            public long getTimeAtCpuSpeedStep(int step, int which) {
                return step >= 0 && step < mSpeedStepTimes.length ? mSpeedStepTimes[step] : 0;
            }
        }

        public static final class Wakelock extends BatteryStats.Uid.Wakelock {
            private final Timer mTimer = new Timer();

            // Only type 0 (partial) is recorded; other types have no timer.
            @Override
            public Timer getWakeTime(int type) {
                // The platform class keeps partial, full and window timers for types 0, 1 and 2.
                // Here types 1 and 2 always give null, even when time was added.
                return type == 0 ? mTimer : null;
            }
        }

        public static final class Sensor extends BatteryStats.Uid.Sensor {
            private final int mHandle;
            private final Timer mTimer = new Timer();

            Sensor(int handle) {
                mHandle = handle;
            }

            @Override
            public int getHandle() {
                return mHandle;
            }

            @Override
            public Timer getSensorTime() {
                return mTimer;
            }
        }
    }
}
