/*
 * Runs the WRS-ArcFace plug-in inside HostExample the way a page would, by feeding host.run JSON
 * scripts of calls, and checks the JSON lines that the host collects in host.lines. page builds a
 * script from its steps and returns the data object of the last line written. cancelled instead
 * answers a pending permission request by calling onRequestPermissionsResult on the module
 * directly. The expected rects, genders and scores follow from the example pictures and the
 * luminance rules of the FaceEngine in use.
 */
package com.nordeno.host;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.ixlevan.uniplugin.arcface.base.util.ConfigUtil;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The module's jobs, called as a page calls them through the host. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host, its own loaded
     * module and an empty lines list.
     */
    private final HostExample host = new HostExample();

    @Before
    public void activate() throws Exception {
        Licence.setActivated(true);
    }

    /** Runs the page's steps, each {"method": args} or a host step, and returns the last answer. */
    private JSONObject page(String... steps) throws Exception {
        StringBuilder calls = new StringBuilder();
        for (String step : steps) {
            if (calls.length() > 0) calls.append(',');
            // A step that starts with { is passed as a whole call object, such as a host
            // permission step. Any other step is spliced in after "method":, so
            // "\"checkVideoPermission\"" becomes
            // {"plugin":"WRS-ArcFace","method":"checkVideoPermission"}.
            calls.append(step.startsWith("{") ? step : "{\"plugin\":\"WRS-ArcFace\",\"method\":" + step + "}");
        }
        host.run("{\"calls\":[" + calls + ",{\"host\":\"idle\"}]}");
        // Only the last line is read. When a permission step follows the call, the answer checked
        // is therefore the one written after that step, and each answer keeps its result under the
        // data key.
        return JSON.parseObject(host.lines.get(host.lines.size() - 1)).getJSONObject("data");
    }

    /** Calls the method, then answers its permission request as cancelled (no results); returns the answer. */
    private JSONObject cancelled(String method, int requestCode) throws Exception {
        host.run("{\"calls\":[{\"plugin\":\"WRS-ArcFace\",\"method\":" + method + "}]}");
        // This counts the lines the call itself wrote. The permission answer must add exactly one
        // more, which is read at this index; with 4 lines before, it is lines.get(4).
        int answered = host.lines.size();
        ((UniModule) host.plugins.get("WRS-ArcFace")).onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals(answered + 1, host.lines.size());
        return JSON.parseObject(host.lines.get(answered)).getJSONObject("data");
    }

    private JSONObject faceFeature(String picture) throws Exception {
        return page("\"getImageFaceFeature\",\"args\":{\"url\":\"" + picture + "\"}");
    }

    private JSONObject similarity(String picture1, String picture2) throws Exception {
        return page("\"getSimilarity\",\"args\":{\"url1\":\"" + picture1 + "\",\"url2\":\"" + picture2 + "\"}");
    }

    @Test
    public void imageFaceFeatureOfEachFace() throws Exception {
        JSONObject data = faceFeature("example/two-faces.png");
        assertTrue(data.getBooleanValue("result"));
        assertEquals(2, data.getJSONArray("faceRects").size());
        JSONObject first = data.getJSONArray("faceRects").getJSONObject(0);
        // The first face spans columns 8 to 68 and rows 25 to 95, so it is 60 wide and 70 tall.
        // Being taller than wide, it gets gender 1 (FEMALE); the second face's 0 (MALE) means it
        // is wider than tall.
        assertEquals(8, first.getIntValue("left"));
        assertEquals(68, first.getIntValue("right"));
        assertEquals(25, first.getIntValue("top"));
        assertEquals(95, first.getIntValue("bottom"));
        assertEquals(2, data.getJSONArray("ages").size());
        assertEquals("[1,0]", data.getJSONArray("genders").toJSONString());
        assertEquals(2, data.getJSONArray("3DAngle").size());

        assertEquals("DetectFaces Fail", faceFeature("example/blank.png").getString("msg"));
        assertEquals("Not found image", faceFeature("example/missing.png").getString("msg"));
    }

    @Test
    public void imageFaceFeatureNeedsTheLicence() throws Exception {
        // With the licence off, the module answers that its engine is not initialized. The later
        // success on the same host shows that the module tries the engine again on a later call
        // rather than keeping the failure.
        Licence.setActivated(false);
        JSONObject data = faceFeature("example/face-a.png");
        assertFalse(data.getBooleanValue("result"));
        assertEquals("face engine not initialized!", data.getString("msg"));
        Licence.setActivated(true);
        assertTrue(faceFeature("example/face-a.png").getBooleanValue("result"));
    }

    @Test
    public void similarityOfTwoImages() throws Exception {
        // A picture compared with itself gives the cosine of two equal unit vectors, which is 1;
        // the 0.99 bound leaves room for float rounding.
        assertTrue(similarity("example/face-a.png", "example/face-a.png").getFloatValue("similarity") > 0.99f);
        JSONObject other = similarity("example/face-a.png", "example/face-b.png");
        assertTrue(other.getBooleanValue("result"));
        assertTrue(other.getFloatValue("similarity") < 0.8f);
        assertEquals("Not find two image", similarity("example/face-a.png", "example/missing.png").getString("msg"));
        assertEquals(0, similarity("example/face-a.png", "example/blank.png").getIntValue("code"));
    }

    @Test
    public void activeEngineAsksThePermissionAndTheLicenceServerRefuses() throws Exception {
        String activeEngine = "\"activeEngine\",\"args\":{\"appid\":\"a\",\"sdkkey\":\"k\"}";
        JSONObject denied = page(activeEngine, "{\"host\":\"permission\",\"grant\":false}");
        assertFalse(denied.getBooleanValue("result"));
        assertTrue(denied.getString("msg").contains("READ_PHONE_STATE"));
        // 1 is the request code answered here for activeEngine's permission request, and a
        // dismissed request also gives result false.
        assertFalse(cancelled(activeEngine, 1).getBooleanValue("result"));

        JSONObject refused = page(activeEngine, "{\"host\":\"permission\",\"grant\":true}");
        assertFalse(refused.getBooleanValue("result"));
        // With the permission granted, activation goes to the licence server, which refuses every
        // appid and sdkkey, so the code is MERR_ASF_ACTIVATION_FAIL (90113).
        assertEquals(com.arcsoft.face.ErrorInfo.MERR_ASF_ACTIVATION_FAIL, refused.getIntValue("code"));
    }

    @Test
    public void permissionsAskedThenAnswered() throws Exception {
        assertFalse(page("\"checkVideoPermission\"", "{\"host\":\"permission\",\"grant\":false}").getBooleanValue("auth"));
        assertTrue(page("\"checkVideoPermission\"", "{\"host\":\"permission\",\"grant\":true}").getBooleanValue("auth"));
        // Once granted, the permission is held, so the next check answers at once: exactly one
        // line is added and no permission step is needed.
        int asked = host.lines.size();
        assertTrue(page("\"checkVideoPermission\"").getBooleanValue("auth"));
        assertEquals(asked + 1, host.lines.size());

        JSONObject all = page("\"checkPermission\"", "{\"host\":\"permission\",\"grant\":true}");
        // 0x11 is 17, the code of checkPermission's request. Five granted permissions give five 0
        // results, since 0 is PackageManager.PERMISSION_GRANTED.
        assertEquals(0x11, all.getIntValue("requestCode"));
        assertEquals(5, all.getJSONArray("permissions").size());
        assertEquals("[0,0,0,0,0]", all.getJSONArray("grantResults").toJSONString());
    }

    @Test
    public void videoAngleIsStoredAndFilesDeleted() throws Exception {
        File folder = Files.createTempDirectory("faces").toFile();
        // The nested folder with a file checks that deleteFile removes a non-empty tree, which a
        // single File.delete cannot do.
        assertTrue(new File(folder, "inner").mkdir());
        assertTrue(new File(folder, "inner/face.png").createNewFile());
        host.run("{\"calls\":[{\"plugin\":\"WRS-ArcFace\",\"method\":\"setVideoAngle\",\"args\":{\"videoAngle\":\"270\"}},"
                + "{\"plugin\":\"WRS-ArcFace\",\"method\":\"deleteFile\",\"args\":{\"filePath\":\"" + folder + "\"}}]}");
        assertEquals(DetectFaceOrientPriority.ASF_OP_270_ONLY, ConfigUtil.getFtOrient(RuntimeEnvironment.getApplication()));
        assertFalse(folder.exists());
    }

    @Test
    public void activityDestroyedRecyclesTheBitmapAndUninitialisesTheEngine() throws Exception {
        faceFeature("example/face-a.png");
        Object module = host.plugins.get("WRS-ArcFace");
        // Reflection reads the module's private mBitmap and faceEngine fields, so renaming either
        // field breaks this test.
        Field bitmap = module.getClass().getDeclaredField("mBitmap");
        Field engine = module.getClass().getDeclaredField("faceEngine");
        bitmap.setAccessible(true);
        engine.setAccessible(true);
        Bitmap image = (Bitmap) bitmap.get(module);
        host.run("{\"calls\":[{\"host\":\"destroy\"}]}");
        assertTrue(image.isRecycled());
        assertEquals(null, engine.get(module));
    }
}
