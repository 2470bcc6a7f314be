/*
 * Carries one reader event: an ActionName, the source string, an optional map of ActionParam
 * values, and a force flag that PSActionManager checks. The map is created on the first addParam,
 * so an action with no parameters keeps it null. getParam returns null in that case, while
 * getParams returns the null map itself. Values are stored as Object, so a receiver must cast each
 * one to the type the sender put in.
 */
package com.sollario.reader_sdk.component.action;

import java.util.HashMap;

/**
 * Something that happened or is asked for in the reader (a button, a page change, a download
 * ...), with its parameters; sent to the observers through the action manager.
 */
public class Action {

    public enum ActionName {
        ADD_BOOKMARK,
        BLOCK_READER_TOUCH,
        CLOSE_VIEW,
        DELETED_EDITION,
        DOWNLOAD_EDITION_FAILED,
        DOWNLOAD_EDITION_FINISHED,
        DOWNLOAD_EDITION_STARTED,
        EDITION_CLOSED,
        EDITION_LOADED,
        EDITION_OPENED,
        FONT_ADJUSTER,
        FONT_ADJUSTER_VISIBILITY_CHANGED,
        FONT_RESIZE,
        LONG_PRESS_BOOKMARK,
        NOT_SUPPORTED,
        OPEN_BOOKMARK,
        OPEN_CUSTOM_VIEW,
        OPEN_NEXT_PAGE,
        OPEN_PAGEBROWSER,
        OPEN_POPUP,
        OPEN_PREVIOUS_PAGE,
        OPEN_SAVED_POPUPS,
        OPEN_URI,
        PAGEBROWSER_VISBILITY_CHANGED,
        PAGE_CHANGED,
        PDF_PINCH_TO_ZOOM,
        PDF_TAPPED,
        PRINT_PAGE,
        REMOVE_ALL_BOOKMARKS,
        REMOVE_ALL_BOOKMARKS_FOR_EDITION,
        REMOVE_BOOKMARK,
        SECTION_SELECTED,
        SET_EDITION_POPUPS,
        SHARE_EDITION,
        SHARE_PAGE,
        TEXT_SIZE_CHANGED,
        TOGGLE_TTS_DIALOG,
        TTS_DIALOG_VISIBILITY_CHANGED,
        TTS_ICONCHANGE,
        TTS_PLAY_COMPLETES,
        TTS_REMOVED,
        TTS_SAVED,
        TTS_SEEKBAR_CHANGED,
        TTS_SPEAK,
        TTS_STOP,
        TTS_TOGGLE_PLAY,
        TTS_TOGGLE_VISIBILITY
    }

    public enum ActionParam {
        BOOKMARK,
        CUSTOM_VIEW,
        EDITION_GUID,
        EDITION_NAME,
        FLAG,
        FONT_SIZE,
        ORIENTATION,
        PAGE_GUID,
        PAGE_NUM,
        PAGE_TYPE,
        POPUPS,
        POPUP_ID,
        PUBLICATION_GUID,
        PUBLICATION_NAME,
        STATE,
        TAB_NUM,
        TTS_BOOLEAN,
        TTS_DATA,
        TTS_SEEK_VALUE,
        TTS_SPEECH,
        URI,
        VISIBILITY
    }

    private ActionName mName;
    private String mSource;
    /**
     * Stays null until the first addParam. Adding the same key twice keeps only the last value.
     */
    private HashMap<ActionParam, Object> mParams;
    /**
     * False unless setForceNotify is called. PSActionManager delivers a forced action even to
     * observers it has disabled.
     */
    private boolean mForceNotify;

    /**
     * Leaves the name and source null. setName can fill in the name later, but nothing in this
     * class sets the source afterward.
     */
    public Action() {
    }

    public Action(ActionName name, String source) {
        mName = name;
        mSource = source;
    }

    /**
     * Builds an action with exactly one parameter. For example, new Action(PAGE_CHANGED, src,
     * PAGE_NUM, 3) makes getParam(PAGE_NUM) return 3.
     */
    public Action(ActionName name, String source, ActionParam param, Object value) {
        this(name, source);
        addParam(param, value);
    }

    public ActionName getName() {
        return mName;
    }

    public void setName(ActionName name) {
        this.mName = name;
    }

    /**
     * The parameters, or null if none were added.
     */
    public HashMap<ActionParam, Object> getParams() {
        return mParams;
    }

    public Object getParam(ActionParam param) {
        return mParams != null ? mParams.get(param) : null;
    }

    public void addParam(ActionParam param, Object value) {
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        mParams.put(param, value);
    }

    public boolean isForceNotify() {
        return mForceNotify;
    }

    /**
     * Whether observers get this action even while notifications are held back.
     */
    public void setForceNotify(boolean forceNotify) {
        this.mForceNotify = forceNotify;
    }
}
