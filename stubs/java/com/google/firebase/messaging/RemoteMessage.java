// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's id and data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    private RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() { return messageId; }

    public Map<String, String> getData() { return data; }

    @Override
    public String toString() { return "RemoteMessage " + messageId + " " + data; }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        /**
         * The recipient is dropped, while the real builder keeps it for getTo.
         */
        public Builder(String to) {
        }

        public Builder setMessageId(String id) {
            messageId = id;
            return this;
        }

        public Builder setData(Map<String, String> map) {
            data.clear();
            data.putAll(map);
            return this;
        }

        public RemoteMessage build() { return new RemoteMessage(messageId, new HashMap<>(data)); }
    }
}
