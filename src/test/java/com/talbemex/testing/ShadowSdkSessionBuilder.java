package com.talbemex.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.imported.utils.AppMetricsTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Begins a test behind the licence check, for code that builds its own session: while a test has
 * named a resolver server with validFor, build() answers as createSession does for a valid licence,
 * with Licensed's session and the metrics tracker started on it. Every other call goes on to the
 * real build(), which the stand-in licence refuses. Declared for all tests in robolectric.properties.
 */
@Implements(SdkSession.Builder.class)
public class ShadowSdkSessionBuilder {

    private static String server;

    @RealObject
    private SdkSession.Builder realBuilder;

    /** The server the next sessions use; null lets the real build() answer again. */
    public static void validFor(String server) {
        ShadowSdkSessionBuilder.server = server;
    }

    @Implementation
    protected SdkSession build() throws Exception {
        if (server == null) {
            return reflector(BuilderReflector.class, realBuilder).build();
        }
        SdkSession session = Licensed.session(server);
        AppMetricsTracker.getInstance().start(session);
        return session;
    }

    @ForType(SdkSession.Builder.class)
    interface BuilderReflector {
        @Direct
        SdkSession build();
    }
}
