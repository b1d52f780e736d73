package com.peldalor.lib.zip.leo618;

/**
 * Progress of a ZipManager job. Every callback arrives on the main thread.
 */
public interface IZipCallback {

    void onStart();

    /**
     * @param percentDone 0 to 100, by the bytes done so far
     */
    void onProgress(int percentDone);

    void onFinish(boolean success);
}
