/*
 * Defines the string keys used to store and look up values by name, plus a small holder that keeps
 * one such key, tagged with a marker annotation. The keys are plain constants, and callers must
 * use the constant rather than retyping its value. The annotation has no members and source-only
 * retention, so it has no effect on compiled code.
 */
package com.sollario.reader_sdk.component.object.descriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ArgDescriptor {

    public final static String ARG_FRAGMENT_TYPE = "arg_fragment_type";
    public final static String ARG_READER_FRAG = "arg_reader_fragment";
    public final static String ARG_PAGE_TYPE = "arg_page_type";
    public final static String ARG_CONTENT_OPTIONS = "arg_content_options";
    public final static String ARG_USE_PAGES = "arg_use_pages";
    public static final String ARG_USE_JSON = "arg_use_json";
    public static final String ARG_PAGENUM = "arg_pagenum";
    /**
     * The values mix naming styles, such as "arg_pageId" next to "arg_page_type", so a lookup only
     * matches when it uses the exact constant.
     */
    public static final String ARG_PAGE_ID = "arg_pageId";
    public static final String ARG_POPUPS = "arg_popups";
    public static final String ARG_POPUP = "arg_popup";
    /**
     * The value is "arg_viewId", not a form of the constant's name, so hand-written keys built
     * from the name will not match.
     */
    public static final String ARG_LAYOUTID = "arg_viewId";
    public static final String ARG_LOADED_FROM_READER = "arg_loadedFromReader";
    public final static String ARG_MANUAL_LOAD = "arg_manual_load";

    public final static String ARG_CONTENT_ID = "arg_contentId";
    public final static String ARG_CONTENT = "arg_content";

    public final static String ARG_EDITION_ID = "arg_edition_id";

    public final static String ARG_EDITION = "arg_edition";

    /**
     * Page Browser Info
     */

    public static final String PAGEBROWSER_SECTIONS = "pageBrowserSections";
    /**
     * The page browser keys, from the sections key above to the selected page key here, have no
     * "arg_" prefix, unlike the other constants.
     */
    public static final String PAGEBROWSER_PAGES = "pageBrowserPages";
    public static final String PAGEBROWSER_START_PAGE = "pageBrowserStartPage";
    public static final String PAGEBROWSER_SELECTED_PAGE = "pageBrowserSelectedPage";
    public final static String ARG_COURIER_ID = "arg_courier_id";

    /**
     * Set once by the constructor and final afterwards.
     */
    private final String arg;

    /* -------------------------------------
     *               Init
     * -------------------------------------
     */
    public ArgDescriptor(@ArgDef String arg) {
        this.arg = arg;
    }


    /* -------------------------------------
     *          Inner Interfaces
     * -------------------------------------
     */

    @Retention(RetentionPolicy.SOURCE)
    public @interface ArgDef {
    }

}
