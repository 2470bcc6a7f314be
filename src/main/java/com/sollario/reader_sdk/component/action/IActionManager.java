package com.sollario.reader_sdk.component.action;

import android.app.Activity;

/**
 * Sends the reader's actions to its observers (screens, fragments): each observer hears them while it is enabled,
 * and always when the action is forced.
 */
public interface IActionManager {

    void notify(Action action);

    void addObserver(IActionListener listener);

    void removeObserver(IActionListener listener);

    void enableObserver(IActionListener listener);

    void disableObserver(IActionListener listener);

    /**
     * Tells the reader that this action is not supported here.
     */
    void handleNotSupported(Activity activity, Action action);
}
