// Stands in for com.brightcove.player.event.EventType (Brightcove Player SDK): the event names the player emits.
package com.brightcove.player.event;

public class EventType {
    public static final String PLAY = "play";
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
}
