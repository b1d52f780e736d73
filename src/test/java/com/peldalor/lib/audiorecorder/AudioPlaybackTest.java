/*
 * Plays an audio block inserted into the memo editor through pause, resume, completion and replay.
 * Robolectric's media shadows supply a 65-second duration for the recording, and frames are paused
 * so that only advancing the looper clock moves the progress bar. The test captures the created
 * MediaPlayer through the create listener to read its state. It also checks the window's
 * keep-screen-on flag, which is set while playing and cleared otherwise.
 */
package com.peldalor.lib.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void playPauseResumeAndCompleteAnAudioBlock() throws Exception {
        // The file only has to exist, so 4000 zero bytes are enough; playback length comes from
        // the shadows, not the file's content.
        String name = "rec_20240105093012.wav";
        String path = PathUtils.DIRECTORY_AUDIO + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[4000]);
        }
        DataSource source = DataSource.toDataSource(path);
        // Registers 65000 ms for this path with both the player shadow and the metadata shadow.
        // The length label reads the metadata value and the player runs on the player shadow's
        // value.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the most recently created player, so each new player the playback view creates
        // replaces the stored one.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);

        MemoAddActivity activity = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();
        // Adds the audio block by file name; idling lets the view be inflated and its length read.
        activity.InsertAudio(name);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayback playback = activity.findViewById(R.id.audioPlayback);
        assertNotNull(playback);
        // 65000 ms is 65 s, which is 1 minute 5 seconds and displays as "01:05".
        assertEquals("01:05", ((TextView) playback.findViewById(R.id.audio_length)).getText().toString());
        SeekBar seekBar = playback.findViewById(R.id.audio_seekbar);

        // From here a frame runs only when the clock is advanced, so the progress bar keeps time;
        // its first frame starts it.
        ShadowChoreographer.setPaused(true);
        playback.findViewById(R.id.audio_play).performClick();
        // Advances 20 ms so the first frame runs and the progress updates start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNotNull(player[0]);
        assertTrue(player[0].isPlaying());
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(65000, seekBar.getMax());
        assertTrue(keepsScreenOn(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        playback.findViewById(R.id.audio_play).performClick();           // pause
        assertFalse(player[0].isPlaying());
        assertFalse(keepsScreenOn(activity));
        int progress = seekBar.getProgress();
        // Ten seconds of playback should give about 10000. The ±1000 range allows for frame
        // timing.
        assertTrue("progress " + progress, progress >= 9000 && progress <= 11000);
        // 10 seconds of progress shows as "00:10".
        assertEquals("00:10", ((TextView) playback.findViewById(R.id.audio_current)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While paused, five more seconds leave the bar unchanged.
        assertEquals(progress, seekBar.getProgress());
        playback.findViewById(R.id.audio_play).performClick();           // resume
        assertTrue(player[0].isPlaying());

        // One frame restarts the progress updates after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Sixty seconds is more than the roughly 55 seconds left, so playback runs to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));  // plays to the end
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // After completion the bar animates back to 0 within about one second, and the screen may
        // turn off again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));    // the bar slides back
        assertEquals(0, seekBar.getProgress());
        assertFalse(keepsScreenOn(activity));

        // Cleared so the next assertion can only pass if pressing play creates a new player.
        player[0] = null;
        playback.findViewById(R.id.audio_play).performClick();           // plays again from the start
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
    }

    private static boolean keepsScreenOn(MemoAddActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
