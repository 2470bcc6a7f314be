/*
 * Holds raw bytes plus an optional zip location, built empty, from a cached download, or from a
 * Parcel. The parcel constructor reads the byte array and then the location after the superclass
 * fields, in the same order writeToParcel writes them, so the two must change together.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

public class ByteContent extends SimpleContent<byte[]> {
    private String mZipLocation;

    public ByteContent() {
        super();
    }

    public ByteContent(Parcel parcel) {
        super(parcel);
        mContent = parcel.createByteArray();
        mZipLocation = parcel.readString();
    }

    /**
     * The id set by the superclass is replaced with the download id as a string. The zip location
     * stays null when the cached object has no content options.
     */
    public ByteContent(CachedObject cachedObject) {
        super(cachedObject);
        mContent = cachedObject.data;
        mId = String.valueOf(cachedObject.getDownloadId());

        ContentOptions options = cachedObject.getContentOptions();
        if(options != null) mZipLocation = options.requestedPath;
    }

    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeByteArray(mContent);
        parcel.writeString(mZipLocation);
    }

    public static final Parcelable.Creator<ByteContent> CREATOR = new Parcelable.Creator<ByteContent>() {
        public ByteContent createFromParcel(Parcel parc) {
            return new ByteContent(parc);
        }

        public ByteContent[] newArray(int size) {
            return new ByteContent[size];
        }
    };

    public String getZipLocation() {
        return mZipLocation;
    }

    public void setZipLocation(String zipLocation) {
        this.mZipLocation = zipLocation;
    }
}
