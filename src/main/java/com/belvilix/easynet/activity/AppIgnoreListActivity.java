/*
 * Shows the ignore list, read from IgnoreDao, as a list of apps whose label and icon come from the
 * PackageManager. One list of records feeds the adapter; reload() refills it from the DAO and
 * updates both the adapter and the empty-list text. It runs once at creation and again after each
 * tap removes a record.
 */
package com.belvilix.easynet.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilix.easynet.R;
import com.belvilix.easynet.database.IgnoreDao;
import com.belvilix.easynet.database.IgnoreRecord;
import com.belvilix.easynet.view.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignore list: apps the speed boost never preselects. A tap removes an app from the list.
 */
public class AppIgnoreListActivity extends BaseActivity {
    private IgnoreDao ignoreDao;
    /**
     * The adapter's backing list; reload() clears and refills this same object rather than
     * replacing it, so the adapter keeps reading the current contents.
     */
    private final List<IgnoreRecord> records = new ArrayList<IgnoreRecord>();
    private BaseAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ignore_list);
        ignoreDao = new IgnoreDao();
        emptyText = (TextView) findViewById(R.id.ignore_empty);
        ((ActionBar) findViewById(R.id.ignore_actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final PackageManager pm = getPackageManager();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return records.size();
            }

            @Override
            public Object getItem(int position) {
                return records.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_ignore_app, parent, false);
                }
                // Each row is looked up by the package name stored in its record, so label and
                // icon always reflect the installed app rather than anything saved with the
                // record.
                String pkg = records.get(position).getPackageinfo().getPackagsname();
                ImageView icon = (ImageView) convertView.findViewById(R.id.ignore_icon);
                TextView name = (TextView) convertView.findViewById(R.id.ignore_name);
                // an app uninstalled since it was ignored shows its package name
                try {
                    ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                    name.setText(info.loadLabel(pm));
                    icon.setImageDrawable(info.loadIcon(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    name.setText(pkg);
                    icon.setImageDrawable(null);
                }
                return convertView;
            }
        };
        ListView list = (ListView) findViewById(R.id.ignore_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record is deleted through the DAO, then the whole list is read back from the
                // DAO instead of dropping the row locally, so the screen shows exactly what the
                // DAO still holds.
                IgnoreRecord record = records.get(position);
                ignoreDao.deleteItem(record.getPackageinfo());
                Toast.makeText(AppIgnoreListActivity.this, R.string.ignore_removed, Toast.LENGTH_SHORT).show();
                reload();
            }
        });
        // Must come after adapter and emptyText are assigned, since reload() uses both; called
        // earlier it would fail on null.
        reload();
        // Set once at creation, so the caller's onActivityResult gets RESULT_OK whether or not any
        // app was removed, and can simply refresh on return.
        setResult(RESULT_OK);
    }

    private void reload() {
        records.clear();
        records.addAll(ignoreDao.findAllItems());
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
