/*
 * Serializable holder of a single item state used as defaults.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSConfigDefaults implements Serializable
{
	public PSConfigItemState defaultsItemState;
}
