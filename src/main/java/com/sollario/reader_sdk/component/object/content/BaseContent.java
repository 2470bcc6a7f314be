/*
 * Base content object holding string identity and location fields plus five state flags. They are
 * filled by setters, by copying another object, or by reading a parcel in the fixed field order
 * that writeToParcel uses. addContent fills only empty string fields from another content,
 * getFullPath joins the content dir and file name, and hasContent checks that either a url or a
 * path exists. Equality and hash code cover the strings and three of the flags, leaving out the
 * cache and zip flags.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Common part of all reader content: its id, where it comes from (url), where it is kept
 * (content dir, file name, cache key) and its state flags.
 */
public class BaseContent implements IContent, Parcelable, Serializable {

    protected String mId;
    protected String mUrl;
    protected String mDisplayName;
    protected String mContentDir;
    protected String mFileName;
    protected String mKey;
    protected String mContentType;
    protected String mPageType;

    protected boolean mIsBookmarked;
    protected boolean mIsDownloaded;
    protected boolean mIsEncrypted;
    protected boolean mIsFromCache;
    protected boolean mIsFromZip;

    public BaseContent() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, eight strings then five
     * bytes; a change to either method needs the same change in the other, or values land in the
     * wrong fields.
     */
    public BaseContent(Parcel parcel) {
        mId = parcel.readString();
        mUrl = parcel.readString();
        mDisplayName = parcel.readString();
        mContentDir = parcel.readString();
        mFileName = parcel.readString();
        mKey = parcel.readString();
        mContentType = parcel.readString();
        mPageType = parcel.readString();
        // A flag is true only for byte 1; any other byte reads as false.
        mIsBookmarked = parcel.readByte() == 0x01;
        mIsDownloaded = parcel.readByte() == 0x01;
        mIsEncrypted = parcel.readByte() == 0x01;
        mIsFromCache = parcel.readByte() == 0x01;
        mIsFromZip = parcel.readByte() == 0x01;
    }

    /**
     * Takes every field, including all five flags, from the given content; a null argument throws
     * NullPointerException.
     */
    public BaseContent(BaseContent content) {
        mId = content.mId;
        mUrl = content.mUrl;
        mDisplayName = content.mDisplayName;
        mContentDir = content.mContentDir;
        mFileName = content.mFileName;
        mKey = content.mKey;
        mContentType = content.mContentType;
        mPageType = content.mPageType;
        mIsBookmarked = content.mIsBookmarked;
        mIsDownloaded = content.mIsDownloaded;
        mIsEncrypted = content.mIsEncrypted;
        mIsFromCache = content.mIsFromCache;
        mIsFromZip = content.mIsFromZip;
    }

    /**
     * Subclasses such as BaseReaderPage call this first and append their own fields after it, so
     * this order is the prefix every subclass parcel shares.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
        parcel.writeString(mUrl);
        parcel.writeString(mDisplayName);
        parcel.writeString(mContentDir);
        parcel.writeString(mFileName);
        parcel.writeString(mKey);
        parcel.writeString(mContentType);
        parcel.writeString(mPageType);
        // Each flag is one byte, 1 for true and 0 for false, matching the byte-by-byte reads in
        // the parcel constructor.
        parcel.writeByte((byte) (mIsBookmarked ? 0x01 : 0x00));
        parcel.writeByte((byte) (mIsDownloaded ? 0x01 : 0x00));
        parcel.writeByte((byte) (mIsEncrypted ? 0x01 : 0x00));
        parcel.writeByte((byte) (mIsFromCache ? 0x01 : 0x00));
        parcel.writeByte((byte) (mIsFromZip ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes over what the given content knows and this one does not (where it comes from and
     * where it is kept); the state flags stay this content's own.
     */
    @Override
    public boolean addContent(IContent content) {
        // A null argument changes nothing and reports false; any other argument reports true even
        // when no field was empty.
        if (content == null) {
            return false;
        }
        // Each field is taken only when empty (null or zero length per TextUtils.isEmpty); for
        // example, a null mUrl becomes the other content's url, while an mUrl already set stays as
        // it is.
        if (TextUtils.isEmpty(mId)) mId = content.getId();
        if (TextUtils.isEmpty(mUrl)) mUrl = content.getUrl();
        if (TextUtils.isEmpty(mDisplayName)) mDisplayName = content.getDisplayName();
        if (TextUtils.isEmpty(mContentDir)) mContentDir = content.getContentDir();
        if (TextUtils.isEmpty(mFileName)) mFileName = content.getFileName();
        if (TextUtils.isEmpty(mKey)) mKey = content.getKey();
        if (TextUtils.isEmpty(mContentType)) mContentType = content.getContentType();
        if (TextUtils.isEmpty(mPageType)) mPageType = content.getPageType();
        return true;
    }

    /**
     * Compares the eight strings and the bookmark, downloaded and encrypted flags, so two contents
     * differing only in the cache or zip flag are equal. The getClass() check means an object of a
     * subclass never equals one of its parent class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseContent that = (BaseContent) o;
        return new EqualsBuilder()
                .append(mId, that.mId)
                .append(mUrl, that.mUrl)
                .append(mDisplayName, that.mDisplayName)
                .append(mContentDir, that.mContentDir)
                .append(mFileName, that.mFileName)
                .append(mKey, that.mKey)
                .append(mContentType, that.mContentType)
                .append(mPageType, that.mPageType)
                .append(mIsBookmarked, that.mIsBookmarked)
                .append(mIsDownloaded, that.mIsDownloaded)
                .append(mIsEncrypted, that.mIsEncrypted)
                .isEquals();
    }

    /**
     * Uses the same fields as equals, so equal contents get equal hashes; changing the field set
     * in one method needs the same change in the other.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(mId)
                .append(mUrl)
                .append(mDisplayName)
                .append(mContentDir)
                .append(mFileName)
                .append(mKey)
                .append(mContentType)
                .append(mPageType)
                .append(mIsBookmarked)
                .append(mIsDownloaded)
                .append(mIsEncrypted)
                .toHashCode();
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    @Override
    public String getContentDir() {
        return mContentDir;
    }

    public void setContentDir(String contentDir) {
        this.mContentDir = contentDir;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * For example, dir "/data/c" and file "p1.jpg" give "/data/c/p1.jpg"; no file name gives the
     * dir alone, and no dir gives null even when a file name is set.
     */
    @Override
    public String getFullPath() {
        if (TextUtils.isEmpty(mContentDir)) {
            return null;
        }
        if (TextUtils.isEmpty(mFileName)) {
            return mContentDir;
        }
        return new File(mContentDir, mFileName).getPath();
    }

    @Override
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    @Override
    public String getPageType() {
        return mPageType;
    }

    public void setPageType(String pageType) {
        this.mPageType = pageType;
    }

    /**
     * Whether there is content behind this object: it can be fetched (url) or read (full path).
     */
    @Override
    public boolean hasContent() {
        // For example, no url and no content dir gives false, since getFullPath returns null
        // without a dir.
        return !TextUtils.isEmpty(mUrl) || !TextUtils.isEmpty(getFullPath());
    }

    @Override
    public boolean isBookmarked() {
        return mIsBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.mIsBookmarked = isBookmarked;
    }

    @Override
    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.mIsDownloaded = isDownloaded;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.mIsEncrypted = isEncrypted;
    }

    @Override
    public boolean isFromCache() {
        return mIsFromCache;
    }

    public void setIsFromCache(boolean isFromCache) {
        this.mIsFromCache = isFromCache;
    }

    @Override
    public boolean isFromZip() {
        return mIsFromZip;
    }

    public void setIsFromZip(boolean isFromZip) {
        this.mIsFromZip = isFromZip;
    }
}
