package com.free.base.guide;

import com.blankj.utilcode.util.SPUtils;

/**
 * Whether the guide (the privacy screen) is still due: it is until the user accepts it.
 */
public class GuideActivity {

    private static final String IS_SHOW_GUIDE = "is_show_guide";

    public static boolean isShowGuide() {
        return SPUtils.getInstance().getBoolean(IS_SHOW_GUIDE, true);
    }

    public static void setGuideAccepted() {
        SPUtils.getInstance().put(IS_SHOW_GUIDE, false);
    }
}
