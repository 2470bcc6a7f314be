/*
 * Serializable settings of a view config, holding only whether the view exists.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSConfigGenericViewSettings implements Serializable
{
	public boolean exists;
}
