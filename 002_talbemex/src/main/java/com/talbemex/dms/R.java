package com.talbemex.dms;

/** Resource ids of the library. */
public final class R {

  private R() {}

  /** Resources with String types defined in library */
  public static final class string {

    private string() {}

    public static int camera_kb_error;

    public static int error_camera_text_no_camera;
    public static int error_camera_text_already_open;
    public static int error_camera_text_permission_error;
    public static int error_camera_text_configuration_failed;
    public static int error_camera_text_disconnected;
    public static int error_camera_text_io_error;
    public static int error_camera_text_unknown;
    public static int error_camera_title_no_camera;
    public static int error_camera_title_already_open;
    public static int error_camera_title_permission_error;
    public static int error_camera_title_configuration_failed;
    public static int error_camera_title_disconnected;
    public static int error_camera_title_io_error;
    public static int error_camera_title_general_error;
    public static int error_camera_title_unknown;

    public static int error_dis_title_invalid_license;
    public static int error_dis_text_invalid_license;

    public static int error_dis_title_no_camera;
    public static int error_dis_title_camera_exception_configuration;
    public static int error_dis_text_camera_configuration_exception;
    public static int error_dis_text_no_camera;

    public static int error_dis_title_already_initialized;
    public static int error_dis_text_already_initialized;

    public static int error_dis_title_capture;

    public static int error_dis_title_reader;
    public static int error_dis_title_audio;

    public static int error_dis_title_resolve;
    public static int error_dis_text_resolve;

    public static int error_dms_invalid_key;
    public static int error_success;

    public static int error_dms_reader_audio_unsupported_audio_config;
    public static int error_dms_reader_image_alloc_failed;
    public static int error_dms_reader_image_talbemex_required;
    public static int error_dms_reader_image_unsupported_bitmap_format;
    public static int error_dms_reader_image_unsupported_read_type;
    public static int error_dms_reader_image_wrong_bitmap_format;
    public static int error_dms_reader_internal;
    public static int error_dms_reader_invalid_image_region;
    public static int error_dms_reader_invalid_parameter;
    public static int error_dms_reader_invalid_symbology;
    public static int error_dms_reader_missing_detection_type;
    public static int error_dms_reader_missing_listener;
    public static int error_dms_reader_missing_module;
    public static int error_dms_reader_missing_module_audio;
    public static int error_dms_reader_missing_module_barcode;
    public static int error_dms_reader_missing_module_watermark;
    public static int error_dms_reader_no_valid_symbology;
    public static int error_dms_reader_not_initialized;

    public static int error_dms_resolver_bad_credentials;
    public static int error_dms_resolver_invalid_response;
    public static int error_dms_resolver_network;
    public static int error_dms_resolver_no_listener;
    public static int error_dms_resolver_not_started;
    public static int error_dms_resolver_unsupported_resolver;

    public static int image_view;
    public static int prompt_distance;
    public static int prompt_focus;
    public static int prompt_light;
    public static int title_expanded_fresh;
    public static int title_smart_label;
    public static int title_giai;
    public static int exception_no_talbemex_reader;
  }

  /** View ids defined in library */
  public static final class id {

    private id() {}

    public static int none;

    public static int topLeft;
    public static int topRight;
    public static int bottomLeft;
    public static int bottomRight;

    public static int viz_circle;
    public static int viz_microphone;

    public static int help_textview;

    public static int visualizer;
    public static int microphone;
  }

  /** Resources with color types defined in library */
  public static final class color {

    private color() {}

    public static int dis_spinner;
  }

  /** Resources with drawable types defined in library */
  public static final class drawable {

    private drawable() {}

    public static int dis_viz_circle;
    public static int dis_mic;
  }

  /** Resources with layout types defined in library */
  public static final class layout {

    private layout() {}

    public static int help_prompts;
    public static int visualizer_mic;
  }

  /** Attributes defined in library */
  public static final class attr {

    private attr() {}

    public static int aimingView;
    public static int centerOffsetVertical;
    public static int enableTapToFocus;
    public static int imageOnly;
    public static int showDetectRegion;
    public static int showHelpPrompts;
    public static int showSpinner;
    public static int visualizerBelowHelp;
    public static int visualizerLocation;
    public static int visualizerType;
  }

  /** Resources with styleable types defined in library */
  public static final class styleable {

    private styleable() {}

    public static int[] DMSDetectorView = new int[0];

    public static int DMSDetectorView_aimingView = 0;
    public static int DMSDetectorView_centerOffsetVertical = 1;
    public static int DMSDetectorView_enableTapToFocus = 2;
    public static int DMSDetectorView_imageOnly = 3;
    public static int DMSDetectorView_showDetectRegion = 4;
    public static int DMSDetectorView_showHelpPrompts = 5;
    public static int DMSDetectorView_showSpinner = 6;
    public static int DMSDetectorView_visualizerBelowHelp = 7;
    public static int DMSDetectorView_visualizerLocation = 8;
    public static int DMSDetectorView_visualizerType = 9;
  }
}
