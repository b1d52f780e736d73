package com.peldalor.lib.omrecorder;

import android.media.AudioRecord;

/**
 * The microphone as an AudioRecord built from a config. While it is not enabled to be pulled
 * (paused), the transport reads and drops its samples.
 */
public interface PullableSource {

    AudioRecordConfig config();

    int minimumBufferSize();

    /** A new AudioRecord that is already recording. */
    AudioRecord preparedToBePulled();

    void isEnableToBePulled(boolean enabledToBePulled);

    boolean isEnableToBePulled();

    class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int minimumBufferSize;
        private volatile boolean enabledToBePulled = true;

        public Default(AudioRecordConfig config) {
            this.config = config;
            this.minimumBufferSize = AudioRecord.getMinBufferSize(config.frequency(), config.channelConfig(), config.audioEncoding());
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int minimumBufferSize() {
            return minimumBufferSize;
        }

        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelConfig(), config.audioEncoding(), minimumBufferSize);
            audioRecord.startRecording();
            return audioRecord;
        }

        @Override
        public void isEnableToBePulled(boolean enabledToBePulled) {
            this.enabledToBePulled = enabledToBePulled;
        }

        @Override
        public boolean isEnableToBePulled() {
            return enabledToBePulled;
        }
    }
}
