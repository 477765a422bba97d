package com.free.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

public abstract class BaseApplication extends Application {

    public abstract void finishAllActivity();

    /**
     * The name of the process this code runs in, or an empty string when it is not listed.
     */
    public static String getCurProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }
}
