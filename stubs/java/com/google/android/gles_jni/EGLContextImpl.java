package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GPU's part of an EGL 1.0 context, which this host lacks (EGL10 creates one for
 * EGL_NO_CONTEXT): it has no GL, see EGLImpl beside it.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
