/*
 * Constants shared by the consent broadcast receivers and the Flutter method-channel handler:
 * cookie group ids, method and argument names, and an activity request code.
 */
package com.sollario.feedapp.oneTrustUserConsent

/**
 * Lower-cased, each group id becomes a broadcast action, and unchanged it keys the map sent to
 * Flutter.
 */
const val NECCESSARY_COOKIES_ID = "C0001"

const val PERFORMANCE_COOKIES_ID = "C0002"

const val FUNCTIONAL_COOKIES_ID = "C0003"

const val TARGETING_COOKIES_ID = "C0004"

const val SOCIAL_COOKIES_ID = "C0005"

const val TRACK_EVENT = "trackEvent"

const val TRACK_PAGE = "trackPage"

const val INITIALISE = "initialise"

const val KEY_DOMAIN_URL = "domainURL"

const val KEY_DOMAIN_ID = "domainId"

const val METHOD_INITIALISE_AND_SHOW = "initialiseAndShow"

const val METHOD_PRIVACY_SETINGS = "privacySettings"

const val CHANNEL_NAME_USER_CONSENT_PLUGIN = "UserConsentPlugin"

const val ONE_TRUST_BANNER_ACTIVITY_REQUEST_CODE = 11111
