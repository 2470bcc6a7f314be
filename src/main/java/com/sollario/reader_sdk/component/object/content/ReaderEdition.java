/*
 * Models one edition of a publication with its metadata, sections, pages and articles. It can be
 * sent through an Android Parcel or copied. The parcel constructor and writeToParcel share a fixed
 * field order, with a one-byte flag ahead of each of the three lists so a null list can be told
 * apart from a present one. Editions are ordered by their dd/MM/yyyy date string, parsed with a
 * per-instance formatter. Equality and hashing cover the metadata and sections but not pages or
 * articles, and getSectionForIndex maps a zero-based page position to the section that covers it.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReaderEdition extends BaseContent implements Comparable<ReaderEdition> {
    @SuppressWarnings("unused")
    private static final String TAG = "PS_" + ReaderEdition.class.getSimpleName();
    public static final String DATE_PATTERN = "dd/MM/yyyy";
    /**
     * Transient and final, so each instance builds its own formatter with the default locale; only
     * compareTo uses it.
     */
    private final transient SimpleDateFormat mDateFormatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());

    private String mPublicationId;

    /**
     * Must match DATE_PATTERN for compareTo to order editions by it.
     */
    private String mDate;//Format - DD/MM/YYYY
    private String mName;
    private String mPublicationName;

    private String mZipUrl;
    private String mPopupListUrl;
    private String mPopupListFileName;

    private String mLastModifiedString;
    private long mLastModified;

    private int mPageCount;

    private List<ReaderSection> mSections;
    private List<? extends BaseReaderPage> mPages;

    private List<? extends BaseReaderPage> mArticles;

    @Inject
    public ReaderEdition() {

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Any exception is caught
     * and printed, leaving the fields not yet read at their defaults, so a malformed parcel yields
     * a partly filled edition rather than an error.
     */
    public ReaderEdition(Parcel parcel) {
        super(parcel);

        try {
            mName = parcel.readString();
            mPageCount = parcel.readInt();

            mPublicationId = parcel.readString();

            // A flag of 0x01 means a list follows; any other value leaves the field null, which
            // matches the 0x00 that writeToParcel writes for a null list.
            byte mHasSections = parcel.readByte();
            if (mHasSections == 0x01) {
                mSections = new ArrayList<ReaderSection>();
                parcel.readList(mSections, ReaderSection.class.getClassLoader());
            } else {
                mSections = null;
            }

            mPublicationName = parcel.readString();
            mZipUrl = parcel.readString();

            mPopupListUrl = parcel.readString();
            mPopupListFileName = parcel.readString();

            mLastModifiedString = parcel.readString();
            mLastModified = parcel.readLong();

            mDate = parcel.readString();
            byte mHasPages = parcel.readByte();
            if (mHasPages == 0x01) {
                mPages = new ArrayList<BaseReaderPage>();
                parcel.readList(mPages, BaseReaderPage.class.getClassLoader());
            } else {
                mPages = null;
            }

            byte mHasArticles = parcel.readByte();
            if (mHasArticles == 0x01) {
                mArticles = new ArrayList<BaseReaderPage>();
                parcel.readList(mArticles, BaseReaderPage.class.getClassLoader());
            } else {
                mArticles = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each section is copied through the ReaderSection copy constructor, but the pages and
     * articles lists are the same references as in the source edition, so changes to them show in
     * both.
     */
    public ReaderEdition(ReaderEdition edition) {
        super(edition);

        mName = edition.getName();
        mPageCount = edition.getPageCount();
        mPublicationId = edition.getPublicationId();

        if (edition.getSections() != null) {
            mSections = new ArrayList<ReaderSection>();
            for (ReaderSection section : edition.getSections()) {
                mSections.add(new ReaderSection(section));
            }
        }

        mPublicationName = edition.getPublicationName();
        mZipUrl = edition.getZipUrl();
        mPopupListUrl = edition.getPopupListUrl();
        mPopupListFileName = edition.getPopupListFileName();

        mLastModifiedString = edition.getLastModifiedString();
        mLastModified = edition.getLastModified();

        mDate = edition.mDate;
        mPages = edition.getPages();
        mArticles = edition.getArticles();
    }

    /**
     * Both date strings are parsed to epoch milliseconds; if a ParseException occurs, any
     * timestamp not yet parsed stays at -1. For example "02/03/2020" against "01/03/2020" returns
     * 1. If only the other edition's date fails to parse, this edition compares greater for any
     * date after 1970.
     */
    @Override
    public int compareTo(ReaderEdition edition) {
        long thisTimestamp = -1;
        long compTimestamp = -1;
        try {
            if (mDateFormatter != null) {
                Date valDate = mDateFormatter.parse(mDate);
                thisTimestamp = valDate.getTime();
                valDate = mDateFormatter.parse(edition.mDate);
                compTimestamp = valDate.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (thisTimestamp > compTimestamp) {
            return 1;
        } else if (thisTimestamp < compTimestamp) {
            return -1;
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pages and articles are left out of both equals and hashCode, so editions that differ only in
     * those lists count as equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReaderEdition that = (ReaderEdition) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(mLastModified, that.mLastModified)
                .append(mPageCount, that.mPageCount)
                .append(mDate, that.mDate)
                .append(mLastModifiedString, that.mLastModifiedString)
                .append(mName, that.mName)
                .append(mPopupListFileName, that.mPopupListFileName)
                .append(mPopupListUrl, that.mPopupListUrl)
                .append(mPublicationId, that.mPublicationId)
                .append(mPublicationName, that.mPublicationName)
                .append(mSections, that.mSections)
                .append(mZipUrl, that.mZipUrl)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(mDate)
                .append(mLastModified)
                .append(mLastModifiedString)
                .append(mName)
                .append(mPageCount)
                .append(mPopupListFileName)
                .append(mPopupListUrl)
                .append(mPublicationId)
                .append(mPublicationName)
                .append(mSections)
                .append(mZipUrl)
                .toHashCode();
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    /**
     * The guid is kept in the inherited id field, so setEditionGuid and setId write the same
     * value.
     */
    public String getEditionGuid() {
        return getId();
    }

    public void setEditionGuid(String id) {
        setId(id);
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        this.mLastModified = lastModified;
    }

    public String getLastModifiedString() {
        return mLastModifiedString;
    }

    public void setLastModifiedString(String lastModifiedString) {
        this.mLastModifiedString = lastModifiedString;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setPageCount(int pageCount) {
        this.mPageCount = pageCount;
    }

    public List<? extends BaseReaderPage> getPages() {
        return mPages;
    }

    public void setPages(List<? extends BaseReaderPage> pages) {
        this.mPages = pages;
    }

    public String getPopupListFileName() {
        return mPopupListFileName;
    }

    public void setPopupListFileName(String popupListFileName) {
        this.mPopupListFileName = popupListFileName;
    }

    public String getPopupListUrl() {
        return mPopupListUrl;
    }

    public void setPopupListUrl(String popupListUrl) {
        this.mPopupListUrl = popupListUrl;
    }

    public String getPublicationId() {
        return mPublicationId;
    }

    public void setPublicationId(String publicationId) {
        this.mPublicationId = publicationId;
    }

    public String getPublicationName() {
        return mPublicationName;
    }

    public void setPublicationName(String publicationName) {
        this.mPublicationName = publicationName;
    }

    /**
     * Walks the sections in list order and keeps the last one whose numeric target is at most
     * position + 1, stopping at the first target beyond that. It therefore expects sections sorted
     * by ascending target. With targets 1, 5 and 9 and position 5, the limit is 6, so the section
     * targeting 5 is returned; with position -1 the limit is 0 and the result is null. A target
     * that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public ReaderSection getSectionForIndex(int position) {
        ReaderSection section = null;
        for (int x = 0; mSections != null && x < mSections.size(); x++) {
            ReaderSection testSection = mSections.get(x);
            int target = Integer.parseInt(testSection.target);
            if (target > position + 1) {
                break;
            }
            section = testSection;
        }

        return section;
    }

    public List<ReaderSection> getSections() {
        return mSections;
    }

    public void setSections(List<ReaderSection> sections) {
        this.mSections = sections;
    }

    public String getZipUrl() {
        return mZipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.mZipUrl = zipUrl;
    }

    public List<? extends BaseReaderPage> getArticles() {
        return mArticles;
    }

    public void setArticles(List<? extends BaseReaderPage> articles) {
        this.mArticles = articles;
    }

    /**
     * Any new field must be written here and read in the parcel constructor at the same position,
     * or every later field will be read misaligned.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(mName);
        parcel.writeInt(mPageCount);

        parcel.writeString(mPublicationId);
        // The flag byte lets the reader tell a null list from an empty one, since an empty list
        // still gets 0x01 and comes back as an empty ArrayList.
        if (mSections == null) {
            parcel.writeByte((byte) 0x00);
        } else {
            parcel.writeByte((byte) 0x01);
            parcel.writeList(mSections);
        }

        parcel.writeString(mPublicationName);
        parcel.writeString(mZipUrl);

        parcel.writeString(mPopupListUrl);
        parcel.writeString(mPopupListFileName);

        parcel.writeString(mLastModifiedString);
        parcel.writeLong(mLastModified);

        parcel.writeString(mDate);
        if (mPages == null) {
            parcel.writeByte((byte) 0x00);
        } else {
            parcel.writeByte((byte) 0x01);
            parcel.writeList(mPages);
        }

        if (mArticles == null) {
            parcel.writeByte((byte) 0x00);
        } else {
            parcel.writeByte((byte) 0x01);
            parcel.writeList(mArticles);
        }
    }

    /**
     * Rebuilds editions through the parcel constructor, so it depends on the field order kept by
     * writeToParcel.
     */
    public static final Parcelable.Creator<ReaderEdition> CREATOR = new Parcelable.Creator<ReaderEdition>() {
        public ReaderEdition createFromParcel(Parcel parc) {
            return new ReaderEdition(parc);
        }

        public ReaderEdition[] newArray(int size) {
            return new ReaderEdition[size];
        }
    };
}
