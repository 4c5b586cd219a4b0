// Stand-in for the beauty SDK's face tracker, a singleton: no vision; any frame of positive size holds one
// face of 89 points on an ellipse inside the frame, upright (angles 0).
package com.tencent.ttpic.util.youtu;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoPreviewFaceOutlineDetector {
    private static final String TAG = "VideoPreviewFaceOutlineDetector";
    private static final VideoPreviewFaceOutlineDetector INSTANCE = new VideoPreviewFaceOutlineDetector();
    private final List<List<PointF>> faces = new ArrayList<>();
    private final List<float[]> angles = new ArrayList<>();
    private int actionCounter;
    private boolean initialised;

    public static VideoPreviewFaceOutlineDetector getInstance() {
        return INSTANCE;
    }

    public void init() {
        if (!initialised) {
            Log.d(TAG, "init()");
            initialised = true;
        }
    }

    public void doTrack(byte[] frame, int width, int height) {
        Log.d(TAG, "doTrack(" + frame.length + " bytes, " + width + ", " + height + ")");
        find(width, height);
    }

    public void doFaceDetect(byte[] frame, int width, int height) {
        Log.d(TAG, "doFaceDetect(" + frame.length + " bytes, " + width + ", " + height + ")");
        find(width, height);
    }

    private void find(int width, int height) {
        faces.clear();
        angles.clear();
        if (width > 0 && height > 0) {
            List<PointF> face = new ArrayList<>();
            for (int i = 0; i < 89; i++) {
                double t = 2 * Math.PI * i / 89;
                face.add(new PointF((float) (width * (0.5 + 0.3 * Math.cos(t))),
                        (float) (height * (0.5 + 0.4 * Math.sin(t)))));
            }
            faces.add(face);
            angles.add(new float[3]);
            actionCounter++;
        }
    }

    public boolean needDetectFace() {
        return faces.isEmpty();
    }

    public void postJob(Runnable job) {
        Log.d(TAG, "postJob(" + job.getClass().getName() + ")");
        job.run();
    }

    public List<List<PointF>> getAllFaces() {
        return faces;
    }

    public List<float[]> getAllFaceAngles() {
        return angles;
    }

    public int getFaceActionCounter() {
        return actionCounter;
    }

    public float getPhotoAngle() {
        return angles.isEmpty() ? 0f : angles.get(0)[2];
    }
}
