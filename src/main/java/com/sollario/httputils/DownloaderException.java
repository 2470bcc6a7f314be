/*
 * An exception that carries an ERROR kind and, optionally, the exception behind it. Its message is
 * the kind's name, or for the three-argument form the given message, falling back to "HTTP 503"
 * when the message is null and httpCode is 503.
 */
package com.sollario.httputils;

public class DownloaderException extends Exception {

    public enum ERROR {
        EXCEPTION,
        NO_NETWORK_NOCACHE,
        REQUEST_404,
        REQUEST_UNAUTHORIZED,
        REQUEST_FORBIDDEN,
        REQUEST_BAD_REQUEST,
        REQUEST_TIMEOUT,
        REQUEST_INTERNALSERVERERROR,
        REQUEST_SERVICE_UNAVAILABLE,
        REQUEST_OTHERHTTPCODE
    }

    private ERROR mError;
    private final Exception mInnerException;

    public DownloaderException(ERROR error) {
        super(error.name());
        mError = error;
        mInnerException = null;
    }

    public DownloaderException(String message, Exception innerException, int httpCode) {
        super(message != null ? message : "HTTP " + httpCode, innerException);
        // Starts as EXCEPTION; setError can set the specific kind afterwards.
        mError = ERROR.EXCEPTION;
        mInnerException = innerException;
    }

    public void setError(ERROR error) {
        mError = error;
    }

    public ERROR error() {
        return mError;
    }

    public Exception innerException() {
        return mInnerException;
    }
}
