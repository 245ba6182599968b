// Stand-in for Google User Messaging Platform (UMP), which no registry here serves: it answers as for a user in the EEA.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** The user's consent, kept in the app's storage as the SDK keeps it. */
public final class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError e); }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    private final SharedPreferences store;

    ConsentInformation(Context c) { store = c.getSharedPreferences("ump", Context.MODE_PRIVATE); }

    public void requestConsentInfoUpdate(Activity a, ConsentRequestParameters p,
            OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener failed) {
        ok.onConsentInfoUpdateSuccess();
    }

    /** True once the user has answered the consent form. */
    public boolean canRequestAds() { return store.getBoolean("answered", false); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    void answer(boolean consent) { store.edit().putBoolean("answered", true).putBoolean("consent", consent).apply(); }
}
