/*
 * A list-row view that plays one recorded audio file from the app's audio directory and shows its
 * name, current time, length and a seek bar. Callers must call initAudioPlayback before anything
 * else, because the constructors do not inflate the layout and every view field stays null until
 * then. One MediaPlayer, the isPlaying flag and one ValueAnimator are shared by all methods: the
 * player produces the sound, and the animator moves the seek bar linearly, in step with the
 * player's millisecond timeline. The window's keep-screen-on flag is added whenever playback is
 * started or prepared and cleared on pause, stop or release. When the file is missing, the play
 * button starts a Google Drive download instead, and onUpdateDownload reports its progress.
 */
package com.peldalor.lib.audiorecorder;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.sync.DownloadGDrive;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AudioPlayback extends LinearLayout {
    private Activity activity;
    private String audioName;
    private LayoutInflater inflater;
    private MediaPlayer mPlayer = null;

    private ValueAnimator mAnimator;

    private boolean isPlaying = false;

    private ImageView mPlayB;
    private TextView mName;
    private TextView mCurrent;
    private TextView mLength;
    private SeekBar mSeekBar;
    private TextView mDownload;

    public AudioPlayback(Context context) {
        this(context, null);
    }

    public AudioPlayback(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayback(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the activity and file name and then builds the views, so the activity is set before
     * initAudioView reads it.
     */
    public void initAudioPlayback(Activity activity, String audioName) {
        this.activity = activity;
        this.audioName = audioName;

        initAudioView();
    }

    public void initAudioView() {
        inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.memo_add_playback, this, true);

        // 재생 버튼
        mPlayB = findViewById(R.id.audio_play);

        // 파일 이름
        mName = findViewById(R.id.audio_names);

        // 현재 시간
        mCurrent = findViewById(R.id.audio_current);

        // 길이
        mLength = findViewById(R.id.audio_length);

        // 오디오 진행바
        mSeekBar = findViewById(R.id.audio_seekbar);

        // 다운로드 영역
        mDownload = findViewById(R.id.audio_download);

        // If a download for this name is already running, the download label is shown from the
        // start.
        if (Utils.isRunningDownload(audioName))
            mDownload.setVisibility(View.VISIBLE);

        final File savedFile = new File(PathUtils.DIRECTORY_AUDIO, audioName);

        // 진행바 리스너
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's own animator also fires this callback with fromUser false, so
                // those updates only refresh the time label. A user drag with no player yet
                // creates a player at that position without starting it.
                if (mPlayer != null && fromUser) {
                    mPlayer.seekTo(progress);
                } else if (mPlayer == null && fromUser) {
                    prepareMediaPlayerFromPoint(progress);
                }
                updateCurrentTime();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses both the sound and the bar while the thumb is held, so the animator does
                // not fight the drag.
                if (mPlayer != null && isPlaying) {
                    mPlayer.pause();
                    pauseSeekBar();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    // startSeekBar makes a fresh animator from the new progress, which replaces
                    // the paused one in mAnimator.
                    mPlayer.seekTo(seekBar.getProgress());
                    if (isPlaying) {
                        mPlayer.start();
                        startSeekBar();
                    }
                    updateCurrentTime();
                }
            }
        });

        // 재생 버튼 이벤트
        mPlayB.setOnClickListener(v -> {
            // Taps are refused while this file is still downloading.
            if (Utils.isRunningDownload(audioName)) {
                Utils.showToast(getContext(), getResources().getString(R.string.ss_020));
            } else {
                // A file counts as playable only if it exists and is not empty; otherwise it is
                // fetched from Google Drive when sync is on, or a message is shown.
                if (savedFile.exists() && savedFile.length() != 0) {
                    mDownload.setVisibility(View.GONE);
                    // The current flag is passed in, so false means start or resume and true means
                    // pause. The flag flips only if a player exists afterwards, so a failed
                    // preparation leaves the state unchanged.
                    onPlay(isPlaying);
                    if (mPlayer != null)
                        isPlaying = !isPlaying;
                } else {
                    if (Utils.isSyncGoogleDrive()) {
                        // Passes this view along with the audio name to the download.
                        new DownloadGDrive(activity, this, audioName, 9992).launchSyncDiaryGDrive();
                    } else {
                        Utils.showToast(getContext(), getResources().getString(R.string.memo_103));
                    }
                }
            }
        });

        // 표시 데이터 설정
        mName.setText(String.format(activity.getString(R.string.memo_090), DateUtils.format7(audioName, "/"), audioName.substring(12, 14), audioName.substring(14, 16)));
        // Without the file, the length label keeps the layout's default text.
        if (savedFile.exists())
            mLength.setText(getDuration(savedFile));
    }

    /**
     * Frees the player without touching the button icon or the seek bar, for use when the host is
     * being destroyed.
     */
    public void onDestroy() {
        if (mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // 재생버튼이 눌렸을 때
    private void onPlay(boolean start) {
        if (!start) {
            if (mPlayer == null) {
                startPlaying();
            } else {
                resumePlaying();
            }
        } else {
            pausePlaying();
        }
    }

    // 재생준비
    private void startPlaying(){
        // Prepares synchronously and sets the bar's maximum to the duration in milliseconds, so
        // one progress unit equals one millisecond. On any exception the half-built player is
        // released and mPlayer is left null, and the click handler checks for that.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(PathUtils.DIRECTORY_AUDIO + audioName);
            mPlayer.prepare();
            mSeekBar.setMax(mPlayer.getDuration());
            mPlayer.setOnPreparedListener(mp -> resumePlaying());
            mPlayer.setOnCompletionListener(mp -> stopPlaying());
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // 재생중 옮길때
    private void prepareMediaPlayerFromPoint(int progress) {
        // Like startPlaying but jumps to the dragged position and does not start the sound. The
        // next play tap therefore resumes from there.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(PathUtils.DIRECTORY_AUDIO + audioName);
            mPlayer.prepare();
            mSeekBar.setMax(mPlayer.getDuration());
            mPlayer.seekTo(progress);
            mPlayer.setOnCompletionListener(mp -> stopPlaying());
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // 재생 중지
    private void pausePlaying(){
        mPlayB.setImageResource(R.drawable.ic_audio_play);
        if (mPlayer != null)
            mPlayer.pause();
        pauseSeekBar();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 다시 재생
    private void resumePlaying(){
        mPlayB.setImageResource(R.drawable.ic_audio_pause);
        if (mPlayer != null)
            mPlayer.start();
        startSeekBar();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 재생 정지
    private void stopPlaying(){
        // Runs on completion: it frees the player, slides the bar back to zero and flips
        // isPlaying, which is true while playing, back to false.
        mPlayB.setImageResource(R.drawable.ic_audio_play);
        if (mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        resetSeekBar();
        isPlaying = !isPlaying;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 진행바 실행
    private void startSeekBar() {
        // Animates from the current progress to the maximum over the remaining milliseconds. For
        // example, with max 8000 and progress 3000 it runs for 5000 ms, matching the rest of the
        // audio if playback keeps pace.
        mAnimator = ValueAnimator.ofInt(mSeekBar.getProgress(), mSeekBar.getMax());
        mAnimator.setDuration(mSeekBar.getMax() - mSeekBar.getProgress());
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            int animProgress = (int) animation.getAnimatedValue();
            mSeekBar.setProgress(animProgress);
        });
        mAnimator.start();
    }

    // 진행바 정지
    private void pauseSeekBar() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.pause();
        }
    }

    // 진행바 중지
    private void stopSeekBar() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.end();
        }
    }

    // 진행바 초기화
    private void resetSeekBar() {
        // end() first jumps the running animator to its final value, and then a 200 ms animation
        // slides the bar from wherever it now is back to 0.
        stopSeekBar();
        ValueAnimator anim = ValueAnimator.ofInt(mSeekBar.getProgress(), 0);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(animation -> {
            int animProgress = (int) animation.getAnimatedValue();
            mSeekBar.setProgress(animProgress);
        });
        anim.start();
    }

    // 길이 미디어에서 가져오기
    private String getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // A missing duration makes parseLong throw, so any failure here shows "00:00".
            return formatMilliScecond(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Exception e) {
            return "00:00";
        } finally {
            try {
                // release is wrapped so that an error while releasing cannot replace the returned
                // value.
                retriever.release();
            } catch (Exception ignored) {}
        }
    }

    //miliscecond를 시,분,초로 변환
    private String formatMilliScecond(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";
        String minutesString = "";
        String hoursString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Example: 3,725,000 ms gives hours 1; the remainder 125,000 gives minutes 2 and seconds
        // 5.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        // The hour part is added only when it is nonzero, so clips under an hour show just minutes
        // and seconds.
        if( hours > 0 ){
            hoursString = hours + ":";
        }

        secondsString = Utils.doubleString(seconds);
        minutesString = Utils.doubleString(minutes);
        finalTimerString = hoursString + minutesString + ":" + secondsString;

        return finalTimerString;
    }

    // 현재 시간 업데이트
    private void updateCurrentTime() {
        // With no player, the label reads 00:00.
        long duration = mPlayer == null ? 0 : mPlayer.getCurrentPosition();

        // Minutes are not capped at 60, so 3,725,000 ms shows as 62:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(minutes);
        mCurrent.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    // 옮길 시간 달기
    private int getSeekToProgress() {
        // Scales the bar's fraction by the player's duration; for example, progress 50 of max 100
        // with an 8000 ms duration gives 4000. mPlayer must be non-null.
        return (int) (mSeekBar.getProgress() * (1.0 / mSeekBar.getMax()) * mPlayer.getDuration());
    }

    public String getAudioName() {
        return audioName;
    }

    public TextView getDownloadText() {
        return mDownload;
    }

    public void onUpdateDownload(int progress) {
        // The code treats 1000 as completion: the bar and labels are reset and the length is read
        // from the new file. Any other value is formatted into the progress text.
        if (progress == 1000) {
            File savedFile = new File(PathUtils.DIRECTORY_AUDIO, audioName);
            if (savedFile.exists()) {
                mSeekBar.setProgress(0);
                mCurrent.setText("00:00");
                mLength.setText(getDuration(savedFile));
                mDownload.setText(activity.getString(R.string.ss_030));
            }
        } else {
            mDownload.setText(String.format(getContext().getString(R.string.ss_028), progress));
        }
    }

    // 재생이 진행중이었으면 멈추기
    public void pauseAudio() {
        // Used when the view should stop sound from outside, for example when leaving the screen;
        // the player is kept so that playback can resume.
        if (isPlaying) {
            pausePlaying();
            isPlaying = false;
        }
    }

    public void releaseAudio() {
        // Acts only once playback has moved past position 0; it resets the bar to 0 at once, with
        // no animation.
        if (mPlayer != null && mPlayer.getCurrentPosition() > 0){
            mPlayB.setImageResource(R.drawable.ic_audio_play);
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            stopSeekBar();
            mSeekBar.setProgress(0);
            isPlaying = false;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void removeAudio() {
        // Unlike releaseAudio, it tears down whatever state the player is in and leaves the bar
        // where it is, only pausing its animator.
        if (mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        pauseSeekBar();
        isPlaying = false;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
