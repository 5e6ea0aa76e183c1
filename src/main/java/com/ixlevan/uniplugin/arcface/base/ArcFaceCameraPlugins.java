/*
 * Hosts an ArcFaceCameraView as a uni-app component. JavaScript method calls and the "config"
 * property are forwarded to the view, and the view's listener callbacks become JavaScript events.
 * initComponentHostView creates the view, hands it the hosting Activity and registers this
 * component as its listener. Every other method dereferences that field, so they are meant for
 * calls between view creation and onActivityDestroy, which releases and clears it. Recognition and
 * comparison results are wrapped as {detail: …}, with face feature bytes Base64-encoded, and
 * posted to the view's thread as the "resultCallback" event.
 */
package com.ixlevan.uniplugin.arcface.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.FaceFeature;
import com.ixlevan.uniplugin.arcface.base.widget.ArcFaceCameraView;
import com.ixlevan.uniplugin.arcface.base.widget.entity.CompareEntity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class ArcFaceCameraPlugins extends UniComponent<ArcFaceCameraView>
        implements ArcFaceCameraView.ArcFaceCameraViewListener {

    private ArcFaceCameraView cameraView;

    public ArcFaceCameraPlugins(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public ArcFaceCameraPlugins(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

    }

    /**
     * hasAllGranted is ANDed over every result, so a single denial keeps the camera and engine
     * from starting. With an empty results array the loop never runs and the flag stays true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasAllGranted = true;
        for (int grantResult : grantResults) {
            hasAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        switch (requestCode) {
            case ArcFaceCameraView.ACTION_REQUEST_CAMERA_PERMISSION:
                if (hasAllGranted) {
                    // Permission Granted
                    cameraView.initCameraAndEngine();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per component to build the host view. The SDK instance's context is cast to
     * Activity, so the component must sit inside an Activity. The "onLoadView" event fires before
     * the view is even returned, and only when the page registered a handler for it (see
     * callbackEvent).
     */
    @Override
    protected ArcFaceCameraView initComponentHostView(Context context) {
        cameraView = new ArcFaceCameraView(context);
        cameraView.setActivity((Activity) mUniSDKInstance.getContext());
        cameraView.setListener(this);
        callbackEvent("onLoadView",null);
        return cameraView;
    }

    /**
     * Lets the view release its resources before detaching the listener and dropping the
     * reference. After this the view no longer holds this component as its listener.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (cameraView != null){
            cameraView.destroy();
            cameraView.setListener(null);
            cameraView = null;
        }
    }

    /**
     * The property arrives as a JSON string and is parsed with fastjson before reaching the view,
     * so the view always receives an object.
     */
    @UniComponentProp(name = "config")
    public void setConfig(String config) {
        JSONObject argsJsonObject = JSON.parseObject(config);
        cameraView.setConfig(argsJsonObject);
    }

    @UniJSMethod(uiThread = true)
    public void start() {
        cameraView.start();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        cameraView.stop();
    }

    private boolean startProcessFaceData = false;

    @UniJSMethod(uiThread = true)
    public void startFace(JSONObject argsJsonObject) {
        startProcessFaceData = true;
        cameraView.startFace(argsJsonObject);
    }

    @UniJSMethod(uiThread = true)
    public void addCompareImage(JSONObject argsJsonObject) {
        cameraView.addCompareImage(argsJsonObject);
    }

    /**
     * Unlike adding, deleting and clearing compare images are declared with uiThread = false.
     */
    @UniJSMethod(uiThread = false)
    public void deleteCompareImage(JSONObject argsJsonObject) {
        cameraView.deleteCompareImage(argsJsonObject);
    }

    @UniJSMethod(uiThread = false)
    public void cleanCompareImage() {
        cameraView.cleanCompareImage();
    }

    @UniJSMethod(uiThread = true)
    public void switchCamera() {
        cameraView.switchCamera();
    }

    /**
     * Builds {detail: {faceInfos, imageBase64?, faceFeatureData?}}. Optional keys are left out
     * rather than set to null. NO_WRAP makes the feature bytes a single unbroken Base64 line. The
     * event is posted through the view so that fireEvent runs on the view's UI thread.
     */
    @Override
    public void recognize(Map faceInfos, String imageBase64, FaceFeature faceFeature) {
        Map result = new HashMap();
        Map detail = new HashMap();
        detail.put("faceInfos", faceInfos);
        if (imageBase64 != null) detail.put("imageBase64", imageBase64);
        if (faceFeature != null && faceFeature.getFeatureData() != null) {
            String faceFeatureData = Base64.encodeToString(faceFeature.getFeatureData(), Base64.NO_WRAP);
            if (faceFeatureData != null)
                detail.put("faceFeatureData", faceFeatureData);
        }

        result.put("detail", detail);

        cameraView.post(new Runnable() {

            @Override
            public void run() {
                callResult(result);
            }
        });

    }

    /**
     * Synchronized on this component, so result events from recognize and compareSuc are fired one
     * at a time.
     */
    private synchronized void callResult(Map map) {
        fireEvent("resultCallback", map);
    }

    /**
     * Reports a match with similarity always true, adding the matched entity's name when it has
     * one. targetCompareEntity must be non-null because getName is called on it unconditionally.
     */
    @Override
    public void compareSuc(String imageBase64, FaceFeature faceFeature, CompareEntity targetCompareEntity) {
        Map result = new HashMap();
        Map detail = new HashMap();
        detail.put("similarity", true);
        if (imageBase64 != null) detail.put("imageBase64", imageBase64);
        if (faceFeature != null && faceFeature.getFeatureData() != null) {
            String faceFeatureData = Base64.encodeToString(faceFeature.getFeatureData(), Base64.NO_WRAP);
            if (faceFeatureData != null)
                detail.put("faceFeatureData", faceFeatureData);
        }
        if(targetCompareEntity.getName() != null) detail.put("name", targetCompareEntity.getName());
        result.put("detail", detail);
        cameraView.post(new Runnable() {

            @Override
            public void run() {
                callResult(result);
            }
        });
    }

    /**
     * Fires eventName only if a linear scan of getEvents() finds it registered by the page. A
     * non-null object is wrapped under "detail"; otherwise an empty params map is sent. Example:
     * callbackEvent("onLoadView", null) with "onLoadView" registered fires it with {}.
     */
    void callbackEvent(String eventName, Map object) {
        boolean haveEvent = false;
        for (int i = 0, length = getEvents().size(); i < length; i++) {
            if (getEvents().get(i).equals(eventName)) {
                haveEvent = true;
                break;
            }
        }
        if (haveEvent) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (object != null) params.put("detail", object);
            fireEvent(eventName, params);
        }
    }
}
