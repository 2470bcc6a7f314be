/*
 * Configuration of one screen: menu, floating menu, settings, header and footer bars.
 * getCachableImages merges the image URLs that the menu, floating menu, header and footer report;
 * settings contribute none.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

public class PSConfigGenericView implements Serializable
{
	public PSConfigMenu menu;
	public PSConfigFloatingMenu floatingMenu;
	public PSConfigGenericViewSettings settings;
	public PSConfigNavigationBar header;
	public PSConfigNavigationBar footer;
	
	public PSConfigMenu getMenu() {
		return menu;
	}
	public void setMenu(PSConfigMenu menu) {
		this.menu = menu;
	}
	public PSConfigFloatingMenu getFloatingMenu() {
		return floatingMenu;
	}
	public void setFloatingMenu(PSConfigFloatingMenu floatingMenu) {
		this.floatingMenu = floatingMenu;
	}
	public PSConfigGenericViewSettings getSettings() {
		return settings;
	}
	public void setSettings(PSConfigGenericViewSettings settings) {
		this.settings = settings;
	}
	public PSConfigNavigationBar getHeader() {
		return header;
	}
	public void setHeader(PSConfigNavigationBar header) {
		this.header = header;
	}
	public PSConfigNavigationBar getFooter() {
		return footer;
	}
	public void setFooter(PSConfigNavigationBar footer) {
		this.footer = footer;
	}

	/**
	 * Order is menu, floating menu, header, footer; null parts and null sub-lists are skipped, and
	 * any exception returns null instead of a partial list.
	 */
	public ArrayList<String> getCachableImages(){
		try {
			ArrayList<String> images = new ArrayList<>();

			if(getMenu() != null){
				ArrayList<String> menuImages = getMenu().getCachableImages();
				if(menuImages != null)
					images.addAll(menuImages);
			}
			if(getFloatingMenu() != null){
				ArrayList<String> floatingMenuImages = getFloatingMenu().getCachableImages();
				if(floatingMenuImages != null)
					images.addAll(floatingMenuImages);
			}
			if(getHeader() != null){
				ArrayList<String> headerImages = getHeader().getCachableImages();
				if(headerImages != null)
					images.addAll(headerImages);
			}
			if(getFooter() != null){
				ArrayList<String> footerImages = getFooter().getCachableImages();
				if(footerImages != null)
					images.addAll(footerImages);
			}

			images.trimToSize();
			return images;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
}
