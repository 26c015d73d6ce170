package com.huawei.android.hwpowermanager.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the current saving mode (0 normal, 1 smart, 2 super) in the app's preferences, so it
 * outlives the process; smart is the mode while nothing was stored.
 */
public class ChangeMode {
    private static ChangeMode sInstance;

    private Context mContext;

    private ChangeMode() {
    }

    public static synchronized ChangeMode getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChangeMode();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("save_mode", Context.MODE_PRIVATE);
    }

    public void change(int mode) {
        getPreferences().edit().putInt("save_mode", mode).commit();
    }

    public int readSaveMode() {
        return getPreferences().getInt("save_mode", 1);
    }

    // The mode that was current before super mode was forced on a low battery.
    public void wirteLastSaveMode(int mode) {
        getPreferences().edit().putInt("last_save_mode", mode).commit();
    }
}
