/*
 * Holds one app-wide switch, canTracker, which starts on and can be changed at runtime.
 */
package com.free.base;

public class BaseConfig {

    public static boolean canTracker = true;
}
