/*
 * A configurable item with a type, a guid and a map from ITEM_STATE to per-state settings. It
 * tracks a current state, default DEFAULT, and caches that state's PSConfigItemState, which
 * setCurrentState refreshes and getCurrentConfigItemState fills lazily. getCachableImages collects
 * one image URL per state that has one.
 */
package com.sollario.reader_sdk.component.object.config;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PSConfigItem implements Serializable
{
	public String type;
    public String mGuid;
	private HashMap<ITEM_STATE, PSConfigItemState> states;
	/**
	 * Cached result of states.get(currentState); changes made to the map through getStates after
	 * it is filled are not seen until setCurrentState runs again.
	 */
	private PSConfigItemState currentConfigItemState;
	private ITEM_STATE currentState;
	
	public PSConfigItem(){
		currentState = ITEM_STATE.DEFAULT;
		states = new HashMap<>();
	}

	/**
	 * Shares the source's states map instead of copying it, so edits through either item affect
	 * both; the current state is reset to DEFAULT whatever the source's state was.
	 */
	public PSConfigItem(PSConfigItem item){
		this.type = item.type;
		this.states = item.states;
        this.mGuid = item.mGuid;
		currentState = ITEM_STATE.DEFAULT;
		if(states == null)
			states = new HashMap<>();
		currentConfigItemState = states.get(currentState);
	}

	/**
	 * The hash includes the current state and its cached settings, so it changes after
	 * setCurrentState; an item used as a hash key should not change state.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).
				append(mGuid).
				append(states).
				append(type).
				append(currentConfigItemState).
				append(currentState).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		// Requires the exact same runtime class, so a subclass instance never equals a base
		// instance.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final PSConfigItem other = (PSConfigItem) obj;

		return Objects.equals(this.type, other.type) &&
				Objects.equals(this.mGuid, other.mGuid) &&
				Objects.deepEquals(this.states, other.states) &&
				Objects.equals(this.currentConfigItemState, other.currentConfigItemState) &&
				Objects.equals(this.currentState, other.currentState);
	}
	
	public PSConfigItemState getState(ITEM_STATE pstate){
		if(states != null && pstate != null)
			return states.get(pstate);
		return null;
	}
	
	public HashMap<ITEM_STATE, PSConfigItemState> getStates(){
		return this.states;
	}
	
	/**
	 * Looks the state up only while the cache is null; once filled, the cached value is returned
	 * until setCurrentState replaces it.
	 */
	public PSConfigItemState getCurrentConfigItemState(){
		if(currentConfigItemState == null){
			if(states != null && currentState != null){
				currentConfigItemState = states.get(currentState);
			}
		}
		return currentConfigItemState;
	}
	
	public ITEM_STATE getCurrentState(){
		return currentState;
	}
	
	public void setCurrentState(ITEM_STATE pstate){
		this.currentState = pstate;
		if(states != null)
			currentConfigItemState = states.get(pstate);
	}

	/**
	 * Returns null, not an empty list, when there are no states; URLs follow HashMap iteration
	 * order, which is not fixed, and states with an empty image are skipped.
	 */
	public ArrayList<String> getCachableImages(){
		try {
			HashMap<ITEM_STATE, PSConfigItemState> states = getStates();
			ArrayList<String> images = null;

			if(states != null && states.size() > 0){
				images = new ArrayList<>();

				for(Map.Entry<ITEM_STATE, PSConfigItemState> entry : states.entrySet()){
					PSConfigItemState state = entry.getValue();
					if(state != null){
						String url = state.getCachableImage();
						if(!TextUtils.isEmpty(url)){
							images.add(url);
						}
					}
				}
				images.trimToSize();
			}
			return images;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

}
