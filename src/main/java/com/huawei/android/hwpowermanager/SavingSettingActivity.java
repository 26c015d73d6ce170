/*
 * Lists installed apps with a per-app switch whose state is stored in the protected-apps table,
 * plus a select-all switch and two action-bar items that set every switch at once.
 * SavingSettingsData owns the ListItem list that the adapter, the listeners and the save thread
 * all read and change. ApplicationInfoLoader receives every item plus a trailing empty item in
 * onCreate, and getView queues each drawn item with it again. Flipping one row writes that app to
 * the database at once, while bulk changes only update the items and are written when the user
 * leaves through home, back or onStop.
 */
package com.huawei.android.hwpowermanager;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.hwpowermanager.util.SavingSettingUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

public class SavingSettingActivity extends ListActivity implements View.OnClickListener {
    private MenuItem mValidMenu;
    private MenuItem mInvalidMenu;
    private SystemAppAdapter mSystemAppAdapter = null;
    private SavingSettingsData mData;
    private ApplicationInfoLoader mLoader;
    private Switch mSelectAllSwitch;
    protected Boolean mIschecked = false;
    private Context mContext;

    /**
     * An empty list yields true, and any exception while iterating yields false.
     */
    public boolean allUnchecked() {
        try {
            for (ListItem item : mData.getAllApps()) {
                if (item.isChecked) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors allUnchecked: an empty list yields true and an exception yields false.
     */
    public boolean allChecked() {
        try {
            for (ListItem item : mData.getAllApps()) {
                if (!item.isChecked) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mData = new SavingSettingsData(SavingSettingActivity.this);
        mLoader = new ApplicationInfoLoader(getApplicationContext(), SavingSettingActivity.this);
        mLoader.loadInBackground();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.saving_setting_list);

        TextView mSettingTitle = (TextView) findViewById(R.id.setting_title_textview);
        mSelectAllSwitch = (Switch) findViewById(R.id.selectall_switch);
        mSettingTitle.getPaint().setFakeBoldText(true);
        // The select-all switch's initial state is read after this call, and it starts on when at
        // least one app is checked.
        mData.setupProtectedTable(false);
        mSelectAllSwitch.setChecked(!allUnchecked());
        // This listener also fires when SwitchChangeListener calls setChecked, but it does so only
        // after every item already holds that value, so changeSwitchStatus changes no data.
        mSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) { // to make the select all to true
                        changeSwitchStatus(true);
                    } else {
                        changeSwitchStatus(false);
                    }
                }
        });

        // The comparator only separates checked from unchecked, and Collections.sort is stable, so
        // each group keeps its original order.
        Collections.sort(mData.getAllApps(), new ComparatotValues());
        for (ListItem item : mData.getAllApps()) {
            mLoader.putWaitingObject(item);
        }
        // The empty item is queued after every real item; isEmpty recognises it by its null
        // packageName and appInfo.
        mLoader.putWaitingObject(ListItem.getEmptyListItem());
        mSystemAppAdapter = new SystemAppAdapter(this);
        setListAdapter(mSystemAppAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLoader.cancelLoading();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Orders checked items before unchecked ones and calls two items with the same state equal;
     * for (checked, unchecked) it returns -1.
     */
    public static final class ComparatotValues implements Serializable, Comparator<ListItem> {
        private static final long serialVersionUID = 6678750991392073428L;

        public int compare(ListItem a, ListItem b) {
            boolean onlyAChecked = a.isChecked && !b.isChecked;
            boolean onlyBChecked = !a.isChecked && b.isChecked;
            if (onlyAChecked) {
                return -1;
            }
            if (onlyBChecked) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * visible starts false in the public constructor, and getView keeps the row INVISIBLE until it
     * becomes true.
     */
    static class ListItem {
        ApplicationInfo appInfo;
        /// the label shown in the list
        String label;
        /// the icon of the package
        Drawable icon;
        /// current packageName, can make a query with this
        String packageName;
        /// whether the item's switch is on
        boolean isChecked;
        /// if true ,that item has been showed
        boolean visible;

        private ListItem() {
        }

        public ListItem(ApplicationInfo appInfo, String label, Drawable icon, String packageName,
                boolean isChecked) {
            this.appInfo = appInfo;
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.isChecked = isChecked;
            this.visible = false;
        }

        static public ListItem getEmptyListItem() {
            return new ListItem();
        }

        public boolean isEmpty() {
            return packageName == null && appInfo == null;
        }
    }

    /**
     * Attached to each row as its tag; packgeName is the key checkAndMarkRogueApp looks up.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        Switch whitelistSwitch;
        TextView message;
        public String packgeName;

        public void setPackgeName(String pkName) {
            packgeName = pkName;
        }
    }

    /**
     * getView inflates a fresh row on every call and queues the drawn item with the loader again
     * each time.
     */
    private class SystemAppAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public SystemAppAdapter(Context c) {
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // A null app list counts as zero rows.
            return mData.getAllApps() == null ? 0 : mData.getAllApps().size();
        }

        @Override
        public Object getItem(int position) {
            return mData.getAllApps().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.saving_setting_detail, parent, false);
            ViewHolder h = new ViewHolder();
            h.icon = (ImageView) view.findViewById(R.id.app_icon);
            h.name = (TextView) view.findViewById(R.id.description);
            h.whitelistSwitch = (Switch) view.findViewById(R.id.app_active_tab);
            h.message = (TextView) view.findViewById(R.id.list_text_message);
            ListItem item = mData.getAllApps().get(position);
            mLoader.insertWaitingObject(item);

            h.icon.setImageDrawable(item.icon);
            h.name.setText(SavingSettingUtil.toShortName(item.label));
            h.setPackgeName(item.packageName);
            // The listener is attached before setChecked, so a checked item makes it fire; because
            // the item already holds that state, the listener's equality test skips the write.
            h.whitelistSwitch.setOnCheckedChangeListener(new SwitchChangeListener(position, h));
            h.whitelistSwitch.setChecked(item.isChecked);
            checkAndMarkRogueApp(h);
            view.setTag(h);
            if (!item.visible) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Only the row position is kept; the item is fetched again from the shared list on every
     * change.
     */
    private class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int mPos;

        public SwitchChangeListener(int pos, ViewHolder vHolder) {
            mPos = pos;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The state goes into the activity-wide mIschecked field, which every row's listener
            // overwrites.
            mIschecked = buttonView.isChecked();
            ListItem item = mData.getAllApps().get(mPos);
            // Nothing happens when the switch already matches the item, as when getView or
            // notifyDataSetChanged redraws a row.
            if (mIschecked != item.isChecked) {
                String packageName = item.packageName;
                mData.getAllApps().get(mPos).isChecked = mIschecked;

                // The select-all switch is only set when every item agrees, so turning off one app
                // in a full list leaves it on.
                if (!isChecked) {
                    if (allUnchecked()) {
                        mSelectAllSwitch.setChecked(false);
                    }
                } else {
                    if (allChecked()) {
                        mSelectAllSwitch.setChecked(true);
                    }
                }

                // A single-row change is written immediately, and the bulk menu items are enabled
                // again once the menu exists.
                SavingSettingUtil.updateProtectedAppsDB(mContext, packageName, mIschecked);
                if (mValidMenu != null && mInvalidMenu != null) {
                    mValidMenu.setEnabled(true);
                    mInvalidMenu.setEnabled(true);
                }
            }
        }
    }

    /**
     * Only the items change here; the redraw sees matching states, so nothing is written until
     * contentResolverOnDestory runs.
     */
    public void changeSwitchStatus(boolean value) {
        int size = mData.getAllApps().size();
        for (int i = 0; i < size; i++) {
            mData.getAllApps().get(i).isChecked = value;
        }
        mSystemAppAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST, 0, R.string.menu_title_invalid_all_new).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, Menu.FIRST + 1, 0, R.string.menu_title_valid_all_new).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Both items start hidden.
        mValidMenu = menu.findItem(Menu.FIRST + 1);
        mInvalidMenu = menu.findItem(Menu.FIRST);
        mValidMenu.setVisible(false);
        mInvalidMenu.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case Menu.FIRST:
                invalidAllItem();
                break;
            case Menu.FIRST + 1:
                validAllItem();
                break;
            case android.R.id.home:
                // After saving and finishing, the home case continues into default and returns the
                // superclass result.
                contentResolverOnDestory();
                finish();
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        contentResolverOnDestory();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        contentResolverOnDestory();
        super.onStop();
    }

    /**
     * Each call starts a new thread that writes every item's state in list order; leaving with
     * back runs it in onBackPressed and again in onStop.
     */
    public void contentResolverOnDestory() {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                int size = mData.getAllApps().size();
                for (int i = 0; i < size; i++) {
                    SavingSettingUtil.updateProtectedAppsDB(mContext, mData.getAllApps().get(i).packageName,
                            mData.getAllApps().get(i).isChecked);
                }
            }
        });
        thread.start();
    }

    /**
     * Sets every switch on, then disables this action and enables its opposite until a row
     * changes.
     */
    private void validAllItem() {
        changeSwitchStatus(true);
        mValidMenu.setEnabled(false);
        mInvalidMenu.setEnabled(true);
    }

    private void invalidAllItem() {
        changeSwitchStatus(false);
        mValidMenu.setEnabled(true);
        mInvalidMenu.setEnabled(false);
    }

    /**
     * The lookup gets a default argument of 0; a null type returns false and leaves the message's
     * visibility as it was. Type 1 shows the message and returns true, any other type hides it,
     * and exceptions are printed and return false.
     */
    private boolean checkAndMarkRogueApp(ViewHolder vh) {
        boolean rogue = false;
        String pkgName = vh.packgeName;
        try {
            Integer type = (Integer) SavingSettingUtil.getRogue(mContext.getContentResolver(), pkgName, 0);
            if (type == null) {
                return false;
            }
            Log.d("SavingSettingActivity", pkgName + " PACKAGE_FIELD_TYPE=" + type.intValue());
            if ((type.intValue() == 1) && pkgName.equals(vh.packgeName)) {
                vh.message.setVisibility(View.VISIBLE);
                rogue = true;
            } else {
                vh.message.setVisibility(View.GONE);
            }
        } catch (SQLiteException e) {
                e.printStackTrace();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return rogue;
    }
}
