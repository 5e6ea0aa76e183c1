package com.ixlevan.uniplugin.arcface.base.utils;

import android.content.Context;

/**
 * 单位换算辅助类
 */
public class UnitUtils {
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
