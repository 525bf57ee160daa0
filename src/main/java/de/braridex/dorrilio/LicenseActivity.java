/*
 * Shows the current license state and lets the user enter company and user names, submit a key,
 * start a trial or recheck. refreshStatus rebuilds every status-dependent view from
 * LicenseManager. activate runs a given task behind a busy dialog and uses the same callback type
 * for both outcomes. On a fresh start with a locked license, a license task runs at once without
 * any user input.
 */
package de.braridex.dorrilio;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.dorrilio.ui.BackCallback;

import com.lvcompass.R;

import androidx.appcompat.app.AlertDialog;

import app.dorrilio.ui.ActivityClickListener;
import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.LicenseCallback;
import app.dorrilio.ui.LicenseInfo;
import app.dorrilio.ui.LicenseManager;
import app.dorrilio.ui.LicenseSubmitListener;
import app.dorrilio.ui.LicenseTask;
import app.dorrilio.ui.IoTask;
import app.dorrilio.ui.ThemedActivity;

public class LicenseActivity extends ThemedActivity {
    public EditText companyInput;
    /**
     * True when the license is locked or the profile is incomplete. The up button is shown only
     * when it is false.
     */
    public boolean editable;
    public EditText userInput;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_license);
        LicenseInfo licenseStatus = LicenseManager.getLicenseStatus(this);
        this.editable = licenseStatus.isLocked() || LicenseManager.isProfileIncomplete(this);
        getSupportActionBar().setTitle(R.string.license_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!this.editable);
        EditText editText = (EditText) findViewById(R.id.license_key);
        this.companyInput = (EditText) findViewById(R.id.license_company);
        this.companyInput.setText(LicenseManager.getCompany(this));
        this.userInput = (EditText) findViewById(R.id.license_user);
        this.userInput.setText(LicenseManager.getLicensePrefs(this).getString("user", ""));
        findViewById(R.id.license_start_trial).setOnClickListener(new ActivityClickListener(this, 0));
        // The submit listener gets the key field, which is a local here and not kept as a field.
        findViewById(R.id.license_activate).setOnClickListener(new LicenseSubmitListener(this, editText));
        findViewById(R.id.license_recheck).setOnClickListener(new ActivityClickListener(this, 1));
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this, 2));
        refreshStatus();
        // The bundle is null only on first creation, so the automatic task is not started again
        // when the activity is recreated, for example after rotation.
        if (bundle == null && licenseStatus.isLocked()) {
            activate(new LicenseTask(this, 0));
        }
    }

    /**
     * Checks the trimmed names and stops at the first empty one, putting an error on that field
     * and moving focus there. Saves the profile and returns true only when both names are present.
     */
    public final boolean saveDetails() {
        String string = this.companyInput.getText().toString().trim();
        String string2 = this.userInput.getText().toString().trim();
        if (string.isEmpty()) {
            this.companyInput.setError(getString(R.string.license_company_missing));
            this.companyInput.requestFocus();
            return false;
        }
        if (string2.isEmpty()) {
            this.userInput.setError(getString(R.string.license_user_missing));
            this.userInput.requestFocus();
            return false;
        }
        LicenseManager.saveProfile(this, string, string2);
        return true;
    }

    public final void activate(IoTask task) {
        final AlertDialog iC = CloudCache.showBusyDialog(this, R.string.license_busy, null);
        // One busy dialog is handed to both callback instances.
        AsyncUtils.postTask(task, new LicenseCallback(this, iC), new LicenseCallback(this, iC));
    }

    public final void refreshStatus() {
        LicenseInfo licenseStatus = LicenseManager.getLicenseStatus(this);
        boolean zIsProfileIncomplete = LicenseManager.isProfileIncomplete(this);
        ((TextView) findViewById(R.id.license_status)).setText(LicenseManager.describeLicense(this, licenseStatus));
        View viewFindViewById = findViewById(R.id.license_info);
        int i = licenseStatus.status;
        // 8 and 0 are View.GONE and View.VISIBLE. Status 3 hides the info block, the recheck
        // button, the key field and the activate button.
        viewFindViewById.setVisibility(i == 3 ? 8 : 0);
        findViewById(R.id.license_recheck).setVisibility(licenseStatus.status != 3 ? 0 : 8);
        // The name hint, both name fields and the trial button are available only while the
        // profile is incomplete.
        findViewById(R.id.license_name_hint).setVisibility(zIsProfileIncomplete ? 0 : 8);
        this.companyInput.setEnabled(zIsProfileIncomplete);
        this.userInput.setEnabled(zIsProfileIncomplete);
        boolean z = i == 3;
        findViewById(R.id.license_key).setVisibility(z ? 8 : 0);
        findViewById(R.id.license_activate).setVisibility(z ? 8 : 0);
        findViewById(R.id.license_start_trial).setVisibility(!zIsProfileIncomplete ? 8 : 0);
        String string = LicenseManager.getLicensePrefs(this).getString("key", "");
        ((TextView) findViewById(R.id.license_device)).setText(string.isEmpty() ? getString(R.string.license_device, LicenseManager.getDeviceId(this)) : getString(R.string.license_key_line, string.length() == 15 ? string.substring(0, 5) + "-" + string.substring(5, 10) + "-" + string.substring(10) : string, LicenseManager.getDeviceId(this)));
    }
}
