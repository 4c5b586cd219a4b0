/*
 * Runs a per-frame pipeline of stickers and face reshaping behind the akt interface. The int
 * setters scale each level by intensityScale and pass it to BeautyTransformList through
 * updateBeautyParam; a(String) parses a material into a VideoFilterList; a() tears down with d()
 * and rebuilds the base filters and transform list. b(int) renders the input into inputFrameBuffer
 * and reads a detect-scaled copy into frameBytes for VideoPreviewFaceOutlineDetector. It then
 * draws stickers and the transform on the last frame and returns the resulting id. Call a(width,
 * height) before a(), since a() sizes inputFilter from viewWidth and viewHeight, and call a()
 * before b(int) once any level is positive.
 */
package com.tencent.beauty.render;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.tencent.c.adt;
import com.tencent.filter.BaseFilter;
import com.tencent.filter.GLSLRender;
import com.tencent.filter.aht;
import com.tencent.liteav.beauty.b.akt;
import com.tencent.ttpic.cache.VideoMemoryManager;
import com.tencent.ttpic.config.BeautyRealConfig;
import com.tencent.ttpic.filter.BeautyParam;
import com.tencent.ttpic.filter.BeautyTransformList;
import com.tencent.ttpic.filter.VideoFilterList;
import com.tencent.ttpic.model.VideoMaterial;
import com.tencent.ttpic.recorder.RetrieveDataListener;
import com.tencent.ttpic.util.BeautyRealUtil;
import com.tencent.ttpic.util.Coffee;
import com.tencent.ttpic.util.DecryptListener;
import com.tencent.ttpic.util.FrameUtil;
import com.tencent.ttpic.util.RetrieveDataManager;
import com.tencent.ttpic.util.VideoDeviceUtil;
import com.tencent.ttpic.util.VideoFilterUtil;
import com.tencent.ttpic.util.VideoMaterialUtil;
import com.tencent.ttpic.util.VideoTemplateParser;
import com.tencent.ttpic.util.youtu.VideoPreviewFaceOutlineDetector;
import com.tencent.util.ait;

import java.util.List;
import java.util.Set;

public class FaceBeautyRenderer implements akt {
    public static final int[] faceSizeLevels = new int[] {2, 4, 5, 6, 8};
    public static final int[] faceThinLevels = new int[] {16, 14, 13, 12, 10};

    private static final DecryptListener decryptListener =
            new DecryptListener() {
                @Override
                public byte[] decrypt(byte[] buffer) {
                    return Coffee.drink(buffer);
                }
            };

    private static final String LOG_TAG = FaceBeautyRenderer.class.getSimpleName();
    private Context context;
    // 美颜变形列表
    private BeautyTransformList beautyTransformList = null;
    private BeautyParam beautyParam = null;
    private int intensityScale = 15; // beautyParam的带百分比的level*intensityScale就是变形实际参数
    private int skinSmoothLevel = 0; // 磨皮等级
    private int faceVLevel = 0; // 脸型等级
    private int faceThinLevel = 0; // 瘦脸等级
    private int faceShortenLevel = 0; // 短脸等级
    private int chinLevel = 0; // 下巴等级
    private int eyeLevel = 0; // 大眼等级
    private int noseLevel = 0; // 鼻子等级
    private int whitenLevel = 0; // 美白等级
    private int blushLevel = 0; // 腮红等级
    private int lipstickLevel = 0; // 口红等级
    private int eyeBrowLevel = 0; // 眉毛等级

    private int viewWidth;
    private int viewHeight;
    long[] frameTimes = new long[7];

    private BaseFilter inputFilter = new BaseFilter(GLSLRender.a);
    private BaseFilter readbackFilter = new BaseFilter(GLSLRender.a);

    // 用于输入的buffer对象
    private aht inputFrameBuffer = new aht();

    // 用于回读的buffer对象
    private aht readbackFrameBuffer = new aht();

    /**
     * Stays 135x135 only until a(width, height) receives a new size, which sets both to the view
     * size times detectScale, truncated.
     */
    public int readbackWidth = 135;
    public int readbackHeight = 135;
    private double detectScale = VideoMaterialUtil.SCALE_FACE_DETECT;
    private double renderScale = 0.75;

    /**
     * Is 0 until a() sets it to 1; with either value shouldDetectFace returns true on every call,
     * so tracking runs each frame.
     */
    private int faceDetectInterval;
    private int frameCounter;

    // 是否使用人脸识别
    private final boolean useFaceDetect = ait.a().c();

    /**
     * Sized width*height*4 for the current readback size and reallocated only when that size
     * changes, so a steady size reuses one buffer (180x320 needs 230,400 bytes).
     */
    private byte[] frameBytes;

    // 特效素材缓存
    private VideoMaterial currentMaterial = null;

    private final SparseArray<Set<RetrieveDataListener>> retrieveListeners = new SparseArray<>();

    private float[] facePointArray;

    private VideoFilterList videoFilterList;
    private List<PointF> facePoints;
    private String materialPath;

    public FaceBeautyRenderer(Context context){
        this.context = context;
    }
    //======================================美颜参数调整=========================

    @Override
    public void a_(int eyeLevel) {
        // For example a_(2) stores and passes 2*15 = 30. A negative input gives a negative level,
        // which does not count toward the >0 test in b(int).
        this.eyeLevel = eyeLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.EYE.value, this.eyeLevel);
    }

    @Override
    public void e(int faceShortenLevel) {
        this.faceShortenLevel = faceShortenLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_SHORTEN.value, this.faceShortenLevel);
    }

    @Override
    public void f(int chinLevel) {
        this.chinLevel = chinLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.CHIN.value, this.chinLevel);
    }

    @Override
    public void g(int noseLevel) {
        this.noseLevel = noseLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.NOSE.value, this.noseLevel);
    }

    @Override
    public void c(int faceThinLevel) {
        this.faceThinLevel = faceThinLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_THIN.value, this.faceThinLevel);
    }

    @Override
    public void d(int faceVLevel) {
        this.faceVLevel = faceVLevel * intensityScale;
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_V.value, this.faceVLevel);
    }

    //======================================End=========================
    @Override
    public void a(int width, int height) {
        // viewWidth and viewHeight start at 0, so a first call of a(0, 0) returns here. An
        // unchanged size also returns before any list is resized or buffer cleared.
        if (viewWidth == width && viewHeight == height)
            return;

        viewWidth = width;
        viewHeight = height;
        // Truncating cast: a scale of 0.25 on 720x1280 gives 180x320. c() recomputes the same size
        // to normalise points.
        readbackWidth = (int) (viewWidth * detectScale);
        readbackHeight = (int) (viewHeight * detectScale);
        if (VideoFilterUtil.isValid(videoFilterList)) {
            videoFilterList.updateVideoSize(viewWidth, viewHeight, detectScale);
        }
        if (beautyTransformList != null) {
            beautyTransformList.updateVideoSize(viewWidth, viewHeight, detectScale);
        }

        clearFrameBuffers();
    }

    // 调整美颜脸型分组
    private void updateBeautyParam(int type, int level) {
        // Skipped until a() has created both the transform list and the beauty param; a() then
        // passes on the stored level.
        if (beautyTransformList != null && beautyParam != null) {
            beautyTransformList.setBeautyParam(type, BeautyRealUtil.getDistortParam(beautyParam.getDistortList(type), level, type));
        }
    }

    /**
     * 清除FrameBuffers数据
     */
    public void clearFrameBuffers() {
        inputFrameBuffer.d();
    }

    @Override
    public void a(String materialPath) {
        this.materialPath = materialPath;
        // A null or empty path drops the material and installs no list. materialPath keeps that
        // value, so b(int) skips the sticker pass.
        if (materialPath == null || materialPath.equals("")) {
            currentMaterial = null;
            setVideoFilterList(null);
            return;
        }
        //解析素材信息
        VideoMaterial material = VideoTemplateParser.parseVideoMaterial(materialPath, "params", false,
                decryptListener);
        //加载素材中所有的BitmapItem
        if (VideoDeviceUtil.getRuntimeRemainSize(1) >= VideoMaterialUtil.getAllImageSize(material) / 1000 + 10 * 1024) {
            // Images are preloaded only when getRuntimeRemainSize(1) is at least
            // getAllImageSize/1000 plus 10240, e.g. 50,000,000 needs 60,240. Otherwise the
            // material is still installed, just without preloading.
            VideoMemoryManager.getInstance().loadAllImages(material);
        }
        currentMaterial = material;

        setVideoFilterList(VideoFilterUtil.createFilters(material));
    }

    public void setVideoFilterList(VideoFilterList videoFilterList) {
        aht  backgroundFrame = VideoFilterUtil.getSecondLastFrame(inputFrameBuffer);
        if (backgroundFrame != null)  backgroundFrame.a(0);
        // d() runs on both frame buffers before the lists are swapped.
        clearFrameBuffers();
        readbackFrameBuffer.d();

        if (this.videoFilterList != null && this.videoFilterList.isValid()) {
            this.videoFilterList.destroy();
            this.videoFilterList = null;
        }

        // A null or invalid list is not installed. A valid one is applied and sized with the
        // current view size and detectScale, the same call a(width, height) makes on later
        // resizes.
        if (videoFilterList != null && videoFilterList.isValid()) {
            this.videoFilterList = videoFilterList;
            this.videoFilterList.ApplyGLSLFilter();
            this.videoFilterList.updateVideoSize(viewWidth, viewHeight, detectScale);
        }

    }

    @Override
    public boolean a() {
        // Tears everything down first, so calling a() again rebuilds it. d() nulls the transform
        // list, so it is always recreated here, but beautyParam and the stored levels survive and
        // are passed on to the new list.
        d();
        //inputFilter与readbackFilter是基础的filter
        inputFilter.ApplyGLSLFilter(true, viewWidth, viewHeight);
        readbackFilter.ApplyGLSLFilter();
        faceDetectInterval = 1;
        inputFilter.nativeSetRotationAndFlip(0, 0, 0);
        inputFilter.setNextFilter(null, null);
        if (beautyTransformList == null) {
            beautyTransformList = new BeautyTransformList();
            beautyTransformList.initial();
        }
        //美颜分组
        if (beautyParam == null) {
            beautyParam = new BeautyParam(true);
        }
        updateBeautyParam(BeautyRealConfig.TYPE.EYE.value, eyeLevel);
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_SHORTEN.value, faceShortenLevel);
        updateBeautyParam(BeautyRealConfig.TYPE.CHIN.value, chinLevel);
        updateBeautyParam(BeautyRealConfig.TYPE.NOSE.value, noseLevel);
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_THIN.value, faceThinLevel);
        updateBeautyParam(BeautyRealConfig.TYPE.FACE_V.value, faceVLevel);
        // glGetError consumes a pending error flag so a later check does not see it; a() returns
        // true whatever it was.
        GLES20.glGetError();
        return true;
    }

    @Override
    public void d() {
        // Releases frame buffers, base filters, the sticker list and the transform list, and
        // clears the RetrieveDataManager singleton and the listener map. After d(), b(int) with a
        // positive level needs a() again, since beautyTransformList is null.
        inputFrameBuffer.d();
        readbackFrameBuffer.d();

        inputFilter.ClearGLSL();
        readbackFilter.ClearGLSL();

        if (videoFilterList != null && videoFilterList.isValid()) {
            videoFilterList.destroy();
            videoFilterList = null;
        }

        if (beautyTransformList != null) {
            beautyTransformList.clear();
            beautyTransformList = null;
        }

        RetrieveDataManager.getInstance().clear();
        this.retrieveListeners.clear();
    }

    @Override
    public float[] c() {
        float[] points = null;
        // Turns the first face's points into 178 floats, x and y alternating, each divided by the
        // detect-scaled view width or height; x=90 in a 180-wide frame becomes 0.5. facePoints
        // must hold at least 89 points, since get(i) past its size throws.
        int width = (int) (viewWidth * detectScale);
        int height = (int) (viewHeight * detectScale);
        if (facePoints != null) {
            if (facePointArray == null) {
                // Created once and refilled on each call, so a caller holding an earlier result
                // sees it overwritten.
                facePointArray = new float[178];
            }

            for (int i = 0; i < 89; i++) {
                facePointArray[i * 2] = facePoints.get(i).x / width;
                facePointArray[i * 2 + 1] = facePoints.get(i).y / height;
            }
            points = facePointArray;
        }

        return points;
    }


    public void renderAndDetectFace(final int inputId) {

        //1 渲染到inputFrameBuffer获得到了一张FBO输出的纹理

        inputFilter.RenderProcess(inputId, viewWidth, viewHeight, -1, renderScale, inputFrameBuffer);

        // Local copies of the readback size are captured by the posted Runnable, so the job uses
        // this frame's size even if a(width, height) changes it later.
        int width = readbackWidth;
        int height = readbackHeight;

        //2 将渲染结果回读到frameBytes字节缓冲中 然后交由人脸识别使用
        if (frameBytes == null || frameBytes.length != width * height * 4) {
            frameBytes = new byte[(width * height) * 4];
        }
        // Reads from inputFrameBuffer.a(), filled by the input pass above, so the two passes
        // cannot be swapped.
        readbackFilter.RenderProcess(inputFrameBuffer.a(), width, height, -1, 0.75, readbackFrameBuffer);
        adt.a(readbackFrameBuffer.a(), width, height, frameBytes, readbackFrameBuffer.c());

        //3 人脸识别操作
        if (shouldDetectFace()) {
            // init() runs on each frame chosen by shouldDetectFace, before tracking. A full
            // detection job is posted only when needDetectFace asks for it.
            VideoPreviewFaceOutlineDetector.getInstance().init();
            VideoPreviewFaceOutlineDetector.getInstance().doTrack(frameBytes, width, height);
            if (VideoPreviewFaceOutlineDetector.getInstance().needDetectFace()) {
                // The job gets its own copy, since the next frame reuses frameBytes.
                final byte[] detectBytes = frameBytes.clone();
                VideoPreviewFaceOutlineDetector.getInstance().postJob(new Runnable() {
                    @Override
                    public void run() {
                        VideoPreviewFaceOutlineDetector.getInstance().doFaceDetect(detectBytes, width, height);
                    }
                });
            }
        }
        //4 人脸识别结果的填充
        List<List<PointF>> detectFacePoints = VideoPreviewFaceOutlineDetector.getInstance().getAllFaces();
        // getAllFaces is read every frame, also when tracking was skipped. Only the first face
        // feeds c(), and an empty list clears facePoints so c() returns null.
        if (detectFacePoints.size() > 0) {
            facePoints = detectFacePoints.get(0);
        } else {
            facePoints = null;
        }
    }

    private boolean shouldDetectFace() {
        // With an interval of 3 the calls return false, false, true, then repeat; with 0 or 1
        // every call returns true.
        frameCounter++;
        if (frameCounter >= faceDetectInterval) {
            frameCounter = 0;
            return true;
        }

        return false;
    }

    @Override
    public int b(int inputId) {
        renderAndDetectFace(inputId);
        VideoPreviewFaceOutlineDetector.getInstance().getPhotoAngle();
        //5 后处理的实现
        //5.1 视频滤镜列表的实现
        aht  backgroundFrame =  FrameUtil.getLastRenderFrame(inputFrameBuffer);
        // backgroundFrame starts as inputFrameBuffer's last frame and the sticker pass replaces
        // it, so the transform draws on the stickered frame when both run. With neither pass, the
        // input id comes back unchanged.
        int outputId = inputId;
        // Stickers render only while a material path is set and its filter list exists; otherwise
        // the output is still the raw input id.
        if (materialPath != null && !materialPath.isEmpty() && videoFilterList != null) {
            backgroundFrame = videoFilterList.updateAndRenderAllStickers(backgroundFrame.c(), backgroundFrame.a(), viewWidth, viewHeight, detectScale);
            outputId = backgroundFrame.a();
        }

        //5.2 美颜滤镜的实现
        if (skinSmoothLevel > 0 || faceVLevel > 0 || faceThinLevel > 0 || faceShortenLevel > 0 ||
                chinLevel > 0 || eyeLevel > 0 || noseLevel > 0 || whitenLevel > 0 ||
                blushLevel > 0 || lipstickLevel > 0 || eyeBrowLevel > 0) {

            // Sets the viewport to the full view before the transform, after passes in this frame
            // that were given other sizes, such as the readback size. beautyTransformList is used
            // without a null check, so a() must have run since the last d().
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            //美颜参数的传递 使用BeautyTransformList进行变形
            outputId = beautyTransformList.updateAndRender(backgroundFrame.c(), backgroundFrame.a(),
                    0.0f, viewWidth, viewHeight,
                    VideoPreviewFaceOutlineDetector.getInstance().getAllFaces(),
                    VideoPreviewFaceOutlineDetector.getInstance().getAllFaceAngles(),
                    VideoPreviewFaceOutlineDetector.getInstance().getFaceActionCounter()).a();
        }

        return outputId;
    }
}
