/*
 * Receives camera errors as CameraHelper.CameraError values.
 */
package com.talbemex.capture.camera;

import android.support.annotation.NonNull;

public interface CameraErrorListener
{
    void onError(@NonNull final CameraHelper.CameraError error);
}
