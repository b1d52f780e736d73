/*
 * Records microphone audio to a WAV file in the audio folder and, when confirmed, adds it to the
 * host MemoAddActivity. The record button starts a recording on its first tap and toggles pause
 * and resume after that, with the pulsing view and the chronometer following each state. Every
 * dismissal reaches onDismiss, which stops the recorder. Only a close through the positive button,
 * which onClick records, inserts the file, and only when some time was recorded.
 */
package com.peldalor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.lib.omrecorder.AudioRecordConfig;
import com.peldalor.lib.omrecorder.OmRecorder;
import com.peldalor.lib.omrecorder.PullTransport;
import com.peldalor.lib.omrecorder.PullableSource;
import com.peldalor.lib.omrecorder.Recorder;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class RecorderDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private Activity activity;
    private Chronometer mChronometer;
    private PulsatorLayout mPulsator;
    private Recorder recorder;
    private String audioName;
    /**
     * Milliseconds recorded before the last pause, used both to restart the chronometer and, on
     * confirmation, to tell whether anything was recorded.
     */
    private long timeWhenPaused = 0;
    private boolean isPaused;
    private boolean isStarted;
    /**
     * Set by onClick just before dismiss, so onDismiss can tell confirmation apart from cancel or
     * the back press.
     */
    private boolean isClickPos;

    public RecorderDialog(Activity context) {
        super(context, R.style.Dialog);

        this.activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recorder);

        mPulsator = findViewById(R.id.pulsator);
        mChronometer = findViewById(R.id.chronometer);

        ImageView btnRecord = findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(v -> {
            if (!isStarted) {
                // onStartRecord must run before setupRecorder: it creates the audio folder and
                // sets audioName, which file() uses to build the output path.
                onStartRecord();
                setupRecorder();
                recorder.startRecording();

                isStarted = true;
            } else {
                // After the first tap, isPaused flips on every tap, and the chronometer and
                // recorder follow the new state.
                isPaused = !isPaused;

                if (isPaused) {
                    onPauseRecord();
                    recorder.pauseRecording();
                } else {
                    onResumeRecord();
                    recorder.resumeRecording();
                }
            }
        });

        setOnDismissListener(this);

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);
        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
    }

    private void setupRecorder() {
        recorder = OmRecorder.wav(new PullTransport.Default(mic()), file());
    }

    private PullableSource mic() {
        // Captures 16-bit PCM, mono, at 44100 Hz from the microphone.
        return new PullableSource.Default(
                new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100)
        );
    }

    private File file() {
        return new File(PathUtils.DIRECTORY_AUDIO, audioName);
    }

    private void onStartRecord() {
        File file = new File(PathUtils.DIRECTORY_AUDIO);
        if (!file.exists())
            file.mkdirs();

        mPulsator.start();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        // The file name is fixed here on the first tap and reused by file() and by the insert on
        // confirmation.
        audioName = "rec_" + Utils.getTime() + ".wav";
        // Keeps the screen on while recording; onStopRecord clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onStopRecord() {
        mPulsator.stop();
        mChronometer.stop();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onPauseRecord() {
        mPulsator.stop();
        // Example: with base 10000 and the current time 13500, this stores 3500 ms.
        timeWhenPaused = SystemClock.elapsedRealtime() - mChronometer.getBase();
        mChronometer.stop();
    }

    private void onResumeRecord() {
        mPulsator.start();
        // Moving the base back by the stored time makes the chronometer resume from 3500 ms
        // instead of zero.
        mChronometer.setBase(SystemClock.elapsedRealtime() - timeWhenPaused);
        mChronometer.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If the record button was never tapped there is no recorder, so nothing is stopped.
        if (isStarted) {
            onStopRecord();

            if (isClickPos) {
                try {
                    recorder.stopRecording();
                } catch (Exception e) {
                    // When stopping fails the toast is shown and no audio is inserted.
                    Utils.showToast(activity, activity.getString(R.string.backup_53));
                    return;
                }

                // Records the elapsed time so an empty recording is not inserted
                if (!isPaused) {
                    onPauseRecord();
                }

                // On this path the cast requires the dialog's activity to be a MemoAddActivity.
                if (timeWhenPaused > 0)
                    ((MemoAddActivity) activity).InsertAudio(audioName);
            } else {
                // On cancel the recorder is still stopped, and any error is ignored.
                try {
                    recorder.stopRecording();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positive) isClickPos = true;
        dismiss();
    }
}
