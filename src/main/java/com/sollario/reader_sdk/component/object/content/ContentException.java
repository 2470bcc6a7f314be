/*
 * Carries a failure reason, a source string and an optional wrapped exception for content loading.
 * Most constructors give Exception either the reason's name or an explicit message. The
 * DownloaderException constructor instead maps the downloader's error onto a reason.
 * printStackTrace prefers the wrapped exception's trace when one is stored.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.httputils.DownloaderException;

public class ContentException extends Exception {
    private Reason mReason;
    private String mSource;
    private Exception mInternalException;

    public enum Reason {
        UNKNOWN,
        MISSING_CACHE,
        CACHE_ERROR,
        CONNECTION_ERROR,
        INVALID_URL,
        INVALID_PAGES,
        INVALID_EDITION,
        CANT_RECOVER,
        CONFIG_NOT_READY,
        CONFIG_INCOMPLETE,
        ZIP_ERROR,
        ALREADY_DOWNLOADED,
        DOWNLOADER_EXCEPTION,
        EXCEPTION,
        INVALID_IMAGE,
        PARSE_FAILED,
        INVALID_PUBLICATION,
        CANCELLED,
        TIMEOUT,
        INVALID_ARTICLES,
        FAILED_DUPLICATE_REQUESTS,
        INVALID_REQUEST,
        DECRYPTION_FAILED,
        FILE_NOT_FOUND
    }

    public ContentException(Reason reason) {
        super(reason.name());
        mReason = reason;
    }

    public ContentException(Reason reason, String source) {
        super(reason.name());
        mReason = reason;
        mSource = source;
    }

    public ContentException(Reason reason, String message, String source) {
        super(message);
        mReason = reason;
        mSource = source;
    }

    public ContentException(Reason reason, String source, Exception exception) {
        super(reason.name(), exception);
        mReason = reason;
        mSource = source;
        mInternalException = exception;
    }

    public ContentException(Reason reason, String message, String source, Exception exception) {
        super(message, exception);
        mReason = reason;
        mSource = source;
        mInternalException = exception;
    }

    /**
     * There is no super call here, so getMessage() returns null and no cause is set; only the
     * stored internal exception keeps the inner one. An EXCEPTION error with no inner exception
     * gives DOWNLOADER_EXCEPTION, one with an inner exception gives EXCEPTION, and any other error
     * or a null dex gives UNKNOWN.
     */
    public ContentException(String source, DownloaderException dex) {
        Exception internalException = null;
        Reason reason = Reason.UNKNOWN;
        if(dex != null) {
            if(dex.error() == DownloaderException.ERROR.EXCEPTION) {
                if(dex.innerException() == null) {
                    reason = Reason.DOWNLOADER_EXCEPTION;
                } else {
                    reason = Reason.EXCEPTION;
                    internalException = dex.innerException();
                }
            }
        }

        mSource = source;
        mReason = reason;
        mInternalException = internalException;
    }

    public Exception getInternalException() {
        return mInternalException;
    }

    public void setInternalException(Exception internalException) {
        this.mInternalException = internalException;
    }

    public Reason getReason() {
        return mReason;
    }

    public void setReason(Reason reason) {
        this.mReason = reason;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String mSource) {
        this.mSource = mSource;
    }

    /**
     * Only the no-argument overload is replaced. When an internal exception is set, its trace is
     * printed instead of this one, so this exception's own message and reason name do not appear
     * in that output.
     */
    @Override
    public void printStackTrace() {
        if (mInternalException != null) {
            mInternalException.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }
}
