/*
 * Reads exposure and flash settings from one of two camera metadata sources: legacy
 * Camera.Parameters, or a camera2 TotalCaptureResult paired with a CameraCharacteristicsReader and
 * camera id. The constructor picks the source by runtime type and sets isCamera2, and each getter
 * branches on that flag. When the source is absent or a value is missing or of an unexpected type,
 * the getters return a default: 0, 0.0f or FlashMode.None. An object of any other type leaves
 * every source null, so every getter returns its default.
 */
package com.talbemex.capture.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Rational;

/** Wrapper class which provides access to capture metadata. */
public class Metadata
{
    /**
     * None is the default when no mode can be read; Auto and RedEye are produced only by the
     * legacy branch.
     */
    public enum FlashMode {None, Off, Auto, On, RedEye, Torch}

    private Camera.Parameters parameters; // legacy camera API method
    private Object captureResult; // Android 21+ method
    private Object characteristics; // Android 21+ method
    private int cameraId; // Android 21+ method
    /**
     * Set only when the metadata is a TotalCaptureResult; passing characteristics alone leaves it
     * false, so the getters then read the null parameters and return defaults.
     */
    private boolean isCamera2 = false; // flag for which method in use

    /**
     * Takes no characteristics, so on the camera2 path getExposureCompensationStep always returns
     * 0.0f.
     */
    Metadata(Object metadata)
    {
        // Legacy parameters are checked first. The SDK test short-circuits before the
        // TotalCaptureResult instanceof, so that camera2 class is only evaluated on Lollipop or
        // later.
        if (metadata instanceof Camera.Parameters)
        {
            parameters = (Camera.Parameters) metadata;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && metadata instanceof TotalCaptureResult)
        {
            captureResult = metadata;
            isCamera2 = true;
        }
    }

    // Constructor with added fields specific to Android 21+:
    Metadata(Object metadata, Object characteristics, int cameraId)
    {
        if (metadata instanceof Camera.Parameters)
        {
            parameters = (Camera.Parameters) metadata;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (metadata instanceof TotalCaptureResult)
            {
                captureResult = metadata;
                isCamera2 = true;
            }
            // Characteristics are kept only when they are a CameraCharacteristicsReader; otherwise
            // characteristic lookups return null.
            if (characteristics instanceof CameraCharacteristicsReader)
            {
                this.characteristics = characteristics;
            }
            // Stored only on Lollipop or later; it is passed to the reader with every
            // characteristic key.
            this.cameraId = cameraId;
        }
    }


    /** Returns an Android 21+ capture result value. May be null. */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Object getCaptureResultValue(CaptureResult.Key key)
    {
        Object result = null;
        // The constructor only ever assigns null or a TotalCaptureResult, so this cast cannot
        // fail, and null skips the lookup.
        TotalCaptureResult ctc = (TotalCaptureResult) captureResult;
        if (ctc != null)
        {
            result = ctc.get(key);
        }
        return result;
    }

    /** Gets an Android 21+ characteristic for the camera. */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Object getCharacteristicValue(CameraCharacteristics.Key key)
    {
        Object result = null;
        // The field is null unless the constructor saw a CameraCharacteristicsReader, so this cast
        // cannot fail either.
        CameraCharacteristicsReader cdi = (CameraCharacteristicsReader) characteristics;
        if (cdi != null)
        {
            result = cdi.getCharacteristic(cameraId, key);
        }
        return result;
    }


    /**
     * A value representing the actual running exposure compensation.
     */
    public int getExposureCompensation()
    {
        int result = 0;
        if (isCamera2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Object status = getCaptureResultValue(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                // The instanceof check rejects both null and other types, which leaves the result
                // at 0.
                if (status instanceof Integer)
                {
                    result = ((Integer)status).intValue();
                }
            }
        }
        else
        {
            if (parameters != null)
            {
                result = parameters.getExposureCompensation();
            }
        }
        return result;
    }


    /**
     * A value representing the step for exposure compensation values supported by the camera.
     */
    public float getExposureCompensationStep()
    {
        float result = 0.0f;
        if (isCamera2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Object status = getCharacteristicValue(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                if (status instanceof Rational)
                {
                    // The step is a fraction such as 1/3, which becomes about 0.333f; a missing
                    // characteristic leaves 0.0f.
                    result = ((Rational)status).floatValue();
                }
            }
        }
        else
        {
            if (parameters != null)
            {
                result = parameters.getExposureCompensationStep();
            }
        }
        return result;
    }


    /**
     * Returns the flashlight mode reported by the metadata.
     *
     * @return The flashlight mode reported by the metadata.
     */
    public @NonNull FlashMode getFlashMode()
    {
        FlashMode result = FlashMode.None;
        if (isCamera2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Object status = getCaptureResultValue(CaptureResult.FLASH_MODE);
                if (status != null)
                {
                    // Only OFF, SINGLE and TORCH are mapped, so any other value keeps None; SINGLE
                    // is reported as On.
                    switch ((int) status)
                    {
                        case CaptureResult.FLASH_MODE_OFF:
                        {
                            result = FlashMode.Off;
                            break;
                        }
                        case CaptureResult.FLASH_MODE_SINGLE:
                        {
                            result = FlashMode.On;
                            break;
                        }
                        case CaptureResult.FLASH_MODE_TORCH:
                        {
                            result = FlashMode.Torch;
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            if (parameters != null)
            {
                String status = parameters.getFlashMode();
                // The null check is required before the switch, because a Java string switch on
                // null throws NullPointerException.
                if (status != null)
                {
                    // Strings not matching one of the five legacy constants leave the result as
                    // None.
                    switch(status)
                    {
                        case Camera.Parameters.FLASH_MODE_OFF:
                        {
                            result = FlashMode.Off;
                            break;
                        }
                        case Camera.Parameters.FLASH_MODE_AUTO:
                        {
                            result = FlashMode.Auto;
                            break;
                        }
                        case Camera.Parameters.FLASH_MODE_ON:
                        {
                            result = FlashMode.On;
                            break;
                        }
                        case Camera.Parameters.FLASH_MODE_RED_EYE:
                        {
                            result = FlashMode.RedEye;
                            break;
                        }
                        case Camera.Parameters.FLASH_MODE_TORCH:
                        {
                            result = FlashMode.Torch;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
