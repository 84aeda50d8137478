/*
 * Holds what all camera wrappers share: the single instance, the static preview size and format,
 * the helper, UI handler, preview texture and listener list. It also supplies default methods that
 * report no torch, no rotation and no metadata. A subclass overrides what it supports, and the
 * static fields are shared by every instance.
 */
package com.talbemex.capture.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraWrapperBase {

    /**
     * Set by a subclass factory and null until one has been created; every static getter reads it.
     */
    static CameraWrapperBase instance = null;

    static Point previewSize = null;
    /**
     * Written by a subclass once its camera is open; it holds the last opened camera's preview
     * format.
     */
    static int previewFormat;

    /**
     * Receives status messages from the subclass; CameraWrapper clears it when opening a camera.
     */
    Handler uiHandler = null;

    CameraHelper cameraHelper;
    SurfaceTexture previewTexture;

    /**
     * The list is synchronized, yet add, remove and iteration also lock it explicitly so notifying
     * listeners and changing the list never overlap.
     */
    final List<CameraNotifyListener> cameraListeners = Collections.synchronizedList(new ArrayList<CameraNotifyListener>());

    @Nullable
    public static CameraWrapperBase get(){
        return instance;
    }

    /**
     * True only if the existing instance is a Camera2Wrapper and camera2 is usable; a null
     * instance gives false.
     */
    public static boolean useCamera2(){
        return ((CameraWrapperBase.get() instanceof Camera2Wrapper)&&(CameraWrapperBase.isCamera2Available()));
    }

    public static boolean isCamera2Available(){
        // The API-level check runs first, so isCamera2Supported is never called below Lollipop.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Camera2Wrapper.isCamera2Supported();
    }

    FocusState focusState;
    enum FocusState{
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }

    static boolean hasCameraPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions apply from API 23; older releases grant at install time, hence
            // true below it.
            int hasCameraPermission = SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA);
            return (hasCameraPermission == PackageManager.PERMISSION_GRANTED);
        } else {
            // Marshmallow permissions aren't used
            return true;
        }
    }

    public static int getCameraOrientation(){
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        // 90 is returned when no wrapper exists yet; otherwise the wrapper's own value is
        // returned, which for CameraWrapper is -1 while closed.
        int retVal = 90;
        if(cameraWrapper != null){
            retVal = cameraWrapper.getOrientation();
        }

        return retVal;
    }

    public CameraWrapperBase() {
    }

    public void setCameraObject(@NonNull CameraHelper camHelper) {
        cameraHelper = camHelper;
    }

    @Nullable
    public CameraHelper getCameraObject() {
        return cameraHelper;
    }

    /**
     * Gets the current camera orientation
     *
     * @return Camera orientation
     */
    public int getOrientation() {
        return 0;
    }

    public int getSensorToDeviceRotation(int orientation) { return 0;}

    public int getAdjustedRotation() { return 0;}

    boolean isCamera2WrapperObject(){
        return false;
    }

    public int getPreviewFormat(){ return -1; }

    public boolean isTorchSupported(){
        return false;
    }

    public void setTorch(boolean on){

    }

    public boolean isTorchOn(){
        return false;
    }

    public boolean isFocusing(){
        return focusState == FocusState.Focusing;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus(){

    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus(){

    }

    public void addCameraListener(@NonNull CameraNotifyListener listener) {
        synchronized (cameraListeners) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(@NonNull CameraNotifyListener listener) {
        synchronized (cameraListeners) {
            cameraListeners.remove(listener);
        }
    }

    public void setUIHandler(@Nullable Handler _uiHandler) {
        this.uiHandler = _uiHandler;
    }

    /**
     * @return preview frame size as a {@link Point}. The first value is the width and the second
     *         is the height of the frame
     */
    @Nullable
    public Point getPreviewSizeAsPoint() {
        return previewSize;
    }

    /**
     * Stores preview frame size.
     *
     * @param previewSize {@link Point} where first value is width and second value is height of
     *                                 preview frame
     */
    void setPreviewSize(@NonNull Point previewSize) {
        CameraWrapperBase.previewSize = previewSize;
    }

    /**
     * Gets the metadata associated with the given frame, if any has been received from the camera
     *
     * @return Metadata or null
     */
    @Nullable
    public Metadata getMetadata() {
        return null;
    }

    /**
     * Override me.
     */
    protected void onError(@Nullable Throwable cause, @NonNull CameraHelper.CameraError type){

    }

    /**
     * Override me.
     */
    protected void onCameraClosed(){

    }

    boolean startPreview(){
        return false;
    }

    void stopPreview(){
    }

    void setPreviewTexture(SurfaceTexture texture){
        this.previewTexture = texture;
    }

    /**
     * Compares by reference, so only the exact texture object stored through setPreviewTexture
     * matches.
     */
    boolean isPreviewTexture(SurfaceTexture texture){
        return (previewTexture == texture);
    }
}
