// Stand-in for the old platform battery statistics service (Android 4.x); SDK 35 no longer has
// this API. The host records into getActiveStatistics(); getStatistics() returns it marshalled.
package com.huawei.android.hwpowermanager.host;

import android.os.Parcel;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;

public final class BatteryStatsService extends IBatteryStats.Stub {
    private final BatteryStatsImpl mStats = new BatteryStatsImpl();

    public BatteryStatsImpl getActiveStatistics() {
        return mStats;
    }

    @Override
    public byte[] getStatistics() {
        Parcel out = Parcel.obtain();
        try {
            synchronized (mStats) {
                mStats.writeToParcel(out, 0);
            }
            return out.marshall();
        } finally {
            out.recycle();
        }
    }
}
