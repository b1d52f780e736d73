/*
 * Copies audio from a source's AudioRecord to an output stream on the calling thread. start opens
 * the recording, then loops reading into a buffer and writing it until another thread calls stop,
 * and finally stops and releases the recorder. While the source is not enabled to be pulled, reads
 * continue but their samples are dropped.
 */
package com.peldalor.lib.omrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pulls PCM from a PullableSource and writes it, little-endian, to a stream until stop.
 */
public interface PullTransport {

    /** Blocks, writing samples to the stream, until stop is called from another thread. */
    void start(OutputStream outputStream) throws IOException;

    void stop();

    PullableSource pullableSource();

    class Default implements PullTransport {
        private final PullableSource pullableSource;
        private volatile boolean pulling;

        public Default(PullableSource pullableSource) {
            this.pullableSource = pullableSource;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            pulling = true;
            AudioRecord audioRecord = pullableSource.preparedToBePulled();
            // 16-bit samples are read as shorts and split into bytes below; other encodings are
            // read straight into the byte buffer.
            boolean pcm16 = pullableSource.config().audioEncoding() == AudioFormat.ENCODING_PCM_16BIT;
            // Any minimum below 2048, including a negative one, gives a 2048-byte buffer; the
            // short buffer holds half as many entries, so its bytes always fit.
            int size = Math.max(pullableSource.minimumBufferSize(), 2048);
            byte[] bytes = new byte[size];
            short[] shorts = new short[size / 2];
            try {
                while (pulling) {
                    int length;
                    if (pcm16) {
                        int count = audioRecord.read(shorts, 0, shorts.length);
                        for (int i = 0; i < count; i++) {
                            // Low byte first: the sample 0x1234 becomes 0x34 then 0x12, which is
                            // little-endian order.
                            bytes[i * 2] = (byte) shorts[i];
                            bytes[i * 2 + 1] = (byte) (shorts[i] >> 8);
                        }
                        length = count * 2;
                    } else {
                        length = audioRecord.read(bytes, 0, bytes.length);
                    }
                    if (length > 0 && pullableSource.isEnableToBePulled()) {
                        outputStream.write(bytes, 0, length);
                    }
                }
            } finally {
                // Runs however the loop ends, including when a write throws, so the recorder is
                // stopped and released each time start returns or fails.
                audioRecord.stop();
                audioRecord.release();
            }
        }

        @Override
        public void stop() {
            pulling = false;
        }

        @Override
        public PullableSource pullableSource() {
            return pullableSource;
        }
    }
}
