package com.free.ads.event;

/**
 * Stand-in for the ad service's event: posted on EventBus when the app's screens should close.
 */
public class AdEvent {
}
