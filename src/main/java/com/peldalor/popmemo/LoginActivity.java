/*
 * Runs the PIN and fingerprint screen that other screens start for a result, with the MODE extra
 * choosing the flow and PASSWORD carrying the existing PIN. onCreate wires the views, then arms
 * fingerprint authentication through Reprint, the on-screen digit pad, or both. Each digit goes
 * through appendNumber into the shared value string and adds a dot to a text field. When that
 * field reaches Utils.PASSWORD_LENGTH, a watcher schedules checkPassword, which compares value,
 * calls goToNextPhase on a match and then resets the dots, fields and value. goToNextPhase either
 * moves currentMode to the next phase or finishes with a result and saves the login method used.
 */
package com.peldalor.popmemo;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalor.utils.Utils;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

//ログイン画面
public class LoginActivity extends BaseActivity {
    private ImageView iv_avatar, password_01, password_02, password_03, password_04, action_01, action_02;
    private RelativeLayout passwordView, password_input;
    private View fingerprintView;
    private TextView title, passwordForm, passwordConfirmForm, info_fp;
    /**
     * Holds a phase value, since the phase constants reuse mode numbers. initPassword copies
     * initMode into it, so mode 0 starts at PHASE_INIT_PASSWORD, mode 1 at PHASE_INPUT_PASSWORD
     * and mode 2 at PHASE_CONFIRM_PASSWORD.
     */
    private int currentMode = 2;        //現在のログイン判定（パスワード/指紋）
    private int initMode = 2;           //初期設定のログイン判定（パスワード/指紋）
    private String passwordString; //アプリ使用時のパスワード
    /**
     * Starts as the passed PIN. In PHASE_INPUT_PASSWORD it is replaced by the new PIN, so the
     * confirm phase compares against that, and it is what gets returned under RESULT_PASSWORD.
     */
    private String currentPassword; //アプリ使用時の現在パスワード
    /**
     * Plain digits typed in the current phase, while the form fields only hold dots; checkPassword
     * empties it after every attempt.
     */
    private String value = "";      //パスワードの状態設定
    /**
     * True while a Reprint authentication is pending, so onResume does not start a second one on
     * top of the one begun in onCreate.
     */
    private boolean running = false;
    private boolean isFingerprint = false;   //指紋認証が登録されている
    private LinearLayout login_email;

    //intentキー
    public static final String MODE = "btn_mode";
    //intent値
    public static final int MODE_CHANGE_PASSWORD = 0, MODE_INIT_PASSWORD = 1, MODE_CHECK_PASSWORD = 2, MODE_LOGIN = 5, MODE_FINGERPRINT = 7;

    public static final String RESULT_PASSWORD = "resultPassword", PASSWORD = "password";//new password string
    /**
     * Worked values: the init, input and confirm phases are 0, 1 and 2, equal to
     * MODE_CHANGE_PASSWORD, MODE_INIT_PASSWORD and MODE_CHECK_PASSWORD, which lets initMode serve
     * directly as the first phase.
     */
    public static final int PHASE_INIT_PASSWORD = MODE_INIT_PASSWORD - 1;
    public static final int PHASE_CONFIRM_PASSWORD = MODE_INIT_PASSWORD + 1;
    public static final int PHASE_INPUT_PASSWORD = MODE_CHECK_PASSWORD - 1;
    public static final int PHASE_LOGIN = MODE_LOGIN;
    public static final int PHASE_FINGERPRINT = MODE_FINGERPRINT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        findViews();
        clickListener();

        Intent intent = getIntent();
        // With no MODE extra the screen behaves as a PIN check.
        initMode = intent.getIntExtra(MODE, MODE_CHECK_PASSWORD);    //intentで送られたModeを判定
        passwordString = intent.getStringExtra(PASSWORD);              //アプリ使用時のパスワード
        //初期設定のパスワードログイン or パスワード変更
        if (initMode == MODE_INIT_PASSWORD || initMode == MODE_CHANGE_PASSWORD) {
            // Change flow: verify the old PIN (phase 0), enter a new one (1), confirm it (2). The
            // init flow starts at phase 1. Neither offers fingerprint.
            onlyPasswordView();
            LoginPassword();
            //指紋ログイン
        } else if (initMode == MODE_FINGERPRINT) {
            // Fingerprint-only: the digit pad is never set up, so currentMode stays
            // PHASE_FINGERPRINT and only a fingerprint match can finish with success.
            fingerprintView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.GONE);
            currentMode = PHASE_FINGERPRINT;
            LoginFingerprint();
        } else {//パスワード/指紋ログイン
            // The saved loginMode is 1 after a fingerprint login and 0 after a PIN login, so the
            // default of 1 opens the fingerprint view first.
            boolean isFingerprintView = Utils.prefs.getInt("loginMode", 1) == 1;
            fingerprintView.setVisibility(isFingerprintView ? View.VISIBLE : View.GONE);
            passwordView.setVisibility(isFingerprintView ? View.GONE : View.VISIBLE);
            action_02.setImageResource(isFingerprintView ? R.drawable.ic_action_password_a : R.drawable.ic_action_fingerprint);
            // Both methods are armed so action_02 can switch between them. LoginPassword runs
            // second, so its currentMode = initMode is the phase a fingerprint success later acts
            // on.
            LoginFingerprint();
            LoginPassword();
        }
        initUI();
    }

    //findViews
    private void findViews() {
        iv_avatar = findViewById(R.id.login_avatar);//アバター画像
        passwordView = findViewById(R.id.passwordView);//パスワード入力画面
        fingerprintView = findViewById(R.id.fingerprintView);//指紋認証画面
        password_input = findViewById(R.id.password_input);//パスワード丸画面
        title = findViewById(R.id.login_title);//タイトル
        info_fp = findViewById(R.id.info_fingerprint);//指紋認証時のサブタイトル
        action_01 = findViewById(R.id.login_action_01);//ログイン戻る
        action_02 = findViewById(R.id.login_action_02);//パスワードと指紋を切り替え
        login_email = findViewById(R.id.login_email);
    }

    //UI初期化
    private void initUI() {
        String titleString = "";
        if (initMode == MODE_INIT_PASSWORD) {
            titleString = getString(R.string.login_06);
        } else if (initMode == MODE_CHANGE_PASSWORD) {
            titleString = getString(R.string.login_08);
        } else {
            if (passwordView.getVisibility() == View.VISIBLE) {
                titleString = getString(R.string.login_07);
            } else {
                titleString = getString(R.string.login_09);
            }
        }
        title.setText(titleString);
        // The email link is hidden only while the first PIN is being set.
        login_email.setVisibility(initMode == MODE_INIT_PASSWORD ? View.GONE : View.VISIBLE);

        // Top padding equal to the status bar height keeps the content below it.
        findViewById(R.id.login_container).setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
    }

    private void clickListener() {
        // Switches between the two views; switching to fingerprint is allowed only when a
        // fingerprint was found enrolled.
        action_02.setOnClickListener(v -> {
            if (passwordView.getVisibility() == View.VISIBLE) {
                if (isFingerprint) {
                    Utils.crossFadeAnimation(fingerprintView, passwordView);
                    action_02.setImageResource(R.drawable.ic_action_password_a);
                    title.setText(getString(R.string.login_09));
                } else {
                    String message;
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    // The toast differs depending on whether the device has a secure lock screen
                    // set.
                    if (keyguardManager.isKeyguardSecure()) {
                        message = getString(R.string.login_55);
                    } else {
                        message = getString(R.string.login_69);
                    }
                    Utils.showToast(this, message);
                }
            } else {
                Utils.crossFadeAnimation(passwordView, fingerprintView);
                action_02.setImageResource(R.drawable.ic_action_fingerprint);
                title.setText(getString(R.string.login_07));
            }
        });
        // The close button reports failure to the caller before finishing.
        action_01.setOnClickListener(v -> {
            failureIntent();
            nfinish();
        });
        login_email.setOnClickListener(v -> Utils.sendEmail(this));

        Handler handler = new Handler();
        // Holding the avatar for 5 seconds runs the email action, and lifting or cancelling
        // earlier removes the pending run. Returning true consumes the touch so UP and CANCEL
        // events reach this listener.
        iv_avatar.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(run, 5000);
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(run);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(run);
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    Runnable run = () -> Utils.sendEmail(this);

    /*
         パスワードログイン
     */
    private void LoginPassword() {
        //パスワード丸
        password_01 = findViewById(R.id.password_01);
        password_02 = findViewById(R.id.password_02);
        password_03 = findViewById(R.id.password_03);
        password_04 = findViewById(R.id.password_04);

        initPassword();
        initKeyboard();
    }

    private void initPassword() {
        if (initMode == MODE_CHANGE_PASSWORD) {
            Utils.showToast(this, getString(R.string.login_13));
        }
        currentMode = initMode;
        currentPassword = passwordString;

        passwordForm = findViewById(R.id.edit_password); //パスワード丸1-4
        passwordForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the dot string reaches Utils.PASSWORD_LENGTH the check runs 200 ms later,
                // leaving the last dot visible briefly before checkPassword clears it.
                if (passwordForm.getText().toString().length() == Utils.PASSWORD_LENGTH) {
                    new Handler().postDelayed(passwordRunnable, 200);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Receives dots only in the confirm phase of the init and change flows; check mode
        // confirms in passwordForm.
        passwordConfirmForm = findViewById(R.id.confirm_password); //パスワード丸確認用
        passwordConfirmForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordConfirmForm.getText().toString().length() == Utils.PASSWORD_LENGTH) {
                    new Handler().postDelayed(passwordRunnable, 200);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initKeyboard() {
        value = "";
        // numeric buttons
        TextView button1 = findViewById(R.id.button1);
        TextView button2 = findViewById(R.id.button2);
        TextView button3 = findViewById(R.id.button3);
        TextView button4 = findViewById(R.id.button4);
        TextView button5 = findViewById(R.id.button5);
        TextView button6 = findViewById(R.id.button6);
        TextView button7 = findViewById(R.id.button7);
        TextView button8 = findViewById(R.id.button8);
        TextView button9 = findViewById(R.id.button9);
        TextView button0 = findViewById(R.id.button0);
        ImageButton buttonPrev = findViewById(R.id.buttonPrev);

        // set click-listeners
        button1.setOnClickListener(v -> appendNumber("1"));
        button2.setOnClickListener(v -> appendNumber("2"));
        button3.setOnClickListener(v -> appendNumber("3"));
        button4.setOnClickListener(v -> appendNumber("4"));
        button5.setOnClickListener(v -> appendNumber("5"));
        button6.setOnClickListener(v -> appendNumber("6"));
        button7.setOnClickListener(v -> appendNumber("7"));
        button8.setOnClickListener(v -> appendNumber("8"));
        button9.setOnClickListener(v -> appendNumber("9"));
        button0.setOnClickListener(v -> appendNumber("0"));
        // Backspace removes one dot and the matching digit from value.
        buttonPrev.setOnClickListener(v -> {
            String input = passwordForm.getText().toString();
            if (input.length() > 0) {
                String str = new StringBuilder(input).deleteCharAt(input.length() - 1).toString();
                passwordForm.setText(str);
                value = new StringBuilder(value).deleteCharAt(value.length() - 1).toString();
            }

            // In that confirm phase passwordForm was emptied by the previous check, so the digit
            // is taken from the confirm field instead.
            if (currentMode == PHASE_CONFIRM_PASSWORD && initMode != MODE_CHECK_PASSWORD) {   //パスワード確認中
                String input2 = passwordConfirmForm.getText().toString();
                if (input2.length() > 0) {
                    String str2 = new StringBuilder(input2).deleteCharAt(input2.length() - 1).toString();
                    passwordConfirmForm.setText(str2);
                    value = new StringBuilder(value).deleteCharAt(value.length() - 1).toString();
                }
            }

            // Hides the highest visible dot among the first three. The fourth appears only as the
            // PIN completes, and checkPassword clears it.
            if (password_03.getVisibility() == View.VISIBLE) {
                password_03.setVisibility(View.INVISIBLE);
            } else if (password_02.getVisibility() == View.VISIBLE) {
                password_02.setVisibility(View.INVISIBLE);
            } else if (password_01.getVisibility() == View.VISIBLE) {
                password_01.setVisibility(View.INVISIBLE);
            }
        });
    }

    void appendNumber(String number) {
        value = value + number;
        // Dots fill left to right; for example, with dots 1 and 2 showing, the next digit reveals
        // dot 3.
        if (password_03.getVisibility() == View.VISIBLE) {
            password_04.setVisibility(View.VISIBLE);
        } else if (password_02.getVisibility() == View.VISIBLE) {
            password_03.setVisibility(View.VISIBLE);
        } else if (password_01.getVisibility() == View.VISIBLE) {
            password_02.setVisibility(View.VISIBLE);
        } else {
            password_01.setVisibility(View.VISIBLE);
        }

        // Chooses which field gets the dot, and its length triggers the check. PHASE_FINGERPRINT
        // has no case, but the pad is not set up in that mode.
        switch (currentMode) {
            case PHASE_INIT_PASSWORD:
            case PHASE_INPUT_PASSWORD:
                passwordForm.setText(passwordForm.getText() + "●");
                break;
            case PHASE_CONFIRM_PASSWORD:
                if (initMode == MODE_CHECK_PASSWORD) {
                    passwordForm.setText(passwordForm.getText() + "●");
                } else {
                    passwordConfirmForm.setText(passwordConfirmForm.getText() + "●");
                }
                break;
            case PHASE_LOGIN:
                passwordForm.setText(passwordForm.getText() + "●");
                break;
        }
    }

    private Runnable passwordRunnable = () -> checkPassword();

    private void checkPassword() {
        switch (currentMode) {
            // Any complete PIN is accepted here; goToNextPhase stores it as currentPassword for
            // the confirm step.
            case PHASE_INPUT_PASSWORD:
                goToNextPhase(MODE_INIT_PASSWORD - 1);
                break;
            case PHASE_CONFIRM_PASSWORD:
                // Check, init and change flows all compare against currentPassword here; a
                // mismatch shakes the dots and stays in the phase.
                if (currentPassword.equals(value)) {
                    goToNextPhase(MODE_INIT_PASSWORD - 1);
                } else {
                    shakeAnimation(password_input);
                }
                break;
            case PHASE_INIT_PASSWORD:
                // First step of the change flow: the typed PIN must equal the one passed in
                // PASSWORD.
                if (passwordString.equals(value)) {
                    goToNextPhase(MODE_INIT_PASSWORD - 1);
                } else {
                    shakeAnimation(password_input);
                }
                break;
            case PHASE_LOGIN:
                if (currentPassword.equals(value)) {
                    goToNextPhase(MODE_INIT_PASSWORD - 1);    //ログインMode = パスワード
                } else {
                    shakeAnimation(password_input);
                }
                break;
        }
        // Reset runs after every check, match or not, so a retry or the next phase starts empty;
        // goToNextPhase has already copied value where needed.
        password_01.setVisibility(View.INVISIBLE);
        password_02.setVisibility(View.INVISIBLE);
        password_03.setVisibility(View.INVISIBLE);
        password_04.setVisibility(View.INVISIBLE);

        passwordForm.setText("");
        passwordConfirmForm.setText("");
        value = "";
    }

    /**
     * The loginMode argument is saved only when the confirm and login phases finish. Example,
     * change flow: phase 0 match → 1; any PIN → 2; matching PIN → result and finish.
     */
    private void goToNextPhase(int loginMode) {
        switch (currentMode) {
            case PHASE_INPUT_PASSWORD:
                Utils.showToast(this, getString(R.string.login_12));
                currentPassword = value;
                currentMode = PHASE_CONFIRM_PASSWORD;
                break;
            case PHASE_CONFIRM_PASSWORD:
                // Returns the confirmed PIN on the starting intent with RESULT_OK. In check mode
                // this is the passed PIN, reached by correct entry or fingerprint.
                Intent intent_new = getIntent();
                intent_new.putExtra(RESULT_PASSWORD, currentPassword);
                setResult(RESULT_OK, intent_new);
                Utils.savePrefs("loginMode", loginMode);
                nfinish();
                break;
            case PHASE_INIT_PASSWORD:
                Utils.showToast(this, getString(R.string.login_11));
                currentMode = PHASE_INPUT_PASSWORD;
                break;
            case PHASE_LOGIN:
                // Clears Utils.lockState2 before closing; this phase returns no result.
                Utils.lockState2 = false;
                Utils.savePrefs("loginMode", loginMode);
                nfinish();
                break;
            case PHASE_FINGERPRINT:
                setResult(RESULT_OK, getIntent());
                nfinish();
                break;
        }
    }

    //　指紋ログイン
    private void LoginFingerprint() {
        // Fingerprint is armed only when hardware exists and a fingerprint is enrolled. Otherwise
        // isFingerprint stays false and action_02 shows a toast instead of switching.
        Reprint.initialize(this);
        if (Reprint.isHardwarePresent()) {
            if (Reprint.hasFingerprintRegistered()) {   //指紋が登録されている
                start();
                isFingerprint = true;
            }
        }
    }

    private void start() {
        running = true;
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                showSuccess();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                showError();
            }
        });
    }

    private void showSuccess() {
        // Success counts only while the fingerprint view is shown; goToNextPhase(1) records
        // fingerprint as the login method.
        if (fingerprintView.getVisibility() == View.VISIBLE) {
            goToNextPhase(1);    //ログインMode = 指紋
        }
    }

    private void showError() {
        // The failure reason is not used; any failure just shakes the subtitle.
        if (fingerprintView.getVisibility() == View.VISIBLE) {
            shakeAnimation(info_fp);
        }
    }

    private void onlyPasswordView() {
        fingerprintView.setVisibility(View.GONE);
        passwordView.setVisibility(View.VISIBLE);
        // Hides the switch button so the set-up and change flows stay on the digit pad.
        action_02.setVisibility(View.GONE);
    }

    private void shakeAnimation(View v) {
        YoYo.with(Techniques.Shake)
                .duration(1200)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(v);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Authentication is cancelled while paused, and running is reset so onResume starts it
        // again.
        if (isFingerprint) {
            running = false;
            Reprint.cancelAuthentication();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFingerprint) {
            if (!running) {
                start();
            }
        }
    }

    private void nfinish() {
        finish();
        overridePendingTransition(0, R.anim.slide_down_pager);
    }

    /**
     * Marks failure with a login_failure extra yet still returns RESULT_OK, so callers must read
     * the extra rather than the result code.
     */
    private void failureIntent() {
        Intent intent = getIntent();
        intent.putExtra("login_failure", true);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back closes set-up, change and fingerprint-only screens without setting a
                    // result here, while login and check screens report failure like the close
                    // button. Returning false consumes no further handling.
                    switch (initMode) {
                        case MODE_INIT_PASSWORD:
                        case MODE_CHANGE_PASSWORD:
                        case MODE_FINGERPRINT:
                            nfinish();
                            return false;
                        case MODE_LOGIN:
                        case MODE_CHECK_PASSWORD:
                            failureIntent();
                            nfinish();
                            return false;
                    }
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
