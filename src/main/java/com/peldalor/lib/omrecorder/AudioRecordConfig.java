/*
 * Describes the recording format: source, PCM encoding, channel mask and sample rate, with
 * bitsPerSample and channels worked out from the encoding and the mask. Default holds the four
 * values fixed at construction, and the WAV header writer in OmRecorder reads all its derived
 * numbers from here.
 */
package com.peldalor.lib.omrecorder;

import android.media.AudioFormat;

/**
 * What to record: source, PCM encoding, channel mask and sample rate.
 */
public interface AudioRecordConfig {

    int audioSource();

    int audioEncoding();

    int channelConfig();

    int frequency();

    /** 16 for ENCODING_PCM_16BIT, else 8. */
    int bitsPerSample();

    /** 2 for CHANNEL_IN_STEREO, else 1. */
    int channels();

    class Default implements AudioRecordConfig {
        private final int audioSource, audioEncoding, channelConfig, frequency;

        public Default(int audioSource, int audioEncoding, int channelConfig, int frequency) {
            this.audioSource = audioSource;
            this.audioEncoding = audioEncoding;
            this.channelConfig = channelConfig;
            this.frequency = frequency;
        }

        @Override
        public int audioSource() {
            return audioSource;
        }

        @Override
        public int audioEncoding() {
            return audioEncoding;
        }

        @Override
        public int channelConfig() {
            return channelConfig;
        }

        @Override
        public int frequency() {
            return frequency;
        }

        @Override
        public int bitsPerSample() {
            // Only ENCODING_PCM_16BIT maps to 16; every other encoding value reports 8.
            return audioEncoding == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        }

        @Override
        public int channels() {
            // Only CHANNEL_IN_STEREO maps to 2; CHANNEL_IN_MONO and every other mask report 1.
            return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }
    }
}
