/*
 * Static image helpers. They load a Bitmap from a local path or an http(s) URL, show a path in an
 * ImageView, convert between Bitmap and Base64, turn raw NV21 frames into a Bitmap by way of JPEG,
 * and save a Bitmap to disk. getBitmap and setImage share the same prefix test to decide between a
 * remote and a local source. Most failures are printed and end in a null result or no action, not
 * an exception.
 */
package com.ixlevan.uniplugin.arcface.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片处理辅助类
 */
public class ImageUtil {
    /**
     * 通过路径或URL获取图片
     *
     * @param path 图片路径或URL
     * @return 对应的bitmap
     */
    public static Bitmap getBitmap(String path) {
        // A null path gives null. Any string starting with http, including https, is fetched over
        // the network; everything else is decoded as a file path.
        if (path != null) {
            if (path.startsWith("http")) {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(path);
                    URLConnection conn = url.openConnection();
                    int length = conn.getContentLength();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // 未知长度时使用默认缓冲区大小
                    BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
                    // decodeStream yields null when the bytes are not a decodable image, so
                    // callers get null for both bad data and network errors.
                    bitmap = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            } else {
                return BitmapFactory.decodeFile(path);
            }
        }
        return null;
    }

    /**
     * 将ImageView上设置图片路径或URL
     *
     * @param imageView 需要显示图片的组件
     * @param path      图片路径或URL
     */
    public static void setImage(ImageView imageView, String path) {
        if (imageView != null && path != null) {
            if (path.startsWith("http")) {
                // Glide loads asynchronously, so the image appears after this method returns;
                // local paths are set at once through a file URI.
                Glide.with(imageView.getContext()).load(path).into(imageView);
            } else {
                imageView.setImageURI(Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * 通过Base64字符串获取图片
     *
     * @param base64 base64字符串
     * @return 对应的bitmap
     */
    public static Bitmap base64ToBitmap(String base64) {

        try {
            // Malformed Base64 or undecodable image bytes end in the catch below, and the method
            // returns null.
            byte[] imageByteArray = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将bitmap转为base64数据
     *
     * @param bitmap 需要转换的bitmap
     * @return 对应的base64数据
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Unlike saveFile, there is no null check, so a null bitmap throws. PNG is lossless, so
        // the quality value 100 has no effect. Base64.DEFAULT inserts line breaks in the output.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //将bitmap转字节数组
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * nv21转Bitmap
     *
     * @param nv21   数据
     * @param width  宽
     * @param height 高
     * @return 图片
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        Bitmap bitmap = null;
        try {
            // nv21 must hold width*height*3/2 bytes, e.g. 460800 for 640x480. Passing null strides
            // uses the default row strides. The frame is JPEG-compressed at quality 80 and decoded
            // again, so the result is lossy.
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 80, stream);
            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 保存bitmap至指定路径
     *
     * @param bitmap   需要保存的图片
     * @param fileName 保存的路径
     */
    public static void saveFile(Bitmap bitmap, String fileName) {
        // A null bitmap makes this a no-op; no file is created.
        if (bitmap == null) {
            return;
        }
        try {
            File file = new File(fileName);
            // deleteOnExit only schedules removal for when the VM terminates; it does not remove
            // an existing file now, and FileOutputStream overwrites that file anyway.
            file.deleteOnExit();
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The format is chosen by a case-insensitive png suffix; every other name, e.g.
                // a.webp, receives JPEG bytes at quality 100.
                if (fileName.toLowerCase().endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
