package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;
import app.log.ActionLog;
import app.core.shared.ui.AppSettings;

public class Lev_ThisApplication extends ActionLog {
    public AppSettings iconSet;

    public int rightMargin, displayMode, distanceUnit, lastTermsOfService;

    public long
            lastBeaconTime,
            lastNotifyTime,
            firstSeenTime,
            deadlineTime
    ;

    public LevActivity_Main mainActivity;

    public Lev_ThisApplication appInstance;

    public void setLastPrivacyPolicy(String mth, boolean flag) {
        String methodName = String.format(appInstance.locale, "%s.setLastPrivacyPolicy(%s, %s): ", "Lev_ThisApplication", mth, flag ? "true" : "false");
        if (flag) {
            // Granting records the current policy version from distanceUnit as the accepted one;
            // denying stores 0, so 0 in tbLastPrivacyPolicy means no accepted version.
            appInstance.rightMargin = appInstance.distanceUnit;
            appInstance.lastNotifyTime = timeFormatter.now();
            // The version and its timestamp go in one editor, so apply() commits them together,
            // asynchronously.
            appInstance.preferences.edit()
                .putInt("tbLastPrivacyPolicy", appInstance.rightMargin)
                .putLong("LastPrivacyPolicyConsent_ms", appInstance.lastNotifyTime)
                .apply();
            appInstance.record(methodName, "PrivacyPolicy consent granted", CONSENT_LOG, PRIVACY_GRANTED);
        } else {
            appInstance.rightMargin= 0;
            // A denial keeps its own timestamp and key and leaves the consent time untouched, so
            // both times can be nonzero at once.
            appInstance.deadlineTime = timeFormatter.now();
            appInstance.preferences.edit()
                .putInt("tbLastPrivacyPolicy", appInstance.rightMargin)
                .putLong("LastPrivacyPolicyDeny_ms", appInstance.deadlineTime)
                .apply();
            appInstance.record(methodName, "PrivacyPolicy consent denied", CONSENT_LOG, PRIVACY_DENIED);
            // mainActivity is null when no main screen is attached; the denial is then only stored
            // and logged, with no exit dialog.
            LevActivity_Main main = appInstance.mainActivity;
            if (main != null)
                main.showExitDialog();
        }
        // Both timestamps are logged on either branch, so one of them may show an older or zero
        // time.
        timeFormatter.log(String.format("%s LastPrivacyPolicy = %d tbLastPrivacyPolicy = %d", methodName, appInstance.distanceUnit, appInstance.rightMargin));
        timeFormatter.log(String.format("%s LastPrivacyPolicyConsent_ms = %d, %s", methodName, appInstance.lastNotifyTime, timeFormatter.format(appInstance.lastNotifyTime)));
        timeFormatter.log(String.format("%s LastPrivacyPolicyDeny_ms = %d, %s", methodName, appInstance.deadlineTime, timeFormatter.format(appInstance.deadlineTime)));
    }

    public void setLastTermsOfService(String mth, boolean flag) {
        String methodName = String.format(appInstance.locale, "%s.setLastTermsOfService(%s, %s): ", "Lev_ThisApplication", mth, flag ? "true" : "false");
        if (flag) {
            // Same scheme as the privacy policy: lastTermsOfService is the version accepted, and 0
            // marks a denial.
            appInstance.displayMode = appInstance.lastTermsOfService;
            appInstance.firstSeenTime = timeFormatter.now();
            appInstance.preferences.edit()
                .putInt("tbLastTermsOfService", appInstance.displayMode)
                .putLong("LastTermsOfServiceConsent_ms", appInstance.firstSeenTime)
                .apply();
            appInstance.record(methodName, "TermsOfService consent granted", CONSENT_LOG, TERMS_GRANTED);
        } else {
            appInstance.displayMode = 0;
            appInstance.lastBeaconTime = timeFormatter.now();
            appInstance.preferences.edit()
                .putInt("tbLastTermsOfService", appInstance.displayMode)
                .putLong("LastTermsOfServiceDeny_ms", appInstance.lastBeaconTime)
                .apply();
            appInstance.record(methodName, "TermsOfService consent denied", CONSENT_LOG, TERMS_DENIED);
            LevActivity_Main main = appInstance.mainActivity;
            if (main != null)
                main.showExitDialog();
        }
        timeFormatter.log(String.format("%s LastTermsOfService = %d tbLastTermsOfService = %d", methodName, appInstance.lastTermsOfService, appInstance.displayMode));
        timeFormatter.log(String.format("%s LastTermsOfServiceConsent_ms = %d, %s", methodName, appInstance.firstSeenTime, timeFormatter.format(appInstance.firstSeenTime)));
        timeFormatter.log(String.format("%s LastTermsOfServiceDeny_ms = %d, %s", methodName, appInstance.lastBeaconTime, timeFormatter.format(appInstance.lastBeaconTime)));
    }

    public void updateToggleIcon(ToggleButton button) {
        Drawable[] drawables = button.getCompoundDrawables();
        Drawable icon = button.isChecked() ? iconSet.checkboxChecked24 : iconSet.checkboxUnchecked24;
        // getCompoundDrawables() returns left, top, right and bottom in that order; only the left
        // slot changes and the others are kept.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
    }

    public void updateToggleIconFromResources(ToggleButton button, Resources resources) {
        Drawable[] drawables = button.getCompoundDrawables();
        int iconResource = button.isChecked() ? com.torrenia.mobility.trustedlocationaid.R.drawable.checkbox_checked_24
                : com.torrenia.mobility.trustedlocationaid.R.drawable.checkbox_unchecked_24;
        // With a null theme, theme attributes inside the drawable are not resolved.
        Drawable icon = ResourcesCompat.getDrawable(resources, iconResource, null);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
    }

    public void setToggleChecked(ToggleButton button, boolean checked) {
            // The checked state must be set first, because updateToggleIcon picks the icon from
            // isChecked().
            button.setChecked(checked);
        updateToggleIcon(button);
    }


    public void deletePlaceLocal(Long placeId) {
        String methodName = String.format(appInstance.locale, "%s.DeletePlaceLocal: ", "Lev_ThisApplication");
        // A null placeId prints as "null" with %d rather than throwing.
        timeFormatter.log(String.format("%s Deleting PlaceID=%d", methodName, placeId));
        appInstance.consentHelper.logger.log(String.format("PlaceID = %d", placeId));
        // Only isWaiting is reset here; nothing else is changed.
        appInstance.isWaiting = false;
    }


    public void setLeftDrawable(TextView textView, Drawable drawable) {
        String methodName = String.format(appInstance.locale, "%s.setLeftDrawable: ", "Lev_ThisApplication");
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }
}
