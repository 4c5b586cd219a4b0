/*
 * Checks the face-beauty renderer and two GL filters through the log lines their collaborators
 * write, read back from Robolectric by tag, so each assertion compares a sequence of calls and
 * arguments rather than pixels. renderer() does the init-then-size set-up most tests need, and
 * material() writes a sticker description into a fresh temporary folder. A test then pushes a
 * frame through b() and inspects the newest line for a tag. Returned textures are compared with
 * the input id to tell a frame that passed through unchanged from one that was processed.
 */
package com.tencent.beauty.render;

import static org.junit.Assert.*;

import android.graphics.PointF;

import com.tencent.ttpic.config.BeautyRealConfig.TYPE;
import com.tencent.ttpic.util.VideoMaterialUtil;
import com.tencent.ttpic.util.youtu.VideoPreviewFaceOutlineDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The beauty plug-ins called as the LiteAV SDK calls them (jobs 25-31). Each test builds its own
 * renderer or filter, and every b() tracks its own frame, so the shared face tracker's state from
 * an earlier test never reaches an assertion; logs are cleared between tests by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyFiltersTest {
    /**
     * Any fixed input texture id works, since tests only compare the returned id with it.
     */
    private static final int TEX = 7;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps only the message text, in logging order, so whole sequences can be compared with
     * equals.
     */
    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    /**
     * The int cast truncates, so every expected readback size is a whole pixel count computed the
     * same way.
     */
    private static int scaled(int size) {
        return (int) (size * VideoMaterialUtil.SCALE_FACE_DETECT);
    }

    /** A renderer set up as the SDK does it: init, then the frame size. */
    private static FaceBeautyRenderer renderer() {
        FaceBeautyRenderer r = new FaceBeautyRenderer(RuntimeEnvironment.getApplication());
        // Init must succeed before the size is set; together they are the set-up the renderer
        // needs before b().
        assertTrue(r.a());
        r.a(720, 1280);
        return r;
    }

    private String material(String... ids) throws Exception {
        File dir = folder.newFolder();
        // For the ids hat and glasses this produces {"itemList":[{"id":"hat"},{"id":"glasses"}]};
        // with no ids the itemList is empty.
        StringBuilder json = new StringBuilder("{\"itemList\":[");
        for (String id : ids) {
            // A comma is written only when the last character is not the opening bracket, that is
            // before every item but the first; ids are not escaped, so they must not contain
            // quotes.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"" + id + "\"}");
        }
        // The returned folder path is what the renderer's a(String) receives as the material
        // location.
        Files.write(new File(dir, "params.json").toPath(), (json + "]}").getBytes("UTF-8"));
        return dir.getPath();
    }

    @Test
    public void initResizeAndDestroy() {
        FaceBeautyRenderer r = new FaceBeautyRenderer(RuntimeEnvironment.getApplication());
        // A second init clears the transform list before initialising again, so the sequence is
        // initial, clear, initial.
        assertTrue(r.a());
        assertTrue(r.a());
        List<String> lifecycle = logs("BeautyTransformList");
        // Init also pushes the beauty levels, so those lines are filtered out to leave only the
        // lifecycle calls.
        lifecycle.removeIf(msg -> msg.startsWith("setBeautyParam"));
        assertEquals(Arrays.asList("initial()", "clear()", "initial()"), lifecycle);

        r.a(720, 1280);
        // The readback size is the frame size scaled by the detect factor.
        assertEquals(scaled(720), r.readbackWidth);
        assertEquals(scaled(1280), r.readbackHeight);
        // The count of aht lines tracks buffer rebuilds: an unchanged size adds none, and the
        // swapped 1280x720 adds one.
        int cleared = logs("aht").size();
        r.a(720, 1280);
        assertEquals("same size keeps the buffers", cleared, logs("aht").size());
        r.a(1280, 720);
        assertEquals(scaled(1280), r.readbackWidth);
        assertEquals(cleared + 1, logs("aht").size());

        // d() releases the transform list, three retrieve-data managers and the base filter's GL
        // state.
        r.d();
        assertEquals("clear()", last(logs("BeautyTransformList")));
        assertEquals(Arrays.asList("clear()", "clear()", "clear()"), logs("RetrieveDataManager"));
        assertEquals("ClearGLSL()", last(logs("BaseFilter")));
    }

    @Test
    public void faceShapeLevelsReachTransformListAfterInit() {
        FaceBeautyRenderer r = new FaceBeautyRenderer(RuntimeEnvironment.getApplication());
        // A level set before init is kept and pushed during init: level 4 arrives as 60.0.
        r.a_(4);
        r.a();
        assertTrue(logs("BeautyTransformList").contains("setBeautyParam(" + TYPE.EYE.value + ", [60.0])"));

        // Each setter feeds one shape type at fifteen per level, so a_(1) gives EYE 15.0 and g(6)
        // gives NOSE 90.0; c(int) is separate from the face-point getter c().
        r.a_(1);
        r.c(2);
        r.d(3);
        r.e(4);
        r.f(5);
        r.g(6);
        TYPE[] types = {TYPE.EYE, TYPE.FACE_THIN, TYPE.FACE_V, TYPE.FACE_SHORTEN, TYPE.CHIN, TYPE.NOSE};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            expected.add("setBeautyParam(" + types[i].value + ", [" + (i + 1) * 15f + "])");
        }
        List<String> got = logs("BeautyTransformList");
        assertEquals(expected, got.subList(got.size() - 6, got.size()));
    }

    @Test
    public void stickerMaterialSetAndCleared() throws Exception {
        FaceBeautyRenderer r = renderer();
        String path = material("hat", "glasses");
        // The loop checks that both an empty string and null clear the material.
        for (String none : new String[] {"", null}) {
            r.a(path);
            // Loading a path reads its images and builds the sticker list from params.json in item
            // order.
            assertEquals("loadAllImages(" + path + ")", last(logs("VideoMemoryManager")));
            assertTrue(logs("VideoFilterList").contains("VideoFilterList([hat, glasses])"));
            // With stickers, the frame is rendered to a new texture, and the render line carries
            // the 720x1280 frame size.
            int out = r.b(TEX);
            assertNotEquals(TEX, out);
            assertTrue(last(logs("VideoFilterList")),
                    last(logs("VideoFilterList")).matches("updateAndRenderAllStickers\\(\\d+, \\d+, 720, 1280, 0.25\\) \\[hat, glasses]"));

            // Clearing destroys the sticker list without loading images again, and later frames
            // pass the input through.
            int loads = logs("VideoMemoryManager").size();
            r.a(none);
            assertEquals("destroy()", last(logs("VideoFilterList")));
            assertEquals(loads, logs("VideoMemoryManager").size());
            assertEquals(TEX, r.b(TEX));
            assertEquals("destroy()", last(logs("VideoFilterList")));
        }

        r.a(path);
        r.a(); // a re-init drops the filter list but keeps the path
        // With no sticker list and no level there is nothing to apply, so the input id comes back.
        assertEquals(TEX, r.b(TEX));
    }

    @Test
    public void newMaterialReplacesStickersAndFollowsResize() throws Exception {
        FaceBeautyRenderer r = renderer();
        r.a(material("hat"));
        // Replacing a material builds the new list first, then destroys the old one, applies its
        // shaders and sizes it to the current 720x1280 frame.
        r.a(material("crown", "cape"));
        List<String> got = logs("VideoFilterList");
        assertEquals(Arrays.asList("VideoFilterList([crown, cape])", "destroy()", "ApplyGLSLFilter()",
                "updateVideoSize(720, 1280, 0.25)"), got.subList(got.size() - 4, got.size()));
        // A resize is passed on to the active sticker list.
        r.a(360, 640);
        assertEquals("updateVideoSize(360, 640, 0.25)", last(logs("VideoFilterList")));
    }

    @Test
    public void frameOutputIsInputUntilLevelSet() {
        FaceBeautyRenderer r = renderer();
        // With no level set, the input passes through, yet the frame is still read back for face
        // detection at the scaled size.
        assertEquals(TEX, r.b(TEX));
        String readback = scaled(720) + ", " + scaled(1280);
        // The buffer length is width times height times four bytes per pixel.
        assertTrue(last(logs("adt")).contains(", " + readback + ", " + scaled(720) * scaled(1280) * 4 + " bytes"));
        assertTrue(last(logs("VideoPreviewFaceOutlineDetector")).endsWith(" bytes, " + readback + ")"));

        // Once level 2 is set, the transform runs over the detected face, and the base filter's
        // last line names the returned texture.
        r.a_(2);
        int out = r.b(TEX);
        assertNotEquals(TEX, out);
        assertTrue(last(logs("BeautyTransformList")).endsWith(", 0.0, 720, 1280, 1 faces)"));
        assertTrue(last(logs("BaseFilter")).endsWith("-> " + out));
    }

    @Test
    public void levelsSurviveInitRebuild() {
        // Levels set before a re-init must still take effect afterwards.
        FaceBeautyRenderer r = renderer();
        r.a_(2);
        r.b(TEX);
        r.a();
        int out = r.b(TEX);
        assertTrue(last(logs("BaseFilter")).endsWith(", 720, 1280, -1, 1.0) -> " + out)); // reshaped
    }

    @Test
    public void facePointsAreScaledToDetectSize() {
        FaceBeautyRenderer r = new FaceBeautyRenderer(RuntimeEnvironment.getApplication());
        // Before any frame there are no face points, and c() returns null rather than an empty
        // array.
        assertNull(r.c());
        r.a();
        r.a(720, 1280);
        r.b(TEX);
        float[] points = r.c();
        // 178 floats make 89 points, each an x, y pair.
        assertEquals(178, points.length);
        List<PointF> face = VideoPreviewFaceOutlineDetector.getInstance().getAllFaces().get(0);
        for (int i = 0; i < 89; i++) {
            // Each coordinate is the detector's pixel value divided by the scaled readback size,
            // so it is a fraction of the detect frame.
            assertEquals(face.get(i).x / scaled(720), points[2 * i], 1e-6);
            assertEquals(face.get(i).y / scaled(1280), points[2 * i + 1], 1e-6);
        }

        r.a(2, 2); // the readback frame is 0 x 0: no face found
        r.b(TEX);
        // With no face found, the points go back to null.
        assertNull(r.c());
    }

    @Test
    public void eyeEnlargeFilter() {
        EyeEnlargeFilter f = new EyeEnlargeFilter();
        // Set-up loads GL program 3 and logs b() then a_() under tag aat.
        assertTrue(f.a());
        assertEquals("nativeLoadGLProgram(3)", last(logs("VPNativeLoad")));
        assertEquals(Arrays.asList("b()", "a_()"), logs("aat"));

        // Sizing logs the size, then the height-to-width ratio 1280/720, then a fixed 8.0.
        f.a(720, 1280);
        assertEquals(Arrays.asList("a(720, 1280)", "a(0, " + 1280f / 720 + ")", "a(0, 8.0)"),
                logs("aat").subList(2, 5));
    }

    @Test
    public void faceContourFilter() {
        // The contour filter loads program 4 and is set up the same way as the eye filter.
        FaceContourFilter f = new FaceContourFilter();
        assertTrue(f.a());
        assertEquals("nativeLoadGLProgram(4)", last(logs("VPNativeLoad")));
        assertEquals(Arrays.asList("b()", "a_()"), logs("aat"));

        // Its sizing logs the size and the ratio 720/1280, with no third call.
        f.a(1280, 720);
        assertEquals(Arrays.asList("a(1280, 720)", "a(0, " + 720f / 1280 + ")"), logs("aat").subList(2, 4));
    }

    /**
     * Throws on an empty list, so it is used only after a line for the tag has been logged.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
