/*
 * Exposes ReaderCpm's synchronous image reading and its classic and chroma watermark switches
 * through overrides that forward unchanged to the superclass, and wraps the static
 * camera-parameter helper in an instance method.
 */
package com.talbemex.dms.imagereader;

import android.hardware.Camera;

/**
 * Exposes ReaderCpm functions.
 */
public class DMSReaderCpm extends ReaderCpm {

    @Override
    public CpmImage readImageSynchronous(byte[] rawImage, int width, int height) {
        return super.readImageSynchronous(rawImage, width, height);
    }

    @Override
    public void setClassicWatermarksSupported(boolean classicWatermarksSupported) {
        super.setClassicWatermarksSupported(classicWatermarksSupported);
    }

    /**
     * Gives callers holding a reader access to the static helper, returning its result unchanged.
     */
    public Camera.Parameters getBestParameters(Camera.Parameters parameters) {
        return ReaderCpm.getBestCameraParameters(parameters);
    }

    @Override
    public void setChromaWatermarksSupported(boolean chromaWatermarksSupported) {
        super.setChromaWatermarksSupported(chromaWatermarksSupported);
    }
    

}
