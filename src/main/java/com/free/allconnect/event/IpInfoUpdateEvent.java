package com.free.allconnect.event;

/**
 * Posted when the IP info of this device has been fetched.
 */
public class IpInfoUpdateEvent {
}
