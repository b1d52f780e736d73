package com.peldalor.lib.omrecorder;

import java.io.IOException;

public interface Recorder {

    void startRecording();

    /** Ends the recording and finishes the file. */
    void stopRecording() throws IOException;

    void pauseRecording();

    void resumeRecording();
}
