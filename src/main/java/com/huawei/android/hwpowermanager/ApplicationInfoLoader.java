/*
 * Fills in app labels and icons for list rows off the UI thread. Callers queue ListItem objects,
 * and loadInBackground starts an AsyncTask on the shared thread pool that takes items from the
 * blocking queue one at a time, looks up each label and icon through the PackageManager, and
 * publishes the item. On the UI thread, refreshListView copies the result into the visible rows
 * whose holder has the same package name. An empty item ends the worker and sets isLoaded, after
 * which insertWaitingObject drops new items.
 */
package com.huawei.android.hwpowermanager;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.widget.ListView;

import com.huawei.android.hwpowermanager.SavingSettingActivity.ListItem;
import com.huawei.android.hwpowermanager.SavingSettingActivity.ViewHolder;

import java.util.concurrent.LinkedBlockingQueue;

public class ApplicationInfoLoader {

    private Context mContext;
    private ListActivity mListActivity;
    private AsyncTask<Void, ListItem, Void> mLoader;
    private LinkedBlockingQueue<ListItem> mWaitingItems;
    /**
     * Set by the worker thread when it reaches the empty end item, and read by insertWaitingObject
     * on the caller's thread.
     */
    private boolean isLoaded;

    public ApplicationInfoLoader(Context context, ListActivity lc){
        mContext = context;
        mListActivity = lc;
        mWaitingItems = new LinkedBlockingQueue<ListItem>();
        isLoaded = false;
    }

    public void cancelLoading(){
        if (mLoader != null) {
            // The interrupt ends a cancelled loader's wait in take(), so it takes no more items.
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    /**
     * Queues the item whether or not loading has finished. If the thread is interrupted, the item
     * is dropped after the stack trace is printed.
     */
    public void putWaitingObject(ListItem details){
        try{
            mWaitingItems.put(details);
        } catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike putWaitingObject, this ignores items once the end item has been handled, since no
     * worker would take them.
     */
    public void insertWaitingObject(ListItem details){
        if(!isLoaded){
            mWaitingItems.add(details);
        }
    }

    public void loadInBackground() {
        if(mListActivity == null){
            throw new RuntimeException("please set list activity!");
        }
        // Any earlier task is cancelled first, so only the new worker reads the queue.
        cancelLoading();
        final PackageManager pm = mContext.getPackageManager();
        mLoader = new AsyncTask<Void, ListItem, Void>() {

            @Override
            protected void onProgressUpdate(ListItem... values){
                if(!isCancelled()){
                    refreshListView(values[0]);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                ListItem details;
                // The pooled thread's priority is saved here and restored before returning, so the
                // lowered background priority does not carry over to later tasks on that thread.
                int origPri = Process.getThreadPriority(Process.myTid());
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                while(!isCancelled()){
                    details = null;
                    // take() blocks until an item arrives and is retried after an interrupt,
                    // unless the interrupt came from a cancel, which ends the loop.
                    while(details == null && !isCancelled()){
                        try {
                            details = mWaitingItems.take();
                        } catch (InterruptedException e) {
                        }
                    }
                    // This stays null only when the task was cancelled before an item arrived.
                    if(details == null){
                        break;
                    }
                    if(!details.isEmpty()){
                        details.label = String.valueOf(pm.getApplicationLabel(details.appInfo));
                        details.icon = pm.getApplicationIcon(details.appInfo);
                        details.visible = true;
                        // refreshListView locks the same item, so the UI thread reads the label
                        // and icon written here under one monitor.
                        synchronized(details){
                            publishProgress(details);
                        }
                    } else{
                        // An empty item marks the end of the queue
                        isLoaded = true;
                        break;
                    }
                }
                Process.setThreadPriority(origPri);
                return null;
            }
        };
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the rows currently attached to the ListView are scanned, so rows scrolled in later are
     * not updated here. Every matching row is updated, not just the first one.
     */
    private void refreshListView(ListItem details){
        synchronized(details){
            if(mListActivity != null){
                ListView container = mListActivity.getListView();
                View v;
                ViewHolder vh;
                for(int i = 0; i < container.getChildCount(); i++){
                    v = container.getChildAt(i);
                    vh = (ViewHolder) v.getTag();
                    if(details.packageName.equals(vh.packgeName)){
                        vh.name.setText(details.label);
                        vh.icon.setImageDrawable(details.icon);
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
