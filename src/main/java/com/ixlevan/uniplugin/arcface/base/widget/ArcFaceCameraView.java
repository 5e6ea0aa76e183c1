package com.ixlevan.uniplugin.arcface.base.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectMode;
import com.ixlevan.uniplugin.arcface.base.util.ConfigUtil;
import com.ixlevan.uniplugin.arcface.base.utils.ArcFaceUtils;
import com.ixlevan.uniplugin.arcface.base.utils.ImageUtil;
import com.ixlevan.uniplugin.arcface.base.utils.UnitUtils;
import com.ixlevan.uniplugin.arcface.base.widget.entity.CompareEntity;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 相机预览与人脸识别视图：预览画面上覆盖 MaskView，每帧检测到人脸时回调识别结果与比对结果
 */
public class ArcFaceCameraView extends FrameLayout implements Camera.PreviewCallback {

    public interface ArcFaceCameraViewListener {
        void recognize(Map faceInfos, String imageBase64, FaceFeature faceFeature);

        void compareSuc(String imageBase64, FaceFeature faceFeature, CompareEntity targetCompareEntity);
    }

    public static final int ACTION_REQUEST_CAMERA_PERMISSION = 1;

    private final SurfaceView previewView;
    private final MaskView maskView;
    private Activity activity;
    private ArcFaceCameraViewListener listener;

    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    private FaceEngine faceEngine;
    private int faceEngineCode = -1;
    private boolean recognizing = false;
    private float threshold = 0.8f;
    private volatile boolean processing = false;
    private final List<CompareEntity> compareList = new CopyOnWriteArrayList<>();

    public ArcFaceCameraView(Context context) {
        super(context);
        previewView = new SurfaceView(context);
        maskView = new MaskView(context, null);
        maskView.setVisibility(View.GONE);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ArcFaceCameraViewListener listener) {
        this.listener = listener;
    }

    /**
     * 配置：camera（front/back）、anchor（dp，显示遮罩并留出该区域）、coverColor（遮罩颜色）
     */
    public void setConfig(JSONObject config) {
        if (config.containsKey("camera")) {
            cameraFacing = "back".equals(config.getString("camera"))
                    ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        JSONObject anchor = config.getJSONObject("anchor");
        if (anchor != null) {
            Context context = getContext();
            maskView.reDrawAnchorView(UnitUtils.dip2px(context, anchor.getFloatValue("left")),
                    UnitUtils.dip2px(context, anchor.getFloatValue("top")),
                    UnitUtils.dip2px(context, anchor.getFloatValue("right")),
                    UnitUtils.dip2px(context, anchor.getFloatValue("bottom")));
            maskView.setVisibility(View.VISIBLE);
        }
        String coverColor = config.getString("coverColor");
        if (coverColor != null) {
            maskView.setCoverColor(Color.parseColor(coverColor));
        }
    }

    public void start() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, ACTION_REQUEST_CAMERA_PERMISSION);
        } else {
            initCameraAndEngine();
        }
    }

    public void initCameraAndEngine() {
        initEngine();
        openCamera();
    }

    private void initEngine() {
        if (faceEngine == null || faceEngineCode != ErrorInfo.MOK) {
            faceEngine = new FaceEngine();
            faceEngineCode = faceEngine.init(getContext(), DetectMode.ASF_DETECT_MODE_VIDEO, ConfigUtil.getFtOrient(getContext()),
                    16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION | FaceEngine.ASF_AGE
                            | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                camera = Camera.open(i);
                break;
            }
        }
        if (camera == null) {
            return;
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        try {
            camera.setPreviewDisplay(previewView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (camera != null) {
            stop();
            openCamera();
        }
    }

    public void destroy() {
        stop();
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
    }

    /**
     * 开始识别，threshold 为判定相同人脸的相似度（默认 0.8）
     */
    public void startFace(JSONObject args) {
        if (args != null && args.containsKey("threshold")) {
            threshold = args.getFloatValue("threshold");
        }
        recognizing = true;
    }

    /**
     * 添加比对图片：url（路径或URL）或 base64，以及 name
     */
    public void addCompareImage(JSONObject args) {
        initEngine();
        String url = args.getString("url");
        Bitmap bitmap = url != null ? ImageUtil.getBitmap(url) : ImageUtil.base64ToBitmap(args.getString("base64"));
        FaceFeature faceFeature = bitmap == null ? null : ArcFaceUtils.bitMap2FaceFeature(bitmap, faceEngine);
        if (faceFeature != null) {
            compareList.add(new CompareEntity(args.getString("name"), faceFeature));
        }
    }

    public void deleteCompareImage(JSONObject args) {
        String name = args.getString("name");
        for (CompareEntity entity : compareList) {
            if (name != null && name.equals(entity.getName())) {
                compareList.remove(entity);
            }
        }
    }

    public void cleanCompareImage() {
        compareList.clear();
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        if (!recognizing || processing || faceEngineCode != ErrorInfo.MOK) {
            return;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(nv21, previewWidth, previewHeight, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (code != ErrorInfo.MOK || faceInfoList.isEmpty()) {
            return;
        }
        Bitmap bitmap = ArcFaceUtils.nv21ToBitmap(nv21, previewWidth, previewHeight, faceInfoList.get(0));
        if (bitmap == null) {
            return;
        }
        processing = true;
        FaceEngine engine = faceEngine;
        Schedulers.computation().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    recognize(bitmap, engine);
                } finally {
                    processing = false;
                }
            }
        });
    }

    private void recognize(Bitmap bitmap, FaceEngine engine) {
        Map faceInfos = ArcFaceUtils.getFaceData(bitmap, engine).getMap();
        FaceFeature faceFeature = ArcFaceUtils.bitMap2FaceFeature(bitmap, engine);
        String imageBase64 = ImageUtil.bitmapToBase64(bitmap);
        ArcFaceCameraViewListener listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.recognize(faceInfos, imageBase64, faceFeature);
        for (CompareEntity entity : compareList) {
            Float score = ArcFaceUtils.compareFaceFeature(entity.getFaceFeature(), faceFeature, engine);
            if (score != null && score >= threshold) {
                listener.compareSuc(imageBase64, faceFeature, entity);
            }
        }
    }
}
