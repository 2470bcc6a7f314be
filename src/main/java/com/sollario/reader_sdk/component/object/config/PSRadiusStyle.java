/*
 * Serializable corner radii, one per corner, each starting at zero.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSRadiusStyle implements Serializable
{
	public int topLeft;
	public int topRight;
	public int bottomLeft;
	public int bottomRight;
}
