/*
 * Builds and posts one power-use notification from a list of package names through a builder-style
 * chain. The three setters store the packages, the tap intent and the receiver class,
 * createNotification turns them into a Notification, and doNotification posts it. They must run in
 * that order, because createNotification reads every stored field and doNotification posts
 * whatever mNotification then holds. Posting and cancelling share the fixed NOTIFICATION_ID, so a
 * later post replaces the earlier one and destoryNotification removes it without needing the
 * Notification object.
 */
package com.huawei.android.hwpowermanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Posts the one notification that names power-hungry apps, with "ignore" and "stop" actions and a
 * delete intent, each sent as a broadcast to the given receiver with the first app's package.
 */
public class UserNotifier {
    private static final int NOTIFICATION_ID = 1;

    private Context mContext;
    private ArrayList<String> mPackages;
    private Intent mContentIntent;
    private Class<?> mReceiver;
    private Notification mNotification;

    public UserNotifier(Context context) {
        mContext = context;
    }

    public UserNotifier setNotificaitonData(ArrayList<String> packages) {
        mPackages = packages;
        return this;
    }

    public UserNotifier setContentIntent(Intent intent) {
        mContentIntent = intent;
        return this;
    }

    public UserNotifier setBroadcastReceiver(Class<?> receiver) {
        mReceiver = receiver;
        return this;
    }

    public UserNotifier createNotification() {
        PackageManager pm = mContext.getPackageManager();
        StringBuilder labels = new StringBuilder();
        // Labels are joined with ", " in list order. A package the PackageManager cannot find is
        // shown by its raw name rather than failing the whole notification, so an app labelled
        // Maps plus an unknown x.y gives "Maps, x.y".
        for (String pkg : mPackages) {
            if (labels.length() > 0) {
                labels.append(", ");
            }
            try {
                labels.append(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                labels.append(pkg);
            }
        }
        mNotification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.backgroundapp_high_comsuption))
                .setContentText(labels)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, mContentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(broadcast("huawei.intent.action.NOTIFICATION_DELETED"))
                .addAction(0, mContext.getString(R.string.notification_ignore),
                        broadcast("huawei.intent.action.NOTIFICATION_ACTION_1"))
                .addAction(0, mContext.getString(R.string.backgroundapp_stop_apps),
                        broadcast("huawei.intent.action.NOTIFICATION_ACTION_2"))
                .build();
        return this;
    }

    /**
     * All three broadcasts use request code 0 but differ in action, so each is a separate
     * PendingIntent, and FLAG_UPDATE_CURRENT puts the current first package into its extras.
     * mPackages must hold at least one package, since get(0) is read for every one of them.
     */
    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setClass(mContext, mReceiver);
        intent.putExtra("pkgName", mPackages.get(0));
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void doNotification() {
        getManager().notify(NOTIFICATION_ID, mNotification);
    }

    public void destoryNotification() {
        getManager().cancel(NOTIFICATION_ID);
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
