/*
 * Serializable colours of a tab bar: background, text, selected text and indicator.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSConfigTabBarSettings implements Serializable
{
	public int backgroundColor;
	public int textColor;
	public int selectedTextColor;
	public int indicatorColor;
}
