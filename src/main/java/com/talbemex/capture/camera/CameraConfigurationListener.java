/*
 * Callback supplying the capture configuration object and the resolution for a camera index.
 */
package com.talbemex.capture.camera;

import android.graphics.Point;
import android.support.annotation.NonNull;

public interface CameraConfigurationListener
{
    @NonNull
    Object onConfigureCamera(final int cameraIndex, @NonNull final Object captureConfiguration);
    
    @NonNull
    Point onConfigureResolution(final int cameraIndex);
}
