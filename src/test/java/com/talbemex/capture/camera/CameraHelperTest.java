package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void errorDescriptionsComeFromResources() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_camera_text_io_error),
                CameraHelper.getDescriptionForErrorCode(CameraHelper.CameraError.Error_IO_Exception));
    }
}
