/*
 * Exercises the camera layer under Robolectric against the CameraHost test camera. openCamera
 * builds a CameraHelper whose listeners send frames to frames and send notifications and errors to
 * events. It then shows a CameraSurfaceView so the camera opens, and waits for the first event
 * before any assert. Other tests read Camera2 characteristics from shadow cameras, check the error
 * text and the device and permission checks, and route frames into a VideoCaptureReader. tearDown
 * hides any surface that openCamera left shown.
 */
package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.Utility;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.testing.CameraHost;
import com.talbemex.testing.Codes;
import com.talbemex.testing.Licensed;
import com.talbemex.testing.MainLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    /**
     * Copy-on-write lists let the test read and compare these while listener callbacks keep
     * appending to them.
     */
    private final List<ImageData> frames = new CopyOnWriteArrayList<>();
    /**
     * Holds the string "available" for each notification and CameraError values for errors, in
     * arrival order, so one equals checks the whole sequence.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private CameraSurfaceView view;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void tearDown() {
        // Only openCamera stores the view; tests that show their own surface leave this null.
        if (view != null) {
            CameraHost.hideSurface(view);
        }
    }

    private CameraHelper openCamera(boolean hasCamera) {
        return openCamera(CameraHelper.Builder(), hasCamera);
    }

    /**
     * The host camera must be installed before the helper is built and the view shown, because
     * showing the view is what starts the camera; the wait then ends once either the notify or the
     * error listener has fired.
     */
    private CameraHelper openCamera(CameraHelper.Builder builder, boolean hasCamera) {
        CameraHost.install(hasCamera);
        CameraHelper helper = builder.setDataListener(frames::add)
                .setNotifyListener(() -> events.add("available")).setErrorListener(events::add).build();
        view = showView();
        // An empty events list after the wait means the camera neither opened nor reported an
        // error.
        assertTrue(MainLooper.await(() -> !events.isEmpty()));
        return helper;
    }

    private CameraSurfaceView showView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraSurfaceView surfaceView = new CameraSurfaceView(activity, null);
        activity.setContentView(surfaceView);
        // Marks the surface as shown, as the host does once the view is drawn.
        CameraHost.showSurface(surfaceView);
        return surfaceView;
    }

    @Test
    public void previewFramesTorchAndFocus() throws Exception {
        CameraHelper helper = openCamera(true);
        assertEquals(List.of("available"), events);

        // The buffer holds one YUV420 frame: width×height luma bytes plus half as many chroma
        // bytes, e.g. 640×480 gives 307200 + 153600 = 460800; frames are sent until the first one
        // is delivered.
        assertTrue(CameraHost.stream(new byte[CameraHost.WIDTH * CameraHost.HEIGHT * 3 / 2], () -> !frames.isEmpty()));
        ImageData frame = frames.get(0);
        assertEquals(CameraHost.WIDTH, frame.mWidth);
        assertEquals(CameraHost.HEIGHT, frame.mHeight);
        assertEquals(HelperCaptureFormat.YUV420, frame.mImageFormat);

        helper.setTorch(true);
        // Polled rather than read once, so the result does not depend on when the torch change is
        // applied.
        assertTrue(MainLooper.await(helper::isTorchOn));
        helper.triggerCenterFocus();
        // The focus request is checked on the shadow of the camera the host opened.
        assertTrue(MainLooper.await(() -> shadowOf(CameraHost.camera()).hasRequestedAutoFocus()));

        // Read region points turned a quarter for the 640x480 preview.
        List<Point> points = new ArrayList<>(List.of(new Point(100, 50)));
        // The expected point follows x' = 480 − y, y' = x: (100, 50) becomes (480 − 50, 100) =
        // (430, 100).
        assertEquals(List.of(new Point(430, 100)), Utility.applyRotationToPoints(points, 90));
        assertEquals(List.of(new Point(430, 100)), Utility.applyRotationToPoints(points, 0)); // no turn
    }

    @Test
    public void cameraThatCannotOpenReachesTheErrorListener() {
        // Without a camera only the error listener fires, so the list holds the single error and
        // no "available".
        openCamera(false);
        assertEquals(List.of(CameraHelper.CameraError.Error_Camera_Not_Available), events);
    }

    @Test
    public void aCameraThatCannotBeConfiguredIsReleased() {
        // The listener throws on the camera step but still answers the resolution step, so the
        // failure comes from configuration alone.
        openCamera(CameraHelper.Builder().setConfigurationListener(new CameraConfigurationListener() {
            @Override
            public Object onConfigureCamera(int cameraIndex, Object captureConfiguration) {
                throw new IllegalStateException("no parameters");
            }

            @Override
            public Point onConfigureResolution(int cameraIndex) {
                return new Point(CameraHost.WIDTH, CameraHost.HEIGHT);
            }
        }), true);
        assertEquals(List.of(CameraHelper.CameraError.Error_Configuration_Failed), events);
        // A null host camera shows that the opened camera was released after the failure.
        assertNull(CameraHost.camera());
    }

    @Test
    public void aViewTakenOffTheScreenDropsItsQueuedStart() {
        CameraHost.install(true);
        // The helper is built with no listeners, so nothing is awaited and the test checks the
        // view's state directly.
        CameraHelper.Builder().build();
        CameraSurfaceView surfaceView = showView(); // queues the start
        ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        CameraHost.hideSurface(surfaceView);
        assertFalse(surfaceView.isCameraRunning());
    }

    @Test
    public void camerasAreReadByTheirPlaceInTheList() {
        // Cameras are added to the shadow CameraManager so the reader finds them through the
        // normal Camera2 lookup.
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, false));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, true));
        // The 35 matches the format number that characteristics gives to addOutputSize, so the
        // 640x480 output size is listed for it.
        CameraCharacteristicsReader reader = new CameraCharacteristicsReader(new Point(640, 480), 35);
        reader.prepare(new Surface(new SurfaceTexture(0)));
        assertTrue(reader.loadCameras());
        // flashSupported is indexed by position in the camera list; index 1 is the camera added
        // second, the only one with flash.
        assertTrue(reader.flashSupported[1]);
        assertEquals(new Size(0, 0), reader.getLargestOutputSize()); // camera 0 has no raw sizes

        // Ids need not be contiguous: with "0", "1" and "3" a fresh reader still loads.
        shadowOf(manager).addCamera("3", characteristics(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, false));
        assertTrue(new CameraCharacteristicsReader(new Point(640, 480), 35).loadCameras());
    }

    /**
     * Sets only the hardware level, flash availability and one 640x480 output size for format 35;
     * every other key stays unset.
     */
    private static CameraCharacteristics characteristics(int level, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(35, new Size(640, 480)).build());
        return c;
    }

    @Test
    public void errorDescriptionsComeFromResources() {
        // Compared against the resource looked up through the application, so the test does not
        // hard-code the text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_camera_text_io_error),
                CameraHelper.getDescriptionForErrorCode(CameraHelper.CameraError.Error_IO_Exception));
    }

    @Test
    public void deviceAndPermissionChecks() {
        CameraHost.install(true);
        assertTrue(CameraHelper.deviceHasCamera());
        assertTrue(CameraHelper.haveCameraPermission());
        // Both checks answer from the current host and permission state, so reinstalling without a
        // camera and denying CAMERA turns each to false.
        CameraHost.install(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(CameraHelper.deviceHasCamera());
        assertFalse(CameraHelper.haveCameraPermission());
    }

    @Test
    public void cameraFramesReachAVideoCaptureReader() throws Exception {
        CameraHelper helper = openCamera(true);
        // Only results with payloads are kept, so empty reads of frames without a code do not end
        // the wait.
        List<ReaderResult> results = new CopyOnWriteArrayList<>();
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry2", "1"); // metrics off: no server here
        // The helper is handed to the reader, which then receives the camera frames.
        VideoCaptureReader.Builder().setSdkSession(Licensed.session("https://localhost"))
                .setSymbologies(BaseReader.All_Image_Readers).setReaderOptions(options)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Quick, false).setCameraHelper(helper)
                .setResultListener(new ResultListener() {
                    @Override
                    public void onReaderResult(ReaderResult result, BaseReader.ResultType type) {
                        if (result.getPayloads() != null) {
                            results.add(result);
                        }
                    }

                    @Override
                    public void onError(BaseReader.ReaderError error, BaseReader.ResultType type) {
                    }
                }).build();

        byte[] qr = Codes.luminance(BarcodeFormat.QR_CODE, "from the camera", CameraHost.WIDTH, CameraHost.HEIGHT);
        assertTrue(CameraHost.stream(Codes.nv21(qr, CameraHost.WIDTH, CameraHost.HEIGHT), () -> !results.isEmpty()));
        assertEquals("from the camera",
                results.get(0).getPayloads().get(0).getRepresentation(Payload.BasicRepresentation.QRCode));
        // The data listener stays empty: once the reader holds the helper, frames go to the reader
        // instead of to the listener set in openCamera.
        assertTrue(frames.isEmpty());
    }
}
