package com.free.allconnect.event;

/**
 * Posted when a server list load has pinged every server.
 */
public class PingFinishedEvent {
}
