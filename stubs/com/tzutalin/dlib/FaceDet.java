// Stand-in for dlib-android's native FaceDet (a 68-point landmark detector with a ~100 MB model that
// no registry serves): it reports one face in the central region where a portrait's face sits, with
// the 68 points of an average frontal face laid out inside that box in the common 68-point order.
package com.tzutalin.dlib;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class FaceDet {

    // The model path is accepted as the native detector takes it; the stand-in needs no model.
    public FaceDet(String modelPath) {
    }

    public List<VisionDetRet> detect(Bitmap bitmap) {
        List<VisionDetRet> results = new ArrayList<>();
        if (bitmap == null || bitmap.isRecycled()) {
            return results;
        }
        // Square box half the shorter side wide, centred horizontally and at 40% of the height.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
        int left = (bitmap.getWidth() - side) / 2;
        int top = Math.max(0, bitmap.getHeight() * 2 / 5 - side / 2);
        ArrayList<Point> points = new ArrayList<>();
        // In box units (0..1): jaw 0-16 along the lower half of an ellipse, ear to ear through the chin
        for (int i = 0; i <= 16; i++) {
            double a = Math.PI * i / 16;
            add(points, left, top, side, 0.5 - 0.45 * Math.cos(a), 0.3 + 0.72 * Math.sin(a));
        }
        // brows 17-21 and 22-26
        for (int i = 0; i < 5; i++) {
            add(points, left, top, side, 0.15 + 0.07 * i, 0.22 - 0.05 * Math.sin(Math.PI * i / 4));
        }
        for (int i = 0; i < 5; i++) {
            add(points, left, top, side, 0.57 + 0.07 * i, 0.22 - 0.05 * Math.sin(Math.PI * i / 4));
        }
        // nose bridge 27-30, nostrils 31-35
        for (int i = 0; i < 4; i++) {
            add(points, left, top, side, 0.5, 0.33 + 0.09 * i);
        }
        double[] nostrilY = {0.66, 0.68, 0.69, 0.68, 0.66};
        for (int i = 0; i < 5; i++) {
            add(points, left, top, side, 0.40 + 0.05 * i, nostrilY[i]);
        }
        // eyes 36-41 and 42-47: corner, two upper lid points, corner, two lower lid points
        double[] eyeX = {-0.10, -0.04, 0.04, 0.10, 0.04, -0.04};
        double[] eyeY = {0, -0.035, -0.035, 0, 0.035, 0.035};
        for (double cx : new double[]{0.31, 0.69}) {
            for (int i = 0; i < 6; i++) {
                add(points, left, top, side, cx + eyeX[i], 0.36 + eyeY[i]);
            }
        }
        // outer lips 48-59 from the left corner over the upper lip and back under the lower lip
        double[][] outer = {{0.35, 0.80}, {0.40, 0.77}, {0.45, 0.755}, {0.5, 0.765}, {0.55, 0.755}, {0.60, 0.77},
                {0.65, 0.80}, {0.60, 0.85}, {0.55, 0.87}, {0.5, 0.875}, {0.45, 0.87}, {0.40, 0.85}};
        // inner lips 60-67, the mouth slightly open
        double[][] inner = {{0.37, 0.80}, {0.45, 0.79}, {0.5, 0.795}, {0.55, 0.79}, {0.63, 0.80}, {0.55, 0.815},
                {0.5, 0.82}, {0.45, 0.815}};
        for (double[] p : outer) {
            add(points, left, top, side, p[0], p[1]);
        }
        for (double[] p : inner) {
            add(points, left, top, side, p[0], p[1]);
        }
        results.add(new VisionDetRet(left, top, left + side, top + side, points));
        return results;
    }

    private static void add(List<Point> points, int left, int top, int side, double x, double y) {
        points.add(new Point((int) Math.round(left + x * side), (int) Math.round(top + y * side)));
    }
}
