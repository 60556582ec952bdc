package com.google.ads.consent;

/**
 * Stands in for the consent SDK's ConsentStatus (Google's ad consent library, an ad service that
 * is not used here): the user's consent to ads.
 */
public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED
}
