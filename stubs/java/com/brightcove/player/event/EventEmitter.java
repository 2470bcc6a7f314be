// Stands in for com.brightcove.player.event.EventEmitter (Brightcove Player SDK): hands each emitted event to the
// listeners registered for its type.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventEmitter {
    private final List<String> types = new ArrayList<>();
    private final List<EventListener> listeners = new ArrayList<>();

    public void on(String type, EventListener listener) {
        types.add(type);
        listeners.add(listener);
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event();
        event.properties.putAll(properties);
        for (int i = 0; i < listeners.size(); i++) {
            if (types.get(i).equals(type)) listeners.get(i).processEvent(event);
        }
    }
}
