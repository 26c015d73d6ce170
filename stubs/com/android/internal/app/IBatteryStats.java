// Stand-in for the old platform battery statistics binder interface (Android 4.x); SDK 35 no
// longer has this API. Only getStatistics(), which returns a marshalled BatteryStatsImpl parcel;
// the service lives in the app's process on this host, so the binder is always a local one.
package com.android.internal.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBatteryStats extends IInterface {
    byte[] getStatistics() throws RemoteException;

    abstract class Stub extends Binder implements IBatteryStats {
        public static final String DESCRIPTOR = "com.android.internal.app.IBatteryStats";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBatteryStats asInterface(IBinder obj) {
            return obj == null ? null : (IBatteryStats) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
