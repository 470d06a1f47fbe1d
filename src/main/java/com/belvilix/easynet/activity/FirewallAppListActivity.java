/*
 * Shows the firewall's on/off state and the installed user apps as rows, each with a blocked flag
 * and a block count from DataUsageManager. Tapping a row flips its flag, and the button switches
 * the VPN-based firewall. loadApps builds the rows once in onCreate according to the mode, and
 * refreshState redraws the state, the summary and the list after each change. Turning the firewall
 * on runs through FirewallManager, which may ask for VPN consent through authorizationVpn; that
 * result comes back in onActivityResult, and the outcome is reported through the listener set in
 * onCreate. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.belvilix.easynet.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.BlockedAppsFilter;
import com.belvilix.easynet.domain.NetControlInfo;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.FirewallManager;
import com.belvilix.easynet.utils.FileSizeUtils;
import com.belvilix.easynet.view.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The firewall: its on/off state and the user apps, each with its blocked state and how often the
 * firewall blocked it; a tap blocks or allows an app. The button turns the firewall on (through the
 * system's VPN consent) or off. EXTRA_MODE narrows the list: MODE_LOG and MODE_FILTER show only the
 * blocked apps with their counts (MODE_FILTER the ones EXTRA_FILTER names), MODE_RECOMMEND puts the
 * apps of EXTRA_RECOMMEND first with the data they used while the screen was locked.
 * EXTRA_OPEN_FIREWALL starts turning the firewall on at once when it is off. Turning the firewall on
 * or off opens its result over this screen; in MODE_RECOMMEND turning it on blocks the recommended
 * apps and opens their result.
 */
public class FirewallAppListActivity extends BaseActivity {

    public static final String EXTRA_MODE = "firewall_mode";
    public static final String EXTRA_OPEN_FIREWALL = "open_firewall";
    public static final String EXTRA_FILTER = "firewall_filter";
    public static final String EXTRA_RECOMMEND = "firewall_recommend";
    /**
     * Modes are read from EXTRA_MODE, and an intent without it falls back to MODE_APPS.
     */
    public static final int MODE_APPS = 0;
    public static final int MODE_LOG = 1;
    public static final int MODE_RECOMMEND = 2;
    public static final int MODE_FILTER = 3;

    static final class AppRow {
        String packageName;
        CharSequence label;
        ApplicationInfo info;
        boolean blocked;
        /**
         * The block count comes from the filter's counts in MODE_FILTER and from the live counts
         * otherwise.
         */
        int blockCount;
        /**
         * -1 marks a row that is not recommended; any value of 0 or more is the locked-screen data
         * taken from EXTRA_RECOMMEND.
         */
        long recommendTraffic = -1;
    }

    /**
     * The one row list is shared by the adapter, the click handler, the firewall listener and
     * refreshState.
     */
    private final List<AppRow> rows = new ArrayList<AppRow>();
    private DataUsageManager dataUsageManager;
    private FirewallManager firewallManager;
    private BaseAdapter adapter;
    private TextView stateText;
    private TextView summaryText;
    private TextView emptyText;
    private Button switchButton;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_app_list);
        dataUsageManager = DataUsageManager.getInstance(this);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_APPS);
        ActionBar actionBar = (ActionBar) findViewById(R.id.firewall_actionbar);
        actionBar.setTitle(mode == MODE_LOG ? R.string.firewall_protect_log : R.string.firewall_title);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stateText = (TextView) findViewById(R.id.firewall_state);
        summaryText = (TextView) findViewById(R.id.firewall_summary);
        emptyText = (TextView) findViewById(R.id.firewall_empty);
        switchButton = (Button) findViewById(R.id.firewall_switch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button checks the live state on each click rather than a cached flag.
                if (dataUsageManager.isEnableNMVPN()) {
                    dataUsageManager.disableNMVPN();
                } else {
                    // firewallManager is assigned further down in onCreate, before any click can
                    // reach this line.
                    firewallManager.openFirewallVpn();
                }
            }
        });

        firewallManager = FirewallManager.initInstance(this);
        firewallManager.registerFirewallReceiver();
        firewallManager.setFirewallListener(new FirewallManager.FirewallListener() {
            @Override
            public void openFirewallSuccess() {
                // the recommend flow ends with the recommended apps (only that mode has them) blocked
                for (AppRow row : rows) {
                    // Only MODE_RECOMMEND gives rows a traffic value of 0 or more, so in other
                    // modes a successful start only refreshes.
                    if (row.recommendTraffic >= 0) {
                        row.blocked = true;
                        dataUsageManager.setAppBlocked(row.packageName, true);
                    }
                }
                refreshState();
                // The third argument tells the result screen whether the recommend flow was used.
                ActivityNavigator.toSaveResultFirewall(FirewallAppListActivity.this, true, mode == MODE_RECOMMEND);
            }

            @Override
            public void authorizationVpn(Intent intent) {
                // The system consent screen is started for REQUEST_VPN, and its answer returns
                // through onActivityResult.
                startActivityForResult(intent, FirewallManager.REQUEST_VPN);
            }

            @Override
            public void openFirewalllFailed() {
                Toast.makeText(FirewallAppListActivity.this, R.string.firewall_open_failed, Toast.LENGTH_SHORT).show();
                // After a failure the state is redrawn from DataUsageManager, so the button shows
                // the firewall as still off.
                refreshState();
            }

            @Override
            public void authorizationSuccess() {
            }

            @Override
            public void authorizationFailed() {
            }

            @Override
            public void openFirewallAnimation() {
            }

            @Override
            public void closeFirewallAnimation() {
            }

            @Override
            public void closeFirewalllSuccess() {
                refreshState();
                ActivityNavigator.toSaveResultFirewall(FirewallAppListActivity.this, false, false);
            }
        });

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_firewall_app, parent, false);
                }
                AppRow row = rows.get(position);
                ((ImageView) convertView.findViewById(R.id.firewall_app_icon)).setImageDrawable(
                        row.info != null ? row.info.loadIcon(getPackageManager()) : null);
                ((TextView) convertView.findViewById(R.id.firewall_app_name)).setText(row.label);
                TextView detail = (TextView) convertView.findViewById(R.id.firewall_app_detail);
                // Locked-screen data takes precedence over the block count, and an allowed row
                // without it has an empty detail line.
                if (row.recommendTraffic >= 0) {
                    detail.setText(getString(R.string.firewall_app_locked_data,
                            FileSizeUtils.formatFileSize(FirewallAppListActivity.this, row.recommendTraffic)));
                } else if (row.blocked) {
                    detail.setText(getString(R.string.firewall_app_block_count, row.blockCount));
                } else {
                    detail.setText("");
                }
                TextView state = (TextView) convertView.findViewById(R.id.firewall_app_state);
                state.setText(row.blocked ? R.string.firewall_app_blocked : R.string.firewall_app_allowed);
                state.setTextColor(getResources().getColor(row.blocked ? R.color.background_orang : R.color.color_green));
                return convertView;
            }
        };
        ListView listView = (ListView) findViewById(R.id.firewall_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppRow row = rows.get(position);
                // The new state is written to DataUsageManager at once; there is no separate save
                // step.
                row.blocked = !row.blocked;
                dataUsageManager.setAppBlocked(row.packageName, row.blocked);
                // only blocked apps have a count
                Integer count = blockCounts().get(row.packageName);
                // The count is fetched from the live counts, so in MODE_FILTER a tapped row swaps
                // the filter's count for the current one.
                row.blockCount = count != null ? count : 0;
                // refreshState recounts the summary and redraws the list after the change.
                refreshState();
            }
        });

        // Rows are loaded before refreshState so the first summary counts them.
        loadApps();
        refreshState();
        // The firewall starts at once only when asked for and currently off; otherwise the screen
        // just shows its state.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_FIREWALL, false) && !dataUsageManager.isEnableNMVPN()) {
            firewallManager.openFirewallVpn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to FirewallManager together with its request code.
        firewallManager.getVpnResult(requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy runs.
        firewallManager.unregisterFirewallReceiver();
        super.onDestroy();
    }

    private Map<String, Integer> blockCounts() {
        Map<String, Integer> counts = dataUsageManager.getBlockAppAndCount();
        // A null result becomes an empty map, so callers can call get without checking for null.
        return counts != null ? counts : new HashMap<String, Integer>();
    }

    /** Fills rows with the user apps (not the system's, not this one) the mode asks for. */
    private void loadApps() {
        rows.clear();
        PackageManager pm = getPackageManager();
        Map<String, Integer> counts = blockCounts();
        Map<String, Integer> filter = null;
        // In MODE_FILTER the list is narrowed to the packages in the intent's filter, and that
        // filter's counts are shown.
        if (mode == MODE_FILTER) {
            BlockedAppsFilter appsFilter = (BlockedAppsFilter) getIntent().getSerializableExtra(EXTRA_FILTER);
            // no counts means no narrowing
            if (appsFilter != null && !appsFilter.blockAppCounts.isEmpty()) {
                filter = appsFilter.blockAppCounts;
            }
        } else if (mode == MODE_LOG) {
            // In MODE_LOG the live counts act as the filter, so only apps with a block count
            // appear.
            filter = counts;
        }
        final Map<String, Long> recommend = new HashMap<String, Long>();
        if (mode == MODE_RECOMMEND) {
            Object list = getIntent().getSerializableExtra(EXTRA_RECOMMEND);
            // A missing extra, or an extra that is not a List, leaves recommend empty; items other
            // than NetControlInfo are skipped, and for duplicate package names the last one wins.
            if (list instanceof List) {
                for (Object item : (List<?>) list) {
                    if (item instanceof NetControlInfo) {
                        recommend.put(((NetControlInfo) item).getPkgname(), ((NetControlInfo) item).getTraffic());
                    }
                }
            }
        }
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // System apps and this app are never listed.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.packageName.equals(getPackageName())) {
                continue;
            }
            // A filter removes every package that has no key in it; with no filter, all user apps
            // are kept.
            if (filter != null && !filter.containsKey(info.packageName)) {
                continue;
            }
            AppRow row = new AppRow();
            row.packageName = info.packageName;
            row.info = info;
            row.label = info.loadLabel(pm);
            row.blocked = dataUsageManager.isAppBlocked(info.packageName);
            Integer count = filter != null ? filter.get(info.packageName) : counts.get(info.packageName);
            row.blockCount = count != null ? count : 0;
            if (recommend.containsKey(info.packageName)) {
                row.recommendTraffic = recommend.get(info.packageName);
            }
            rows.add(row);
        }
        // recommended apps first, then the most blocked, then by name
        Collections.sort(rows, new Comparator<AppRow>() {
            @Override
            public int compare(AppRow a, AppRow b) {
                // Example: recommended A (5 MB) and B (2 MB) come first, then C with 7 blocks and
                // D with 3, then the rest by name, giving A, B, C, D, and so on.
                if ((a.recommendTraffic >= 0) != (b.recommendTraffic >= 0)) {
                    return a.recommendTraffic >= 0 ? -1 : 1;
                }
                // Two rows that are not recommended both hold -1, so this step passes them on to
                // the count check.
                if (a.recommendTraffic != b.recommendTraffic) {
                    return a.recommendTraffic > b.recommendTraffic ? -1 : 1;
                }
                if (a.blockCount != b.blockCount) {
                    return a.blockCount > b.blockCount ? -1 : 1;
                }
                // The comparison ignores case, and String.valueOf turns a null label into text so
                // the compare can't fail.
                return String.valueOf(a.label).compareToIgnoreCase(String.valueOf(b.label));
            }
        });
    }

    private void refreshState() {
        boolean enabled = dataUsageManager.isEnableNMVPN();
        stateText.setText(enabled ? R.string.firewall_state_on : R.string.firewall_state_off);
        stateText.setTextColor(getResources().getColor(enabled ? R.color.color_green : R.color.background_orang));
        switchButton.setText(enabled ? R.string.firewall_turn_off : R.string.open_access_btn_enable);
        // Only blocked rows count: blocked rows with 4 and 2 blocks plus an allowed row with 9
        // give 2 apps and 6 blocks.
        int blockedApps = 0;
        int blocks = 0;
        for (AppRow row : rows) {
            if (row.blocked) {
                blockedApps++;
                blocks += row.blockCount;
            }
        }
        summaryText.setText(getString(R.string.firewall_summary, blockedApps, blocks));
        // The empty text shows when no row passed the mode's filter.
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter is notified so that the state column of a toggled row is redrawn.
        adapter.notifyDataSetChanged();
    }
}
