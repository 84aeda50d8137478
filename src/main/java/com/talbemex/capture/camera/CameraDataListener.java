/*
 * Receives each preview frame as ImageData.
 */
package com.talbemex.capture.camera;

import android.support.annotation.NonNull;

public interface CameraDataListener
{
    void onPreviewFrame(@NonNull final ImageData imageData);
}
