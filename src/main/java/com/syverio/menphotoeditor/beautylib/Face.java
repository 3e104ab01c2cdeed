package com.syverio.menphotoeditor.beautylib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A detected face: its box (left, top, right, bottom) and its landmarks in the 68-point layout
 * (jaw 0-16, brows 17-26, nose 27-35, eyes 36-41 and 42-47, outer lips 48-59, inner lips 60-67).
 * "Left" is the left side of the image.
 */
public class Face {
    private final List<Landmark> landmarks;
    private final int[] faceRect;

    public Face(List<Landmark> landmarks, int[] faceRect) {
        this.landmarks = landmarks;
        this.faceRect = faceRect;
    }

    public List<Landmark> getLeftEyeLandmarks() {
        return range(36, 41);
    }

    public List<Landmark> getRightEyeLandmarks() {
        return range(42, 47);
    }

    public List<Landmark> getOuterMouthLandmarks() {
        return range(48, 59);
    }

    public List<Landmark> getInnerMouthLandmarks() {
        return range(60, 67);
    }

    /**
     * The jaw line from the left ear down to the chin.
     */
    public List<Landmark> getLeftSlimLandmarks() {
        return range(0, 8);
    }

    /**
     * The jaw line from the right ear down to the chin.
     */
    public List<Landmark> getRightSlimLandmarks() {
        return range(16, 8);
    }

    /**
     * A new Rect each call, so callers may change it.
     */
    public Rect getFaceRect() {
        return new Rect(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);
    }

    // The landmarks numbered from..to in that order (counting down when to < from).
    private List<Landmark> range(int from, int to) {
        List<Landmark> result = new ArrayList<>();
        int step = to >= from ? 1 : -1;
        for (int i = from; i != to + step; i += step) {
            for (Landmark landmark : landmarks) {
                if (landmark.getIndex() == i) {
                    result.add(landmark);
                    break;
                }
            }
        }
        return result;
    }
}
