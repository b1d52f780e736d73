// A stand-in for the Reprint fingerprint library: a device without a fingerprint reader.
// No hardware is reported, so callers fall back to the PIN, and an authentication never succeeds.
package com.github.ajalt.reprint.core;

import android.content.Context;

public class Reprint {

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
