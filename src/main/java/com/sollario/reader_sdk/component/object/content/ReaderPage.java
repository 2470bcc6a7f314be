/*
 * Adds a publication guid, a thumbnail url and an in-memory list of page overlays to a reader
 * page. The guid and thumbnail travel through a Parcel after the fields the parent class writes,
 * and they take part in equality and hashing. The overlay list is kept only in memory: it is not
 * parcelled, not serialized and not compared.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A page as the reader shows and stores it, with its publication, thumbnail and the overlays
 * (media objects) found on it.
 */
public class ReaderPage extends BaseReaderPage {

    private String mPubGuid;
    private String mThumbnailUrl;
    /**
     * Transient, so Java serialization skips it, and the parcel code below leaves it out too. A
     * page rebuilt from either form therefore has null here until setMediaObjects is called again.
     */
    private transient List<MediaObject> mMediaObjects;

    public ReaderPage() {
    }

    /**
     * Reads in the same order writeToParcel writes: first the parent fields through super, then
     * the guid, then the thumbnail. Changing the order on only one side would put the wrong values
     * into the wrong fields.
     */
    public ReaderPage(Parcel parcel) {
        super(parcel);
        mPubGuid = parcel.readString();
        mThumbnailUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mPubGuid);
        parcel.writeString(mThumbnailUrl);
    }

    /**
     * Two pages that differ only in their media objects are equal, because the overlay list is not
     * appended.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReaderPage that = (ReaderPage) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(mPubGuid, that.mPubGuid)
                .append(mThumbnailUrl, that.mThumbnailUrl)
                .isEquals();
    }

    /**
     * Uses the same fields as equals, so pages that are equal also hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(mPubGuid)
                .append(mThumbnailUrl)
                .toHashCode();
    }

    public String getPubGuid() {
        return mPubGuid;
    }

    public void setPubGuid(String pubGuid) {
        this.mPubGuid = pubGuid;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public List<MediaObject> getMediaObjects() {
        return mMediaObjects;
    }

    public void setMediaObjects(List<MediaObject> mediaObjects) {
        this.mMediaObjects = mediaObjects;
    }

    /**
     * Android looks up this field by name when it unparcels a ReaderPage, and it builds each page
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<ReaderPage> CREATOR = new Parcelable.Creator<ReaderPage>() {
        public ReaderPage createFromParcel(Parcel parc) {
            return new ReaderPage(parc);
        }

        public ReaderPage[] newArray(int size) {
            return new ReaderPage[size];
        }
    };
}
