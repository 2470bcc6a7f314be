/*
 * Event type reported with the code "ud"; the protected constructor leaves creation to the nested
 * Builder, whose getObject supplies a new instance and thisObject returns the builder itself.
 */
package com.obbetro.listener.tracker.events;

public class MUserDBEvent extends MEvent {
    protected static final String TAG = MUserDBEvent.class.getSimpleName();

    protected MUserDBEvent() {
    }


    @Override
    public String getEvent() {
        return "ud";
    }

    public static final class Builder
            extends MEvent.Builder<MUserDBEvent, MUserDBEvent.Builder> {

        @Override
        protected MUserDBEvent getObject() {
            return new MUserDBEvent();
        }

        @Override
        protected MUserDBEvent.Builder thisObject() {
            return this;
        }
    }
}
