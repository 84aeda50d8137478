package com.talbemex.dms.readers;

import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the symbology mask and options shared by every reader type; subclasses override
 * createDetectors, releaseDetectors and initialize to build their own detectors.
 */
public class BaseReader {

    public enum ReaderType {
        ImageReader,
        AudioReader,
    }

    public enum ImageDetectionType {
        Quick,
        Intensive;

        /**
         * Default is an alias of Quick, not a third constant, so values() still has only two
         * entries.
         */
        public final static ImageDetectionType Default = Quick;
    }

    /**
     * May hold bits that a given reader type cannot use; validateSymbologies checks whether any
     * usable bit is present.
     */
    protected int mSymbologyMask;                     //Bitmask of requested reader symbologies regardless of readers created
    @Nullable
    protected ReaderOptions mOptions;                           //Optional parameters.
    protected final ReentrantLock mActionLock;        //Lock to prevent competing actions.
    protected boolean mAllowScheduling = true;        //Allow the SDK to balance resource utilization

    //Combined symbology values which can be used for setSymbologies().
    public static final int All_Barcode_1D_Readers = 1576944;
    public static final int All_Barcode_Readers = 1642480;
    /**
     * All_Image_Readers is All_Barcode_Readers plus 1, the Image_Talbemex bit; All_Audio_Readers
     * equals Audio_Talbemex, 0x01000000.
     */
    public static final int All_Image_Readers = 1642481;
    public static final int All_Audio_Readers = 16777216;

    public enum ResultType {
        Image,
        Audio,
    }

    public enum ReaderError {
        None,
        Error_Invalid_License_Key,
        Error_No_Valid_Symbology,
        Error_Invalid_Symbology,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Unsupported_Read_Type,
        Error_Allocation_Failed,
        Error_Missing_Module,
        Error_Invalid_Image_Region,
        Error_Not_Initialized,
        Error_Internal,
    }

    public interface Symbology {
        @NonNull String getName();
        int getBitmaskValue();
        boolean withinMask(int mask);
        /**
         * Implementations add the bit by integer addition, not bitwise OR, so a bit already in the
         * mask carries into the next one (0x10 + 0x10 = 0x20).
         */
        int addSymbology(int symbologyMask);
    }

    public enum UndefinedSymbology implements Symbology {
        /**
         * Value 0 sets no bit: withinMask is always false and addSymbology leaves any mask
         * unchanged.
         */
        Undefined("Undefined", 0x00000000);

        protected final String mName;
        protected final int mId;

        UndefinedSymbology(@NonNull String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mName;
        }

        @Override
        public int getBitmaskValue() {
            return mId;
        }

        @Override
        public boolean withinMask(int mask) {
            return ((mId & mask) != 0);
        }

        @Override
        public int addSymbology(int symbologyMask) {
            return symbologyMask + getBitmaskValue();
        }
    }

    /*
     *Image reader symbology definitions.
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex("Image Talbemex", 0x00000001),
        Image_1D_UPCA("UPC A", 0x00000010),
        Image_1D_UPCE("UPC E", 0x00000020),
        Image_1D_EAN13("EAN 13", 0x00000040),
        Image_1D_EAN8("EAN 8", 0x00000080),
        Image_1D_Code39("Code 39", 0x00000100),
        Image_1D_Code128("Code 128", 0x00000200),
        Image_1D_DataBar("DataBar", 0x00000400),
        Image_1D_DataBar_Expanded("DataBar Expanded", 0x00000800),
        Image_QRCode("QR Code", 0x00010000),
        Image_1D_ITF_GTIN_14("ITF GTIN 14", 0x00080000),
        Image_1D_ITF_Variable("ITF Variable", 0x00100000);

        protected final String mName;
        protected final int mId;

        ImageSymbology(@NonNull String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mName;
        }

        @Override
        public int getBitmaskValue() {
            return mId;
        }

        @Override
        public boolean withinMask(int mask) {
            return ((mId & mask) != 0);
        }

        @Override
        public int addSymbology(int symbologyMask) {
            return symbologyMask + getBitmaskValue();
        }
    }

    /*
     *Audio reader symbology definitions.
     */
    public enum AudioSymbology implements Symbology {
        Audio_Talbemex("Audio Talbemex", 0x01000000);

        protected final String mName;
        protected final int mId;

        AudioSymbology(@NonNull String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mName;
        }

        @Override
        public int getBitmaskValue() {
            return mId;
        }

        @Override
        public boolean withinMask(int mask) {
            return ((mId & mask) != 0);
        }

        @Override
        public int addSymbology(int symbologyMask) {
            return symbologyMask + getBitmaskValue();
        }
    }

    //Convenience method for converting a variable number of Symbology types to a bitmask which can be passed into the constructor or setSymbologies().
    public static int buildSymbologyMask(@NonNull Symbology... symbologies) {
        int mask = 0;
        for (Symbology symbology : symbologies) {
            // Each symbology must be passed at most once, since a duplicate is added again and
            // changes another bit; an empty argument list gives 0.
            mask = symbology.addSymbology(mask);
        }
        return mask;
    }

    //
    // Base readers should not be constructed by callers
    //
    //region Initializers
    /**
     * Base constructor used with each reader type.
     *
     * @param symbologyMask  Requested symbologies specified as a bitmasked int made up of values from various Symbology enums.
     * @param options        Optional parameters.
     * @throws ReaderException
     */
    protected BaseReader(int symbologyMask, @Nullable ReaderOptions options) throws ReaderException {
        mSymbologyMask = symbologyMask;
        mOptions = options;

        // Fair lock: waiting threads get it in arrival order.
        mActionLock = new ReentrantLock(true);

        // The Manager is created here if needed even when options is null, and options are applied
        // to it process-wide.
        final Manager manager = Manager.getInstance();
        if (mOptions != null)
            manager.applyOptions(mOptions);
    }
    //endregion

    //region Actions
    /**
     * Called upon completion to allow any subclass release of resources.
     */
    @CallSuper
    public void release() {
    }

    /**
     * Adjust the symbologies that a reader will return. Note this call locks onto the mActionLock.
     *
     * @param symbologyMask Symbology bitmask.
     * @throws ReaderException
     */
    @CallSuper
    public void setSymbologies(int symbologyMask) throws ReaderException {
        // The mask is stored before the lock is taken; only the detector rebuild runs under the
        // lock, so it cannot overlap another locked action.
        mSymbologyMask = symbologyMask;

        mActionLock.lock();
        try {
            createDetectors();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Optionally called by the derivative classes once initialized.
     */
    @CallSuper
    protected void initialize() throws ReaderException {
    }

    /**
     * Re-creates the detectors; the base version only releases the current ones.
     *
     * @throws ReaderException
     */
    @CallSuper
    protected void createDetectors() throws ReaderException {
        // Overrides must call this (CallSuper) so the previous detectors are released.
        releaseDetectors();
    }

    //Releases the current detectors; does nothing in the base class.
    protected void releaseDetectors() {
    }
    //endregion

    //region Getters/Setters of options and state

    @Nullable
    public ReaderOptions getReaderOptions() {
        return mOptions;
    }

    /**
     * Allows an application to adjust reader options post creation.
     *
     * @param options Optional parameters. Setting this to null will turn off all optional parameters.
     * @throws ReaderException
     */
    public void setReaderOptions(@Nullable ReaderOptions options) throws ReaderException {
        mOptions = options;
        // Re-runs initialize so subclasses can pick up the new options.
        initialize();
    }

    public int getSymbologies() {
        return mSymbologyMask;
    }

    @CallSuper
    public void setAllowPerformanceScheduling(boolean allow) {
        mAllowScheduling = allow;
    }

    public void clearCache() {
    }
    //endregion

    //Check if provided symbologiesesMask intersets with symbologies supported by this type of reader
    protected boolean validateSymbologies(int symbologiesMask, @NonNull ReaderType readerType) {
        // True if any bit of the mask belongs to this reader type's enum; other types' bits are
        // ignored, so All_Audio_Readers fails for ImageReader and a mask of 0 fails for both.
        switch (readerType) {
            case ImageReader:
                for (ImageSymbology symb : ImageSymbology.values()) {
                    if (symb.withinMask(symbologiesMask))
                        return true;
                }

                return false;

            case AudioReader:
                for (AudioSymbology symb : AudioSymbology.values()) {
                    if (symb.withinMask(symbologiesMask))
                        return true;
                }

                return false;

            default:
                return false;
        }
    }

    //Region is in normalized coordinates; capture readers also require a minimum size
    protected boolean isValidRegion(@NonNull RectF region, boolean isCaptureReader) {
        // Coordinates are normalized and may touch 0 and 1; a zero-size region passes unless
        // isCaptureReader is set, which needs width and height of at least 0.15, so 0.4 to 0.5 on
        // both axes is rejected only for capture readers.
        return !(region.left < 0.0f || region.right > 1.0f || region.top < 0.0f || region.bottom > 1.0f ||
                region.left > region.right || region.top > region.bottom ||
                (isCaptureReader && (region.width() < 0.15f || region.height() < 0.15f)));
    }
}
