package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.view.ActionBar;

/**
 * The plan setting: one number, the monthly mobile data plan in MB. It is stored in bytes as
 * "total_data_flow" in the settings store, where DataPlanFlow reads it; 0 or an empty field clears
 * the plan. A save ends on the data-plan result; the plan tab refreshes when this screen returns.
 */
public class DataPlanSettingActivity extends BaseActivity {

    static final String KEY_TOTAL_DATA_FLOW = "total_data_flow";
    static final long MB = 1024L * 1024L;

    private PreferenceStore settings;
    private EditText planEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_plan_setting);
        settings = new PreferenceStore(this);
        planEdit = (EditText) findViewById(R.id.plan_setting_edit);
        long total = settings.getLong(KEY_TOTAL_DATA_FLOW, -1);
        if (total > 0) {
            planEdit.setText(String.valueOf(total / MB));
            planEdit.setSelection(planEdit.getText().length());
        }
        ((ActionBar) findViewById(R.id.plan_setting_actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.plan_setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String text = planEdit.getText().toString().trim();
        long megabytes = 0;
        if (!TextUtils.isEmpty(text)) {
            try {
                megabytes = Long.parseLong(text);
            } catch (NumberFormatException e) {
                planEdit.setError(getString(R.string.plan_setting_invalid));
                return;
            }
        }
        long total = Math.max(0, megabytes) * MB;
        settings.setLong(KEY_TOTAL_DATA_FLOW, total);
        setResult(RESULT_OK);
        ActivityNavigator.toSaveResultDataPlan(this, total > 0 ? total : -1);
        finish();
    }
}
