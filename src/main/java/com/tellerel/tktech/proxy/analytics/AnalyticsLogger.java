/*
 * Forwards named events to one Facebook app-events logger, created once from the application
 * context, and skips null or empty names.
 */
package com.tellerel.tktech.proxy.analytics;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.facebook.appevents.AppEventsLogger;

public class AnalyticsLogger {

    public static AppEventsLogger eventLogger = AppEventsLogger.newLogger(Utils.getApp());

    public static void logEvent(String paramTitle) {
        if (!TextUtils.isEmpty(paramTitle)) {
            eventLogger.logEvent(paramTitle);
        }
    }
}
