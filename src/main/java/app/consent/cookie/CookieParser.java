package app.consent.cookie;

import android.text.TextUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.common.text.LogText;

/**
 * Turns the groups value of a consent cookie string into a JSON object that maps each group id to
 * its numeric status.
 */
public class CookieParser {
    public final String cookieString;

    public CookieParser(String cookieString) {
        this.cookieString = cookieString;
        OTLogger.i("OCParser", LogText.start("optanonCookieString = ").append(this.cookieString).toString());
    }

    /**
     * An invalid cookie yields an empty ConsentGroups. groupsJson is set only when a groups value
     * decodes to something. Example: "groups=C1%3A1%2CC2%3A0" gives {"C1":1,"C2":0}.
     */
    public ConsentGroups parse() throws UnsupportedEncodingException, JSONException {
        ConsentGroups groups = new ConsentGroups();

        if (ConsentUtils.isInvalidValue(cookieString)) return groups;

        String[] keyValues = cookieString.split("&");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i++) {
            String[] kv = keyValues[i].split("=");
            if (kv.length == 2) {
                map.put(kv[0], kv[1]);
            } else {
                OTLogger.i("OCParser", LogText.start("Wrong keyValue map: ").append(keyValues[i]).toString());
            }
        }

        parseGroups(cookieString, groups, map, 1);
        return groups;
    }

    public final void parseGroups(String optanonCookieString, ConsentGroups groups, Map<String, String> map, int updateType) throws UnsupportedEncodingException, JSONException {
        // This matches "groups" anywhere in the string, not only as a key.
        if (optanonCookieString.contains("groups")) {
            String encodedGroups = map.get("groups");
            String decodedGroups = null;
            if (!ConsentUtils.isInvalidValue(encodedGroups)) {
                decodedGroups = URLDecoder.decode(encodedGroups, "UTF-8");
            } else {
                OTLogger.w("OCParser", "getting group empty, updateType = " + updateType);

                // only the first pass retries; the retry runs with updateType 2
                if (updateType == 1) {
                    OTLogger.d("OCParser", "trying to get group with other parse approach.");

                    String[] keyValues = optanonCookieString.split("&");

                    for (int i = 0; i < keyValues.length; i++) {
                        String[] kv = keyValues[i].split("=");
                        if (kv.length == 2) {
                            map.put(kv[0], kv[1]);
                        } else if (kv.length > 2 && ("groups").equalsIgnoreCase(kv[0])) {
                            String groupsValue = kv[1];
                            if (!ConsentUtils.isInvalidValue(groupsValue)) {
                                String[] parts = groupsValue.split(",");
                                if (parts.length > 1) {
                                    groupsValue = parts[0];
                                    if (!ConsentUtils.isInvalidValue(groupsValue)) {
                                        if (groupsValue.contains("\\\"")) {
                                            groupsValue = groupsValue.replace("\\\"", "");
                                        }
                                        if (groupsValue.contains("\"")) {
                                            groupsValue = groupsValue.replace("\"", "");
                                        }
                                        if (groupsValue.contains("\\")) {
                                            groupsValue = groupsValue.replace("\\", "");
                                        }
                                        map.put(kv[0], groupsValue);
                                        OTLogger.d("OCParser", "parsed, group status : " + groupsValue);
                                    }
                                }
                            }
                        } else {
                            OTLogger.i("OCParser", LogText.start("Wrong keyValue map: ").append(keyValues[i]).toString());
                        }
                    }

                    // parse again with the re-read map
                    parseGroups(optanonCookieString, groups, map, 2);

                    return;
                }
            }

            if (decodedGroups == null || TextUtils.isEmpty(decodedGroups)) return;
            OTLogger.d("OCParser", "Group key value : " + decodedGroups);
            JSONObject groupJSON = new JSONObject();

            String[] groupSplit = decodedGroups.split(",");
            for (int i = 0; i < groupSplit.length; i++) {
                String[] split = groupSplit[i].split(":");
                if (split.length == 2) {
                    // A non-numeric status throws NumberFormatException, which is unchecked and
                    // not declared.
                    groupJSON.put(split[0], Integer.parseInt(split[1]));
                } else {
                    OTLogger.i("OCParser", LogText.start("Group Wrong keyValue map: ").append(groupSplit[i]).toString());
                }
            }
            groups.groupsJson = groupJSON.toString();
        }
    }
}
