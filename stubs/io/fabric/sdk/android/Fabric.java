package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, the crash reporting service's set-up; it reports nothing.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), nothing is sent");
    }
}
