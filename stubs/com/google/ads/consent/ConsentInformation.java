package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the consent SDK's ConsentInformation (Google's ad consent library, an ad service
 * that is not used here). It does no network: the consent status the app sets is kept in a
 * preferences file of its own, and the location is the country of the mobile network the device
 * is on, unknown when there is none.
 */
public class ConsentInformation {
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
            "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no");
    private final Context context;
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    /**
     * Every instance reads and writes the same preferences file.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString("consent_status", consentStatus.name()).apply();
    }

    /**
     * Answers on the main thread with the status set last (UNKNOWN until one is set).
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConsentStatus status = ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        return country == null || country.isEmpty() || EEA_COUNTRIES.contains(country.toLowerCase(Locale.ROOT));
    }
}
