/*
 * Navigation bar item lists for the left, middle and right groups.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.List;

public class PSConfigNavigationBarItems implements Serializable
{
	public List<PSConfigItem> left;
	public List<PSConfigItem> middle;
	public List<PSConfigItem> right;
}
