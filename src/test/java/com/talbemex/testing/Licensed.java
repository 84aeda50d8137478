package com.talbemex.testing;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.License;

import java.lang.reflect.Constructor;

/**
 * Tests begin behind the licence check, which the stand-in licence always refuses: this makes the
 * session a valid licence would have made (through SdkSession's private constructor), with the
 * given resolver server.
 */
public final class Licensed {

    public static final String USER = "test-user";
    public static final String SECRET = "test-secret";

    private Licensed() {}

    public static SdkSession session(String server) throws Exception {
        return session(SECRET, server);
    }

    public static SdkSession session(String secret, String server) throws Exception {
        Constructor<SdkSession> c = SdkSession.class.getDeclaredConstructor(String.class, String.class, String.class,
                License.LicenseStatus.class);
        c.setAccessible(true);
        return c.newInstance(USER, secret, server, License.LicenseStatus.Valid);
    }
}
