package com.ixlevan.uniplugin.arcface.base.utils;

import java.io.File;

/**
 * 文件辅助类
 */
public class FileUtils {
    /**
     * 删除文件，或文件夹及其中所有内容
     *
     * @param file 文件或文件夹
     */
    public static void delAllFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delAllFile(child);
            }
        }
        file.delete();
    }
}
