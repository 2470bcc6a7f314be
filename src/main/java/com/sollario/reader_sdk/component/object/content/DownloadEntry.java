/*
 * Records one edition download: its guid, download state, zip location, content options and a
 * timestamp. Entries compare by value across all five fields, and clone goes through the copy
 * constructor rather than Object.clone.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DownloadEntry {
    private String mEditionGuid;
    private PSEditionManager.PSDownloadState mState;
    private long mTimestamp;
    private String mZipLocation;

    private ContentOptions mContentOptions;

    /**
     * Only this constructor stamps the current time; the four-argument constructor leaves the
     * timestamp at 0.
     */
    public DownloadEntry() {
        mTimestamp = System.currentTimeMillis();
    }

    public DownloadEntry(String editionGuid, PSEditionManager.PSDownloadState state, String zipLocation, ContentOptions contentOptions) {
        mEditionGuid = editionGuid;
        mState = state;
        mZipLocation = zipLocation;
        mContentOptions = contentOptions;
    }

    /**
     * Copies field by field, and the ContentOptions reference is shared with the source rather
     * than duplicated.
     */
    public DownloadEntry(DownloadEntry downloadEntry) {
        mTimestamp = downloadEntry.mTimestamp;
        mEditionGuid = downloadEntry.mEditionGuid;
        mState = downloadEntry.mState;
        mZipLocation = downloadEntry.mZipLocation;
        mContentOptions = downloadEntry.mContentOptions;
    }

    public String getEditionGuid() {
        return mEditionGuid;
    }

    public void setEditionGuid(String editionGuid) {
        this.mEditionGuid = editionGuid;
    }

    public PSEditionManager.PSDownloadState getState() {
        return mState;
    }

    public void setState(PSEditionManager.PSDownloadState state) {
        this.mState = state;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    public void setContentOptions(ContentOptions mContentOptions) {
        this.mContentOptions = mContentOptions;
    }

    public String getZipLocation() {
        return mZipLocation;
    }

    public void setZipLocation(String zipLocation) {
        this.mZipLocation = zipLocation;
    }

    /**
     * Because the timestamp takes part, two entries with the same guid and state created at
     * different times are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadEntry that = (DownloadEntry) o;
        return new EqualsBuilder()
                .append(mTimestamp, that.mTimestamp)
                .append(mEditionGuid, that.mEditionGuid)
                .append(mState, that.mState)
                .append(mZipLocation, that.mZipLocation)
                .append(mContentOptions, that.mContentOptions)
                .isEquals();
    }

    /**
     * Hashes the same five fields that equals compares, keeping the two consistent. Changing any
     * of them through a setter changes the hash, so an entry should not be mutated while it is a
     * key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(mEditionGuid)
                .append(mState)
                .append(mTimestamp)
                .append(mZipLocation)
                .append(mContentOptions)
                .toHashCode();
    }

    /**
     * Returns a new DownloadEntry typed as Object, so callers need a cast.
     */
    @Override
    public Object clone() {
        return new DownloadEntry(this);
    }
}
