/*
 * Robolectric test of recording audio through the memo's recorder dialog, with Mic standing in for
 * the microphone behind ShadowAudioRecord. Mic hands queued sample blocks to the recorder's reads,
 * and speak holds the test thread until the recorder has consumed a block. The test starts, pauses
 * and resumes by clicking the same button, speaking a block in each state, then confirms with the
 * positive button. It checks for one WAV in DIRECTORY_AUDIO whose header is right and whose data
 * holds only the samples spoken while not paused, and that this file is the memo's audio item.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MemoRecordAudioTest {

    /** The microphone: hands out the queued blocks of samples, one per read. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Filled by the test thread and drained by the recorder's reads, so a thread-safe queue is
         * used.
         */
        final LinkedBlockingQueue<short[]> blocks = new LinkedBlockingQueue<>();
        /**
         * Counts every read, including those that found nothing; speak uses it to tell that the
         * recorder has moved on.
         */
        final AtomicInteger reads = new AtomicInteger();

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            reads.incrementAndGet();
            short[] block;
            try {
                // A 2 ms timeout makes a read with nothing queued return 0 quickly instead of
                // holding the recorder.
                block = blocks.poll(2, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return 0;
            }
            if (block == null) return 0;
            // The block is copied whole whatever size was asked for, so each queued block must fit
            // in the caller's buffer from offset.
            System.arraycopy(block, 0, data, offset, block.length);
            return block.length;
        }

        /** Queues a block and waits until the recorder has read it and gone on to the next read. */
        void speak(short[] block) {
            int before = reads.get();
            blocks.add(block);
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Waits for the queue to empty and for at least two more reads: the one that took the
            // block and a later one, which shows the recorder finished with that block before the
            // test clicks again. The wait gives up after 10 seconds and the assertion then fails.
            while ((!blocks.isEmpty() || reads.get() < before + 2) && System.nanoTime() < end) {
                Thread.yield();
            }
            assertTrue("the recorder did not read the microphone", blocks.isEmpty() && reads.get() >= before + 2);
        }
    }

    private final Mic mic = new Mic();

    @Before
    public void setUp() {
        shadowOf(AppState.reset()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The source is static in ShadowAudioRecord, so it is set before the activity is built and
        // cleared after each test so it does not carry over.
        ShadowAudioRecord.setSource(mic);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static short[] samples(int from, int count) {
        short[] s = new short[count];
        // Each value is (from + i) * 37 cut to 16 bits, so blocks differ; for 9000, 333000 wraps
        // to 5320. The expected array is built from the same values, so wrapping does not matter.
        for (int i = 0; i < count; i++) s[i] = (short) ((from + i) * 37);
        return s;
    }

    @Test
    public void recordPauseResumeStopWritesWavAndAddsAudioBlock() throws Exception {
        Intent intent = new Intent().putExtra("memo_mode", 0);
        MemoAddActivity activity = Robolectric.buildActivity(MemoAddActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.toolbar_action_05).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);

        short[] first = samples(1, 600), muted = samples(5000, 400), last = samples(9000, 300);
        dialog.findViewById(R.id.btnRecord).performClick();          // start
        mic.speak(first);
        dialog.findViewById(R.id.btnRecord).performClick();          // pause: samples are dropped
        mic.speak(muted);
        dialog.findViewById(R.id.btnRecord).performClick();          // resume
        mic.speak(last);
        // Advances the main looper three seconds so the dialog's pending updates run before it is
        // confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        dialog.findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] files = new File(PathUtils.DIRECTORY_AUDIO).listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("rec_\\d{14}\\.wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per 16-bit sample: (600 + 300) * 2 = 1800 bytes, giving a 1844-byte file.
        int dataSize = (first.length + last.length) * 2;
        assertEquals(44 + dataSize, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));          // PCM
        assertEquals(1, wav.getShort(22));          // mono
        assertEquals(44100, wav.getInt(24));
        // Byte rate is 44100 samples * 1 channel * 2 bytes = 88200, and each frame is 2 bytes.
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataSize, wav.getInt(40));
        short[] data = new short[first.length + last.length];
        wav.position(44);
        // The short view starts at the buffer's position 44 and keeps its little-endian order.
        wav.asShortBuffer().get(data);
        short[] expected = new short[data.length];
        System.arraycopy(first, 0, expected, 0, first.length);
        System.arraycopy(last, 0, expected, first.length, last.length);
        assertArrayEquals(expected, data);

        assertEquals(1, activity.editor.itemAudioArray().size());
        // The memo holds exactly one audio item, and its path is the WAV just checked.
        assertEquals(files[0].getPath(), new File(activity.editor.itemAudioArray().get(0)).getPath());
    }
}
