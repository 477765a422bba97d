package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (crash reporting service, which can't be reached here).
 */
public abstract class Kit {
}
