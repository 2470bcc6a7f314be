// Stand-in for Adobe Experience Platform's InvalidInitException.
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
}
