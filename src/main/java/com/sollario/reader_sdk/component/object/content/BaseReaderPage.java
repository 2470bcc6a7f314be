package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.text.TextUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A page of an edition: a replica page ("normal") or an article ("popup").
 * Its id is the page id; its display name is the page name or the article headline.
 */
public abstract class BaseReaderPage extends BaseContent {

    protected String mEditionGuid;
    protected String mIosPid;
    protected int mPageNum;
    protected int mParentPage;

    public BaseReaderPage() {
    }

    public BaseReaderPage(Parcel parcel) {
        super(parcel);
        mEditionGuid = parcel.readString();
        mIosPid = parcel.readString();
        mPageNum = parcel.readInt();
        mParentPage = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mEditionGuid);
        parcel.writeString(mIosPid);
        parcel.writeInt(mPageNum);
        parcel.writeInt(mParentPage);
    }

    /**
     * Keeps what the device knows of this page (stored copy): its bookmark and download state
     * and where its content is kept.
     */
    public void combineWith(BaseReaderPage page) {
        if (page == null) {
            return;
        }
        mIsBookmarked = page.isBookmarked();
        mIsDownloaded = page.isDownloaded();
        mIsFromZip = page.isFromZip();
        if (TextUtils.isEmpty(mContentDir)) mContentDir = page.getContentDir();
        if (TextUtils.isEmpty(mFileName)) mFileName = page.getFileName();
        if (TextUtils.isEmpty(mKey)) mKey = page.getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseReaderPage that = (BaseReaderPage) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(mEditionGuid, that.mEditionGuid)
                .append(mIosPid, that.mIosPid)
                .append(mPageNum, that.mPageNum)
                .append(mParentPage, that.mParentPage)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(mEditionGuid)
                .append(mIosPid)
                .append(mPageNum)
                .append(mParentPage)
                .toHashCode();
    }

    public String getPageId() {
        return getId();
    }

    public String getName() {
        return getDisplayName();
    }

    public String getEditionGuid() {
        return mEditionGuid;
    }

    public void setEditionGuid(String editionGuid) {
        this.mEditionGuid = editionGuid;
    }

    public String getIosPid() {
        return mIosPid;
    }

    public void setIosPid(String iosPid) {
        this.mIosPid = iosPid;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        this.mPageNum = pageNum;
    }

    /**
     * For an article, the number of the page it stands on.
     */
    public int getParentPage() {
        return mParentPage;
    }

    public void setParentPage(int parentPage) {
        this.mParentPage = parentPage;
    }
}
