package com.peldalor.sync;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Shared steps of the backup, export and purchase tests. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Runs the main looper until done holds; background work runs on real threads meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
