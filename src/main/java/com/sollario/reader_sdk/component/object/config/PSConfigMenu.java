/*
 * Serializable menu config holding its items.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

public class PSConfigMenu implements Serializable
{
	public PSConfigMenuItems items;

	/**
	 * Joins each item's images in order; missing items or a null item result add nothing, so the
	 * result is an empty list, never null.
	 */
	public ArrayList<String> getCachableImages(){
		ArrayList<String> images = new ArrayList<>();
		if(items != null && items.items != null){
			for(PSConfigItem item : items.items){
				ArrayList<String> itemImages = item.getCachableImages();
				if(itemImages != null)
					images.addAll(itemImages);
			}
		}
		images.trimToSize();
		return images;
	}
}
