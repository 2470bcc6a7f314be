/*
 * Rewrites the consent status of selected groups inside an ampersand-separated cookie string. The
 * constructor keeps the cookie string and a list of group ids. replaceGroupStatus then splits the
 * string into key=value pairs, URL-decodes the groups value and sets each id:status entry whose id
 * is in that list, or equals the passed id, to the given status. It re-encodes the result and puts
 * it back into the original string. It returns null when the cookie string is invalid, contains no
 * "groups" text, or its groups value is missing or empty.
 */
package app.consent.cookie;

import android.text.TextUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.common.text.LogText;

public class CookieGroupUpdater {
    public final String cookieString;
    public final String[] groupIds;

    public CookieGroupUpdater(String cookieString, String[] groupIds) {
        this.cookieString = cookieString;
        this.groupIds = groupIds;
        OTLogger.i("OCParserUpdate", LogText.start("optanonCookieString = ").append(this.cookieString).toString());
    }

    public String replaceGroupStatus(String groupId, boolean status) throws UnsupportedEncodingException {
        if (ConsentUtils.isInvalidValue(cookieString)) return null;
        // A plain substring test, so "groups" anywhere in the string passes, not only as a key.
        if (cookieString.contains("groups")) {
            String[] keyValues = cookieString.split("&");
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < keyValues.length; i++) {
                // An element with more than one '=', such as "a=b=c", splits into three parts and
                // is skipped, so its key is absent from the map.
                String[] kv = keyValues[i].split("=");
                if (kv.length == 2) {
                    map.put(kv[0], kv[1]);
                } else {
                    OTLogger.i("OCParserUpdate", LogText.start("Wrong keyValue map: ").append(keyValues[i]).toString());
                }
            }
            String encodedGroups = map.get("groups");
            String groupsValue = null;
            if (!ConsentUtils.isInvalidValue(encodedGroups)) {
                // For example, "C0001%3A1%2CC0002%3A0" decodes to "C0001:1,C0002:0".
                groupsValue = URLDecoder.decode(encodedGroups, "UTF-8");
            } else {
                OTLogger.e("OCParserUpdate", "getting group empty");
            }
            if (groupsValue == null || TextUtils.isEmpty(groupsValue)) return null;
            List<String> groupIdList = Arrays.asList(groupIds);
            String[] groupSplit = groupsValue.split(",");
            for (int i = 0; i < groupSplit.length; i++) {
                String[] idAndStatus = groupSplit[i].split(":");
                if (idAndStatus.length == 2) {
                    // The list check is case-sensitive, while the single groupId check is not.
                    // With status true, "C0002:0" becomes "C0002:1".
                    if (groupIdList.contains(idAndStatus[0])) {
                        if (status) {
                            groupSplit[i] = idAndStatus[0] + ":1";
                        } else {
                            groupSplit[i] = idAndStatus[0] + ":0";
                        }
                    } else if (groupId.equalsIgnoreCase(idAndStatus[0])) {
                        if (status) {
                            groupSplit[i] = idAndStatus[0] + ":1";
                        } else {
                            groupSplit[i] = idAndStatus[0] + ":0";
                        }
                    }
                } else {
                    OTLogger.i("OCParserUpdate", LogText.start("Group Wrong keyValue map: ").append(groupSplit[i]).toString());
                }
            }

            StringBuilder builder = new StringBuilder();
            for (String s : groupSplit) {
                builder.append(s).append(',');
            }

            // Drops the trailing comma left by the loop, giving "C0001:1,C0002:1".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String updatedGroupString = builder.toString();
            if (!ConsentUtils.isInvalidValue(updatedGroupString)) {
                groupsValue = URLEncoder.encode(updatedGroupString, "UTF-8");
            } else {
                groupsValue = null;
                OTLogger.e("OCParserUpdate", "getting updated group empty");
            }

            // String.replace swaps every occurrence of the original encoded groups text in the
            // whole cookie string.
            return groupsValue == null ? null : cookieString.replace(encodedGroups, groupsValue);
        }
        return null;
    }

}
