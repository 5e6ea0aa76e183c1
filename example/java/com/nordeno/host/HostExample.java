// The uni-app host's part, played under Robolectric (the device: its two cameras, frames, permission
// answers): it reads the registration file from the app's assets, makes an Activity with a
// UniSDKInstance on it, creates the registered module and component by class name, runs a page's
// calls in order and prints every callback answer and fired event as one JSON line.
// Run it with: mvn -B test -Dtest=HostExample -Dpage=example/page.json
package com.nordeno.host;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    final List<String> lines = new ArrayList<>();
    private final Set<UniJSCallback> pending = new HashSet<>();
    final Map<String, Object> plugins = new LinkedHashMap<>();
    private ActivityController<Activity> controller;

    @Test
    public void runPage() throws Exception {
        run(new String(Files.readAllBytes(new File(System.getProperty("page")).toPath()), StandardCharsets.UTF_8));
    }

    /** Runs a page's calls (its JSON text); the first page sets the host up, with the events it binds. */
    public void run(String pageJson) throws Exception {
        JSONObject page = JSON.parseObject(pageJson);
        if (controller == null) {
            setUp(page.getJSONArray("events"));
        }
        Activity activity = controller.get();
        for (Object step : page.getJSONArray("calls")) {
            JSONObject call = (JSONObject) step;
            String hostStep = call.getString("host");
            if (hostStep == null) {
                callPlugin(call);
            } else if (hostStep.equals("permission")) {
                answerPermission(activity, call.getBooleanValue("grant"));
            } else if (hostStep.equals("frame")) {
                frame(call.getString("picture"));
            } else if (hostStep.equals("idle")) {
                idle();
            } else if (hostStep.equals("destroy")) {
                for (Object plugin : plugins.values()) {
                    plugin.getClass().getMethod("onActivityDestroy").invoke(plugin);
                }
                controller.pause().stop().destroy();
            } else {
                throw new IllegalArgumentException("unknown host step " + hostStep);
            }
        }
    }

    private void setUp(JSONArray events) throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from a missing or bad file
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                print("event", type, params);
            }
        };
        AbsComponentData componentData = new AbsComponentData(events == null ? new ArrayList<>() : events.toJavaList(String.class));
        String registration = new String(activity.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8);
        for (Object group : JSON.parseObject(registration).getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                Class<?> type = Class.forName(plugin.getString("class"));
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) type.getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = instance;
                    module.mWXSDKInstance = instance;
                    plugins.put(plugin.getString("name"), module);
                } else {
                    UniComponent<?> component = (UniComponent<?>) type
                            .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                            .newInstance(instance, null, componentData);
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(component.getHostView());
                    plugins.put(plugin.getString("name"), component);
                }
            }
        }
    }

    private void callPlugin(JSONObject call) throws Exception {
        String label = call.getString("plugin") + "." + call.getString(call.containsKey("prop") ? "prop" : "method");
        Object plugin = plugins.get(call.getString("plugin"));
        for (Method method : plugin.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(call.getString("prop"))) {
                Object value = call.get("value");
                method.invoke(plugin, value instanceof String ? value : JSON.toJSONString(value));
                return;
            }
            if (method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(call.getString("method"))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        UniJSCallback callback = new UniJSCallback() {
                            @Override
                            public void invoke(Object data) {
                                pending.remove(this);
                                print("callback", label, data);
                            }
                        };
                        pending.add(callback);
                        args[i] = callback;
                    } else {
                        args[i] = call.getJSONObject("args");
                    }
                }
                method.invoke(plugin, args);
                return;
            }
        }
        throw new IllegalArgumentException("no page method or prop " + label);
    }

    /** Answers the last permission request, to every plug-in as the host does. */
    private void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onRequestPermissionsResult(request.requestCode, permissions, results);
            } else {
                ((UniComponent<?>) plugin).onRequestPermissionsResult(request.requestCode, permissions, results);
            }
        }
    }

    /** A frame made from a picture (NV21, grey, at the preview size) through the open camera's preview callback. */
    private void frame(String picture) throws Exception {
        Camera camera = openCamera();
        if (camera == null) {
            print("host", "frame", "no camera is open");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage image = ImageIO.read(new File(picture));
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int rgb = image.getRGB(x * image.getWidth() / size.width, y * image.getHeight() / size.height);
                nv21[y * size.width + x] = (byte) ((299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    Activity activity() {
        return controller.get();
    }

    /** The camera that the component's view holds open, or null. */
    Camera openCamera() throws IllegalAccessException {
        Camera camera = null;
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniComponent) {
                View view = ((UniComponent<?>) plugin).getHostView();
                for (Field field : view.getClass().getDeclaredFields()) {
                    if (field.getType() == Camera.class) {
                        field.setAccessible(true);
                        camera = (Camera) field.get(view);
                    }
                }
            }
        }
        return camera;
    }

    /** Runs the main looper until every callback has answered and nothing more came for a while. */
    private void idle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        int seen = -1;
        long quietSince = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (lines.size() != seen) {
                seen = lines.size();
                quietSince = System.currentTimeMillis();
            } else if (pending.isEmpty() && System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private void print(String kind, String name, Object data) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put(kind, name);
        line.put("data", data);
        String text = JSON.toJSONString(line);
        lines.add(text);
        System.out.println(text);
    }
}
