/*
 * Adds reader-only options to the generic view settings.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfigGenericReaderSettings extends PSConfigGenericViewSettings
{
	public boolean showSearchSuggestions;
	public String backgroundColor;
	public boolean pageBrowserOnLaunch;
	public boolean dpsOnLaunch;
	/**
	 * Defaults to true, unlike the other flags, which start false.
	 */
	public boolean displayNavBarOnLaunch = true;
	public boolean navbarOverlayMode;
	public boolean magazineMode;
	public boolean broadsheet;
	public boolean showPrevNextBtns;
	/**
	 * Starts at -999 rather than the int default of 0 when nothing assigns it.
	 */
	public int autoHideNavBars = -999;
	public PSAdvert advert;
	public String uniqueId;
	public boolean showTutorial;
	public boolean alwaysShowTutorial;
	public boolean hideNavbarOnPinchToZoom;
	public boolean isFlatDesign = false;
}
