package com.free.base.util;

import com.blankj.utilcode.util.ResourceUtils;

public class AssetUtils {

    /**
     * The text of an asset, or an empty string when it can't be read.
     */
    public static String readAsset(String name) {
        return ResourceUtils.readAssets2String(name);
    }
}
