/*
 * Page-view event of kind "pv": its Builder stores each setter's string under a fixed field name
 * and turns the two article times into ISO 8601 text with a zone offset.
 */
package com.obbetro.listener.tracker.events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A page the reader viewed. */
public class MPageView extends MEvent {
    protected MPageView() {
    }

    @Override
    public String getEvent() {
        return "pv";
    }

    public static final class Builder extends MEvent.Builder<MPageView, MPageView.Builder> {
        @Override
        protected MPageView getObject() {
            return new MPageView();
        }

        @Override
        protected MPageView.Builder thisObject() {
            return this;
        }

        /**
         * Calling the same setter again replaces the earlier value, since fields is a map.
         */
        public Builder section(String section) { return set("section", section); }

        public Builder pageType(String pageType) { return set("pageType", pageType); }

        public Builder pageNumber(String pageNumber) { return set("pageNumber", pageNumber); }

        public Builder pageTitle(String pageTitle) { return set("pageTitle", pageTitle); }

        public Builder author(String author) { return set("author", author); }

        public Builder articleId(String articleId) { return set("articleId", articleId); }

        public Builder pageUrl(String pageUrl) { return set("pageUrl", pageUrl); }

        public Builder articlePublishTime(Date time) { return set("articlePublishTime", iso(time)); }

        public Builder articleUpdateTime(Date time) { return set("articleUpdateTime", iso(time)); }

        private static String iso(Date time) {
            // Makes a new SimpleDateFormat on each call, in the device's default time zone; XXX
            // writes the offset as "+02:00", or "Z" for UTC, and Locale.US keeps the digits ASCII.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(time);
        }
    }
}
