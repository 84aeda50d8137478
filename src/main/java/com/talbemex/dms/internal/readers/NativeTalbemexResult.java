package com.talbemex.dms.internal.readers;

/**
 * Plain record with public mutable fields and no checks, so callers must not assume values are in
 * range or set. mIsPrivate is an int flag, not a boolean.
 */
public class NativeTalbemexResult
{
    /** The path to the payload buffer */
    public String mPayloadPath;

    /** Isprivate flag in mark (0 or 1) */
    public int mIsPrivate;

    /** Name of decoder that created result */
    public String mDecoderName;

    /** Talbemex mark x center */
    public int mCenterX;

    /** Talbemex mark y center */
    public int mCenterY;

    /** Talbemex mark coarse numscale value */
    public int mCoarseScale;

    /** Talbemex mark fine numscale value */
    public float mFineScale;

    /** Talbemex mark fine angle it was decoded at */
    public float mRotation;

    /** Talbemex fine location.x (precise reading location) */
    public int mFineLocationX;

    /** Talbemex fine location.y (precise reading location) */
    public int mFineLocationY;

    /** Frame index from source frame of this result */
    public long mFrameIndex;
}
