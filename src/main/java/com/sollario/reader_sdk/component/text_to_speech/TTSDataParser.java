/*
 * Turns an HTML article body into a list of plain-text paragraphs for text-to-speech. The body is
 * cut down to the contents of the body element, newlines are removed, and script and image tags
 * are stripped by the two index-walking helpers. Html.fromHtml then converts the rest to text
 * whose line breaks come from block elements, and that text is split on newlines with empty
 * entries dropped. parseTTSContent wraps the result in a TTSData identified by a name derived from
 * the share link, starting at paragraph 0.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TTSDataParser {

    public static TTSData parseTTSContent(PopupContentObject content) {
        ArrayList<String> paragraphs = parseBodyContentAsText(content.getBody());
        if(null != paragraphs) {
            // The guid is produced from the share link by the disk cache's key-to-filename
            // mapping.
            return new TTSData(
                    BufferedDiskBasedCache.getFilenameForKey(content.getShareLink()),
                    paragraphs,
                    content.getHeadline(),
                    content.getImageUrl(),
                    0
            );
        } else {
            return null;
        }
    }
    /**
     * Runs the same pipeline as parseBodyContentAsText but returns a List. The list is taken right
     * after placeholder removal, before the character replacements that follow.
     */
    public static List<String> parseBodyContent(String bodyContent){

        bodyContent = bodyContent.substring(bodyContent.indexOf("<body"));
        bodyContent = bodyContent.replace("\n", "");
        bodyContent = bodyContent.substring(bodyContent.indexOf(">")+1);
        bodyContent = bodyContent.substring(0, bodyContent.indexOf("</body>"));
        bodyContent = removeScripts(bodyContent);
        bodyContent = removeImages(bodyContent);
        Spanned data = Html.fromHtml(bodyContent);
        char[] dataChar = new char[data.length()];
        TextUtils.getChars(data, 0, data.length(), dataChar, 0);
        String paragraphText = new String(dataChar);
        paragraphText = paragraphText.replaceAll("\\{\\{\\{.*\\}\\}\\}","");
        List<String> items = new ArrayList<String>(Arrays.asList(paragraphText.split("\n")));
        items.removeAll(Arrays.asList("",null));
        paragraphText = paragraphText.replace("<[^>]*>", " ");
        paragraphText = paragraphText.replace("&nbsp;", " ");
        paragraphText = paragraphText.replace("&amp;", "&");
        paragraphText = paragraphText.replace("<", "");
        paragraphText = paragraphText.replace(">", "");
        paragraphText = paragraphText.replace("\\s\\s+", "");
        paragraphText = paragraphText.replace("\n", ".");
        return items;
    }

    public static ArrayList<String> parseBodyContentAsText(String bodyContent){

        // Requires both "<body" and "</body>". If either is missing, substring receives -1 and a
        // StringIndexOutOfBoundsException propagates to the caller.
        bodyContent = bodyContent.substring(bodyContent.indexOf("<body"));
        // Newlines are removed before parsing, so the only line breaks left come from the HTML
        // structure and not from source formatting.
        bodyContent = bodyContent.replace("\n", "");
        // Skips past the '>' that ends the opening body tag, so the body's attributes are dropped.
        bodyContent = bodyContent.substring(bodyContent.indexOf(">")+1);
        bodyContent = bodyContent.substring(0, bodyContent.indexOf("</body>"));
        // Scripts are removed first, then images, both before fromHtml, so neither script text nor
        // image placeholders end up in the paragraphs.
        bodyContent = removeScripts(bodyContent);
        bodyContent = removeImages(bodyContent);
        Spanned data = Html.fromHtml(bodyContent);
        char[] dataChar = new char[data.length()];
        // Copying the characters into a plain String discards the span styling.
        TextUtils.getChars(data, 0, data.length(), dataChar, 0);
        String paragraphText = new String(dataChar);

        // Removes text from the first {{{ to the last }}} on the same line, since .* is greedy and
        // does not cross newlines.
        paragraphText = paragraphText.replaceAll("\\{\\{\\{.*\\}\\}\\}","");
        paragraphText = paragraphText.replace("<[^>]*>", " ");
        paragraphText = paragraphText.replace("&nbsp;", " ");
        paragraphText = paragraphText.replace("&amp;", "&");
        paragraphText = paragraphText.replace("<", "");
        paragraphText = paragraphText.replace(">", "");
        paragraphText = paragraphText.replace("\\s\\s+", "");
        // Example: <p>A</p><p>B</p> becomes text with A and B separated by a blank line. split
        // gives A, an empty string and B (split drops trailing empties), and removeAll leaves [A,
        // B].
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(paragraphText.split("\n")));
        items.removeAll(Arrays.asList("",null));
        return items;
    }

    /**
     * Removes each span from "<script" through the '>' of the next "</script>", repeating until no
     * "<script" remains. Example: a<script>x</script>b gives ab, with scriptIndex 1, endPostIndex
     * 9 and s 8, so removalLength is 19. If a script has no closing tag, substring(-1) throws and
     * the untouched input is returned, which discards earlier removals too.
     */
    public static String removeScripts(String content) {
        String original = content;
        try{
            int contentLength = content.length();
            int scriptIndex = content.indexOf("<script");
            while (scriptIndex != -1) {
                String scriptRemoved = content.substring(scriptIndex);
                int endPostIndex = scriptRemoved.indexOf("</script>");
                scriptRemoved = scriptRemoved.substring(endPostIndex);
                int s = scriptRemoved.indexOf(">");
                if (s != -1) {
                    // Absolute index just past the '>' of the closing tag.
                    int removalLength = (endPostIndex + scriptIndex) + s + 1;
                    if (removalLength <= contentLength) {
                        content = content.substring(0, scriptIndex) + content.substring(removalLength);
                    } else {
                        content = content.substring(0, scriptIndex);
                    }
                    scriptIndex = content.indexOf("<script");
                }
            }
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
            return original;
        }
    }

    /**
     * Removes each "<img" tag through its first '>'. An image tag with no '>' cuts the content off
     * at that tag and ends the loop. Example: a<img src=x>b gives ab. Any exception returns the
     * input unchanged.
     */
    public static String removeImages(String content) {
        String original = content;
        try{
            int contentLength = content.length();
            int imgIndex = content.indexOf("<img");
            while (imgIndex != -1) {
                String imgRemoved = content.substring(imgIndex);
                int imgPostIndex = imgRemoved.indexOf(">");
                if (imgPostIndex!= -1) {
                    int removalLength = imgIndex + imgPostIndex + 1;
                    if (removalLength <= contentLength) {
                        content = content.substring(0, imgIndex) + content.substring(removalLength);
                    } else {
                        content = content.substring(0, imgIndex);
                    }
                    imgIndex = content.indexOf("<img");
                } else {
                    content = content.substring(0, imgIndex);
                    imgIndex = -1;
                }
            }
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
            return original;
        }
    }
}
