package com.talbemex.capture.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wrapper class for extracting useful information about Camera2 device capabilities.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class CameraCharacteristicsReader {
    private final SparseIntArray rotationDegrees;
    boolean[] flashSupported;
    private int[] cameraIds;
    private int backCameraId;
    private CameraManager cameraManager;
    private boolean[] hardwareLevelSupported;
    private CameraCharacteristics[] characteristics;
    private int sensorOrientation;
    private Range<Integer>[] sensitivityRanges;
    private Integer[] maxSensitivity;
    private List<Size>[] outputSizes;
    private boolean[] edgeModeSupported;
    private Surface surface;
    private int outputRotation;
    private int outputFormat;

    /**
     * Per-camera arrays stay null until loadCameras() fills them, so the lookup helpers return
     * their defaults until then. A backCameraId of -1 means no camera has been chosen yet.
     */
    CameraCharacteristicsReader(Point nativeResolution, int outputImageFormat) {
        flashSupported = null;
        cameraManager = null;
        hardwareLevelSupported = null;
        characteristics = null;
        sensorOrientation = 0;
        outputRotation = 0;
        sensitivityRanges = null;
        maxSensitivity = null;
        cameraIds = null;
        backCameraId = -1; //unknown and unsupported
        outputFormat = outputImageFormat;
        // Maps the Surface.ROTATION_* constants to degrees, so ROTATION_90 maps to 90.
        // SparseIntArray.get returns 0 for any other key.
        rotationDegrees = new SparseIntArray();
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
    }

    /**
     * Returns defaultValue when nothing is loaded for this index or the key has no value. An index
     * outside the loaded array throws ArrayIndexOutOfBoundsException.
     */
    private int getIntCharacteristic(int camera, CameraCharacteristics.Key<Integer> key, int defaultValue) {
        if (characteristics != null && characteristics[camera] != null) {
            Integer value = characteristics[camera].get(key);
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    /**
     * Helper to check for enumerated capabilities.  Returns true if any of the values are equal
     * to the compare parameter.
     *
     * @param camera       Target camera
     * @param key          Key to query
     * @param compareValue int to check for
     * @return true if any of the values match
     */
    private boolean hasCapability(int camera, CameraCharacteristics.Key<int[]> key, int compareValue) {
        if (characteristics != null && characteristics[camera] != null) {
            try {
                int[] values = characteristics[camera].get(key);
                if (values != null) {
                    for (Integer val : values) {
                        if (val != null && val == compareValue) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the key counts as the capability being absent.
                return false;
            }
        }

        return false;
    }

    /**
     * Same fallback rules as getIntCharacteristic, for Boolean keys.
     */
    private boolean getBooleanCharacteristic(int camera, CameraCharacteristics.Key<Boolean> key, boolean defaultValue) {
        if (characteristics != null && characteristics[camera] != null) {
            Boolean value = characteristics[camera].get(key);
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    /**
     * Creates the marker file that isForceCamera1Api() checks, then restarts the app. If
     * createNewFile throws, the restart does not happen. If the file already exists, the app still
     * restarts.
     */
    private void enableLegacyCameraApi() {
        File forceLegacy = new File(SdkInitProvider.getAppContext().getFilesDir().getPath() + "/" + "forceCamera1API");

        forceLegacy.setWritable(true);

        try {
            forceLegacy.createNewFile();
            restartApp();
        } catch (IOException e) {
        }
    }

    /**
     * Starts the app's launch activity and then kills this process, so nothing after this call
     * runs.
     */
    private void restartApp() {
        //restart the app
        final Intent startActivity = SdkInitProvider.getAppContext().getPackageManager().getLaunchIntentForPackage(SdkInitProvider.getAppContext().getPackageName());
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SdkInitProvider.getAppContext().startActivity(startActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Arrays are indexed by position in the camera list, so the flag goes to every slot whose
     * parsed id equals physCam. A missing level defaults to LEGACY here, which counts as
     * unsupported.
     */
    private void updateHardwareSupport(int physCam, CameraCharacteristics characteristics) {
        int logicalIndex = 0;
        boolean hwSupport = isSupportedHardwareLevel(getIntCharacteristic(physCam, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
        for (int id : cameraIds) {
            if (id == physCam) {
                hardwareLevelSupported[logicalIndex] = hwSupport;
            }
            logicalIndex++;
        }
    }

    /**
     * Requires loadCameras() to have filled cameraIds, because the flash and edge arrays are sized
     * from it. Any failure is reported as Error_Access_Exception. The exception is
     * UnsupportedOperationException, which is rethrown so prepare() can switch to Camera1.
     */
    private CameraHelper.CameraError initCameras() {
        CameraHelper.CameraError retVal = CameraHelper.CameraError.None;
        try {
            flashSupported = new boolean[cameraIds.length];
            edgeModeSupported = new boolean[cameraIds.length];
            for (int cameraId : cameraIds) {
                loadCameraCapabilities(cameraId, characteristics[cameraId].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                updateHardwareSupport(cameraId, characteristics[cameraId]);
            }
        } catch(Exception e) {
            retVal = CameraHelper.CameraError.Error_Access_Exception;

            if (e instanceof UnsupportedOperationException) {
                //the caller falls back to the Camera1 API in this case.
                throw e;
            }
        }

        return retVal;
    }

    /**
     * Check for supported camera hardware.  LIMITED and FULL are supported, and LEVEL_3 as well
     * on API 24 and later.
     *
     * @param hardware Target CameraCharacteristics hardware level to check
     * @return True if the hardware is supported, false otherwise
     */
    private boolean isSupportedHardwareLevel(int hardware) {
        boolean supported = hardware == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                hardware == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            supported |= hardware == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
        }

        return supported;
    }

    private void loadCameraCapabilities(int cameraId, StreamConfigurationMap map) {
        // A missing hardware level defaults to LIMITED here, so such a camera counts as supported.
        // Only supported cameras record flash, edge mode and output sizes, and only they can be
        // chosen.
        int hardwareLevel = getIntCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        if (isSupportedHardwareLevel(hardwareLevel)) {
            flashSupported[cameraId] = getBooleanCharacteristic(cameraId, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            edgeModeSupported[cameraId] = hasCapability(cameraId, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraCharacteristics.EDGE_MODE_OFF);
            outputSizes[cameraId] = Arrays.asList(map.getOutputSizes(outputFormat));
            int facing = getIntCharacteristic(cameraId, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
            // The first back-facing camera whose stream map accepts the preview surface is chosen.
            // Later matches are skipped because backCameraId is no longer -1. This relies on
            // prepare() having stored surface first.
            if (backCameraId == -1 && facing == CameraCharacteristics.LENS_FACING_BACK) {
                try {
                    if (map.isOutputSupportedFor(surface)) {
                        backCameraId = cameraId;
                    }
                } catch (UnsupportedOperationException e) {
                    //handled by prepare(), which falls back to the Camera1 API.
                    throw e;
                }
            }
        }
    }

    private int getSensorOrientation(int camera) {
        return getIntCharacteristic(camera, CameraCharacteristics.SENSOR_ORIENTATION, 0);
    }

    Object getCharacteristic(int camera, CameraCharacteristics.Key key) {
        if (characteristics != null && characteristics[camera] != null) {
            return characteristics[camera].get(key);
        }
        return null;
    }

    /**
     * Recomputes the cached rotation from camera 0 every time it is called.
     */
    int getPreviewRotation() {
        sensorOrientation = getSensorOrientation(0);
        outputRotation = computeImageRotation(sensorOrientation);
        return outputRotation;
    }

    /**
     * Reads the camera list only once; later calls reuse the arrays until reset(). Returns true if
     * at least one camera has a supported hardware level. A CameraAccessException leaves the
     * result false.
     */
    boolean loadCameras() {
        boolean supported = false;

        if (cameraManager == null) {
            cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }

        if (cameraManager != null) {
            try {
                String[] cameraIdList;

                // Ids are parsed as integers. Only CameraAccessException is caught below, so a
                // NumberFormatException reaches the caller.
                if (cameraIds == null && (cameraIdList = cameraManager.getCameraIdList()).length != 0) {
                    hardwareLevelSupported = new boolean[cameraIdList.length];
                    characteristics = new CameraCharacteristics[cameraIdList.length];
                    cameraIds = new int[cameraIdList.length];
                    sensitivityRanges = new Range[cameraIdList.length];
                    maxSensitivity = new Integer[cameraIdList.length];
                    outputSizes = new List[cameraIdList.length];

                    for (int i = 0; i < cameraIdList.length; i++) {
                        int physCam = Integer.parseInt(cameraIdList[i]);
                        cameraIds[i] = physCam;
                        characteristics[i] = cameraManager.getCameraCharacteristics(Integer.toString(physCam));
                        int hwSupport = getIntCharacteristic(i, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                        hardwareLevelSupported[i] = isSupportedHardwareLevel(hwSupport);

                        sensitivityRanges[i] = characteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        if (sensitivityRanges[i] != null) {
                            // With a threshold of 80 and an upper bound of 1600, the limit is 1600
                            // * 80 / 100 = 1280. A threshold of 0 or less keeps the full upper
                            // bound.
                            if (Camera2Wrapper.sensitivityThreshold > 0) {
                                float maxSensitivityFloat = sensitivityRanges[i].getUpper();
                                maxSensitivity[i] = (int) ((maxSensitivityFloat * Camera2Wrapper.sensitivityThreshold) / 100);
                            } else {
                                maxSensitivity[i] = sensitivityRanges[i].getUpper();
                            }
                        }
                    }
                }

                if (hardwareLevelSupported != null) {
                    for (Boolean b : hardwareLevelSupported) {
                        if (b) {
                            supported = true;
                            break;
                        }
                    }
                }

                // Runs after loading, so the rotation is based on the loaded characteristics of
                // camera 0.
                getPreviewRotation();
            } catch (CameraAccessException e) {
                // A camera list read only in part is read again on the next call.
                cameraIds = null;
            }
        } else {
            //notify that the camera is not available.
            Camera2Wrapper cameraInstance = Camera2Wrapper.get();
            if (cameraInstance != null) {
                cameraInstance.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            }
        }

        return supported;
    }

    /**
     * Resolution of the largest supported raw sensor output size.
     *
     * @return The largest (by surface area) raw sensor output size supported by the first camera.
     */
    @NonNull
    Size getLargestOutputSize() {

        // Reads camera 0 only. characteristics is null before loadCameras() and after reset(), so
        // calling this then throws. A missing stream map, or one without raw sizes, gives a 0x0
        // size.
        StreamConfigurationMap map = characteristics[0].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] rawSizes = (map != null) ? map.getOutputSizes(ImageFormat.RAW_SENSOR) : null;

        if (rawSizes != null) {
            return Collections.max(Arrays.asList(rawSizes), new SizeAreaComparator());
        } else {
            return new Size(0, 0);
        }
    }

    /**
     * The bounds check keeps this false when the chosen id lies outside the loaded array.
     */
    boolean isBackEdgeSupported() {
        return backCameraId != -1 && edgeModeSupported != null &&
                backCameraId >= 0 && backCameraId < edgeModeSupported.length &&
                edgeModeSupported[backCameraId];
    }

    @Nullable
    String getBackCameraId() {
        String id = null;
        if (backCameraId != -1) {
            id = Integer.toString(backCameraId);
        }
        return id;
    }

    /**
     * The surface must be stored before loading, because camera selection tests it against each
     * stream map. Returns true only when a camera was chosen. On UnsupportedOperationException it
     * writes the Camera1 marker and restarts the app instead.
     */
    boolean prepare(@NonNull Surface surface) {
        boolean isPrepared = false;
        this.surface = surface;
        if (loadCameras()) {
            CameraHelper.CameraError error = CameraHelper.CameraError.None;
            try {
                error = initCameras();
                if (CameraHelper.CameraError.None != error) {
                    Camera2Wrapper cameraInstance = Camera2Wrapper.get();
                    if (cameraInstance != null) {
                        cameraInstance.onError(null, error);
                    }
                }
            } catch (UnsupportedOperationException e) {
                enableLegacyCameraApi();
                return isPrepared;
            }

            isPrepared = backCameraId != -1;
        }

        return isPrepared;
    }

    /**
     * True once enableLegacyCameraApi() has created the marker. The file lives in the app's files
     * directory, so the result holds across restarts.
     */
    boolean isForceCamera1Api() {
        File enableLegacy = new File(SdkInitProvider.getAppContext().getFilesDir().getPath() + "/" + "forceCamera1API");
        return enableLegacy.exists();
    }

    /**
     * Provides the rotation of the image, combining the sensor orientation of the first camera
     * with the given rotation, in the range (0, 360).
     */
    int computeImageRotation(int deviceOrientationDegrees) {
        int rotationOffset = 0;
        int rotationCompensation = deviceOrientationDegrees;
        // Get the device's sensor orientation.  Note sensorOrientation is device specific.
        if (characteristics != null && characteristics[0] != null) {
            Integer sensorOrientation = characteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (sensorOrientation != null) {
                rotationOffset = sensorOrientation;
            }

            // The argument is used as a Surface.ROTATION_* key, so any value other than those
            // constants maps to 0. Without loaded characteristics, the raw argument is used
            // instead.
            rotationCompensation = rotationDegrees.get(deviceOrientationDegrees);

            // Front facing cameras rotate the other way.
            Integer facing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                rotationCompensation = -rotationCompensation;
            }
        }
        // Adding 360 keeps the sum non-negative after a front-camera negation. Example with sensor
        // 270 and ROTATION_90: back gives (270+90+360)%360 = 0, front gives (270-90+360)%360 =
        // 180.
        return (rotationOffset + rotationCompensation + 360) % 360;
    }

    /**
     * With display rotation ROTATION_90, a front camera gives 90 and any other facing gives
     * (360-90)%360 = 270. Returns 0 without a window service or loaded characteristics.
     */
    int getDisplayRotation() {
        int degrees = 0;
        WindowManager windowService = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowService != null) {
            if (characteristics != null && characteristics[0] != null) {
                int rotation = windowService.getDefaultDisplay().getRotation();
                Integer facing = characteristics[0].get(CameraCharacteristics.LENS_FACING);
                if (facing != null) {
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        degrees = (rotationDegrees.get(rotation) + 360) % 360;
                    } else {
                        degrees = (360 - rotationDegrees.get(rotation)) % 360;
                    }
                }
            }
        }

        return degrees;
    }

    /**
     * Clears what loadCameras() and prepare() fill, so the next loadCameras() reads the camera
     * list again.
     */
    public void reset() {
        cameraIds = null;
        backCameraId = -1;
        flashSupported = null;
        cameraManager = null;
        hardwareLevelSupported = null;
        characteristics = null;
        sensorOrientation = 0;
        sensitivityRanges = null;
        maxSensitivity = null;
        outputRotation = 0;
    }

    /**
     * Raises the chosen camera's limit only when the new value exceeds it by more than 200. With a
     * limit of 1280, 1481 replaces it but 1480 does not. Once maxSensitivity is loaded,
     * backCameraId must be a valid index.
     */
    void updateMaxSensitivity(int sensitivity) {
        if (maxSensitivity != null &&
                maxSensitivity[backCameraId] != null &&
                maxSensitivity[backCameraId] + 200 < sensitivity) {
            maxSensitivity[backCameraId] = sensitivity;
        }
    }

    /**
     * Always true when no threshold is set. Otherwise it is false before cameras load, and true
     * when no camera is chosen or the camera has no limit. In all other cases the value must be
     * strictly below the limit.
     */
    boolean isWithinSensitivity(int sensitivity) {
        return Camera2Wrapper.sensitivityThreshold <= 0 ||
                (maxSensitivity != null &&
                        (backCameraId == -1 ||
                        maxSensitivity[backCameraId] == null ||
                        sensitivity < maxSensitivity[backCameraId]));
    }

    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed as long so large sizes cannot overflow int. signum limits the
            // result to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
