/*
 * Holds one shared surface view and one texture listener, and attaches the listener to the view
 * whichever of the two is set last, so callers may set them in either order.
 */
package com.talbemex.capture.camera;

import android.view.TextureView;

class CameraSurfaceManager {
    private static CameraSurfaceManager instance;
    private TextureView.SurfaceTextureListener surfaceListener;
    private CameraSurfaceView surfaceView;

    private CameraSurfaceManager() {
    }

    /**
     * Created on the first call; every later call returns that same instance.
     */
    static CameraSurfaceManager getInstance() {
        if (instance == null) {
            instance = new CameraSurfaceManager();
        }

        return instance;
    }

    void setSurfaceView(CameraSurfaceView surfaceView) {
        this.surfaceView = surfaceView;

        if (this.surfaceView != null) {
            this.surfaceView.addSurfaceTextureListener(surfaceListener);
        }
    }

    CameraSurfaceView getSurfaceView() {
        return surfaceView;
    }

    void setSurfaceListener(TextureView.SurfaceTextureListener surfaceListener) {
        this.surfaceListener = surfaceListener;

        if (surfaceView != null) {
            surfaceView.addSurfaceTextureListener(this.surfaceListener);
        }
    }
}
