package com.peldalor.lib.springylib;

/**
 * The view property a SpringyAnimator drives.
 */
public enum SpringAnimationType {
    SCALEXY
}
