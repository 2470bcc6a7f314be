// Stand-in for Adobe Experience Platform's LoggingMode.
package com.adobe.marketing.mobile;

public enum LoggingMode { ERROR, WARNING, DEBUG, VERBOSE }
