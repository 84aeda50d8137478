package com.talbemex.dms.readers;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.talbemex.capture.camera.CameraWrapperBase;

import java.util.List;

/**
 * Convenience utility methods available in the SDK
 */
public class Utility {
    /**
     * Transform points to match rotated preview frames.
     *
     * @param points the points to transform
     * @param rotation the rotation, in degrees, to apply
     * @return transformed points
     */
    public @NonNull static List<Point> applyRotationToPoints(@NonNull List<Point> points, int rotation) {
        // The size is taken once so the loop visits each original point exactly once while the
        // list is rewritten in place.
        int count = points.size();

        // Rounds to the nearest quarter turn. For example, 100 degrees gives 1.11, which rounds to
        // 1, and 135 degrees gives 1.5, which rounds to 2.
        int numQuadrantTurns = Math.round(rotation / 90.0f);
        Point size = null;
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null) {
            size = wrapper.getPreviewSizeAsPoint();
        }
        if (null == size) {
            // no preview size available, leave the points untouched
            return points;
        }

        // Each pass removes the head and appends its transformed copy to the tail, so the caller's
        // list keeps its order and must be mutable.
        for (int i = 0; i < count; ++i) {
            Point origin = points.remove(0);
            Point transformedPoint = new Point();
            switch (numQuadrantTurns) {
                case 0:
                    transformedPoint.x = origin.x;
                    transformedPoint.y = origin.y;
                    break;
                case 1:
                    // With a preview size of (640, 480), the point (100, 50) becomes (430, 100).
                    transformedPoint.x = size.y - origin.y;
                    transformedPoint.y = origin.x;
                    break;
                case 2:
                    transformedPoint.x = size.x - origin.x;
                    transformedPoint.y = size.y - origin.y;
                    break;
                case 3:
                    transformedPoint.x = origin.y;
                    transformedPoint.y = size.x - origin.x;
                    break;
            }

            points.add(transformedPoint);
        }

        return points;
    }
}
