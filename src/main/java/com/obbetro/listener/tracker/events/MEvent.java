/*
 * Base of tracker events: an insertion-ordered map of string fields, filled by a self-typed
 * Builder whose setters return the subclass builder so that calls chain.
 */
package com.obbetro.listener.tracker.events;

import java.util.LinkedHashMap;
import java.util.Map;

/** An event for the tracker: its kind (getEvent()) and the fields it carries. */
public abstract class MEvent {
    protected final Map<String, String> fields = new LinkedHashMap<>();

    protected MEvent() {
    }

    public abstract String getEvent();

    public Map<String, String> getFields() {
        return fields;
    }

    public abstract static class Builder<T extends MEvent, B extends Builder<T, B>> {
        /**
         * Created in the field initializer, which runs before a subclass builder's constructor
         * body, so getObject must not rely on that subclass's fields.
         */
        protected final T object = getObject();

        protected abstract T getObject();

        protected abstract B thisObject();

        protected B set(String name, String value) {
            object.fields.put(name, value);
            return thisObject();
        }

        public B email(String email) {
            return set("email", email);
        }

        public B userId(String userId) {
            return set("userId", userId);
        }

        /**
         * Returns the same instance on every call, so setters called after build() still change
         * it.
         */
        public T build() {
            return object;
        }
    }
}
