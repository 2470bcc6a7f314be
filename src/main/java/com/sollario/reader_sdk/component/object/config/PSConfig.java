/*
 * Top-level reader configuration: one view config per screen (archive, bookmarks, downloads, page
 * browser, search), reader and article configs, defaults, and global flags. getCachableImages asks
 * each screen config for its image URLs through listImages and merges them into one list for
 * caching.
 */
package com.sollario.reader_sdk.component.object.config;

import com.sollario.reader_sdk.component.object.content.BaseContent;

import java.util.ArrayList;

public class PSConfig extends BaseContent
{
	public PSConfigGenericView archive;
	public PSConfigGenericView bookmarks;
	public PSConfigGenericView downloads;
	public PSConfigDefaults defaults;
	public PSConfigGenericView pageBrowser;
	public PSConfigGenericReader reader;
	public PSConfigGenericView search;
	public PSConfigGenericReader articles;
	public boolean isRightToLeft;
	/**
	 * Its getter is named allowScreenshots() rather than an is-prefixed form.
	 */
	public boolean allowScreenshots;
	/**
	 * Has no accessor; callers read or write the public field directly.
	 */
	public boolean showToasts;

	//region Getters/Setters
	
	public PSConfigGenericView getArchive() {
		return archive;
	}
	public PSConfigGenericView getBookmarks() {
		return bookmarks;
	}
	public PSConfigGenericView getDownloads() {
		return downloads;
	}
	public PSConfigDefaults getDefaults() {
		return defaults;
	}
	public PSConfigGenericView getPageBrowser() {
		return pageBrowser;
	}
	public PSConfigGenericReader getReader() {
		return reader;
	}
	public PSConfigGenericView getSearch() {
		return search;
	}
	public PSConfigGenericReader getArticles() {
		return articles;
	}
	public boolean isRightToLeft() {
		return isRightToLeft;
	}
	public void setRightToLeft(boolean isRightToLeft) {
		this.isRightToLeft = isRightToLeft;
	}
	public boolean allowScreenshots() {
		return allowScreenshots;
	}
	public void setAllowScreenshots(boolean allowScreenshots) {
		this.allowScreenshots = allowScreenshots;
	}
	//endregion

	public ArrayList<String> getCachableImages(){
		// URLs are collected in a fixed order: archive, articles, bookmarks, downloads, page
		// browser, reader, search. Duplicates are kept, and a null section or null sub-list is
		// skipped. Any exception makes the whole call return null rather than a partial list.
		try {
			ArrayList<String> images = new ArrayList<>();

			if(getArchive() != null){
				ArrayList<String> archiveImages = listImages(getArchive());
				if(archiveImages != null)
					images.addAll(archiveImages);
			}
			if(getArticles() != null){
				ArrayList<String> articlesImages = listImages(getArticles());
				if(articlesImages != null)
					images.addAll(articlesImages);
			}
			if(getBookmarks() != null){
				ArrayList<String> bookmarkImages = listImages(getBookmarks());
				if(bookmarkImages != null)
					images.addAll(bookmarkImages);
			}
			if(getDownloads() != null){
				ArrayList<String> downloadImages = listImages(getDownloads());
				if(downloadImages != null)
					images.addAll(downloadImages);
			}
			if(getPageBrowser() != null){
				ArrayList<String> pageBrowserImages = listImages(getPageBrowser());
				if(pageBrowserImages != null)
					images.addAll(pageBrowserImages);
			}
			if(getReader() != null){
				ArrayList<String> readerImages = listImages(getReader());
				if(readerImages != null)
					images.addAll(readerImages);
			}
			if(getSearch() != null){
				ArrayList<String> searchImages = listImages(getSearch());
				if(searchImages != null)
					images.addAll(searchImages);
			}
			getDefaults();

			// Trims spare capacity, because the merged list is only read after it is built.
			images.trimToSize();
			return images;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for a null view or when the view's own collection throws, so each caller checks
	 * for null before adding.
	 */
	protected ArrayList<String> listImages(PSConfigGenericView view){
		try {
			if(view != null){
				return view.getCachableImages();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
}
