/*
 * Holds the class chosen for each reader screen (archive, bookmarks, downloads, popup container,
 * saved popups, search, page browser, popups) and keeps each choice across launches. The
 * constructor gets the ReaderManager singleton and reloads every class by name from the
 * "system_preferences" shared preferences. Each setter updates its field, then writes the class's
 * canonical name under a fixed key, or the "[nullClass]" marker when the class is null. Getters
 * return the field as it is, except the popups getter, which falls back to PSPopupsReader.
 * Exceptions are printed and swallowed, so a failed lookup leaves a field null.
 */
package com.sollario.reader_sdk.component.misc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

public class PSClassManager implements IClassManager {

	/**
	 * Only used to reach the application context; if getInstance throws in the constructor this
	 * stays null, and every later load or save prints a stack trace and does nothing.
	 */
	private ReaderManager mReaderManager;
	
	/**
	 * Each class field starts null, meaning no class is selected, and is paired with one
	 * preference key used by both checkForRecordedClasses and its setter.
	 */
	private Class mArchiveClass;
	private Class mBookmarksClass;
	private Class mDownloadsClass;
	private Class mPopupClass;
	private Class mPopupsClass;
	private Class mSavedPopupsClass;
	private Class mSearchClass;
	private Class mPageBrowserClass;
	
	public PSClassManager(){
		try
		{
			mReaderManager = ReaderManager.getInstance();

			// Must run after mReaderManager is assigned, because getRecordedClass reads the
			// context through it.
			checkForRecordedClasses();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void checkForRecordedClasses(){
		try
		{
			// A field is overwritten only by a non-null result, so a missing key, the marker or a
			// name that cannot be loaded leaves it at null.
			Class c = getRecordedClass("class_archivecls");
			if(c != null)
				mArchiveClass = c;
			
			c = getRecordedClass("class_bookmarkscls");
			if(c != null)
				mBookmarksClass = c;
			
			c = getRecordedClass("class_downloadscls");
			if(c != null)
				mDownloadsClass = c;
			
			c = getRecordedClass("class_popupcontainercls");
			if(c != null)
				mPopupClass = c;
			
			c = getRecordedClass("class_savedpopupscls");
			if(c != null)
				mSavedPopupsClass = c;
			
			c = getRecordedClass("class_searchcls");
			if(c != null)
				mSearchClass = c;
			
			c = getRecordedClass("class_pagebrowsercls");
			if(c != null)
				mPageBrowserClass = c;
			
			c = getRecordedClass("class_popupscls");
			if(c != null)
				mPopupsClass = c;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when there is no application, the key is absent or empty, the stored value is
	 * the marker (compared ignoring case), or Class.forName throws; the exception is caught below.
	 */
	private Class getRecordedClass(String key){
		Class returnClass = null;
		try
		{
			Application app = mReaderManager.getApplicationContext();
	        if(app != null){
	            SharedPreferences sp = app.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
	            String fullClassName = sp.getString(key, "");
	            if(!TextUtils.isEmpty(fullClassName) && !fullClassName.equalsIgnoreCase("[nullClass]")){
	            	returnClass = Class.forName(fullClassName);
	            }
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return returnClass;
	}
	
	/**
	 * Saves through apply(), which writes asynchronously; without an application context nothing
	 * is stored.
	 */
	private void saveSelectedClass(String key, Class selectedClass){
		try
		{
			Application app = mReaderManager.getApplicationContext();
	        if(app != null){
	        	// The marker lets a cleared selection be saved; on reload it is treated the same
	        	// as an absent key and gives a null class.
	        	String value = selectedClass != null ? selectedClass.getCanonicalName() : "[nullClass]";
	            SharedPreferences sp = app.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = sp.edit();
	            editor.putString(key, value);
	            editor.apply();
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public Class getArchiveClass() {
		return mArchiveClass;
	}

	@Override
	public void setArchiveClass(Class pArchiveClass) {
		// The field is set before saving, so the in-memory choice changes even when persisting
		// fails.
		mArchiveClass = pArchiveClass;
		saveSelectedClass("class_archivecls", mArchiveClass);
	}

	public Class getBookmarksClass() {
		return mBookmarksClass;
	}

	public void setBookmarksClass(Class pBookmarksClass) {
		mBookmarksClass = pBookmarksClass;
		saveSelectedClass("class_bookmarkscls", mBookmarksClass);
	}

	@Override
	public Class getDownloadsClass() {
		return mDownloadsClass;
	}

	@Override
	public void setDownloadsClass(Class pDownloadsClass) {
		mDownloadsClass = pDownloadsClass;
		saveSelectedClass("class_downloadscls", mDownloadsClass);
	}

	@Override
	public Class getPopupClass() {
		return mPopupClass;
	}

	@Override
	public void setPopupClass(Class pPopupClass) {
		mPopupClass = pPopupClass;
		saveSelectedClass("class_popupcontainercls", mPopupClass);
	}

	@Override
	public Class getSavedPopupsClass() {
		return mSavedPopupsClass;
	}

	@Override
	public void setSavedPopupsClass(Class pSavedPopupsClass) {
		mSavedPopupsClass = pSavedPopupsClass;
		saveSelectedClass("class_savedpopupscls", mSavedPopupsClass);
	}

	@Override
	public Class getSearchClass() {
		return mSearchClass;
	}

	@Override
	public void setSearchClass(Class pSearchClass) {
		mSearchClass = pSearchClass;
		saveSelectedClass("class_searchcls", mSearchClass);
	}
	@Override
	public Class getPageBrowserClass() {
		return mPageBrowserClass;
	}
	@Override
	public void setPageBrowserClass(Class pPageBrowserClasss) {
		mPageBrowserClass = pPageBrowserClasss;
		saveSelectedClass("class_pagebrowsercls", mPageBrowserClass);
	}
	@Override
	public Class getPopupsClass() {
		// The PSPopupsReader fallback is cached in the field but not written to preferences, so
		// only an explicit setPopupsClass call persists a popups class.
		if(mPopupsClass == null)
			mPopupsClass = PSPopupsReader.class;
		return mPopupsClass;
	}
	@Override
	public void setPopupsClass(Class pPopupsClass) {
		mPopupsClass = pPopupsClass;
		saveSelectedClass("class_popupscls", mPopupsClass);
	}
}
