/*
 * Tests the Manager singleton in two ways: error codes from both readers and the resolver are
 * turned into text from the app's string resources, and a camera knowledge base passed in
 * ReaderOptions drives the recommended resolution and camera parameters. Each test first registers
 * SdkInitProvider with Robolectric, and then reads strings through the Robolectric application
 * context. Because Manager.getInstance is shared, each applyOptions call replaces the state left
 * by the one before it.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.resolver.Resolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void errorDescriptionsComeFromResources() {
        // Reader errors and resolver errors both go through the same lookup method and come back
        // as the localized resource strings.
        assertEquals(context.getString(R.string.error_dms_reader_invalid_image_region),
                Manager.getDescriptionForErrorCode(BaseReader.ReaderError.Error_Invalid_Image_Region));
        assertEquals(context.getString(R.string.error_dms_resolver_network),
                Manager.getDescriptionForErrorCode(Resolver.ResolveError.Error_Network));
    }

    /**
     * Builds options whose CameraKbJson holds a single rule named hd. The rule matches one model
     * name, needs OS version 5 or later, and carries one camera action with 1280x720 and a
     * settings string. The version and model are the only parts that vary.
     */
    private static ReaderOptions kb(String version, String model) {
        ReaderOptions options = new ReaderOptions();
        options.setValue("CameraKbJson", "{\"docType\":\"CameraSettingsKB\",\"kbVersion\":\"" + version + "\","
                + "\"platform\":\"Android\",\"rules\":[{\"ruleName\":\"hd\",\"modelName\":{\"matches\":[\"" + model + "\"]},"
                + "\"minOSVersion\":\"5\",\"actions\":[{\"action\":\"camera\",\"parameters\":"
                + "{\"width\":\"1280\",\"height\":\"720\",\"settings\":\"sensitivityThreshold=80\"}}]}]}");
        return options;
    }

    @Test
    public void cameraKbRuleAppliesOnlyToMatchingDevice() {
        Manager manager = Manager.getInstance();

        // Build.MODEL is the model that Robolectric reports, so the rule matches and its size, KB
        // version, rule name and settings string all come through for camera 0.
        manager.applyOptions(kb("7.1", Build.MODEL));
        assertEquals(new Point(1280, 720), manager.getRecommendedResolution(0));
        assertEquals("7.1", manager.getCameraSettingsKBVersion());
        assertEquals("hd", manager.getCameraSettingsKBCurrentRuleName());
        assertEquals("sensitivityThreshold=80", manager.getRecommendedCameraParameters(0, ""));

        // The second knowledge base matches no device and replaces the first. The resolution falls
        // back to 1920x1080, and the rule name and parameters become empty, which shows that the
        // earlier rule is not kept.
        manager.applyOptions(kb("7.2", "NoSuchModel"));
        assertEquals(new Point(1920, 1080), manager.getRecommendedResolution(0));
        assertEquals("", manager.getCameraSettingsKBCurrentRuleName());
        assertEquals("", manager.getRecommendedCameraParameters(0, ""));
    }
}
