/*
 * Holds string keys for bundles, preferences and renewal files, plus fixed settings and directory
 * names, grouped into inner classes and read as Consts.Group.NAME without any instance.
 */
package com.sollario.reader_sdk.util;

/**
 * Constant 'finals', mostly keys to modules, methods, general communication.
 */
public class Consts {
	
	/**
	 * Boxed Boolean, so it stays null until some code assigns it, and unboxing it before then
	 * throws.
	 */
	public static Boolean isDebug;

	/**
	 * Keys for saved state; every value in the group is distinct, so entries in one bundle do not
	 * clash.
	 */
	public class Bundle{
		public static final String CURRENTPAGEINDEX = "currentpageindex";
		public static final String CURRENTPAGEID = "currentpageid";
		public static final String PREVIOUSPAGEINDEX = "previouspageindex";
		public static final String CURRENTPAGE = "currentpage";
		public static final String FORCEDUALPAGESPREAD = "forcedualpagespread";
		public static final String DUALPAGESPREAD = "dualpagespread";
		public static final String FIRSTLOAD = "firstload";
		public static final String EDITIONGUID = "editionguid";
		public static final String CONTENT_OPTIONS = "contentoptions";
		public static final String TRACKED_OPENING = "trackedopening";
		public static final String PAGETYPE = "pagetype";
        public static final String POSTLOADPAGEJUMP = "postloadpagejump";
        public static final String CURRENTORIENTATION = "currentorientation";
        public static final String PREVIOUSORIENTATION = "previousorientation";
        public static final String FIT_TO_WIDTH = "fitToWidth";
        public static final String WAS_FIT_TO_WIDTH = "wasFitToWidth";
	}

	public class System{
		public static final String APIKEY = "app_apikey";

		public static final String CLASS_POPUPCONTAINER = "class_popupcontainercls";
		public static final String CLASS_PAGEBROWSER = "class_pagebrowsercls";
		public static final String CLASS_SEARCH = "class_searchcls";
		public static final String CLASS_BOOKMARKS = "class_bookmarkscls";
		public static final String CLASS_ARCHIVE = "class_archivecls";
		public static final String CLASS_DOWNLOADS = "class_downloadscls";
		public static final String CLASS_POPUPS = "class_popupscls";
		public static final String CLASS_SAVEDPOPUPS = "class_savedpopupscls";
			
	}

	/**
	 * Compile-time boolean constants are inlined into their callers, so changing one takes effect
	 * only after those callers are recompiled.
	 */
	public class Setting{
		public static final boolean LAUNCHER_MODE = true;
        public static final boolean TRUNCATE_DBS = true;
        public static final boolean USE_LOCAL_CONFIG = false;
	}
	
	public class Internal{
		public static final String SAVED_PAGE_REF = "savedPageRef";
        public static final String ARTICLE_TEXT_SIZE_KEY = "article_text_size_key";
		/**
		 * PSPopupsReader stores this in the USER_PREFERENCES file, steps it by 20 and falls back
		 * to 100 when it is unset.
		 */
		public static final String POPUP_FONT_SIZE = "popupfontsize"; //user preference for font size 100, 120, 140, 160
		public static final String SHOWN_TUTORIAL = "shownTutorial";
		public static final String SHOWN_PAGE_BROWSER = "shownPageBrowser";
	}
	
	public class Renewal{
		public static final String READERCONTAINERFILENAME = "renewal_readercontainerfilename";
		public static final String POPUPCONTAINERFILENAME = "renewal_popupcontainerfilename";
		public static final String PSCONFIGFILE = "renewal_psconfigfile";
	}
	

    /**
     * Names of SharedPreferences files; USER_PREFERENCES is the file that holds the popup font
     * size.
     */
    public static final String INTERNAL_PREFERENCES = "internal_preferences";
    public static final String USER_PREFERENCES = "user_preferences";
	public static final String EDITIONS_OPENED = "edition_opened";
    public static final String SYSTEM_PREFERENCES = "system_preferences";
    public static final String PAGEBROWSER_FRAGMENT_TAG = "pagebrowser";

    /* Directory Names */
	public static final String FEED_DIR = "feeds";
    public static final String RENEWAL_DIR = "renewal";


	/**
	 * Not final, so any code can change it at runtime, and unlike the constants above it is read
	 * fresh rather than inlined.
	 */
	public static int ACTION_DELAY = 2000;
}
