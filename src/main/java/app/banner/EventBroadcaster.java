/*
 * Derives a status for each SDK event from stored consent data and broadcasts only the statuses
 * that differ from the last stored set. createEvents fills the shared eventStatuses map from the
 * saved domain groups and consent groups. sendEvents then saves that map and calls
 * sendChangedEvents to compare it with the previous copy. Each broadcast uses the event name as
 * its action and is limited to the app's own package.
 */
package app.banner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.consent.cookie.ConsentUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBroadcaster {

    /**
     * Keys are event names wrapped in double quotes, and values are the group's consent status or
     * -1. createEvents only adds or overwrites entries, so keys from earlier calls stay in the
     * map.
     */
    public Map<String,Integer> eventStatuses = new HashMap<>();
    public Context context;

    public EventBroadcaster(Context context){
        this.context = context;
    }

    public void createEvents(){
        OTLogger.i("SendEventBroadcast", "Create event called");
        if(context != null){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String domainGroupsArray = sharedPreferences.getString("domainGroupsArray",null);
            String optanonCookieConsentGroups = sharedPreferences.getString("optanonCookieConsentGroups",null);

            // Both stored strings are needed; if either is missing the map is left untouched.
            if(domainGroupsArray == null || optanonCookieConsentGroups == null){
                OTLogger.i("SendEventBroadcast", "Not able to create Events, data is not complete");
                OTLogger.i("SendEventBroadcast", "domainData = "+ domainGroupsArray);
                OTLogger.i("SendEventBroadcast", " optanonCookie = "+ optanonCookieConsentGroups);
                return;
            }

            OTLogger.i("SendEventBroadcast", "Creating event");
            JSONArray domainGroupArray;
            JSONObject cookieConsentGroups,domainGroup,cookie;
            try {
                // Both texts are lowercased before parsing, so keys match as customgroupid,
                // cookies and sdkid, and event names end up lowercase. For example, a group
                // {"CustomGroupId":"C0002","Cookies":[{"SdkId":"Abc"}]} with consent {"C0002":1}
                // yields the quoted key "abc" mapped to 1.
                domainGroupArray = new JSONArray(domainGroupsArray.toLowerCase());
                cookieConsentGroups = new JSONObject(optanonCookieConsentGroups.toLowerCase());

                for (int i = 0;i < domainGroupArray.length();i++){
                    domainGroup = domainGroupArray.getJSONObject(i);
                    // Groups lacking either field are skipped, and cookies without sdkid add
                    // nothing.
                    if(domainGroup.has("customgroupid") && domainGroup.has("cookies")){
                        String customGroupId = domainGroup.getString("customgroupid");
                        int eventStatus = -1;// -1 when the group has no consent entry
                        if(cookieConsentGroups.has(customGroupId)){
                           eventStatus = cookieConsentGroups.getInt(customGroupId);
                        }
                        JSONArray cookies = domainGroup.getJSONArray("cookies");
                        for(int j = 0;j < cookies.length();j++){// get event names
                            cookie = cookies.getJSONObject(j);
                            if(cookie.has("sdkid")){
                                String eventName = cookie.getString("sdkid");
                                // An sdkid listed under several groups keeps the status of the
                                // last group processed.
                                eventStatuses.put(quoteEventName(eventName), eventStatus);
                                OTLogger.i("SendEventBroadcast", "EventName = "+eventName+"  Event value = "+eventStatus);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error stops the loops, but entries already put stay in the map.
                OTLogger.i("SendEventBroadcast", "error in json parsing for domainData = "+domainGroupsArray);
            }
        }
    }

    public String quoteEventName(String eventName){
       // Replacing the whole string with itself in quotes wraps the name in double quotes, so abc
       // becomes "abc". The quotes let HashMap.toString output such as {"abc"=1} be parsed again
       // by org.json, which accepts = between a key and its value.
       return eventName.replace(eventName,"\""+eventName+"\"");
    }

    public final void sendChangedEvents(Map<String,Integer> eventStatuses, String oldData) throws JSONException {
        JSONObject oldEventStatus;
        for (Map.Entry<String, Integer> entry : eventStatuses.entrySet()) {
            String eventName = entry.getKey();
            int eventStatus = entry.getValue();
            // An event counts as changed unless the old data holds the same name with an equal int
            // value. When there is no old data, every entry is broadcast.
            boolean isEventStatusChanged = true;

            if (!ConsentUtils.isInvalidValue(oldData)) {//check if old data present
                // The old text is parsed again for each entry. A parse error or a non-integer old
                // value throws out of the loop, so later events are left unsent.
                oldEventStatus = new JSONObject(oldData);
                // Every key carries the quotes added by quoteEventName, so dropping the first and
                // last characters recovers the plain name.
                String unquotedName = eventName.substring(1, eventName.length() - 1);//remove quotes from event name
                if (oldEventStatus.has(unquotedName)) {//Check if current event exist in old data
                    int oldEventStatusValue = oldEventStatus.getInt(unquotedName);
                    if (oldEventStatusValue == eventStatus) {
                        isEventStatusChanged = false;
                    }
                }
            }

            if (isEventStatusChanged) {
                eventName = eventName.substring(1, eventName.length() - 1);//remove quotes from event name
                OTLogger.i("SendEventBroadcast", "Sending " + eventName + " event broadcast, value = " + eventStatus);
                Intent intent = new Intent(eventName);
                intent.putExtra("eventStatus", eventStatus);
                // Setting the package keeps the broadcast inside the app's own package.
                intent.setPackage(context.getApplicationContext().getPackageName());
                context.sendBroadcast(intent);
            } else {
                OTLogger.i("SendEventBroadcast", "Event status not changed for = " + entry.getKey());
            }

        }
    }

    public void sendEvents(boolean sendUserInteractionEvent){
        // An empty map sends nothing, not even the interaction broadcast.
        if(eventStatuses.size() > 0){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The previous copy is read before the new one is written, because the comparison
            // needs the old values.
            String oldEventStatuses = sharedPreferences.getString("sdkEventsWithStatus",null);
            String newEventStatuses = eventStatuses.toString();

            if(!ConsentUtils.isInvalidValue(newEventStatuses)){// store new data in SP
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sdkEventsWithStatus",newEventStatuses);
                OTLogger.i("EventStatus",newEventStatuses);
                editor.apply();
            }

            try {
                sendChangedEvents(eventStatuses,oldEventStatuses);

                // The interaction broadcast follows the per-event broadcasts and is skipped if
                // comparing them threw.
                if(sendUserInteractionEvent){
                    OTLogger.i("SendEventBroadcast", "Sending broadcast for User Interaction event");
                    Intent intent = new Intent("OTSDKInteractedWith");
                    intent.setPackage(context.getApplicationContext().getPackageName());
                    context.sendBroadcast(intent);
                }

            } catch (JSONException e) {
                OTLogger.i("SendEventBroadcast", "error in json parsing for old data = "+oldEventStatuses);
            }
        }
    }
}
