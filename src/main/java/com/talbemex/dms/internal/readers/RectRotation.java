/*
 * Rotates rectangles in normalised [0, 1] coordinates by quarter turns, either by a given angle or
 * by the current camera orientation.
 */
package com.talbemex.dms.internal.readers;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.talbemex.capture.camera.CameraWrapperBase;

public class RectRotation
{
    @NonNull
    public static RectF rotateRect(@NonNull RectF rect, int degrees)
    {
        // Degrees round to the nearest quarter turn, so 80 gives 1; results other than 1, 2 or 3,
        // such as 0, 4 or negatives, return the input. At 90, (0.1, 0.2, 0.5, 0.6) becomes (0.2,
        // 0.5, 0.6, 0.9).
        final float rotation = degrees / 90f;
        RectF retVal = rect;

        // Rotates a rect in the [0, 1] coordinate system by the nearest number of 90 degree turns.
        // 0 turns returns the rect itself.
        switch (Math.round(rotation))
        {
            case 1:
                // 90 degrees
                retVal = new RectF(rect.top, 1 - rect.right, rect.bottom, 1 - rect.left);
                break;
            case 2:
                // 180 degrees
                retVal = new RectF(1 - rect.right, 1 - rect.bottom, 1 - rect.left, 1 - rect.top);
                break;
            case 3:
                // 270 degrees
                retVal = new RectF(1 - rect.bottom, rect.left, 1 - rect.top, rect.right);
                break;
        }

        return retVal;
    }

    @NonNull
    public static RectF rotateRectToCamera(@NonNull RectF rect)
    {
        // 90 is used when no camera wrapper is available.
        int cameraOrientation = 90;
        final CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null)
        {
            cameraOrientation = cameraWrapper.getOrientation();
        }
        return rotateRect(rect, cameraOrientation);
    }
}
