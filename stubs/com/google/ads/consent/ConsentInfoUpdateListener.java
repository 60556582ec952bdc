package com.google.ads.consent;

/**
 * Stands in for the consent SDK's ConsentInfoUpdateListener (Google's ad consent library, an ad
 * service that is not used here): the answer to ConsentInformation.requestConsentInfoUpdate.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
