/*
 * Serializable wrapper around the list of a menu's config items.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.List;

public class PSConfigMenuItems implements Serializable
{
	public List<PSConfigItem> items;
}
