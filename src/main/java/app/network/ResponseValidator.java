/*
 * Counts status codes 200 through 299 as success; 199 and 300 fail.
 */
package app.network;

public class ResponseValidator {

    public static boolean isSuccessful(int code) {
        return code >= 200 && code < 300;
    }
}
