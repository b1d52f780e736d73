package com.github.ajalt.reprint.core;

/**
 * A stand-in for the Reprint fingerprint library's failure reasons; the device stand-in only
 * ever reports that there is no fingerprint hardware.
 */
public enum AuthenticationFailureReason {
    NO_HARDWARE
}
