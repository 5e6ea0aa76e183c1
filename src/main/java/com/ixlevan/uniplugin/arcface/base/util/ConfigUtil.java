package com.ixlevan.uniplugin.arcface.base.util;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;

/**
 * 保存引擎配置（视频人脸检测角度）
 */
public class ConfigUtil {
    private static final String APP_NAME = "ArcFaceConfig";
    private static final String TRACKED_FACE_ORIENT = "ftOrient";

    public static void setFtOrient(Context context, DetectFaceOrientPriority ftOrient) {
        context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
                .putString(TRACKED_FACE_ORIENT, ftOrient.name())
                .apply();
    }

    public static DetectFaceOrientPriority getFtOrient(Context context) {
        return DetectFaceOrientPriority.valueOf(context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
                .getString(TRACKED_FACE_ORIENT, DetectFaceOrientPriority.ASF_OP_0_ONLY.name()));
    }
}
