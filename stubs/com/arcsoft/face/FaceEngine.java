// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
// Every answer is computed from the image bytes it is given, by these plain rules:
// - detectFaces: the background is the mean luminance of the border pixels; a pixel belongs to a face
//   when its luminance differs from that by more than FACE_MARGIN. Faces are runs of columns holding
//   such pixels, each rect spanning its columns and the rows its pixels reach; runs narrower or lower
//   than MIN_FACE_SIZE are ignored; at most init's face count; the orient follows init's priority.
// - extractFaceFeature: the rect's luminance averaged into a GRID x GRID grid, zero-mean and unit
//   length; compareFaceFeature: the cosine of two such grids.
// - process, one entry per face: age 10 + a quarter of the face pixels' mean luminance; gender MALE
//   when the rect is wider than tall, else FEMALE; yaw and pitch from where the face pixels' centroid
//   lies in the rect (-90 at the left or top edge, 90 at the other); roll 0.
// - Licence: activeOnline stands for the licence server and always refuses; init fails while the
//   engine is not activated.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.enums.RuntimeABI;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_NV21 = 1;
    public static final int CP_PAF_BGR24 = 2;

    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACERECOGNITION = 1 << 1;
    public static final int ASF_AGE = 1 << 2;
    public static final int ASF_GENDER = 1 << 3;
    public static final int ASF_FACE3DANGLE = 1 << 4;

    /** Face orients: how far, in degrees clockwise, the face is turned in the image. */
    public static final int ASF_OC_0 = 0;
    public static final int ASF_OC_90 = 90;
    public static final int ASF_OC_180 = 180;
    public static final int ASF_OC_270 = 270;

    static final int FACE_MARGIN = 40;
    static final int MIN_FACE_SIZE = 8;
    static final int GRID = 8;

    /** Set only by a licence server that grants; this one never does. */
    private static boolean activated;

    private boolean initialized;
    private int orient;
    private int maxFaceNum;
    private final List<AgeInfo> ages = new ArrayList<>();
    private final List<GenderInfo> genders = new ArrayList<>();
    private final List<Face3DAngle> angles = new ArrayList<>();

    public static RuntimeABI getRuntimeABI() {
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("aarch64") || arch.equals("arm64")) return RuntimeABI.ANDROID_RUNTIME_ABI_ARM64;
        if (arch.startsWith("arm")) return RuntimeABI.ANDROID_RUNTIME_ABI_ARM32;
        return RuntimeABI.ANDROID_RUNTIME_ABI_UNKNOWN;
    }

    /** The licence server: it refuses every appid and sdkkey. */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    /**
     * This stub uses only the priority and maxFaceNum and ignores context, detectMode, scale and
     * combinedMask. ArcSoft's engine loads only the functions named in combinedMask and rejects a
     * process mask outside them.
     */
    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority,
                    int scale, int maxFaceNum, int combinedMask) {
        if (!activated) return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
        switch (orientPriority) {
            case ASF_OP_90_ONLY: orient = ASF_OC_90; break;
            case ASF_OP_180_ONLY: orient = ASF_OC_180; break;
            case ASF_OP_270_ONLY: orient = ASF_OC_270; break;
            // ASF_OP_ALL_OUT also lands here, so in this stub every face gets orient 0. ArcSoft's
            // engine reports each face's detected orient under that priority.
            default: orient = ASF_OC_0; break;
        }
        this.maxFaceNum = maxFaceNum;
        initialized = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        initialized = false;
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!initialized) return ErrorInfo.MERR_BAD_STATE;
        int[] lum = luminance(data, width, height, format);
        if (lum == null) return ErrorInfo.MERR_INVALID_PARAM;
        boolean[] face = faceMask(lum, width, height);
        faceInfoList.clear();
        int left = -1, top = height, bottom = -1;
        for (int x = 0; x <= width; x++) {
            int columnTop = -1, columnBottom = -1;
            for (int y = 0; x < width && y < height; y++) {
                if (face[y * width + x]) {
                    if (columnTop < 0) columnTop = y;
                    columnBottom = y;
                }
            }
            if (columnTop >= 0) {
                if (left < 0) left = x;
                top = Math.min(top, columnTop);
                bottom = Math.max(bottom, columnBottom);
            } else if (left >= 0) {
                if (x - left >= MIN_FACE_SIZE && bottom + 1 - top >= MIN_FACE_SIZE && faceInfoList.size() < maxFaceNum) {
                    faceInfoList.add(new FaceInfo(new Rect(left, top, x, bottom + 1), orient));
                }
                left = -1;
                top = height;
                bottom = -1;
            }
        }
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (!initialized) return ErrorInfo.MERR_BAD_STATE;
        int[] lum = luminance(data, width, height, format);
        if (lum == null || faceInfo == null || feature == null) return ErrorInfo.MERR_INVALID_PARAM;
        Rect r = faceInfo.getRect();
        float[] grid = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int cell = (y - r.top) * GRID / r.height() * GRID + (x - r.left) * GRID / r.width();
                grid[cell] += lum[y * width + x];
                counts[cell]++;
            }
        }
        float mean = 0;
        for (int i = 0; i < grid.length; i++) {
            grid[i] /= Math.max(counts[i], 1);
            mean += grid[i] / grid.length;
        }
        float norm = 0;
        for (int i = 0; i < grid.length; i++) {
            grid[i] -= mean;
            norm += grid[i] * grid[i];
        }
        norm = (float) Math.sqrt(norm);
        ByteBuffer buffer = ByteBuffer.allocate(4 * grid.length);
        for (float v : grid) buffer.putFloat(norm > 0 ? v / norm : 0);
        feature.featureData = buffer.array();
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (!initialized) return ErrorInfo.MERR_BAD_STATE;
        if (feature1 == null || feature2 == null || feature1.featureData == null || feature2.featureData == null
                || feature1.featureData.length != feature2.featureData.length || faceSimilar == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        FloatBuffer a = ByteBuffer.wrap(feature1.featureData).asFloatBuffer();
        FloatBuffer b = ByteBuffer.wrap(feature2.featureData).asFloatBuffer();
        float cosine = 0;
        while (a.hasRemaining()) cosine += a.get() * b.get();
        // This stub's score is a cosine and can fall as low as -1, while ArcSoft's similarity
        // score lies between 0 and 1.
        faceSimilar.score = cosine;
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        if (!initialized) return ErrorInfo.MERR_BAD_STATE;
        int[] lum = luminance(data, width, height, format);
        if (lum == null || faceInfoList == null) return ErrorInfo.MERR_INVALID_PARAM;
        boolean[] face = faceMask(lum, width, height);
        ages.clear();
        genders.clear();
        angles.clear();
        for (FaceInfo faceInfo : faceInfoList) {
            Rect r = faceInfo.getRect();
            long sum = 0, sumX = 0, sumY = 0;
            int n = 0;
            for (int y = r.top; y < r.bottom; y++) {
                for (int x = r.left; x < r.right; x++) {
                    if (face[y * width + x]) {
                        sum += lum[y * width + x];
                        sumX += x;
                        sumY += y;
                        n++;
                    }
                }
            }
            n = Math.max(n, 1);
            if ((combinedMask & ASF_AGE) != 0) ages.add(new AgeInfo(10 + (int) (sum / n) / 4));
            if ((combinedMask & ASF_GENDER) != 0) {
                genders.add(new GenderInfo(r.width() > r.height() ? GenderInfo.MALE : GenderInfo.FEMALE));
            }
            if ((combinedMask & ASF_FACE3DANGLE) != 0) {
                float yaw = 180f * ((float) sumX / n + 0.5f - r.left) / r.width() - 90;
                float pitch = 180f * ((float) sumY / n + 0.5f - r.top) / r.height() - 90;
                angles.add(new Face3DAngle(yaw, 0, pitch, 0));
            }
        }
        return ErrorInfo.MOK;
    }

    public int getAge(List<AgeInfo> ageInfoList) {
        return copyResults(ages, ageInfoList);
    }

    public int getGender(List<GenderInfo> genderInfoList) {
        return copyResults(genders, genderInfoList);
    }

    public int getFace3DAngle(List<Face3DAngle> face3DAngleList) {
        return copyResults(angles, face3DAngleList);
    }

    private <T> int copyResults(List<T> results, List<T> out) {
        if (!initialized) return ErrorInfo.MERR_BAD_STATE;
        out.clear();
        out.addAll(results);
        return ErrorInfo.MOK;
    }

    /** Each pixel's luminance, or null when the format is another or the buffer too small. */
    private static int[] luminance(byte[] data, int width, int height, int format) {
        if (data == null || width <= 0 || height <= 0) return null;
        int n = width * height;
        int[] lum = new int[n];
        if (format == CP_PAF_NV21 && data.length >= n * 3 / 2) {
            for (int i = 0; i < n; i++) lum[i] = data[i] & 0xff;
        } else if (format == CP_PAF_BGR24 && data.length >= n * 3) {
            for (int i = 0; i < n; i++) {
                lum[i] = (114 * (data[3 * i] & 0xff) + 587 * (data[3 * i + 1] & 0xff) + 299 * (data[3 * i + 2] & 0xff)) / 1000;
            }
        } else {
            return null;
        }
        return lum;
    }

    private static boolean[] faceMask(int[] lum, int width, int height) {
        long sum = 0;
        for (int x = 0; x < width; x++) sum += lum[x] + lum[(height - 1) * width + x];
        for (int y = 0; y < height; y++) sum += lum[y * width] + lum[y * width + width - 1];
        int background = (int) (sum / (2L * (width + height)));
        boolean[] face = new boolean[lum.length];
        for (int i = 0; i < lum.length; i++) face[i] = Math.abs(lum[i] - background) > FACE_MARGIN;
        return face;
    }
}
