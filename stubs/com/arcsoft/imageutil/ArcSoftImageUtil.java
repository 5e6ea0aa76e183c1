// Stand-in for the ArcSoft face SDK's image util (native libraries for phones only); no registry serves it.
package com.arcsoft.imageutil;

import android.graphics.Bitmap;

import com.arcsoft.face.ErrorInfo;

public class ArcSoftImageUtil {

    /** The bitmap with its width cut to a multiple of 4 and its height to a multiple of 2. */
    public static Bitmap getAlignedBitmap(Bitmap bitmap, boolean crop) {
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    public static byte[] createImageData(int width, int height, ArcSoftImageFormat format) {
        return new byte[format == ArcSoftImageFormat.NV21 ? width * height * 3 / 2 : width * height * 3];
    }

    /** The bitmap's pixels into data as BGR24. */
    public static int bitmapToImageData(Bitmap bitmap, byte[] data, ArcSoftImageFormat format) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // This stub writes only BGR24 and answers MERR_INVALID_PARAM for NV21, which ArcSoft's
        // util also fills.
        if (format != ArcSoftImageFormat.BGR24 || data == null || data.length < width * height * 3) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            data[3 * i] = (byte) pixels[i];
            data[3 * i + 1] = (byte) (pixels[i] >> 8);
            data[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return ErrorInfo.MOK;
    }

    /** NV21 data into the pixels of a mutable bitmap of the data's size. */
    public static int imageDataToBitmap(byte[] data, Bitmap bitmap, ArcSoftImageFormat format) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // This stub reads only NV21 and answers MERR_INVALID_PARAM for BGR24, which ArcSoft's util
        // also converts.
        if (format != ArcSoftImageFormat.NV21 || data == null || data.length < width * height * 3 / 2) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                pixels[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return ErrorInfo.MOK;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
