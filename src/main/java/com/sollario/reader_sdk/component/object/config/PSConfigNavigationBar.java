/*
 * Navigation bar config: its settings and its items in left, middle and right groups, from which
 * it gathers the image urls to cache.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PSConfigNavigationBar implements Serializable
{
	public PSConfigNavigationBarSettings settings;
	public PSConfigNavigationBarItems items;

	/**
	 * Order: toggle button images first, then the left, middle and right items; any null part is
	 * skipped, so the result is never null.
	 */
	public ArrayList<String> getCachableImages(){
		ArrayList<String> images = new ArrayList<>();
		if(settings != null && settings.toolbarToggle != null){
			addImages(images, settings.toolbarToggle.getCachableImages());
		}
		if(items != null){
			addItemImages(images, items.left);
			addItemImages(images, items.middle);
			addItemImages(images, items.right);
		}
		images.trimToSize();
		return images;
	}

	private void addItemImages(ArrayList<String> images, List<PSConfigItem> list){
		if(list != null){
			for(PSConfigItem item : list){
				addImages(images, item.getCachableImages());
			}
		}
	}

	private void addImages(ArrayList<String> images, ArrayList<String> toAdd){
		if(toAdd != null)
			images.addAll(toAdd);
	}
}
