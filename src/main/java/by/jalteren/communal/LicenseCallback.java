/*
 * Receives the licensing check's outcome for CountersActivity and records each reason code as an
 * analytics event when a tracker exists. A granted licence is saved through SharedPreferenceHelper
 * and thanked with a toast, a refusal opens the activity's licence dialog, and an error is only
 * tracked. Work other than saving the granted flag is skipped once the activity is finishing.
 */
package by.jalteren.communal;

import android.widget.Toast;

import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

class LicenseCallback implements LicenseCheckerCallback {
    final CountersActivity activity;

    LicenseCallback(CountersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void allow(final int reason) {
        // The licensed flag is stored even when the activity is already finishing, unlike the
        // event and the toast.
        SharedPreferenceHelper.setChecked(activity.self);
        if (!activity.isFinishing()) {
            if (Application.tracker != null) {
                Application.tracker.send(new HitBuilders.EventBuilder().setCategory("licensed").setAction(reason + "").build());
            }
            Toast.makeText(activity.self, activity.getString(R.string.thanks), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void dontAllow(final int reason) {
        if (!activity.isFinishing()) {
            if (Application.tracker != null) {
                Application.tracker.send(new HitBuilders.EventBuilder().setCategory("not_licensed").setAction(reason + "").build());
            }
            // The dialog is told whether the refusal carries Policy.RETRY rather than a definite
            // denial.
            activity.showLicenseDialog(reason == Policy.RETRY);
        }
    }

    @Override
    public void applicationError(int reason) {
        if (!activity.isFinishing() && Application.tracker != null) {
            Application.tracker.send(new HitBuilders.EventBuilder().setCategory("licensed_error").setAction(reason + "").build());
        }
    }
}
