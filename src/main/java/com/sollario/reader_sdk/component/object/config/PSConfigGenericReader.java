/*
 * Reader view config: adds a unique id and returns the inherited settings cast to reader settings.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfigGenericReader extends PSConfigGenericView
{
	public String uniqueId;

	@Override
	public PSConfigGenericReaderSettings getSettings() {
		return (PSConfigGenericReaderSettings) settings;
	}
}
