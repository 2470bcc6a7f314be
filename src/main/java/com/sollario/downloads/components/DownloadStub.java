package com.sollario.downloads.components;

/** A DownloadManager download as queried: its DownloadManager.STATUS_* and local file uri. */
public class DownloadStub {

    /**
     * Both fields start as 0 and null. No DownloadManager.STATUS_* constant is 0, so an unset
     * status matches none of them.
     */
    public int status;
    public String localUri;
}
