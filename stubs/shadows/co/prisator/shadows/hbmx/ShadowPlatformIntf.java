/*
 * Stand-in for the native platform registry behind co.prisator.hbmx.PlatformIntf (not rebuilt): a
 * Robolectric shadow that keeps the callbacks PlatformImpl registers and hands them back.
 */
package co.prisator.shadows.hbmx;

import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.PlatformIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PlatformIntf.class, isInAndroidSdk = false)
public class ShadowPlatformIntf {
    private static PlatformCallbackIntf _callbacks;

    @Implementation
    protected static void setCallbacks(PlatformCallbackIntf implementation) {
        _callbacks = implementation;
    }

    @Implementation
    protected static PlatformCallbackIntf getCallbacks() {
        return _callbacks;
    }
}
