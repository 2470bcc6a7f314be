/*
 * Holds the Google Play public key string in a mutable static field.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments;

public class PublicKey
{
	public static String GOOGLE_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
}
