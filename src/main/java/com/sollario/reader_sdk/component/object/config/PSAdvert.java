/*
 * Plain data holder for one advert unit, its type and which bars show it.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSAdvert
{
	public String adUnit;
	public String adType;
	public boolean showTopBarAd;
	public boolean showBottomBarAd;
}
