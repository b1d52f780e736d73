// A stand-in for the Reprint fingerprint library's failure reasons; the device stand-in only
// ever reports that there is no fingerprint hardware.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE
}
