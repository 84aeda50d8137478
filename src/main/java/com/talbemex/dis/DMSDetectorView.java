package com.talbemex.dis;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraErrorListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.CameraNotifyListener;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dis.internal.aiming.CenterOffsetAdjustable;
import com.talbemex.dis.support.CameraSettingsMonitor;
import com.talbemex.dis.support.ErrorReporter;
import com.talbemex.dis.views.CrosshairView;
import com.talbemex.dis.views.MaskView;
import com.talbemex.dis.views.VisualizerView;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISNotifyListener;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.utils.PayloadEntry;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DMSDetectorView encapsulates the simplest and easiest way to implement Talbemex functionality in an activity.
 *
 * To install the DIS module in your current activity, place it in your layout's xml:
 * <pre>&lt;com.talbemex.dis.DMSDetectorView
 *               android:layout_width="match_parent"
 *               android:layout_height="match_parent"
 *               app:imageOnly="true" /&gt;</pre>
 * Note that the XML examples in this documentation have "app:" as the namespace of properties below. If your layout uses a different namespace,
 * replace "app:" with that other namespace.
 * <p/>
 * Some of the properties that control the default appearance of the DIS module:
 * <table summary="">
 *     <tr><td>imageOnly</td><td>Set this to true to disable audio detection globally. By default, audio detection is enabled.</td></tr>
 *     <tr><td>visualizerLocation</td><td>Where the visualizer is placed over the camera view.</td></tr>
 *     <tr><td>showHelpPrompts</td><td>Set this to true to display a line of text with tips for using DIS. By default, Help Prompts are disabled.</td></tr>
 *     <tr><td>enableTapToFocus</td><td>Set this to true to enable tap-to-focus. By default, tap-to-focus is enabled.</td></tr>
 * </table>
 *
 * After placing the view, call initialize() with the symbologies to detect and a DISResultListener, then call start().
 */

public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {

    private final ErrorReporter errorDisplay;

    public enum DISError {
        None,
        NoCamera,
        Unexpected_Camera_Error,
        Invalid_License_Key,
        Resolver_Service_Not_Available,
        Unsupported_Resolver,
        Invalid_Credentials,
        Network_Error,
        Camera_Reader_Error,
        Audio_Reader_Error,
        Already_Initialized
    }

    /**
     * Indexed by VisualizerType ordinal. The None entry is 0 and is never inflated, because
     * inflation is guarded by visualizerType != None.
     */
    private static final int[] visualizerLayouts = {
            0,
            R.layout.visualizer_mic
    };

    public static final int All_Symbologies = 18419697;
    public static final int All_Image_Symbologies = 1642481;
    public static final int All_Audio_Symbologies = 16777216;

    // RelativeLayout rules for each visualizer location; the last two are used when the visualizer goes below the help text.
    @SuppressLint("RtlHardcoded")
    private static final int[][] locationRules = {
            /* top left     */ {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT},
            /* top right    */ {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},
            /* bottom left  */ {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT},
            /* bottom right */ {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT},
            /* left         */ {RelativeLayout.ALIGN_PARENT_LEFT},
            /* right        */ {RelativeLayout.ALIGN_PARENT_RIGHT}
    };

    // Message definitions.
    private static final int ShowAimingView = 1;
    private static final int ChangeHelpPrompt = 101;
    private static final int ShowHelpPrompt = 102;

    private final DetectorHandler handler = new DetectorHandler(this);

    private SdkSession sdkSession;

    // Reader components
    private CameraHelper cameraHelper = null;
    private AudioCaptureReader audioReader = null;
    private VideoCaptureReader videoReader = null;

    // Resolver stuff
    private Resolver resolver = null;

    // User interface components
    private CameraSurfaceView cameraSurface = null;
    private FrameLayout container = null;
    private DISResultListener resultListener = null;
    private DISNotifyListener notifyListener = null;
    private View spinner = null;
    private boolean resolving = false;
    private View aimingView = null;
    private boolean showAimingView = true;
    private VisualizerView visualizer = null;
    private int centerOffset;  // Percentage of height to adjust the aimingView and spinner.
    private boolean detectRegionVisible;
    /**
     * The default covers the whole camera frame, given as fractions of width and height.
     */
    private RectF detectRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    private MaskView detectRegionView = null;
    private PayloadEntry lastAudioPayload;
    private PayloadEntry lastImagePayload;
    private boolean tapToFocus;
    private CameraSettingsMonitor cameraController;
    private TextView helpText = null;
    private boolean showHelpPrompts;

    private boolean imageOnly;
    private VisualizerType visualizerType;
    private boolean detectionEnabled = true; // detection is enabled by default
    private String licenseKey;
    private boolean initialized = false;

    /**
     * The default list from Arrays.asList is fixed-size. setHelpPromptText replaces the list
     * instead of modifying it.
     */
    private List<Integer> helpPromptIds = DEFAULT_HELP_PROMPTS;
    private int helpPromptIndex = 0;

    private static final List<Integer> DEFAULT_HELP_PROMPTS = Arrays.asList(R.string.prompt_distance, R.string.prompt_light, R.string.prompt_focus);

    /**
     * This constructor is used when instantiating a DMSDetectorView object from an xml layout file:
     * <pre>&lt;com.talbemex.dis.DMSDetectorView
     *               android:layout_width="match_parent"
     *               android:layout_height="match_parent"
     *               app:imageOnly="true" /&gt;</pre>
     *
     * @param context A reference to the current Activity
     * @param attrs   The AttributeSet containing attributes from the layout file.
     */
    @RequiresPermission("android.permission.CAMERA")
    @SuppressLint("MissingPermission")
    public DMSDetectorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        errorDisplay = new ErrorReporter(context);
        int visualizerLocation;
        boolean visualizerBelow;
        int aimingResourceId;
        boolean showSpinner;
        // recycle() in the finally block returns the TypedArray even if reading an attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DMSDetectorView, 0, 0);
        try {
            imageOnly = a.getBoolean(R.styleable.DMSDetectorView_imageOnly, false);
            visualizerLocation = a.getInteger(R.styleable.DMSDetectorView_visualizerLocation, 0);
            visualizerBelow = a.getBoolean(R.styleable.DMSDetectorView_visualizerBelowHelp, false);
            showHelpPrompts = a.getBoolean(R.styleable.DMSDetectorView_showHelpPrompts, false);
            tapToFocus = a.getBoolean(R.styleable.DMSDetectorView_enableTapToFocus, true);
            detectRegionVisible = a.getBoolean(R.styleable.DMSDetectorView_showDetectRegion, false);
            aimingResourceId = a.getResourceId(R.styleable.DMSDetectorView_aimingView, 0);
            centerOffset = a.getInteger(R.styleable.DMSDetectorView_centerOffsetVertical, 0);
            showSpinner = a.getBoolean(R.styleable.DMSDetectorView_showSpinner, true);

            if (visualizerBelow && !showHelpPrompts) // visualizerBelow is relative to the helpPrompt's text, so it only makes sense if it's visible.
                visualizerBelow = false;
            // Locations 0 and 1 (top left, top right) become 4 and 5 (left, right). This drops
            // ALIGN_PARENT_TOP so the BELOW rule added later can place the visualizer under the
            // help text. For example, 1 becomes 5, which is ALIGN_PARENT_RIGHT only.
            // visualizerLocation must be 0..5 because it indexes locationRules.
            if ((visualizerLocation < 2) && visualizerBelow) // switch to the rules used below the helpPrompts
                visualizerLocation += 4;
            // The offset is clamped to -25..25 percent of the height.
            if (centerOffset > 25)
                centerOffset = 25;
            if (centerOffset < -25)
                centerOffset = -25;
            int visualizerTypeIndex = a.getInteger(R.styleable.DMSDetectorView_visualizerType, 0);
            // Any value other than 1 means no visualizer.
            if (visualizerTypeIndex != 1) {
                visualizerType = VisualizerType.None;
            } else {
                visualizerType = VisualizerType.Microphone;
            }
        } finally {
            a.recycle();
        }

        // Set up camera window layout
        setOrientation(VERTICAL);
        try {
            // The camera helper and settings monitor are skipped in the layout editor preview, so
            // cameraHelper is null there.
            if (!isInEditMode()) {
                try {
                    cameraHelper = CameraHelper.Builder()
                            .setDataListener(cameraDataListener)
                            .setErrorListener(cameraErrorListener)
                            .setNotifyListener(new CameraNotifyListener() {
                                @Override
                                public void onCameraAvailable() {
                                    if (notifyListener != null)
                                        notifyListener.onCameraAvailable();
                                }
                            })
                            .build();
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            // This is evaluated after the shift above, so a location moved to 4 or 5 reads as not
            // top-aligned, because its first rule is LEFT or RIGHT.
            boolean visualizerTopShowingHelp = (locationRules[visualizerLocation][0] == RelativeLayout.ALIGN_PARENT_TOP);
            LayoutParams layoutParams;

            container = new FrameLayout(context, attrs);
            // Height 0 with a weight makes this vertical LinearLayout give the container its
            // height from the weight.
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f);
            container.setLayoutParams(layoutParams);

            cameraSurface = new CameraSurfaceView(context, attrs);
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            cameraSurface.setLayoutParams(layoutParams);
            // Keeps the screen on while the preview is showing.
            cameraSurface.setKeepScreenOn(true);

            // Create the aiming view.
            if (aimingResourceId == 0) {
                aimingView = new CrosshairView(context, attrs);
            } else {
                aimingView = inflater.inflate(aimingResourceId, container, false);
            }
            LayoutParams parentLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams childLayout = new FrameLayout.LayoutParams(parentLayout);
            aimingView.setLayoutParams(childLayout);
            // A transparent background lets the preview show around the aiming view.
            aimingView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            if ((centerOffset != 0) && (aimingView instanceof CenterOffsetAdjustable))
                ((CenterOffsetAdjustable) aimingView).setCenterOffset(centerOffset);

            // FrameLayout draws later children on top, so the surface must be added first and the
            // overlays after it.
            container.addView(cameraSurface);
            container.addView(aimingView);

            if (showSpinner) {
                ProgressBar localSpinner = new ProgressBar(context);
                localSpinner.setIndeterminate(true);
                localSpinner.setVisibility(View.INVISIBLE);
                // SRC_IN tints the indeterminate drawable with the spinner color while keeping its
                // own shape.
                localSpinner.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dis_spinner), PorterDuff.Mode.SRC_IN);
                spinner = localSpinner;
                parentLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                childLayout = new FrameLayout.LayoutParams(parentLayout);
                childLayout.gravity = Gravity.CENTER;
                spinner.setLayoutParams(childLayout);
                container.addView(spinner);
            }

            MaskView localMask;
            if (detectRegionVisible) {
                localMask = new MaskView(context, attrs);
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                localMask.setLayoutParams(layoutParams);
                container.addView(localMask);
                detectRegionView = localMask;
            }

            RelativeLayout rlText = null;
            View rlVisualizer = null;
            // The text layer exists only if a visualizer or help prompts need it.
            if (visualizerType != VisualizerType.None || showHelpPrompts) {
                rlText = new RelativeLayout(context, attrs);
                rlText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            if (visualizerType != VisualizerType.None) {
                // Inflating with a root attaches the layout and returns that root, so the view
                // lookups below search rlText.
                rlVisualizer = inflater.inflate(visualizerLayouts[visualizerType.ordinal()], rlText);
                View vv = rlVisualizer.findViewById(R.id.visualizer);
                RelativeLayout.LayoutParams visualizerLayoutParams = (RelativeLayout.LayoutParams) vv.getLayoutParams();
                for (int rule : locationRules[visualizerLocation])
                    visualizerLayoutParams.addRule(rule);
                if (visualizerBelow)
                    visualizerLayoutParams.addRule(RelativeLayout.BELOW, R.id.help_textview);
                vv.setLayoutParams(visualizerLayoutParams);
                if (visualizerType == VisualizerType.Microphone)
                    visualizer = new VisualizerView(context, rlVisualizer, attrs, R.id.visualizer);
            }

            if (showHelpPrompts) {
                View tv = inflater.inflate(R.layout.help_prompts, rlText);
                helpText = tv.findViewById(R.id.help_textview);
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) helpText.getLayoutParams();
                rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Help text goes to the top unless a top-aligned visualizer sits above it without
                // visualizerBelow. When visualizerBelow is set the visualizer is already placed
                // BELOW the help text, so the text is forced to the top. This keeps the two views
                // from each being BELOW the other.
                if ((rlVisualizer == null) || !visualizerTopShowingHelp || visualizerBelow)
                    rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);    // Text at the top.
                else
                    rlParams.addRule(RelativeLayout.BELOW, R.id.visualizer);    // Text below a top-aligned visualizer.
                helpText.setLayoutParams(rlParams);
            }

            if (rlText != null)
                container.addView(rlText);

            addView(container);
            // onTouch matches on this container, so touches on other views do not trigger focus.
            container.setOnTouchListener(this);

            if (!isInEditMode())
                cameraController = new CameraSettingsMonitor(context, cameraSurface);

            RectShape mRect = new RectShape();
            ShapeDrawable mBackground = new ShapeDrawable(mRect);
            mBackground.getPaint().setColor(0xff000000);
            mBackground.getPaint().setStyle(Paint.Style.STROKE);
            mBackground.getPaint().setStrokeWidth(1);
            setBackgroundDrawable(mBackground);

            resolving = false;
            showAimingView = true;

        } catch (Exception ex) {
            Log.e("DMSDetectorView", "DISDropInView constructor", ex);
        }
    }

    /**
     * Bound to the main looper, so overlay and prompt changes run on the UI thread whatever thread
     * posts them. The weak reference lets a queued or delayed message outlive the view without
     * keeping it in memory.
     */
    private static class DetectorHandler extends Handler {
        private final WeakReference<DMSDetectorView> viewRef;

        DetectorHandler(DMSDetectorView view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            DMSDetectorView view = viewRef.get();
            if (view == null) // the view has been garbage collected
                return;
            switch (msg.what) {
                case ShowAimingView:
                    // The aiming view is visible only when it is requested and no resolve is in
                    // progress. The spinner is visible exactly while resolving.
                    boolean show = view.showAimingView && !view.resolving;
                    if (view.aimingView != null)
                        view.aimingView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    if (view.spinner != null)
                        view.spinner.setVisibility(view.resolving ? View.VISIBLE : View.INVISIBLE);
                    break;
                case ChangeHelpPrompt:
                    // The index wraps to 0 after the last id, so prompts cycle without end.
                    view.helpPromptIndex++;
                    if (view.helpPromptIndex >= view.helpPromptIds.size())
                        view.helpPromptIndex = 0;
                    if (view.helpText != null) {
                        view.helpText.setText(view.helpPromptIds.get(view.helpPromptIndex));
                        ObjectAnimator fader = ObjectAnimator.ofFloat(view.helpText, "alpha", 0.f, 1.f);
                        AnimatorSet animation = new AnimatorSet();
                        animation.play(fader);
                        animation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Message msg = obtainMessage(ShowHelpPrompt);
                                sendMessageDelayed(msg, 6000);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animation.setDuration(250);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    }
                    break;
                // This is the first half of the help prompt cycle. It fades the text out over 250
                // ms, then posts ChangeHelpPrompt. That message fades the next text in and queues
                // this message again 6000 ms later. Each prompt therefore stays about 6 s between
                // fades.
                case ShowHelpPrompt:
                    ObjectAnimator fader = ObjectAnimator.ofFloat(view.helpText, "alpha", 1.f, 0.f);
                    AnimatorSet animation = new AnimatorSet();
                    animation.play(fader);
                    animation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Message msg = obtainMessage(ChangeHelpPrompt);
                            sendMessage(msg);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animation.setDuration(250);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    }

    private void disableDetection() {
        if (detectionEnabled) {
            detectionEnabled = false;
        }
    }

    private void enableDetection() {
        if (!detectionEnabled) {
            detectionEnabled = true;
        }
    }

    /**
     * Visibility is changed through the handler rather than directly, because this is called from
     * resolver callbacks and from public setters on any thread.
     */
    private void updateOverlayVisibility() {
        handler.obtainMessage(ShowAimingView).sendToTarget();
    }

    /**
     * Sends payloads to the Resolver.
     * Ensures that a payload from one reader doesn't hold off a payload from the other.
     * Helps decide whether to display the spinner or not.
     *
     * @param payload   The Payload object recognized by the Reader.
     * @param fromAudio true=audio results, false=image results
     */
    private void resolvePayload(@NonNull Payload payload, boolean fromAudio) {
        // Without a resolver (its build failed, or initialize() has not run), payloads are dropped
        // here.
        if (getResolver() == null)
            return;
        // Each source keeps its own last payload, so a repeating image payload never blocks a new
        // audio payload, and the reverse. The first payload from a source is always resolved.
        PayloadEntry lastEntry = fromAudio ? lastAudioPayload : lastImagePayload;
        boolean doResolve = lastEntry != null ? lastEntry.isNewPayload(payload) : true;
        if (doResolve) {
            if (fromAudio)
                lastAudioPayload = new PayloadEntry(payload);
            else
                lastImagePayload = new PayloadEntry(payload);
            // resolving is set only when a spinner exists, so without one it stays false and the
            // aiming view is never hidden by a resolve.
            if (spinner != null) {
                resolving = true;
                updateOverlayVisibility();
            }
            getResolver().resolve(payload);
        }
    }

    private void initResolver() {
        // Any previous resolver is released before a new one is built. If the build throws,
        // resolver stays null and payloads are not resolved.
        if (resolver != null) {
            resolver.release();
            resolver = null;
        }
        try {
            ResolveListener resolveListener = new ResolveListener() {
                @Override
                public void onPayloadResolved(@NonNull ResolvedContent mediaContent) {
                    if (spinner != null) {
                        resolving = false;
                        updateOverlayVisibility();
                    }
                    if (resultListener != null)
                        resultListener.onResolved(mediaContent);
                }

                @Override
                public void onError(@NonNull Payload payload, @NonNull Resolver.ResolveError err) {
                    if (spinner != null) {
                        resolving = false;
                        updateOverlayVisibility();
                    }
                    DISError resolveError = mapResolveError(err);
                    errorDisplay.reportResource(resolveError, R.string.error_dis_title_resolve, Manager.getDescriptionForErrorCode(err));
                }
            };
            resolver = Resolver.Builder().setSdkSession(sdkSession).setResultListener(resolveListener).build();
        } catch (ReaderException readerEx) {
            errorDisplay.reportResource(DISError.Resolver_Service_Not_Available, R.string.error_dms_resolver_invalid_response, readerEx.getMessage());
        }
    }

    private DISError mapResolveError(Resolver.ResolveError err) {
        DISError disError;
        switch (err) {
            case None:
                disError = DISError.None;
                break;
            case Error_Invalid_License_Key:
                disError = DISError.Invalid_License_Key;
                break;
            case Error_Unsupported_Resolver:
                disError = DISError.Unsupported_Resolver;
                break;
            // Every resolver error not listed above is reported as Network_Error.
            default:
                disError = DISError.Network_Error;
                break;
        }
        return disError;
    }

    private DISError mapReaderError(BaseReader.ReaderError err) {
        DISError disError;
        switch (err) {
            case None:
                disError = DISError.None;
                break;
            case Error_Invalid_License_Key:
                disError = DISError.Invalid_License_Key;
                break;
            case Error_Unsupported_Audio_Format:
                disError = DISError.Audio_Reader_Error;
                break;
            // Every reader error not listed above is reported as Camera_Reader_Error.
            default:
                disError = DISError.Camera_Reader_Error;
                break;
        }
        return disError;
    }

    private ResultListener readerResultListener = new ResultListener() {
        @Override
        public void onReaderResult(@NonNull ReaderResult result, @NonNull BaseReader.ResultType resultType) {
            if (resultType == BaseReader.ResultType.Image)
                handleImageResult(result);
            else {
                // Image results check detectionEnabled inside handleImageResult. Audio results are
                // checked here and again there.
                if (detectionEnabled)
                    handleAudioResult(result);
            }
        }

        @Override
        public void onError(@NonNull BaseReader.ReaderError err, @NonNull BaseReader.ResultType resultType) {
            handleReaderError(err);
        }
    };

    private void handleImageResult(ReaderResult result) {
        if (detectionEnabled && (resultListener != null) && (result.getPayloads() != null)) {
            // The listener decides which payloads get resolved. A null return means none are
            // resolved.
            List<Payload> acceptedPayloads = resultListener.onImageResult(result);
            if (acceptedPayloads != null) {
                for (Payload payload : acceptedPayloads) {
                    resolvePayload(payload, false /* not audio */);
                }
            }
        }
    }

    private void handleAudioResult(ReaderResult result) {
        if (detectionEnabled && (resultListener != null) && (result.getPayloads() != null)) {
            List<Payload> acceptedPayloads = resultListener.onAudioResult(result);
            if (acceptedPayloads != null) {
                for (Payload payload : acceptedPayloads) {
                    resolvePayload(payload, true /* audio */);
                }
            }
        }
    }

    private void handleReaderError(BaseReader.ReaderError err) {
        final DISError disError = mapReaderError(err);
        errorDisplay.reportResource(disError, R.string.error_dis_title_reader, Manager.getDescriptionForErrorCode(err));
    }

    private CameraDataListener cameraDataListener = new CameraDataListener() {
        // Frames are dropped while detection is off or no video reader exists. A ReaderException
        // on one frame is logged and the next frame is still processed.
        @Override
        public void onPreviewFrame(@NonNull ImageData imageData) {
            try {
                if ((videoReader != null) && detectionEnabled)
                    videoReader.processImageFrame(imageData);
            } catch (ReaderException ex) {
                ex.printStackTrace();
            }
        }
    };

    private CameraErrorListener cameraErrorListener = new CameraErrorListener() {
        @Override
        public void onError(@NonNull CameraHelper.CameraError err) {
            errorDisplay.reportResources(DISError.Unexpected_Camera_Error, R.string.error_dis_title_camera_exception_configuration, R.string.error_dis_text_camera_configuration_exception);
        }
    };

    /**
     * Call this before initialize() if the module is to be never used outside of "image only" mode.
     *
     * @param imageOnly true=image detection, false=image+audio detection
     */
    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    /**
     * Sets up resources to make the DIS view operational.
     * Fails if the SdkSession built from the license key is not valid.
     *
     * @param symbologies    a bitfield indicating which symbologies the Reader should try to detect
     * @param readerOptions  Additional Reader configurations that are less commonly used.
     * @param resultListener An implemented listener of reader events
     * @param errorListener  An optional listener that allows error events to be shown to the user in a GUI.
     * @return true for success.
     */
    @RequiresPermission("android.permission.CAMERA")
    public boolean initialize(int symbologies, @Nullable ReaderOptions readerOptions, @NonNull DISResultListener resultListener, @Nullable DISErrorListener errorListener) {
        // The listener is replaced before the already-initialized check, so that report goes to
        // the listener passed in this call.
        errorDisplay.setListener(errorListener);

        if (initialized) {
            if (errorDisplay.hasListener())
                errorDisplay.reportResources(DISError.Already_Initialized, R.string.error_dis_title_already_initialized, R.string.error_dis_text_already_initialized);
            return false;
        }
        SdkSession.Builder builder = SdkSession.Builder();
        if (licenseKey != null)
            builder = builder.setLicenseKey(licenseKey);
        sdkSession = builder.build();
        SdkSessionInfo sessionInfo = new SdkSessionInfo(sdkSession);
        // An invalid session returns before the result listener, readers and resolver are set, and
        // initialized stays false, so initialize() can be retried.
        if (!sessionInfo.isValid()) {
            if (errorDisplay.hasListener()) {
                errorDisplay.reportResources(DISError.Invalid_License_Key, R.string.error_dis_title_invalid_license, R.string.error_dms_invalid_key);
            }
            return false;
        }

        // hasCamera() needs the camera permission, so the NoCamera report is only attempted once
        // that permission is held.
        if (CameraHelper.haveCameraPermission() && !hasCamera())
            errorDisplay.reportResources(DISError.NoCamera, R.string.error_dis_title_no_camera, R.string.error_dis_text_no_camera);

        this.resultListener = resultListener;

        // Bits outside both masks are discarded. All_Symbologies equals All_Image_Symbologies |
        // All_Audio_Symbologies, and the two masks share no bits. So passing All_Symbologies
        // yields imageSymbologies 1642481 and audioSymbologies 16777216.
        symbologies &= (All_Image_Symbologies | All_Audio_Symbologies);
        int imageSymbologies = symbologies & All_Image_Symbologies;
        int audioSymbologies = symbologies & All_Audio_Symbologies;
        if (imageOnly)
            audioSymbologies = 0; // imageOnly overrides any requested audio symbologies
        // A reader whose build throws is reported but left null, and initialize() still returns
        // true. getActiveSymbologies() then shows which readers exist.
        if (imageSymbologies != 0) {
            try {
                videoReader = VideoCaptureReader.Builder()
                        .setSdkSession(sdkSession)
                        .setSymbologies(imageSymbologies)
                        .setReaderOptions(readerOptions)
                        .setResultListener(readerResultListener)
                        .build();
            } catch (ReaderException e) {
                errorDisplay.reportResource(DISError.Camera_Reader_Error, R.string.error_dis_title_reader, e.getMessage());
            }
        }

        // The audio permission is checked here at initialize time. If it is granted only later, no
        // audio reader exists until initialize() runs again.
        if ((audioSymbologies != 0) && AudioHelper.haveAudioPermission()) {
            try {
                audioReader = AudioCaptureReader.Builder()
                        .setSdkSession(sdkSession)
                        .setSymbologies(audioSymbologies)
                        .setResultListener(readerResultListener)
                        .setReaderOptions(readerOptions)
                        .build();
            } catch (ReaderException e) {
                errorDisplay.reportResource(DISError.Audio_Reader_Error, R.string.error_dis_title_reader, e.getMessage());
            }
        }

        initResolver();
        // Set only on success. uninitialize() clears it so initialize() can run again.
        initialized = true;
        return true;
    }

    /**
     * Sets the listener for camera availability events.
     *
     * @param notifyListener A DISNotifyListener that is told when the camera becomes available.
     */
    public void setNotifyListener(@Nullable DISNotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    /**
     * Starts the Reader objects.
     */
    public boolean start() {
        // Only the audio reader is started here. Image detection runs from camera frames passed to
        // the video reader by cameraDataListener.
        if (AudioHelper.haveAudioPermission() && (audioReader != null)) {
            audioReader.start();
            if (visualizer != null)
                visualizer.startAnimation();
        }

        if (CameraHelper.haveCameraPermission() && showHelpPrompts) {
            if (helpText != null) {
                helpText.setAlpha(1.f);
                if (helpPromptIndex >= helpPromptIds.size())
                    helpPromptIndex = 0;
                helpText.setText(helpPromptIds.get(helpPromptIndex));
            }
            // Any queued prompt messages are cleared before reposting, so repeated start() calls
            // do not queue more than one pending prompt message.
            handler.removeMessages(ShowHelpPrompt);
            handler.removeMessages(ChangeHelpPrompt);
            Message msg = handler.obtainMessage(ShowHelpPrompt);
            handler.sendMessageDelayed(msg, 6000);
        }

        if (resolver != null)
            resolver.start();

        if (spinner != null)
            spinner.setVisibility(View.INVISIBLE);
        // start() sets overlay visibility directly rather than through the handler. Without camera
        // permission the aiming view is hidden and the help text is removed from layout.
        if (aimingView != null)
            aimingView.setVisibility(CameraHelper.haveCameraPermission() ? View.VISIBLE : View.INVISIBLE);
        if (helpText != null)
            helpText.setVisibility(CameraHelper.haveCameraPermission() ? View.VISIBLE : View.GONE);

        // Always returns true.
        return true;
    }

    /**
     * Stops the audio Reader and the Resolver and halts the help prompts.
     * Call stop() and uninitialize() when the hosting Activity goes to the background.
     */
    public void stop() {
        if (audioReader != null)
            audioReader.stop();
        if (resolver != null)
            resolver.stop();
        handler.removeMessages(ShowHelpPrompt);
        handler.removeMessages(ChangeHelpPrompt);
        // This clears a resolve that resolver.stop() may have cut off, so the spinner does not
        // stay visible after returning from the background.
        if (spinner != null) {
            // Reset the spinner and aiming view state.
            resolving = false;
            showAimingView = true;
            updateOverlayVisibility();
        }
    }

    /**
     * This method changes whether DMSDetectorView has been set to scan for codes.
     */
    public void setDetectionEnabled(boolean enabled) {
        if (enabled)
            enableDetection();
        else
            disableDetection();
    }

    /**
     * @return true if detection is enabled.
     */
    public boolean getDetectionEnabled() {
        return detectionEnabled;
    }

    /**
     * @return The symbologies of the active Readers combined.
     */
    public int getActiveSymbologies() {
        int symbologies = 0;
        if (videoReader != null)
            symbologies |= videoReader.getSymbologies();
        if (audioReader != null)
            symbologies |= audioReader.getSymbologies();
        return symbologies;
    }

    /**
     * Releases the resources set up by initialize().
     */
    public void uninitialize() {
        // The readers are nulled so getActiveSymbologies() reports 0 and frames are no longer
        // processed.
        if (cameraController != null)
            cameraController.release();
        if (getResolver() != null) {
            getResolver().release();
            resolver = null;
        }
        if (videoReader != null) {
            videoReader.release();
            videoReader = null;
        }
        if (audioReader != null) {
            audioReader.release();
            audioReader = null;
        }
        resultListener = null;
        errorDisplay.setListener(null);
        // Cleared so a later initialize() is not rejected as Already_Initialized.
        initialized = false;
    }

    /**
     * Replaces the spinner shown while a payload is being resolved.
     *
     * @param spinner      The view to show while resolving.
     * @param layoutParams Its layout parameters, or null to center it.
     */
    public void setSpinner(@NonNull View spinner, @Nullable FrameLayout.LayoutParams layoutParams) {
        if (this.spinner != null) {
            container.removeView(this.spinner);
            this.spinner = null;
        }
        this.spinner = spinner;
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.gravity = Gravity.CENTER;
        }
        container.addView(this.spinner, layoutParams);
        this.spinner.bringToFront();
        this.spinner.setVisibility(View.INVISIBLE);
        // A replaced spinner starts hidden and not resolving. bringToFront keeps it above the
        // camera surface and overlays added earlier.
        resolving = false;
    }

    /**
     * Replaces the aiming view.
     *
     * @param aimingView   The new aiming view, or null to remove the current one.
     * @param layoutParams Its layout parameters, or null to center it.
     */
    public void setAimingView(@Nullable View aimingView, @Nullable FrameLayout.LayoutParams layoutParams) {
        if (this.aimingView != null) {
            container.removeView(this.aimingView);
            this.aimingView = null;
        }
        if (aimingView != null) {
            this.aimingView = aimingView;
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                layoutParams.gravity = Gravity.CENTER;
            }
            container.addView(this.aimingView, layoutParams);
            this.aimingView.bringToFront();
            // A new aiming view is shown even if setShowAimingView(false) was called before.
            showAimingView = true;
            this.aimingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the aiming view.
     *
     * @param show true to show the aiming view when not resolving.
     */
    public void setShowAimingView(boolean show) {
        showAimingView = show;
        updateOverlayVisibility();
    }

    /**
     * Sets the image detection region as a rectangle whose corners are expressed as fractions of the
     * width and height of the camera frame.
     *
     * @param detectRegion The detection region.
     * @return true if the detection region was set successfully.
     * @throws ReaderException if the view has not been initialized.
     */
    public boolean setImageDetectionRegion(@NonNull RectF detectRegion) throws ReaderException {
        if (!initialized)
            throw new ReaderException(R.string.error_dms_reader_not_initialized);
        boolean okay = true;
        if (videoReader != null)
            okay = videoReader.setImageDetectionRegion(detectRegion) == BaseReader.ReaderError.None;
        if (okay) {
            this.detectRegion = detectRegion;
            if (detectRegionView != null)
                detectRegionView.setRegion(this.detectRegion);
        }
        return okay;
    }

    /**
     * Enables an overlay to visually demarcate which parts of the screen are in the current detection region.
     *
     * @param context Activity Context.
     * @param show    Whether to enable or disable the overlay.
     */
    public void showDetectRegion(@NonNull Context context, boolean show) {
        detectRegionVisible = show;
        // The mask is created the first time it is shown. Later calls only toggle its visibility,
        // and the current region is applied when it is created.
        if ((detectRegionView == null) && detectRegionVisible) {
            MaskView localMask = new MaskView(context);
            FrameLayout.LayoutParams childLayout = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            localMask.setLayoutParams(childLayout);
            container.addView(localMask);
            localMask.bringToFront();
            localMask.setRegion(this.detectRegion);
            detectRegionView = localMask;
        }
        if (detectRegionView != null)
            detectRegionView.setVisibility(detectRegionVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * Enables or disables tap-to-focus on the center of the image.
     *
     * @param state true to allow the user to tap on the screen to trigger an autofocus adjust on the center of the image, false otherwise.
     */
    public void setTapFocusState(boolean state) {
        tapToFocus = state;
    }

    /**
     * Sets which lines of text should be displayed in the Help Prompts.
     *
     * @param helpPromptIds One or more stringIds.
     */
    public void setHelpPromptText(@NonNull int... helpPromptIds) {
        // Pending prompt messages are dropped first, so no message queued for the old list
        // advances the new one.
        handler.removeMessages(ShowHelpPrompt);
        handler.removeMessages(ChangeHelpPrompt);
        List<Integer> ids = new ArrayList<>();
        for (int id : helpPromptIds)
            ids.add(id);
        this.helpPromptIds = ids;
        // Setting the index to the list size makes the next ChangeHelpPrompt step past the end and
        // wrap to 0. For example, with 3 ids the index is 3, then 4, which resets to 0, so the
        // first new prompt is shown. The ids must not be empty, because the handler and start()
        // call get(0) on this list.
        helpPromptIndex = this.helpPromptIds.size(); // the next prompt shown is the first one
        if (showHelpPrompts)
            handler.obtainMessage(ShowHelpPrompt).sendToTarget();
    }

    /**
     * @return True if the camera supports torch mode.
     */
    public boolean getIsTorchAvailable() {
        return (cameraHelper != null) && cameraHelper.isTorchSupported();
    }

    /**
     * Turns the torch on/off.
     */
    public void setTorchOn(boolean on) {
        try {
            if (cameraHelper != null)
                cameraHelper.setTorch(on);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the Reader caches and forgets the last image and audio payloads sent to the Resolver.
     */
    public void clearReadCache() {
        if (videoReader != null)
            videoReader.clearCache();
        if (audioReader != null)
            audioReader.clearCache();
        // Forgetting the last payloads lets the same payload be resolved again.
        lastImagePayload = null;
        lastAudioPayload = null;
    }

    /**
     * Displays an error message; same as showMsg().
     *
     * @param title   The title to display.
     * @param message The body of the error.
     */
    public void showError(@NonNull String title, @NonNull String message) {
        showMsg(title, message);
    }

    /**
     * Displays a warning message; same as showMsg().
     *
     * @param title   The title to display.
     * @param message The body of the warning.
     */
    public void showWarning(@NonNull String title, @NonNull String message) {
        showMsg(title, message);
    }

    /**
     * @return true if the device has a camera.
     */
    @RequiresPermission("android.permission.CAMERA")
    @SuppressLint("MissingPermission")
    boolean hasCamera() {
        return CameraHelper.deviceHasCamera();
    }

    /**
     * Sets the license key to use when initialize() creates an SdkSession.
     *
     * @param licenseKey The license key.
     */
    void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    Resolver getResolver() {
        return resolver;
    }

    /**
     * @return The SdkSession created by initialize().
     */
    @NonNull
    SdkSession getSession() {
        return sdkSession;
    }

    /**
     * Shows a message through the error reporter.
     *
     * @param title The notification's title.
     * @param msg   The alert message.
     */
    public void showMsg(@NonNull String title, @NonNull String msg) {
        errorDisplay.showDialog(title, msg);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------
    // OnTouchListener interface
    // ----------------------------------------------------------------------------------------------------------------------------------------------

    public boolean onTouch(@NonNull View view, @NonNull MotionEvent motionEvent) {
        // Only the initial touch on the container triggers focus. A drag or release does not
        // refocus again.
        if (tapToFocus && (cameraHelper != null) && (view == container) && (motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
            try {
                cameraHelper.triggerCenterFocus();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        // The method returns false so the touch is not consumed. performClick keeps the click
        // reported for accessibility.
        view.performClick();
        return false;
    }

    /**
     * @return Version identification string useful to the developer.
     */
    @NonNull
    public String getSdkVersion() {
        return "3.0.1";
    }

    /**
     * @return The camera rotation, or 0 when there is no camera helper.
     */
    public int getCameraRotation() {
        if (cameraHelper != null)
            return cameraHelper.getCameraRotation();
        return 0;
    }

    /**
     * Shifts the spinner vertically by the center offset percentage when the layout changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This shifts the spinner from its laid-out position by centerOffset percent of the view
        // height. For example, offset 10 with height 1200 gives 120 px down, and offset -10 gives
        // 120 px up. It runs only when the layout bounds change.
        if (changed && (spinner != null) && (centerOffset != 0)) {
            float mod = (centerOffset * (bottom - top)) / 100.f;
            float yy = spinner.getTop();
            spinner.setY(yy + mod);
        }
    }

    private enum VisualizerType {None, Microphone}
}
