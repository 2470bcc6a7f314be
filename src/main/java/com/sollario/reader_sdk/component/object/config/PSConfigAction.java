/*
 * A named action with a map of arguments, serializable so it can travel with the config.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class PSConfigAction implements Serializable
{
	public String name;
	public HashMap<String, Object> args;

	/**
	 * The copy gets a new map holding the same keys and value objects, so the maps are separate
	 * but mutable argument values are shared with the original; a null args map stays null.
	 */
	@Override
	public PSConfigAction clone(){
		try
		{
			PSConfigAction psConfigAction = new PSConfigAction();
		    psConfigAction.name = name;
		    if(args != null){
		        psConfigAction.args = new HashMap<>();
		        Iterator it = args.entrySet().iterator();
		        while (it.hasNext()) {
		        	HashMap.Entry pair = (HashMap.Entry)it.next();
		        	psConfigAction.args.put((String)pair.getKey(), pair.getValue());
		        }
		    }
			return psConfigAction;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
