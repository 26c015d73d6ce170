/*
 * Lists the apps whose broadcast receivers handle boot-completed or connectivity-change intents,
 * lets the user allow or forbid each one with a switch, and saves those choices as forbidden-app
 * rows in a content provider. onCreate reads the stored forbidden packages, then
 * fetchInstalledApps rebuilds the static sAllBootPkgList, filters it against a package XML and
 * sorts it. The adapter draws that list, and row switches, the select-all switch and the two menu
 * actions change each item's mForbidden flag in memory. On home, back or onStop,
 * contentResolverOnDestory copies the flags to the provider on a background thread, and both that
 * thread and the fetch lock on the list.
 */
package com.huawei.android.hwpowermanager;

import android.app.ListActivity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class BootApplicationActivity extends ListActivity implements View.OnClickListener {
    private BootAppAdapter mBootAppAdapter = null;
    /**
     * Static, so it outlives any one activity instance; it is cleared and refilled on every
     * onCreate and is read directly by the adapter, the row listeners and the writer thread.
     */
    private static ArrayList<AppItem> sAllBootPkgList = new ArrayList<AppItem>();
    /**
     * Last switch state seen by a row listener, compared with the item's mForbidden to tell real
     * flips from rebinding.
     */
    private boolean mIschecked = false;
    /**
     * Set when reading the stored forbidden apps throws. Every item then starts as allowed, so the
     * writer skips deletes to keep stored rows from being removed for apps the user never touched.
     */
    private boolean mForbiddenUnread = false;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which is why the row listener
     * checks them before use.
     */
    private MenuItem mInvalidMenu;
    private MenuItem mValidMenu;
    private Switch mSelectAllSwitch;
    
    /**
     * filterPackage reads the package list from this path when the file exists, and otherwise from
     * the bundled R.xml.packname.
     */
    private static String FILE_CUST_PACKAGENAME = "/data/cust/xml/hw_powersaving_packname.xml";
	private static ArrayList<ContentProviderOperation> sOperationList = new ArrayList<ContentProviderOperation>(150);
	/**
	 * Static and set in onCreate; fetchInstalledApps reads it through getAppsFromUri, so it must
	 * be assigned first.
	 */
	static Uri mForbiddenAppsUri = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        mForbiddenAppsUri = Uri.withAppendedPath(Uri.parse("content://com.huawei.android.batteryspriteprovider"),
                "forbiddenapps");
        // Fills the static list before the adapter and the select-all switch are set up, so
        // getCount and allUnchecked below see the fresh data.
        fetchInstalledApps(this);
        setContentView(R.layout.boot_application_list);
        
        mBootAppAdapter = new BootAppAdapter(this);
        setListAdapter(mBootAppAdapter);
        
    	TextView mSettingTitle = (TextView) findViewById(R.id.setting_title_textview);

		mSelectAllSwitch = (Switch) findViewById(R.id.selectall_switch);
		// With no listed apps, the select-all switch is hidden.
		if (mBootAppAdapter.getCount() > 0) {
			mSelectAllSwitch.setVisibility(View.VISIBLE);
		} else {
			mSelectAllSwitch.setVisibility(View.GONE);
		}
		// The switch starts on unless every app is forbidden. An empty list makes allUnchecked
		// true, so it starts off while hidden.
		mSelectAllSwitch.setChecked(!mBootAppAdapter.allUnchecked());
		mSettingTitle.getPaint().setFakeBoldText(true);
		// The listener is attached only after the initial setChecked, so the start state does not
		// trigger changeSwitchStatus and overwrite the loaded flags.
		mSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the select-all switch on allows every app (mForbidden false); turning it
                // off forbids every app.
                if(isChecked){
                    changeSwitchStatus(false);
                }else{
                    changeSwitchStatus(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onClick(View v) {
    }
    
	/**
	 * Runs each one-time step at most once per SharedPreferences "appDatabase" store, using string
	 * markers. The first call removes apps through delFromForbiddenapps, then adds apps through
	 * addAppsToForbidden, and records each step so later calls skip it.
	 */
	public static void initStarupForbiddenAppDB(Context mContext) {
    	SharedPreferences preferences = mContext.getSharedPreferences("appDatabase", 0);
    	SharedPreferences.Editor editor = preferences.edit();
    	String savedIndatabaseString = preferences.getString("savedForbidDatabase", "forbidNoSave");
    	String isCustSavedshared = preferences.getString("isCustSavedshared", "custNoSave");
    	String isCustForbidden = preferences.getString("isCustForbidden", "custNoForbidden");
    	Log.d("BootAppListActivity", "isCustForbidden is " + isCustForbidden);
    	// The marker is written only after the removal call returns, so an exception inside it
    	// leaves the step to run again next time.
    	if (isCustSavedshared.equals("custNoSave")) {
    		SavingSettingUtil.delFromForbiddenapps(mContext);
    		editor.putString("isCustSavedshared", "custSave");
    		editor.commit();
    	}

        if (isCustForbidden.equals("custNoForbidden")) {
        	SavingSettingUtil.addAppsToForbidden(mContext);
            editor.putString("isCustForbidden", "custForbidden");
            editor.commit();
        }
    	
    	if (!savedIndatabaseString.equals("forbidSave")) {
            editor.putString("savedForbidDatabase", "forbidSave");
            editor.commit();
        }
    }
	
	/**
	 * Removes every entry whose package name matches, ignoring case, a "package" element's first
	 * attribute and which is a system app; matching non-system apps stay. Any exception ends the
	 * scan early and leaves the list partly filtered. fetchInstalledApps calls this while holding
	 * the list lock.
	 */
	public static void filterPackage(ArrayList<AppItem> entries, Context mContext) {
		FileInputStream fin = null;
		XmlResourceParser xrp = null;
		try {
			// package list from the cust file, or from the bundled resource if it is absent
			File file = new File(FILE_CUST_PACKAGENAME);
			XmlPullParser parser = null;
			if (!file.exists()) {
				xrp =  mContext.getResources().getXml(R.xml.packname);
				parser = xrp;
			} else {
				fin = new FileInputStream(file);
				parser = Xml.newPullParser();
				parser.setInput(fin, null);
			}

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("package")) {
						// Reads the attribute by index, so the package name must be the first
						// attribute of each element.
						String packName = parser.getAttributeValue(0);
						Iterator<AppItem> iter = entries.iterator();
						while (iter.hasNext()) {
							AppItem en = iter.next();
							String pkgName = en.mPkgName;
							if (pkgName.equalsIgnoreCase(packName)) {
							    // listed packages are hidden only when they are system apps
							    if (SavingSettingUtil.isSystemApp(pkgName, mContext)) {
							        // Removing through the iterator avoids a
							        // concurrent-modification error while scanning the list.
							        iter.remove();
							    }
							}
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only one of xrp and fin is ever opened, and the finally block closes whichever one
			// was.
			if (xrp != null) {
				xrp.close();
			}
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * true forbids and false allows every listed app, in memory only; the provider is updated when
	 * the screen is left. Rebinding after notifyDataSetChanged fires row listeners, but their
	 * equality check ignores those calls.
	 */
	public void changeSwitchStatus(Boolean switchStatus) {
		int size = sAllBootPkgList.size();
        for (int i = 0; i < size; ++i) {
            sAllBootPkgList.get(i).mForbidden = switchStatus;
        }
        mBootAppAdapter.notifyDataSetChanged();
		
	}
	
	/*
	 * writes the current switch states to the forbidden apps provider on a background thread
	 */
	public void contentResolverOnDestory() {
		// Called from home, back and onStop, so leaving with back starts two writer threads; the
		// list lock makes them run one after the other.
		Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// Holding the lock keeps a concurrent fetchInstalledApps from clearing the list
            	// while rows are being written.
            	synchronized (sAllBootPkgList) {
                    final int appsNum = sAllBootPkgList.size();
                    for (int i = 0; i < appsNum; i++) {
                        // Forbidden items are inserted and allowed ones deleted, so the provider
                        // ends up matching the switches for every listed app. If the stored
                        // forbidden apps could not be read, nothing is deleted.
                        if (sAllBootPkgList.get(i).mForbidden) {
                            // mType goes with each insert: 1 for a non-system app, 2 for a system
                            // app.
                            SavingSettingUtil.insertToDB(
                            		getApplicationContext(),
                                    SavingSettingUtil.FORBIDDEN_APPS_URI,
                                    sAllBootPkgList.get(i).mPkgName, sAllBootPkgList.get(i).mType);
                        } else if (!mForbiddenUnread) {
                            SavingSettingUtil.deleteFromDB(
                            		getApplicationContext(),
                                    SavingSettingUtil.FORBIDDEN_APPS_URI,
                                    sAllBootPkgList.get(i).mPkgName);
                        }
                    }
                }
            }
        });
        mThread.start();
	}
	
	
    /**
     * Builds one AppItem per package from all matching receivers, including disabled ones, and
     * collects each receiver's class name. Non-system packages get type 1. System packages get
     * type 2 and are kept only if they appear in the cust list. Packages already stored as
     * forbidden start with mForbidden set.
     */
    public void fetchInstalledApps(Context mContext) {

        final List<ResolveInfo> apps = getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED),
                PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS);

        // A package with receivers for both intents gets a single item whose mClsName holds the
        // class names from both queries, with repeats if one receiver matches both.
        apps.addAll(getPackageManager().queryBroadcastReceivers(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION),
                PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS));

        int initCount = apps.size();
        boolean finded = false;
        Log.d("BootAppListActivity", "all count=" + initCount);
        AppItem ai = null;
        Set<String> forbiddenapps = getAppsFromUri(mForbiddenAppsUri);

        // system apps are listed only if they are in the cust app list
        ArrayList<String> custApps = SavingSettingUtil.queryCustApps(mContext);

		synchronized (sAllBootPkgList) {
            sAllBootPkgList.clear();
        }
        for (int i = 0; i < initCount; i++) {
            ComponentInfo ci = null;
            ResolveInfo ri = apps.get(i);

            // Receivers resolved by queryBroadcastReceivers carry activityInfo; serviceInfo is
            // only a fallback.
            if (ri.activityInfo != null) {
                ci = ri.activityInfo;
            } else {
                ci = ri.serviceInfo;
            }
            String packageName = ci.packageName;
            // Case-insensitive linear search. When a match is found, ai is left pointing at the
            // existing item, so its class name is appended instead of creating a new item.
            for (int j = 0; j < sAllBootPkgList.size(); j++) {
                ai = sAllBootPkgList.get(j);
                if (packageName.equalsIgnoreCase(ai.mPkgName)) {
                    finded = true;
                    break;
                } else {
                    finded = false;
                    continue;
                }
            }
            if (finded) {
                ai.mClsName.add(ci.name);
            } else {
                ai = new AppItem();
                ai.mPkgName = packageName;
                ai.mClsName.add(ci.name);
				ai.mIcon = ri.loadIcon(getPackageManager());
				ai.mLable = ci.applicationInfo.loadLabel(getPackageManager());

                ApplicationInfo app;
                PackageManager mPm = getPackageManager();
                try {
                    app = mPm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be resolved is skipped, including the forbidden-flag
                    // check below.
                    continue;
                }

                // Example: a system package named in custApps is kept with mType 2; a system
                // package not in custApps is dropped by the continue and never listed.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    ai.mType = 2;
                    if (custApps.contains(ai.mPkgName)) {
                       // only cust system apps are shown
					} else {
                        continue;
                    }
                } else {
                    ai.mType = 1;
                }
                Log.d("BootAppListActivity",
                        "pos=" + i
                                + ", packageName="
                                + packageName);
                synchronized (sAllBootPkgList) {
                    sAllBootPkgList.add(ai);
                }
            }

            // Runs for both new and existing items, so a package matched a second time just sets
            // the flag again.
            if (forbiddenapps.contains(packageName)) {
                ai.mForbidden = true;
            }
        }
        
        synchronized (sAllBootPkgList) {
            // Filtering happens after the flags are set. Sorting then moves allowed apps first,
            // for example flags [true, false, true] become [false, true, true].
            filterPackage(sAllBootPkgList, mContext);

            // Allowed items (mForbidden false) sort before forbidden ones; the sort is stable, so
            // receiver order is kept within each group.
            Collections.sort(sAllBootPkgList, new CompareNum());
        }
    }
    
    /**
     * Collects the package_name value from every row. A null cursor gives an empty set with
     * mForbiddenUnread left unchanged, while an exception gives whatever was read so far and sets
     * mForbiddenUnread.
     */
    private Set<String> getAppsFromUri(Uri uri) {
        Set<String> result = new HashSet<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // An empty cursor leaves isAfterLast true right away, so an empty set is returned;
                // query errors also give an empty set and mark the stored apps as unread.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String tmpPackageName = cursor.getString(
                            cursor.getColumnIndex("package_name"));

                    result.add(tmpPackageName);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            mForbiddenUnread = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Used only by fetchInstalledApps to sort allowed apps ahead of forbidden ones.
     */
    public static final class CompareNum implements Serializable, Comparator<AppItem> {
        private static final long serialVersionUID = 1L;

        /**
         * Orders items by mForbidden only: false before true, equal flags compare as 0.
         */
        public int compare(AppItem object1, AppItem object2) {
            int result = 0;
            if (object1.mForbidden && !object2.mForbidden) {
                result = 1;
            } else if (!object1.mForbidden && object2.mForbidden) {
                result = -1;
            } else {
                result = 0;
            }
            return result;
        }
    }

    /**
     * One listed package. mForbidden true means forbidden and shows as a switch turned off; mType
     * is 1 for non-system and 2 for system apps.
     */
    public static class AppItem {
        public String mPkgName;
        ArrayList<String> mClsName = new ArrayList<String>();
		Drawable mIcon;
		CharSequence mLable;
        boolean mForbidden;
        int mType;
    }

    /**
     * Created by newView and stored as the view's tag, so bindView can reach child views without
     * calling findViewById again.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        Switch check;
    }

    /**
     * Reads the static list on every call and keeps no copy, so the list must be changed before
     * notifyDataSetChanged is called.
     */
    private class BootAppAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public BootAppAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sAllBootPkgList == null ? 0 : sAllBootPkgList.size();
        }

        @Override
        public Object getItem(int position) {
            return sAllBootPkgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is re-sorted.
            return position;
        }

        /**
         * Returns true when every item has mForbidden set, that is every app is forbidden; an
         * empty list also returns true.
         */
        public boolean allUnchecked() {
			// Any exception during the scan returns false, the same result as a mixed list.
			try {
				for (AppItem entry : sAllBootPkgList) {
					if (entry.mForbidden == false) {
						return false;
					}
				}
				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		/**
		 * Returns true when no item has mForbidden set, that is every app is allowed; an empty
		 * list also returns true.
		 */
		public boolean allChecked() {
			// Any exception during the scan returns false, as in allUnchecked.
			try {
				for (AppItem entry : sAllBootPkgList) {
					if (entry.mForbidden == true) {
						return false;
					}
				}
				return true;
			} catch (Exception ex) {
			}
			return false;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // A recycled view already carries its ViewHolder tag, so only bindView needs to run.
            if (convertView != null) {
                view = convertView;
            } else {
                view = newView(parent, position);
            }
            bindView(view, position);
            return view;
        }

        public View newView(ViewGroup parent, int pos) {
            final View view = mInflater.inflate(
                    R.layout.boot_application_detail, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.app_icon);
            holder.name = (TextView)view.findViewById(R.id.description);
            holder.check = (Switch) view.findViewById(R.id.app_active);
            view.setTag(holder);

            return view;
        }

        public void bindView(View view, int position) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            AppItem ai = sAllBootPkgList.get(position);
			holder.icon.setImageDrawable(ai.mIcon);
			holder.name.setText(SavingSettingUtil.toShortName(ai.mLable.toString()));
            String pkgname = ai.mPkgName;
            // The listener is replaced before setChecked, so the setChecked below fires the new
            // listener with this row's position.
            holder.check.setOnCheckedChangeListener(new SwitchChangeListener(position,pkgname));
            // The switch shows the inverse of mForbidden: true means the app is forbidden, so the
            // switch is drawn off.
            if(ai.mForbidden){
                holder.check.setChecked(false);
            }else{
                holder.check.setChecked(true);
            }
        }

        private class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
            /**
             * Index into the static list, fixed when the row is bound.
             */
            private int mPos = 0;

            public SwitchChangeListener(int pos,String pkgname) {
                mPos = pos;
            }

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mIschecked = buttonView.isChecked();
                // Rebinding calls setChecked on a recycled switch and fires this listener; acting
                // only when the new state equals mForbidden skips those redraws and handles just
                // real flips, since a real flip leaves switch state and mForbidden equal.
                if(mIschecked == sAllBootPkgList.get(mPos).mForbidden){
                    // Example: an allowed item (mForbidden false) is switched off, so isChecked
                    // false equals mForbidden false and the item becomes forbidden. Rebinding the
                    // same allowed item sets the switch to true, which does not equal false, so
                    // that call is ignored.
                    if (!isChecked) {
                        sAllBootPkgList.get(mPos).mForbidden = true;
                        // Turning the select-all switch off here fires its listener, which forbids
                        // every app, but all items are already forbidden so nothing changes.
                        if(mBootAppAdapter.allUnchecked()){
                            mSelectAllSwitch.setChecked(false);
                        }
                    } else {
                        sAllBootPkgList.get(mPos).mForbidden = false;
                        // In the same way, turning select-all on makes its listener allow every
                        // app, and all items are already allowed.
                        if(mBootAppAdapter.allChecked()){
                            mSelectAllSwitch.setChecked(true);
                        }
                    }

                    if(mValidMenu != null && mInvalidMenu != null) {
                        mValidMenu.setEnabled(true);
                        mInvalidMenu.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu.FIRST forbids all apps and Menu.FIRST + 1 allows all; both start hidden.
        menu.add(0, Menu.FIRST, 0, R.string.menu_title_invalid_all_new)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, Menu.FIRST + 1, 0, R.string.menu_title_valid_all_new)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mValidMenu = menu.findItem(Menu.FIRST + 1);
        mInvalidMenu = menu.findItem(Menu.FIRST);
        mValidMenu.setVisible(false);
        mInvalidMenu.setVisible(false);
        return true;
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case Menu.FIRST:
                // invalidate all
                invalidAllItem();
                break;
            case Menu.FIRST + 1:
                // valid all
                validAllItem();
                break;
            // After writing and finishing, control falls through to default and returns the
            // superclass result; onStop then writes a second time.
            case android.R.id.home:
            	contentResolverOnDestory();
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returned after either bulk action is handled.
        return false;
    };

    @Override
    public void onBackPressed() {
    	// Writes before the superclass finishes the activity; onStop will start a second write
    	// afterwards.
    	contentResolverOnDestory();
        super.onBackPressed();
    };
    
    @Override
    protected void onStop() {
    	// Saves the choices whenever the screen stops, including when the app is sent to the
    	// background.
    	contentResolverOnDestory();
        super.onStop();
    };

    /**
     * Allows every app, then disables this action and enables its opposite until a row switch
     * changes.
     */
    private void validAllItem() {
        changeSwitchStatus(false);
        mValidMenu.setEnabled(false);
        mInvalidMenu.setEnabled(true);
    }

    /**
     * Forbids every app, then enables the allow-all action and disables this one.
     */
    private void invalidAllItem() {
        changeSwitchStatus(true);
        mValidMenu.setEnabled(true);
        mInvalidMenu.setEnabled(false);
    }
}
