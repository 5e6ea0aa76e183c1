package com.nordeno.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.arcface.base.widget.MaskView;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera component's jobs, driven as a page and a device drive them through the host. */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {
    private static final String CAMERA = "{\"plugin\":\"WRS-ArcFaceCamera\",\"method\":";
    private final HostExample host = new HostExample();

    @Before
    public void activate() throws Exception {
        Licence.setActivated(true);
    }

    /** Runs the steps on the page that binds the component's events; returns the details of the events they fired. */
    private List<JSONObject> page(String... steps) throws Exception {
        int from = host.lines.size();
        host.run("{\"events\":[\"onLoadView\",\"resultCallback\"],\"calls\":[" + String.join(",", steps) + "]}");
        List<JSONObject> details = new ArrayList<>();
        for (String line : host.lines.subList(from, host.lines.size())) {
            details.add(JSON.parseObject(line).getJSONObject("data").getJSONObject("detail"));
        }
        return details;
    }

    private static String frame(String picture) {
        return "{\"host\":\"frame\",\"picture\":\"" + picture + "\"},{\"host\":\"idle\"}";
    }

    private static String compare(String picture, String name) {
        return CAMERA + "\"addCompareImage\",\"args\":{\"url\":\"" + picture + "\",\"name\":\"" + name + "\"}}";
    }

    /** start asks the camera permission with code 1, the host grants it, then startFace. */
    private void start(String... before) throws Exception {
        String[] steps = Arrays.copyOf(before, before.length + 1);
        steps[before.length] = CAMERA + "\"start\"}";
        page(steps);
        assertEquals(1, shadowOf(host.activity()).getLastRequestedPermission().requestCode);
        page("{\"host\":\"permission\",\"grant\":true}", CAMERA + "\"startFace\",\"args\":{}}");
    }

    @Test
    public void framesAreRecognisedAndComparedWithTheList() throws Exception {
        page(compare("example/face-a.png", "Alice"), compare("example/face-b.png", "Bob"));
        start();
        List<JSONObject> events = page(frame("example/face-a.png"));
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getJSONObject("faceInfos").getJSONArray("faceRects").size());
        assertNotNull(events.get(0).getString("imageBase64"));
        assertNotNull(events.get(0).getString("faceFeatureData"));
        assertTrue(events.get(1).getBooleanValue("similarity"));
        assertEquals("Alice", events.get(1).getString("name"));

        events = page(CAMERA + "\"deleteCompareImage\",\"args\":{\"name\":\"Alice\"}}", frame("example/face-b.png"));
        assertEquals("Bob", events.get(1).getString("name"));
        assertEquals(1, page(CAMERA + "\"cleanCompareImage\"}", frame("example/face-b.png")).size());
    }

    @Test
    public void noFaceOrNoLicenceFiresNothing() throws Exception {
        start();
        assertEquals(0, page(frame("example/blank.png")).size());
        Licence.setActivated(false);
        HostExample unlicensed = new HostExample();
        unlicensed.run("{\"events\":[\"resultCallback\"],\"calls\":[" + CAMERA + "\"start\"},"
                + CAMERA + "\"startFace\"}," + frame("example/face-a.png") + "]}");
        assertEquals(0, unlicensed.lines.size());
        Licence.setActivated(true);
        unlicensed.run("{\"calls\":[" + CAMERA + "\"start\"}," + frame("example/face-a.png") + "]}");
        assertEquals(1, unlicensed.lines.size());
    }

    @Test
    public void videoAngleIsTheCameraEnginesOrientation() throws Exception {
        page("{\"plugin\":\"WRS-ArcFace\",\"method\":\"setVideoAngle\",\"args\":{\"videoAngle\":\"90\"}}");
        start();
        JSONObject face = page(frame("example/face-a.png")).get(0).getJSONObject("faceInfos").getJSONArray("faceRects").getJSONObject(0);
        assertEquals(90, face.getIntValue("orient"));
    }

    @Test
    public void configLoadSwitchAndDestroy() throws Exception {
        start(CAMERA.replace("\"method\":", "\"prop\":\"config\",\"value\":{\"camera\":\"back\",\"anchor\":{\"left\":10,\"top\":10,\"right\":90,\"bottom\":90}}}"));
        assertEquals("{\"event\":\"onLoadView\",\"data\":{}}", host.lines.get(0));
        ViewGroup view = (ViewGroup) ((UniComponent<?>) host.plugins.get("WRS-ArcFaceCamera")).getHostView();
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        Camera back = host.openCamera();
        MaskView mask = new MaskView(host.activity());
        mask.layout(0, 0, 100, 100);
        mask.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        page(CAMERA + "\"switchCamera\"}");
        assertTrue(shadowOf(back).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        Camera front = host.openCamera();
        assertTrue(shadowOf(front).isPreviewing());

        page("{\"host\":\"destroy\"}");
        assertTrue(shadowOf(front).isReleased());
        assertFalse(shadowOf(front).isPreviewing());
    }
}
