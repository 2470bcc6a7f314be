/*
 * Holds callback interfaces shared across modules; this one reports complete or failed.
 */
package com.sollario.utilities;

public class Listeners {

    public interface CompleteFailedListener {
        void complete();
        void failed();
    }
}
