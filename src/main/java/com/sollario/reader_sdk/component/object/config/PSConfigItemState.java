package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * How a config item (navigation bar or menu button) looks and acts in one state.
 * Unset values: colours 1, numbers -1, references null; PSConfigManager fills them from the defaults.
 */
public class PSConfigItemState implements Serializable
{
	public enum ITEM_STATE {
		DEFAULT,
		ACTIVE,
		INACTIVE
	}

	/**
	 * Colours use 1 as the unset mark, so 0 stays a usable colour value.
	 */
	public int backgroundColor = 1;
	public int textColor = 1;
	public int tintColor = 1;
	public String font;
	public int fontSize = -1;
	public int fontStyle = -1;
	public int priority = -1;
	public int size = -1;
	public int minWidth = -1;
	public double heightPercentage = -1;
	public PSConfigAction action;
	public String url;
	/**
	 * Enabled unless set otherwise; it has no unset mark.
	 */
	public boolean enabled = true;

	/**
	 * The image of this state (its url), to be cached with the config.
	 */
	public String getCachableImage(){
		// Null when the state has no url.
		return url;
	}
}
