/*
 * A menu config with no members beyond those PSConfigMenu provides.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfigFloatingMenu extends PSConfigMenu
{
}
