/*
 * Serializable look and behaviour of a navigation bar; every field keeps the Java default except
 * isHeader, which starts true.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSConfigNavigationBarSettings implements Serializable
{
	public boolean exists;
	public boolean showsOnLaunch;
	public boolean isHeader = true;
	public boolean requiresShadow;
	public int backgroundColor;
	public int bkgCornerRadius;
	public PSConfigItem toolbarToggle;
	public PSConfigTabBarSettings tabBarSettings;
	public PSRadiusStyle radiusStyle;
}
