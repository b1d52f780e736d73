/*
 * Makes Recorder instances; the one here, Wav, writes PCM audio as a WAV file. startRecording
 * reserves 44 header bytes and lets a background thread stream samples from the PullTransport into
 * the file. stopRecording stops the transport, waits for the thread, closes the file and then
 * patches the header, taking sizes from the file length and the format from the source's config.
 * Pause and resume only flip the source's pull flag; the thread keeps running. A failure from
 * opening the file or from the thread is stored and rethrown by stopRecording.
 */
package com.peldalor.lib.omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Recorders that write what a PullTransport pulls into a file.
 */
public final class OmRecorder {

    private OmRecorder() {
    }

    /** A recorder writing a PCM WAV file (44-byte RIFF header, then the samples). */
    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static class Wav implements Recorder {
        private final PullTransport pullTransport;
        private final File file;
        private OutputStream outputStream;
        private Thread thread;
        /**
         * Written by the worker thread and read only after join, which makes the write visible to
         * the stopping thread.
         */
        private IOException failure;

        Wav(PullTransport pullTransport, File file) {
            this.pullTransport = pullTransport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            try {
                // Truncates any existing file at this path.
                outputStream = new FileOutputStream(file);
                // Room for the header, written with the real sizes when recording stops.
                outputStream.write(new byte[44]);
            } catch (IOException e) {
                failure = e;
                // No thread is started, so stopRecording skips the join and throws this stored
                // failure.
                return;
            }
            // Sets the same pull flag that pause and resume toggle, before the thread starts
            // pulling.
            pullTransport.pullableSource().isEnableToBePulled(true);
            thread = new Thread(() -> {
                try {
                    pullTransport.start(outputStream);
                } catch (IOException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    // e.g. a microphone AudioRecord could not open
                    failure = new IOException(e);
                }
            });
            thread.start();
        }

        @Override
        public void stopRecording() throws IOException {
            // Stopping the transport first lets start return on the worker thread; otherwise join
            // would wait forever.
            pullTransport.stop();
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Closing before the header is written makes the file length include every sample
            // byte.
            if (outputStream != null) outputStream.close();
            // Throwing here skips writeHeader, so a failed recording keeps its 44 zero bytes as
            // header.
            if (failure != null) throw failure;
            writeHeader();
        }

        @Override
        public void pauseRecording() {
            pullTransport.pullableSource().isEnableToBePulled(false);
        }

        @Override
        public void resumeRecording() {
            pullTransport.pullableSource().isEnableToBePulled(true);
        }

        /**
         * At 44100 Hz, 16 bits and mono, blockAlign is 2 and the byte rate 88200. Two seconds give
         * dataSize 176400 and a RIFF size of 176436.
         */
        private void writeHeader() throws IOException {
            AudioRecordConfig config = pullTransport.pullableSource().config();
            int channels = config.channels();
            int bits = config.bitsPerSample();
            int rate = config.frequency();
            int blockAlign = channels * bits / 8;
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                long dataSize = raf.length() - 44;
                byte[] header = new byte[44];
                putText(header, 0, "RIFF");
                // The RIFF size counts everything after its own 8 bytes: the 36 remaining header
                // bytes plus the data.
                putInt(header, 4, (int) (dataSize + 36));
                putText(header, 8, "WAVE");
                putText(header, 12, "fmt ");
                // A 16-byte fmt chunk and format tag 1 describe uncompressed PCM.
                putInt(header, 16, 16);
                putShort(header, 20, 1);
                putShort(header, 22, channels);
                putInt(header, 24, rate);
                putInt(header, 28, rate * blockAlign);
                putShort(header, 32, blockAlign);
                putShort(header, 34, bits);
                putText(header, 36, "data");
                putInt(header, 40, (int) dataSize);
                raf.seek(0);
                raf.write(header);
            }
        }

        private static void putText(byte[] b, int at, String text) {
            // Writes exactly four characters, each cut to its low byte.
            for (int i = 0; i < 4; i++) b[at + i] = (byte) text.charAt(i);
        }

        private static void putInt(byte[] b, int at, int value) {
            // Little-endian, lowest byte first: 88200 is 0x00015888 and is stored as 88 58 01 00.
            for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
        }

        private static void putShort(byte[] b, int at, int value) {
            b[at] = (byte) value;
            b[at + 1] = (byte) (value >> 8);
        }
    }
}
