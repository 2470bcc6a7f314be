/*
 * Starts a log message as a StringBuilder seeded with the text.
 */
package app.util.common.text;

public class LogText {

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
