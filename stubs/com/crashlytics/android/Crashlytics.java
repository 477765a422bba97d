package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (crash reporting service); it collects nothing.
 */
public class Crashlytics extends Kit {
}
