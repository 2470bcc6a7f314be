// Stands in for com.brightcove.player.event.Event (Brightcove Player SDK): an event's properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public final Map<String, Object> properties = new HashMap<>();
}
