/*
 * Exposes ArcSoft face-engine operations to uni-app JavaScript as a module. It covers online
 * activation, permission requests, extracting a face feature from one image, scoring the
 * similarity of two images, saving the preferred video detection angle and deleting files. Each
 * asynchronous call stores its callback in a field, does its work on an RxJava worker thread, and
 * answers once through that callback, which is then cleared. A later call of the same kind
 * replaces a still-pending callback. getImageFaceFeature and getSimilarity lazily create an
 * image-mode FaceEngine through initEngine. Permission requests come back through
 * onRequestPermissionsResult by request code, and onActivityDestroy recycles the cached bitmap and
 * uninitialises the engine.
 */
package com.ixlevan.uniplugin.arcface.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.enums.RuntimeABI;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;
import com.ixlevan.uniplugin.arcface.base.entity.BitMapFaceData;
import com.ixlevan.uniplugin.arcface.base.util.ConfigUtil;
import com.ixlevan.uniplugin.arcface.base.utils.ArcFaceUtils;
import com.ixlevan.uniplugin.arcface.base.utils.FileUtils;
import com.ixlevan.uniplugin.arcface.base.utils.ImageUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WRSArcFacePlugins extends UniModule {
    private String TAG = "WRSArcFacePlugins";

    /**
     * Request code for the activation-time permission request. onRequestPermissionsResult uses it
     * to resume realActiveEngine.
     */
    private final static int ACTION_REQUEST_PERMISSIONS = 0x001;
    /**
     * Only READ_PHONE_STATE must be granted before online activation; activeEngine checks it with
     * checkPermissions.
     */
    private final static String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Callback and options of the pending activeEngine call. Both are cleared once a reply is
     * sent.
     */
    private UniJSCallback activeEngineJsCallback;
    private JSONObject activeEngineOptions;

    private FaceEngine faceEngine;
    /**
     * Holds the last init or unInit result; -1 means init has not run. The image methods re-create
     * the engine when faceEngine is null or this code is not ErrorInfo.MOK.
     */
    private int faceEngineCode = -1;

    /**
     * Recycles the bitmap left by the last getImageFaceFeature call, then releases the engine.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        unInitEngine();
    }

    /**
     * unInit's return code goes into faceEngineCode. Because faceEngine is also nulled, the
     * lazy-init checks still see the engine as missing even when unInit returned MOK.
     */
    private void unInitEngine() {
        if (faceEngine != null) {

            faceEngineCode = faceEngine.unInit();
            faceEngine = null;
            Log.i(TAG, "unInitEngine: " + faceEngineCode);
        }
    }

    /**
     * Checks the camera and phone state permissions, requesting them if needed.
     *
     * @param jsCallback receives {auth}
     */
    @UniJSMethod
    public void checkVideoPermission(UniJSCallback jsCallback) {
        List<String> params = new ArrayList();
        params.add(Manifest.permission.CAMERA);
        params.add(Manifest.permission.READ_PHONE_STATE);

        // The scan stops at the first permission not yet granted. One missing permission is enough
        // to request both again.
        boolean needRequestPermission = false;
        for (String p : params) {
            int checkR = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), p);
            if (PackageManager.PERMISSION_GRANTED != checkR) {
                needRequestPermission = true;
                break;
            }
        }
        // The callback waits in videoPermissionJsCallback until onRequestPermissionsResult sees
        // ACTION_REQUEST_VIDEO_PERMISSIONS. When nothing is missing it is answered at once with
        // {auth: true}, and a null callback gets no reply.
        if (needRequestPermission) {
            videoPermissionJsCallback = jsCallback;
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), params.toArray(new String[0]), ACTION_REQUEST_VIDEO_PERMISSIONS);
        } else if (jsCallback != null) {
            Map map = new HashMap();
            map.put("auth", true);
            jsCallback.invoke(map);
        }
    }

    private UniJSCallback videoPermissionJsCallback;
    /**
     * Request codes 0x10 and 0x11 must stay distinct from ACTION_REQUEST_PERMISSIONS (0x001),
     * because onRequestPermissionsResult dispatches on the code alone.
     */
    private final static int ACTION_REQUEST_VIDEO_PERMISSIONS = 0x10;

    private UniJSCallback permissionJsCallback;
    private final static int ACTION_REQUEST_ALL_PERMISSIONS = 0x11;

    /**
     * Requests all permissions the plugin uses.
     *
     * @param jsCallback receives {requestCode, permissions, grantResults}
     */
    @UniJSMethod
    public void checkPermission(UniJSCallback jsCallback) {
        List<String> params = new ArrayList();
        params.add(Manifest.permission.CAMERA);
        params.add(Manifest.permission.READ_PHONE_STATE);
        params.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        params.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        params.add(Manifest.permission.INTERNET);

        // Requests the full list every time, including permissions already granted. The raw
        // request code, permission names and grant results are later handed back unchanged.
        permissionJsCallback = jsCallback;
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), params.toArray(new String[0]), ACTION_REQUEST_ALL_PERMISSIONS);
    }

    @UniJSMethod
    public void activeEngine(JSONObject options, UniJSCallback jsCallback) {
        // Options and callback are stored first. When READ_PHONE_STATE is missing, activation
        // resumes later from onRequestPermissionsResult, which reads both from these fields.
        this.activeEngineOptions = options;
        this.activeEngineJsCallback = jsCallback;
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            realActiveEngine();
        }
    }

    @UniJSMethod(uiThread = false)
    public void deleteFile(JSONObject options) {
        // The path comes from options.filePath and is passed to FileUtils.delAllFile; the method
        // runs with uiThread = false.
        String filePath = options.getString("filePath");
        File file = new File(filePath);
        FileUtils.delAllFile(file);
    }

    /**
     * Bitmap decoded by the latest getImageFaceFeature call. It is written and read by
     * processImage on a computation thread, and recycled in onActivityDestroy.
     */
    private Bitmap mBitmap = null;

    @UniJSMethod
    public void getImageFaceFeature(JSONObject options, UniJSCallback jsCallback) {
        // The engine is created on the calling thread before the work is scheduled. processImage
        // then answers the callback itself on the computation thread, for success and for
        // detection failures. Exceptions thrown while decoding or processing reach onError and are
        // reported on the main thread instead.
        if (faceEngine == null || faceEngineCode != ErrorInfo.MOK) {
            initEngine();
        }

        getImageFaceFeatureJsCallback = jsCallback;
        String url = options.getString("url");
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) throws Exception {
                mBitmap = ImageUtil.getBitmap(url);
                processImage();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callBackGetImageFaceFeatureFail(e.toString(), null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @UniJSMethod(uiThread = false)
    public void setVideoAngle(JSONObject options) {
        // A null options object or an empty videoAngle is ignored; otherwise the angle is
        // persisted through realSetVideoAngle.
        if (options != null) {
            String videoAngle = options.getString("videoAngle");
            if (!TextUtils.isEmpty(videoAngle)) {
                realSetVideoAngle(getContext(), videoAngle);
            }
        }
    }

    /**
     * Maps "0", "90", "180", "270" or "all", compared case-insensitively, to the matching
     * DetectFaceOrientPriority and saves it with ConfigUtil.setFtOrient. Any other value is
     * ignored; for example "45" leaves the stored setting unchanged.
     */
    public static void realSetVideoAngle(Context context, String videoAngle) {
        if (!TextUtils.isEmpty(videoAngle)) {
            if (videoAngle.equalsIgnoreCase("0")) {
                ConfigUtil.setFtOrient(context, DetectFaceOrientPriority.ASF_OP_0_ONLY);
            } else if (videoAngle.equalsIgnoreCase("90")) {
                ConfigUtil.setFtOrient(context, DetectFaceOrientPriority.ASF_OP_90_ONLY);
            } else if (videoAngle.equalsIgnoreCase("180")) {
                ConfigUtil.setFtOrient(context, DetectFaceOrientPriority.ASF_OP_180_ONLY);
            } else if (videoAngle.equalsIgnoreCase("270")) {
                ConfigUtil.setFtOrient(context, DetectFaceOrientPriority.ASF_OP_270_ONLY);
            } else if (videoAngle.equalsIgnoreCase("all")) {
                ConfigUtil.setFtOrient(context, DetectFaceOrientPriority.ASF_OP_ALL_OUT);
            }
        }
    }

    Context getContext(){
        return mUniSDKInstance.getContext();
    }

    /**
     * Returns null, rather than failing on the cast, when the instance's context is not an
     * Activity.
     */
    Activity getActivity(){
        Context context = mUniSDKInstance.getContext();
        if(context != null && context instanceof  Activity){
            return (Activity)context;
        }
        return null;
    }

    @UniJSMethod
    public void getSimilarity(JSONObject options, UniJSCallback jsCallback) {
        // Follows the same pattern as getImageFaceFeature. The engine is created if needed and the
        // callback stored, then processSimilarity runs on a computation thread and answers through
        // getSimilarityCallback. Thrown exceptions are logged and reported as a failure on the
        // main thread.
        if (faceEngine == null || faceEngineCode != ErrorInfo.MOK) {
            initEngine();
        }
        getSimilarityCallback = jsCallback;
        String url1 = options.getString("url1");
        String url2 = options.getString("url2");
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) throws Exception {
                processSimilarity(url1, url2);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.toString());
                        callBackGetSimilarityFail(e.toString(), null);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Decodes both images and aligns them with ArcSoftImageUtil.getAlignedBitmap. It extracts one
     * feature per image from the first detected face and compares the two features. A missing
     * image, a conversion error, a detection with no faces or an extraction error each stop the
     * work and send {result: false, msg, code}.
     */
    void processSimilarity(String url1, String url2) {
        Bitmap bmp1 = ImageUtil.getBitmap(url1);
        Bitmap bmp2 = ImageUtil.getBitmap(url2);
        if (bmp1 != null && bmp2 != null) {
            Bitmap compareWithBit1 = ArcSoftImageUtil.getAlignedBitmap(bmp1, true);
            Bitmap compareWithBit2 = ArcSoftImageUtil.getAlignedBitmap(bmp2, true);
            List<Bitmap> list = new ArrayList();
            list.add(compareWithBit1);
            list.add(compareWithBit2);

            // Extract one face feature per image, stopping at the first failure
            String msgErrorDetectFaces = "";
            boolean isNoFaceFeature = false;
            int errorCode = 0;
            List<FaceFeature> faceFeatureList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Bitmap bitmap = list.get(i);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The buffer is sized from the aligned bitmap and filled as BGR24. detectFaces and
                // extractFaceFeature are told the data is CP_PAF_BGR24, so the two formats must
                // match.
                byte[] data = ArcSoftImageUtil.createImageData(bitmap.getWidth(), bitmap.getHeight(), ArcSoftImageFormat.BGR24);
                errorCode = ArcSoftImageUtil.bitmapToImageData(bitmap, data, ArcSoftImageFormat.BGR24);
                if (errorCode != 0) {
                    msgErrorDetectFaces = "failed to transform bitmap to imageData, code is " + errorCode;
                    isNoFaceFeature = true;
                    break;
                }

                List<FaceInfo> faceInfoList = new ArrayList<>();
                errorCode = faceEngine.detectFaces(data, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
                // Only faceInfoList.get(0) is used, so with several faces in one image the first
                // detected face decides the comparison.
                if (errorCode == ErrorInfo.MOK && faceInfoList.size() != 0) {
                    FaceFeature faceFeature = new FaceFeature();
                    // The feature is added to the list before extraction, so the list size counts
                    // attempts. isNoFaceFeature is what marks a failed extraction.
                    faceFeatureList.add(faceFeature);
                    errorCode = faceEngine.extractFaceFeature(data, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature);
                    if (errorCode != ErrorInfo.MOK) {
                        msgErrorDetectFaces = "Image no FaceFeature ";
                        isNoFaceFeature = true;
                        break;
                    }

                } else {
                    // Reached when detection returns an error or finds no face. The message
                    // carries the detection code and the face count, which is 0 when nothing was
                    // found.
                    msgErrorDetectFaces = "face detection finished, code is " + errorCode + ", face num is " + faceInfoList.size();
                    isNoFaceFeature = true;
                    break;
                }

            }
            // Both images must have yielded a feature. The engine fills faceSimilar, and its score
            // is returned as {result: true, similarity}.
            if (!isNoFaceFeature && faceFeatureList.size() == 2) {
                FaceFeature ft_1 = faceFeatureList.get(0);
                FaceFeature ft_2 = faceFeatureList.get(1);
                FaceSimilar faceSimilar = new FaceSimilar();
                faceEngine.compareFaceFeature(ft_1, ft_2, faceSimilar);
                if (getSimilarityCallback != null) {
                    Map map = new HashMap();
                    map.put("result", true);
                    map.put("similarity", faceSimilar.getScore());
                    getSimilarityCallback.invoke(map);
                    getSimilarityCallback = null;
                }
            } else {
                // errorCode is the last code seen, i.e. the conversion, detection or extraction
                // code that stopped the loop. It is boxed into the Integer parameter, so this path
                // always includes a code key.
                callBackGetSimilarityFail(msgErrorDetectFaces, errorCode);
            }
        } else {
            // Reached when ImageUtil.getBitmap returns null for either URL.
            callBackGetSimilarityFail("Not find two image", null);
        }
    }

    public void processImage() {
        // The checks run in order: missing bitmap, engine code not MOK, null engine. Each failure
        // answers the stored callback and returns.
        if (mBitmap == null) {
            callBackGetImageFaceFeatureFail("Not found image", null);
            return;
        }

        if (faceEngineCode != ErrorInfo.MOK) {
            callBackGetImageFaceFeatureFail("face engine not initialized!", null);
            return;
        }

        if (faceEngine == null) {
            callBackGetImageFaceFeatureFail("faceEngine is null!", null);
            return;
        }
        BitMapFaceData bitMapFaceData = ArcFaceUtils.getFaceData(mBitmap, faceEngine);
        if (bitMapFaceData == null) {
            callBackGetImageFaceFeatureFail("Detect Fail", null);
            return;
        }
        // On success the map from ArcFaceUtils.getFaceData is returned with result: true added.
        // Otherwise its msg and code are forwarded as a failure.
        if (bitMapFaceData.isSuc()) {
            if (getImageFaceFeatureJsCallback != null) {
                Map map = bitMapFaceData.getMap();
                map.put("result", true);
                getImageFaceFeatureJsCallback.invoke(map);
                getImageFaceFeatureJsCallback = null;
            }
        } else {
            callBackGetImageFaceFeatureFail(bitMapFaceData.getMsg(), bitMapFaceData.getCode());
        }
    }

    /**
     * Builds {result: false}, adding msg and code only when non-null, then invokes the pending
     * callback once and clears it. With no pending callback the failure is dropped.
     */
    void callBackGetImageFaceFeatureFail(String msg, Integer code) {
        if (getImageFaceFeatureJsCallback != null) {
            Map map = new HashMap();
            map.put("result", false);
            if (msg != null) map.put("msg", msg);
            if (code != null) map.put("code", code);
            getImageFaceFeatureJsCallback.invoke(map);
            getImageFaceFeatureJsCallback = null;
        }
    }

    /**
     * Same reply shape as callBackGetImageFaceFeatureFail, but for the getSimilarity callback.
     */
    void callBackGetSimilarityFail(String msg, Integer code) {
        if (getSimilarityCallback != null) {
            Map map = new HashMap();
            map.put("result", false);
            if (msg != null) map.put("msg", msg);
            if (code != null) map.put("code", code);
            getSimilarityCallback.invoke(map);
            getSimilarityCallback = null;
        }
    }

    private UniJSCallback getImageFaceFeatureJsCallback;
    private UniJSCallback getSimilarityCallback;

    private boolean cropAnchorFrame = false;

    /**
     * Creates a fresh image-mode engine on each call, with 0-degree-only orientation and
     * detection, recognition, age, gender and 3D angle enabled. The init result lands in
     * faceEngineCode, which the callers check before use.
     */
    private void initEngine() {
        faceEngine = new FaceEngine();
        faceEngineCode = faceEngine.init(mUniSDKInstance.getContext(), DetectMode.ASF_DETECT_MODE_IMAGE,
                DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION | FaceEngine.ASF_AGE
                        | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
    }

    /**
     * Activates the SDK online on an io thread with options.appid and options.sdkkey, then reports
     * on the main thread.
     */
    void realActiveEngine() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                String APP_ID = activeEngineOptions.getString("appid");
                String SDK_KEY = activeEngineOptions.getString("sdkkey");

                RuntimeABI runtimeABI = FaceEngine.getRuntimeABI();
                Log.i(TAG, "subscribe: getRuntimeABI() " + runtimeABI);

                int activeCode = FaceEngine.activeOnline(mUniSDKInstance.getContext(), APP_ID, SDK_KEY);
                emitter.onNext(activeCode);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer c) {
                        Map map = new HashMap();
                        map.put("code", c);
                        // Both MOK and MERR_ASF_ALREADY_ACTIVATED count as success. Activating an
                        // already-activated device therefore still returns result: true together
                        // with the raw code.
                        switch (c) {
                            case ErrorInfo.MOK:
                            case ErrorInfo.MERR_ASF_ALREADY_ACTIVATED:
                                map.put("result", true);
                                break;
                            default:
                                map.put("result", false);
                                break;
                        }
                        // Options and callback are cleared only after the reply. A second
                        // activeEngine call made before the first finishes overwrites both fields.
                        if (activeEngineJsCallback != null) {
                            activeEngineJsCallback.invoke(map);
                            activeEngineOptions = null;
                            activeEngineJsCallback = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activeEngineJsCallback != null) {
                            Map map = new HashMap();
                            map.put("result", false);
                            map.put("msg", e.toString());
                            activeEngineJsCallback.invoke(map);
                            activeEngineOptions = null;
                            activeEngineJsCallback = null;
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSIONS:
                // Looks only at the first grant, which is READ_PHONE_STATE because
                // NEEDED_PERMISSIONS has one entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    realActiveEngine();
                } else {
                    if (activeEngineJsCallback != null) {
                        Map map = new HashMap();
                        map.put("result", false);
                        map.put("msg", "Manifest.permission.READ_PHONE_STATE is not PERMISSION_GRANTED ");
                        activeEngineJsCallback.invoke(map);
                        activeEngineOptions = null;
                        activeEngineJsCallback = null;
                    }
                }
                break;
            case ACTION_REQUEST_VIDEO_PERMISSIONS:
                if (videoPermissionJsCallback != null) {
                    Map map = new HashMap();
                    // auth starts false for an empty result array, as when a request is cancelled,
                    // and is then ANDed over every grant. One denial gives auth: false.
                    boolean auth = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        auth &= grantResult == PackageManager.PERMISSION_GRANTED;
                    }
                    map.put("auth", auth);
                    videoPermissionJsCallback.invoke(map);
                    videoPermissionJsCallback = null;
                }
                break;
            case ACTION_REQUEST_ALL_PERMISSIONS:
                if (permissionJsCallback != null) {
                    Map map = new HashMap();
                    map.put("requestCode", requestCode);
                    map.put("permissions", permissions);
                    map.put("grantResults", grantResults);
                    permissionJsCallback.invoke(map);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether all given permissions are granted.
     *
     * @param neededPermissions permissions to check
     * @return true if every permission is granted or none is given, false otherwise
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        // Every permission is checked without stopping at the first denial; the result is the AND
        // of all checks.
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }
}
