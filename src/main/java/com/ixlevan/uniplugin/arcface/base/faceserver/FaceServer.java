package com.ixlevan.uniplugin.arcface.base.faceserver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;

/**
 * 人脸图像处理：头像区域与头像图片
 */
public class FaceServer {
    private static FaceServer faceServer = null;

    public static synchronized FaceServer getInstance() {
        if (faceServer == null) {
            faceServer = new FaceServer();
        }
        return faceServer;
    }

    /**
     * 将人脸框向外扩大半个边长，并保持在图像内
     *
     * @param width    图像宽
     * @param height   图像高
     * @param faceRect 人脸框
     * @return 头像区域，人脸框为空时返回空值
     */
    public static Rect getBestRect(int width, int height, Rect faceRect) {
        if (faceRect == null) {
            return null;
        }
        int padding = Math.max(faceRect.width(), faceRect.height()) / 2;
        return new Rect(Math.max(0, faceRect.left - padding), Math.max(0, faceRect.top - padding),
                Math.min(width, faceRect.right + padding), Math.min(height, faceRect.bottom + padding));
    }

    /**
     * 截取图像数据中的头像，并按人脸角度转正
     *
     * @return 头像图片，无法转换时返回空值
     */
    public static Bitmap getHeadImage(byte[] data, int srcWidth, int srcHeight, int orient, Rect rect, ArcSoftImageFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        if (ArcSoftImageUtil.imageDataToBitmap(data, bitmap, format) != ErrorInfo.MOK) {
            return null;
        }
        int width = rect.width();
        int height = rect.height();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, rect.left, rect.top, width, height);
        // 每次逆时针转 90 度，直到人脸转正
        for (int turn = 0; turn < orient / 90 % 4; turn++) {
            int[] turned = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[(width - 1 - x) * height + y] = pixels[y * width + x];
                }
            }
            pixels = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
