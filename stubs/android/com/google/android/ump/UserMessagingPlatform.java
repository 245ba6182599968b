// Stand-in for Google User Messaging Platform (UMP), which no registry here serves: it answers as for a user in the EEA.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError e); }

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context c) {
        return new ConsentInformation(c.getApplicationContext());
    }

    /** Shows the consent form, a plain dialog, until the user has answered it once. */
    public static void loadAndShowConsentFormIfRequired(Activity a, OnConsentFormDismissedListener l) {
        if (getConsentInformation(a).canRequestAds()) l.onConsentFormDismissed(null);
        else showPrivacyOptionsForm(a, l);
    }

    public static void showPrivacyOptionsForm(Activity a, OnConsentFormDismissedListener l) {
        ConsentInformation ci = getConsentInformation(a);
        new AlertDialog.Builder(a)
                .setTitle("Your privacy choices")
                .setMessage("This app and its ad partners may use data from your device to show ads.")
                .setPositiveButton("Consent", (d, w) -> ci.answer(true))
                .setNegativeButton("Do not consent", (d, w) -> ci.answer(false))
                .setOnDismissListener(d -> l.onConsentFormDismissed(null))
                .show();
    }
}
