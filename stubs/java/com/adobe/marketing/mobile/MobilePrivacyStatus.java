// Stand-in for Adobe Experience Platform's MobilePrivacyStatus.
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus { OPT_IN, OPT_OUT, UNKNOWN }
