package com.github.ajalt.reprint.core;

/**
 * A stand-in for the Reprint fingerprint library's authentication callback.
 */
public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
