// Stands in for com.brightcove.player.event.EventListener (Brightcove Player SDK).
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
