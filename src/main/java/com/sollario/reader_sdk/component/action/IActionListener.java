package com.sollario.reader_sdk.component.action;

/**
 * Hears the actions sent through the action manager.
 */
public interface IActionListener {

    /**
     * @return true if this listener dealt with the action
     */
    boolean handleAction(Action action);
}
