/*
 * Static helpers around a caller-supplied ArcSoft FaceEngine; they keep no state of their own. A
 * Bitmap is aligned, copied into a BGR24 byte buffer and run through face detection. From there
 * the first face's feature can be extracted, two features can be scored against each other, or
 * every face's rectangle, age, gender and 3D angle can be packed into a map inside BitMapFaceData.
 * The NV21 overloads do no detection: they hand a frame and a crop rectangle to
 * FaceServer.getHeadImage.
 */
package com.ixlevan.uniplugin.arcface.base.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.face.AgeInfo;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.Face3DAngle;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.GenderInfo;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;
import com.ixlevan.uniplugin.arcface.base.entity.BitMapFaceData;
import com.ixlevan.uniplugin.arcface.base.faceserver.FaceServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人脸识别SDK 常用方法类
 */
public class ArcFaceUtils {
    /**
     * 输入一张图片，根据FaceEngine 提取人脸数据并转为 FaceFeature 返回
     * @param image 需要识别的图片
     * @param faceEngine 引擎
     * @return 输入图片的人脸特征信息
     */
    public static FaceFeature bitMap2FaceFeature(Bitmap image, FaceEngine faceEngine){
        // 将图片进行标准化处理
        image = ArcSoftImageUtil.getAlignedBitmap(image, true);
        // 获取图标标准化处理后的宽高
        int width = image.getWidth();
        // The size is read after alignment, so the buffer, detection and extraction all use the
        // aligned dimensions rather than the original bitmap's.
        int height = image.getHeight();
        // 创建用于存储图片byte数组变量
        byte[] bgr24 = ArcSoftImageUtil.createImageData(image.getWidth(), image.getHeight(),
                ArcSoftImageFormat.BGR24);
        // 将图片对象转换为byte数组
        int transformCode = ArcSoftImageUtil.bitmapToImageData(image, bgr24,
                ArcSoftImageFormat.BGR24);
        // 判断是否转换成功
        if (transformCode != 0) {
            // Every failure here collapses to null with no code; getFaceData is the variant that
            // reports which step failed and its code.
            return null;
        }
        // 创建用于存储人脸数据结果集的变量
        List<FaceInfo> ftFaceList = new ArrayList<>();
        // 进行人脸数据检测，并保存在变量 ftFaceList 中
        int detectCode = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, ftFaceList);
        // 判断是否检测到人脸数据
        if (detectCode != ErrorInfo.MOK || ftFaceList.size() == 0) {
            // An empty result counts as failure, which keeps get(0) below from throwing. When
            // several faces are found, only the first one in the list is used for the feature.
            return null;
        }
        // 创建人脸特征数据数据对象
        FaceFeature bitmapFaceFeature = new FaceFeature();
        // 将人脸数据转换成人脸特征数据
        int frCode = faceEngine.extractFaceFeature(bgr24, width, height,
                FaceEngine.CP_PAF_BGR24, ftFaceList.get(0), bitmapFaceFeature);
        // 判断是否转换成功
        if (frCode != ErrorInfo.MOK) {
            return null;
        }
        // 转换成功后返回人脸特征数据
        return bitmapFaceFeature;
    }

    /**
     * 比较 两组人脸数据的相似度分数，分值为负时返回0
     * @param originalFaceFeature 第一组人脸特征数据
     * @param currentFaceFeature 第二组人脸特征数据
     * @param faceEngine 引擎
     * @return 相似度分数，任一参数为空时返回空值
     */
    public static Float compareFaceFeature(FaceFeature originalFaceFeature,FaceFeature currentFaceFeature,FaceEngine faceEngine) {
        // 判断数据是否为空，是弹回 空值
        if(faceEngine == null || originalFaceFeature == null|| currentFaceFeature ==null) {
            // Null means the inputs could not be compared, which is different from a score of 0.
            // Below, a negative score such as -0.2 is clamped to 0, so a non-null result is never
            // below zero.
            return null;
        }
        // 创建人脸比较相似度数据变量
        FaceSimilar faceSimilar=new FaceSimilar();
        // 执行比较操作
        faceEngine.compareFaceFeature(originalFaceFeature,currentFaceFeature,faceSimilar);
        // 判定结果集
        return (faceSimilar.getScore()>0) ? faceSimilar.getScore() : 0;
    }

    /**
     * nv21转Bitmap
     *
     * @param nv21   数据
     * @param width  宽
     * @param height 高
     * @param ftFace 人脸数据
     * @return 图片
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, FaceInfo ftFace) {
        // getBestRect receives the frame size and the face rectangle; a null result aborts with
        // null before any conversion.
        Rect rect = FaceServer.getBestRect(width, height, ftFace.getRect());
        if (rect == null) return null;
        // Clearing the low two bits rounds each edge down to a multiple of 4, e.g. 103 becomes
        // 100.
        rect.left &= ~3;//调整为4的倍数
        rect.top &= ~3;
        rect.right &= ~3;
        rect.bottom &= ~3;
        // All four edges are then overwritten, so the rectangle passed on is always the full
        // frame: 0, 0, width, height.
        rect.left = 0;
        rect.top = 0;
        rect.right = width;
        rect.bottom = height;
        return nv21ToBitmap(nv21, width, height, ftFace.getOrient(), rect);
    }

    /**
     * Does the actual crop and conversion through FaceServer.getHeadImage, with the format fixed
     * to NV21; orient is the face orientation value taken from FaceInfo.
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int srcWidth, int srcHeight, int orient, Rect ftRect) {
        FaceServer.getInstance();
        return FaceServer.getHeadImage(nv21, srcWidth, srcHeight, orient, ftRect, ArcSoftImageFormat.NV21);
    }

    /**
     * 获取图片的人脸数据
     * @param data 图片数据
     * @param faceEngine 引擎
     */
    public static BitMapFaceData getFaceData(Bitmap data, FaceEngine faceEngine){
        // Missing inputs give a failed result with code -1 instead of throwing.
        if (data==null||faceEngine==null){
            return new BitMapFaceData(false,-1,"Image is null or FaceEngine is null",null);
        }
        // 将图片进行标准化处理
        data = ArcSoftImageUtil.getAlignedBitmap(data, true);
        // 获取图标标准化处理后的宽高
        int width = data.getWidth();
        int height = data.getHeight();
        // 创建用于存储图片byte数组变量
        byte[] bgr24 = ArcSoftImageUtil.createImageData(data.getWidth(), data.getHeight(), ArcSoftImageFormat.BGR24);
        // 将图片对象转换为byte数组
        int transformCode = ArcSoftImageUtil.bitmapToImageData(data, bgr24, ArcSoftImageFormat.BGR24);
        // 判断是否转换成功
        if (transformCode != 0) {
            // The converter's own non-zero code is passed through, so the caller can tell a
            // conversion failure apart from a detection failure.
            return new BitMapFaceData(false,transformCode,"transform failed, code is "+transformCode,null);
        }
        // 创建用于存储人脸数据结果集的变量
        List<FaceInfo> faceInfoList = new ArrayList<>();
        // 进行人脸数据检测，并保存在变量 faceInfoList 中
        int code = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
        // A call that returns MOK but finds no faces also ends here, with code equal to MOK and
        // success false.
        if (code != ErrorInfo.MOK || faceInfoList.size() == 0) {
            return new BitMapFaceData(false,code,"DetectFaces Fail",null);
        }
        // 提取人脸信息,此处已经执行年龄,性别,三维角度检测
        code = faceEngine.process(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList,
                FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
        // 创建年龄检测集合
        List<AgeInfo> ageInfoList = new ArrayList<>();
        // 创建性别检测集合
        List<GenderInfo> genderInfoList = new ArrayList<>();
        // 创建三维角度检测集合
        List<Face3DAngle> face3DAngleList = new ArrayList<>();
        // 保存人脸年龄信息
        faceEngine.getAge(ageInfoList);
        // 保存人脸性别信息
        faceEngine.getGender(genderInfoList);
        // 保存三维角度信息
        faceEngine.getFace3DAngle(face3DAngleList);
        // 创建返回数据集合
        Map<String, Object> map = new HashMap<>();
        // 判读人脸检测的人脸数据集合是否有数据，有则执行后续操作
        if(faceInfoList.size()>0){
            // Each detected face becomes a map of its four rectangle edges plus its orient value,
            // kept in the engine's list order under the key faceRects.
            List<Map<String, Object>> faceList = new ArrayList<>();
            for (int i = 0; i < faceInfoList.size(); i++) {
                FaceInfo faceInfo = faceInfoList.get(i);
                Map<String, Object> preMap = new HashMap<>();
                preMap.put("left",faceInfo.getRect().left);
                preMap.put("top",faceInfo.getRect().top);
                preMap.put("right",faceInfo.getRect().right);
                preMap.put("bottom",faceInfo.getRect().bottom);
                preMap.put("orient",faceInfo.getOrient());
                faceList.add(preMap);
            }
            map.put("faceRects",faceList);
        }
        // 判读人脸年龄数据集合是否有数据，有则执行后续操作
        if(ageInfoList.size()>0){
            // Each list is stored only when the engine returned entries, so callers must handle a
            // missing ages, genders or 3DAngle key rather than an empty list.
            List<Integer> ages = new ArrayList<>();
            for (int i = 0; i < ageInfoList.size(); i++) {
                ages.add(ageInfoList.get(i).getAge());
            }
            map.put("ages",ages);
        }
        // 判读人脸性别数据集合是否有数据，有则执行后续操作
        if(genderInfoList.size()>0){
            List<Integer> genders = new ArrayList<>();
            for (int i = 0; i < genderInfoList.size(); i++) {
                genders.add(genderInfoList.get(i).getGender());
            }
            map.put("genders",genders);
        }
        // 判读人脸三维数据集合是否有数据，有则执行后续操作
        if(face3DAngleList.size()>0){
            // Each angle map carries yaw, roll, pitch and the engine's status value for that
            // angle.
            ArrayList<Map<String, Object>> angleList = new ArrayList<>();
            for (int i = 0; i < face3DAngleList.size(); i++) {
                Face3DAngle angle = face3DAngleList.get(i);
                Map<String, Object> preMap = new HashMap<>();
                preMap.put("yaw",angle.getYaw());
                preMap.put("roll",angle.getRoll());
                preMap.put("pitch",angle.getPitch());
                preMap.put("status",angle.getStatus());
                angleList.add(preMap);
            }
            map.put("3DAngle",angleList);
        }
        // code now holds the result of process, not of detectFaces, and it is returned even though
        // success is always true here.
        return new BitMapFaceData(true,code,"DetectFaces Suc",map);
    }
}
