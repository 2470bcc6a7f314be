/*
 * Holds one section entry of an edition as three public fields. It can be copied, written to and
 * read back from a Parcel, and compared by value. Both the Parcel and equality forms use all three
 * fields. Nothing keeps target and startPage in step, so code that sets one must set the other.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A section of an edition: its name and the page it starts on
 * (target: the page number as text, startPage: the same as a number).
 */
public class ReaderSection implements Parcelable, Serializable {

    public String name;
    public String target;
    public int startPage;

    public ReaderSection() {
    }

    /**
     * A field-by-field copy. Strings are immutable, so changing a field of the copy never changes
     * the source. Passing a null section throws a NullPointerException.
     */
    public ReaderSection(ReaderSection section) {
        name = section.name;
        target = section.target;
        startPage = section.startPage;
    }

    /**
     * The read order name, target, startPage must stay the same as the write order in
     * writeToParcel.
     */
    protected ReaderSection(Parcel parcel) {
        name = parcel.readString();
        target = parcel.readString();
        startPage = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(target);
        parcel.writeInt(startPage);
    }

    /**
     * Returns zero because a section holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses null-safe comparisons, so two sections with null names or null targets can still be
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReaderSection that = (ReaderSection) o;
        return startPage == that.startPage && Objects.equals(name, that.name) && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, target, startPage);
    }

    /**
     * Android looks up this creator when it unparcels a ReaderSection, and it builds each section
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<ReaderSection> CREATOR = new Parcelable.Creator<ReaderSection>() {
        public ReaderSection createFromParcel(Parcel parc) {
            return new ReaderSection(parc);
        }

        public ReaderSection[] newArray(int size) {
            return new ReaderSection[size];
        }
    };
}
