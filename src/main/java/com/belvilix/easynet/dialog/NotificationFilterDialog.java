/*
 * A row tap goes through toggle, which flips the app's selected flag, mirrors it into selectedApps
 * and redraws the list. Done goes through save, which builds the stored setting from the flags
 * alone, not from selectedApps, and then calls the listener. The AppInfo objects belong to the
 * caller, so flags changed here stay changed in the caller's list even when the dialog is closed
 * some other way, such as the back key.
 */
package com.belvilix.easynet.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.AppInfo;
import com.belvilix.easynet.manager.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen's notification filter: the installed apps with a check box each; the
 * notifications of checked apps are not shown on the lock screen. Done stores the checked apps
 * (setting "notification_filter_app", packages separated by commas) and asks the listener to
 * re-sort and renew the list.
 */
public final class NotificationFilterDialog extends Dialog {

	public interface SortListener {
		void sortApp();
	}

	public static final String KEY_FILTER_APPS = "notification_filter_app";

	private final List<AppInfo> apps;
	private final List<AppInfo> selectedApps;
	private final SortListener listener;
	private final AppListAdapter adapter;

	public NotificationFilterDialog(Activity activity, List<AppInfo> apps, List<AppInfo> selectedApps, SortListener listener) {
		super(activity);
		this.apps = apps;
		// A null list is replaced by a private empty one, so toggles still work but reach no list
		// the caller holds.
		this.selectedApps = selectedApps != null ? selectedApps : new ArrayList<AppInfo>();
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notification_filter);
		ListView listView = (ListView) findViewById(R.id.lv_filter_apps);
		adapter = new AppListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes apps directly, since the adapter's rows are apps in list order
				// and getItemId returns the position.
				toggle(position);
			}
		});
		findViewById(R.id.btn_filter_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save runs before dismiss, so the setting is written and the listener called
				// while the dialog is still showing.
				save();
				dismiss();
			}
		});
	}

	/**
	 * Example: tapping an unchecked app sets selected to true and adds it to selectedApps; a
	 * second tap clears the flag and removes it again.
	 */
	void toggle(int position) {
		AppInfo app = apps.get(position);
		app.selected = !app.selected;
		if (app.selected) {
			selectedApps.add(app);
		} else {
			selectedApps.remove(app);
		}
		// Redraws the rows so the check box follows the flag.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Packages are taken in list order and joined with commas, e.g. two checked apps give
	 * "a.b,c.d"; with none checked the joined text is empty.
	 */
	void save() {
		List<String> packages = new ArrayList<String>();
		for (AppInfo app : apps) {
			if (app.selected) {
				packages.add(app.packageName);
			}
		}
		// Overwrites the whole previous setting rather than merging with it.
		new PreferenceStore(getContext()).setString(KEY_FILTER_APPS, TextUtils.join(",", packages));
		if (listener != null) {
			// Runs only after the setting has been written.
			listener.sortApp();
		}
	}

	/**
	 * Reads apps live on every call, so notifyDataSetChanged is enough to show changed flags.
	 */
	private final class AppListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; its name and check box are both set below, so it keeps
			// nothing from its earlier app.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_notification_filter, parent, false);
			}
			AppInfo app = apps.get(position);
			((TextView) convertView.findViewById(R.id.tv_filter_app_name)).setText(app.label);
			((CheckBox) convertView.findViewById(R.id.cb_filter_app)).setChecked(app.selected);
			return convertView;
		}
	}
}
