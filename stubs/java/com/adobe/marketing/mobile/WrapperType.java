// Stand-in for Adobe Experience Platform's WrapperType.
package com.adobe.marketing.mobile;

public enum WrapperType { NONE, FLUTTER }
