/*
 * Drives DMSDetectorView inside a Robolectric activity with the CameraHost camera. show builds the
 * view from attributes and marks its camera surface shown; initialize, start and stop then run the
 * readers. A local ResolverServer together with ShadowSdkSessionBuilder.validFor answers the
 * licence and resolve requests. The listener fields collect image payloads, frames and resolved
 * content for the asserts. tearDown resets the session shadow, then hides and uninitializes any
 * view still held in view.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.views.CrosshairView;
import com.talbemex.dis.views.MaskView;
import com.talbemex.dms.R;
import com.talbemex.dms.imported.rules.KbUpdateTask;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.testing.CameraHost;
import com.talbemex.testing.Codes;
import com.talbemex.testing.Licensed;
import com.talbemex.testing.MainLooper;
import com.talbemex.testing.ShadowSdkSessionBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ResolverServer;

@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {

    /**
     * The text encoded in the test QR codes; resolution is expected to return it as the content.
     */
    private static final String QR = "https://example.invalid/view";

    private Activity activity;
    private DMSDetectorView view;
    /**
     * Collects only the error codes passed to the error listener, in order.
     */
    private final List<DMSDetectorView.DISError> errors = new CopyOnWriteArrayList<>();
    private final List<Payload> imagePayloads = new CopyOnWriteArrayList<>();
    private final List<ImageFrame> imageFrames = new CopyOnWriteArrayList<>();
    private final List<ResolvedContent> resolved = new CopyOnWriteArrayList<>();

    /**
     * onImageResult records every image result's payloads and frame and hands the same payloads
     * back, which lets each read go on to resolution; audio results return null.
     */
    private final DISResultListener results = new DISResultListener() {
        @Override
        public List<Payload> onImageResult(ReaderResult result) {
            imagePayloads.addAll(result.getPayloads());
            imageFrames.add(result.getImageFrame());
            return result.getPayloads();
        }

        @Override
        public List<Payload> onAudioResult(ReaderResult result) {
            return null;
        }

        @Override
        public void onResolved(ResolvedContent content) {
            resolved.add(content);
        }
    };

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resetting validFor to null keeps one test's licence server from applying to the next.
        ShadowSdkSessionBuilder.validFor(null);
        if (view != null) {
            CameraHost.hideSurface(find(view, CameraSurfaceView.class));
            view.uninitialize();
        }
    }

    /** The view in the activity, its camera surface shown as the host does once it is drawn. */
    private DMSDetectorView show(boolean hasCamera, AttributeSet attrs) {
        // Installed first because constructing the view creates the CameraSurfaceView that will
        // open the host camera.
        CameraHost.install(hasCamera);
        view = new DMSDetectorView(activity, attrs);
        activity.setContentView(view);
        CameraHost.showSurface(find(view, CameraSurfaceView.class));
        return view;
    }

    /**
     * Searches depth-first, parent before children. It returns root if it matches, else the first
     * match among the children in child order, or null when nothing in the tree matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks the field up only on DMSDetectorView itself, so inherited fields are not found;
     * setAccessible lets a private field be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = DMSDetectorView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void layoutFollowsTheAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showHelpPrompts, "true")
                .addAttribute(R.attr.showDetectRegion, "true")
                .addAttribute(R.attr.showSpinner, "false")
                .addAttribute(R.attr.visualizerType, "microphone")
                .addAttribute(R.attr.visualizerLocation, "bottomRight")
                .build();
        show(true, attrs);
        // The view's first child is a FrameLayout holding the camera surface at index 0 and the
        // crosshair at index 1; optional parts follow.
        FrameLayout container = (FrameLayout) view.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof CameraSurfaceView);
        assertTrue(container.getChildAt(1) instanceof CrosshairView);
        assertNotNull(find(container, MaskView.class));
        // showSpinner false leaves out the ProgressBar, while showDetectRegion adds a MaskView.
        assertNull(find(container, ProgressBar.class));
        View visualizer = container.findViewById(R.id.visualizer);
        int[] rules = ((RelativeLayout.LayoutParams) visualizer.getLayoutParams()).getRules();
        // visualizerLocation bottomRight becomes two parent-alignment rules on the visualizer.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertTrue(container.findViewById(R.id.help_textview) instanceof TextView);

        // The first view's surface is hidden here because tearDown only cleans up the view still
        // in the field.
        CameraHost.hideSurface(find(view, CameraSurfaceView.class));
        view = new DMSDetectorView(activity, null);
        container = (FrameLayout) view.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof CameraSurfaceView);
        assertTrue(container.getChildAt(1) instanceof CrosshairView);
        assertNotNull(find(container, ProgressBar.class));
        assertNull(find(container, MaskView.class));
        assertNull(container.findViewById(R.id.visualizer));
        // This second view was never shown, so view is cleared to keep tearDown from hiding or
        // uninitializing it.
        view = null;
    }

    @Test
    public void theCrosshairOffsetDoesNotAddUp() {
        CrosshairView crosshair = new CrosshairView(activity, null);
        crosshair.layout(0, 0, 100, 200);
        crosshair.setCenterOffset(10);
        crosshair.setCenterOffset(10);
        assertEquals(20f, crosshair.getTranslationY(), 0f);
    }

    @Test
    public void initializeStopsAtTheLicenceCheck() throws Exception {
        show(true, null);
        // With no licence server set through ShadowSdkSessionBuilder, initialize returns false and
        // reports only Invalid_License_Key.
        assertFalse(view.initialize(DMSDetectorView.All_Symbologies, null, results, (e, m) -> errors.add(e)));
        assertEquals(List.of(DMSDetectorView.DISError.Invalid_License_Key), errors);
        try {
            view.setImageDetectionRegion(new RectF(0.2f, 0.2f, 0.8f, 0.8f));
            fail("region set before initialize");
        } catch (ReaderException e) {
            // The failed initialize leaves no reader, so setting a region throws with the
            // not-initialized message.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_reader_not_initialized), e.getMessage());
        }
        assertTrue(view.start());
        view.stop();
    }

    @Test
    public void cameraFramesAreReadAndResolvedBehindTheLicence() throws Exception {
        // The server is created with the licence user and secret and answers resolves from
        // payoffs.json.
        try (ResolverServer server = new ResolverServer(Licensed.USER, Licensed.SECRET, "src/test/resources/payoffs.json")) {
            ShadowSdkSessionBuilder.validFor(server.url());
            // RECORD_AUDIO is granted, so the image-only limit checked below comes from the
            // imageOnly attribute and not from a missing permission.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            show(true, Robolectric.buildAttributeSet().addAttribute(R.attr.imageOnly, "true").build());
            ReaderOptions options = new ReaderOptions();
            options.setValue(ReaderOptions.EnableImageFrameStorage, "0");
            assertTrue(view.initialize(DMSDetectorView.All_Symbologies, options, results, (e, m) -> errors.add(e)));
            // imageOnly narrows the requested All_Symbologies to All_Image_Symbologies.
            assertEquals(DMSDetectorView.All_Image_Symbologies, view.getActiveSymbologies());
            assertFalse(view.initialize(DMSDetectorView.All_Symbologies, null, results, (e, m) -> errors.add(e)));
            // The first initialize added no error, so Already_Initialized is the only entry.
            assertEquals(List.of(DMSDetectorView.DISError.Already_Initialized), errors);
            assertTrue(view.start());

            byte[] frame = Codes.nv21(Codes.luminance(BarcodeFormat.QR_CODE, QR, CameraHost.WIDTH, CameraHost.HEIGHT),
                    CameraHost.WIDTH, CameraHost.HEIGHT);
            // Frames keep coming, as from a live camera: the reader may skip some.
            assertTrue(CameraHost.stream(frame, () -> resolved.size() == 1));
            // The payload string is the prefix "Barcode.QRCODE.BC.v1." followed by the decoded
            // text.
            assertEquals("Barcode.QRCODE.BC.v1." + QR, imagePayloads.get(0).getPayloadString());
            assertNull(imageFrames.get(0)); // the app's options reach the reader: frames are not kept
            assertEquals(QR, resolved.get(0).getContentItems().get(0).getContent());

            // The same payload is not resolved again until the cache is cleared.
            int seen = imagePayloads.size();
            // At least two more reads of the same code must arrive while resolved stays at one, so
            // repeats are read but not resolved again.
            assertTrue(CameraHost.stream(frame, () -> imagePayloads.size() > seen + 1));
            assertEquals(1, resolved.size());
            view.clearReadCache();
            // After clearReadCache the same frame resolves a second time.
            assertTrue(CameraHost.stream(frame, () -> resolved.size() == 2));

            view.setDetectionEnabled(false);
            MainLooper.await(() -> true);
            // The count is taken after detection is switched off; five frames sent 50 ms apart
            // must add no payloads.
            int enabled = imagePayloads.size();
            for (int i = 0; i < 5; i++) {
                CameraHost.frame(frame);
                Thread.sleep(50);
            }
            MainLooper.await(() -> true);
            assertEquals(enabled, imagePayloads.size());
            view.setDetectionEnabled(true);

            byte[] upca = Codes.nv21(Codes.luminance(BarcodeFormat.UPC_A, "012345678905", CameraHost.WIDTH, CameraHost.HEIGHT),
                    CameraHost.WIDTH, CameraHost.HEIGHT);
            // A UPC-A code resolves as the third item, and its title comes from payoffs.json.
            assertTrue(CameraHost.stream(upca, () -> resolved.size() == 3));
            assertEquals("Product page", resolved.get(2).getContentItems().get(0).getTitle());

            // With the view initialized, setting a region returns true instead of throwing as it
            // did in the unlicensed test.
            assertTrue(view.setImageDetectionRegion(new RectF(0.2f, 0.2f, 0.8f, 0.8f)));
            view.setTorchOn(true);
            // The torch is checked through the host camera's flash mode, polled until the change
            // shows.
            assertTrue(MainLooper.await(() -> CameraHost.camera().getParameters().getFlashMode().equals("torch")));

            // Fetches the private listener that the view gives its readers, so reader errors can
            // be fed in directly.
            ResultListener readers = (ResultListener) field(view, "readerResultListener");
            readers.onError(BaseReader.ReaderError.Error_Unsupported_Bitmap_Format, BaseReader.ResultType.Image);
            readers.onError(BaseReader.ReaderError.Error_Unsupported_Audio_Format, BaseReader.ResultType.Audio);
            // An image reader error becomes Camera_Reader_Error and an audio one
            // Audio_Reader_Error, both appended after the earlier Already_Initialized.
            assertEquals(List.of(DMSDetectorView.DISError.Already_Initialized, DMSDetectorView.DISError.Camera_Reader_Error,
                    DMSDetectorView.DISError.Audio_Reader_Error), errors);
            view.stop();
        }
    }

    @Test
    public void withoutAnErrorListenerErrorsShowInADialog() {
        // With no camera and no initialize call there is no error listener, so the camera failure
        // is shown as a dialog.
        show(false, null);
        assertTrue(MainLooper.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog carries the camera configuration exception text from resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dis_text_camera_configuration_exception),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aNewCameraKbRestartsTheRunningCamera() throws Exception {
        AtomicInteger opened = new AtomicInteger();
        KbUpdateTask.getInstance().run(); // the KB the library ships is installed
        show(true, null);
        // Counts each time the camera reports it is available, so a restart raises the count.
        view.setNotifyListener(opened::incrementAndGet);
        assertTrue(MainLooper.await(() -> CameraHost.camera() != null));
        Thread.sleep(1500); // the monitor takes its baseline
        int before = opened.get();
        // The KB file sits in the app's camerasettings directory.
        File kb = new File(activity.getDir("camerasettings", 0), "CameraSettingsKB_Android.json");
        assertTrue(kb.setLastModified(kb.lastModified() + 2000)); // the same KB again: no restart
        Thread.sleep(1500);
        assertEquals(before, opened.get());
        // New content with a kbVersion taken from nanoTime differs from any earlier KB, so the
        // monitor must restart the camera.
        Files.write(kb.toPath(), ("{\"kbVersion\":\"" + System.nanoTime() + "\"}").getBytes(StandardCharsets.UTF_8));
        assertTrue(MainLooper.await(() -> opened.get() > before));
    }
}
