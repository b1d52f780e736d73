/*
 * Holds app-wide static state and helpers that every screen shares. This includes the database and
 * preference handles, theme-dependent color strings, screen and font metrics, request codes, and
 * small routines for colors, unit conversion, animation, toasts, reminders and attached files.
 * Several methods read static fields directly, so call order matters: initPreferences must run
 * before anything that touches prefs or edit, initDbInstance before getDefaultFolderId, and
 * getLanguage before isKoJaLanguage, setReplaceText or enNote. Theme state moves one way:
 * darkThemeTagColor and setDarkPhoto read the night mode and preferences and overwrite the
 * underscored color fields and isDarkPhoto, which other methods then read. Every field is static
 * and unsynchronized, so all callers see and change the same values.
 */
package com.peldalor.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.lib.springylib.SpringAnimationType;
import com.peldalor.lib.springylib.SpringyAnimator;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Memo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {

	/**
	 * Reads the purchase flag stored under REMOVE_ADS and defaults to false; prefs must already be
	 * set by initPreferences, or this throws a NullPointerException.
	 */
	public static boolean isPremium() {
		return prefs.getBoolean(REMOVE_ADS, false);
	}

	/**
	 * Logs at error level under one fixed tag, so every message from the app can be filtered
	 * together.
	 */
	public static void log(String text) {
		Log.e("MEMO", text);
	}

	/* ----- store memo in Ram ----- */
	public static ArrayList<Memo> mMemoArray = new ArrayList<Memo>();

	/**
	 * Set once by initDbInstance and reused by every later caller.
	 */
	public static MemoDBHelper db; // sqlite db
	/**
	 * The preferences and their single editor are filled together by initPreferences, and every
	 * savePrefs overload commits through that one editor.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor edit;
	public static boolean editUrl;
	public static SpringyAnimator springHelper; // spring animation
	/**
	 * Written by setFontSize from the "note_font" preference and overwritten by resizeNote;
	 * getFontSize returns whichever ran last.
	 */
	public static float fontSize; // current Dynamic Font Size
	/**
	 * Both stay at zero until getScreenSize runs, and they are not refreshed after rotation unless
	 * it is called again.
	 */
	public static int SCREEN_WIDTH; // get Screen width
	public static int SCREEN_HEIGHT; // get Screen height
	/**
	 * Format index loaded by initDateTimeFormat from "date_format", with 4 used when nothing is
	 * saved.
	 */
	public static int dateFormat; // 날짜 표시 형식
	/**
	 * Cached on the first getLanguage call; it stays null until then, and methods that compare it
	 * would throw.
	 */
	public static String language;
	/**
	 * True only when the dark theme is on and the "THEME_PHOTOS" preference is set, as computed by
	 * setDarkPhoto.
	 */
	public static boolean isDarkPhoto = false;
	/* ---------------------------- */

	public static final String REMOVE_ADS = "remove_ads_2020_07";
	public static final String PAYLOAD_SELECTION = "selection";
	public static final String PAYLOAD_FAVORITE = "favorite";
	public static final String PAYLOAD_FOLDER = "folder";
	public static final String PAYLOAD_BGCOLOR = "bgColor";
	public static final String PAYLOAD_DARKPHOTO = "darkPhoto";
	public static final String PAYLOAD_REMOVED = "removed";
	public static final String PAYLOAD_UNSELECTION = "unSelection";
	/**
	 * -1 means no view has been chosen yet; other values match CALENDAR or LIST.
	 */
	public static int currentView = -1;
	public static ArrayList<NativeAd> nativeAds = new ArrayList<>();
	public static boolean lockState2;

	/**
	 * Six hex digits with no '#' and no alpha byte, the same RGB layout that getHex and
	 * getAlphaHex emit after their prefixes.
	 */
	public static final String BROWN = "86665A";
	public static final String RED = "F54D40";
	public static final String PINK = "EC3B77";
	public static final String PURPLE = "A841BA";
	public static final String INDIGO = "5262BC";
	public static final String BLUE = "2196F3";
	public static final String LIGHTBLUE = "03A9F4";
	public static final String CYAN = "00BCD4";
	public static final String TEAL = "19A094";
	public static final String LIGHTGREEN = "8BC34A";
	public static final String LIME = "C0CA33";
	public static final String YELLOW = "FDD835";
	public static final String AMBER = "FFC107";
	public static final String ORANGE = "FF9800";
	public static final String GREY = "9E9E9E";
	public static final String BLACK = "616161";
	public static final String WHITE = "FFFFFF";

	/**
	 * Light-theme defaults; when darkThemeTagColor sees night mode, the private *_DARK values
	 * below replace them in the underscored fields.
	 */
	public static final String SELECTED = "645C9A";
	public static final String PRIMARY = "55A8B7";
	public static final String LIGHT = "E6F2F4";
	private static final String SELECTED_DARK = "121212";
	private static final String PRIMARY_DARK = "212121";
	private static final String LIGHT_DARK = "DDDDDD";
	private static final String WHITE_DARK = "CCE5EA";

	/**
	 * Alpha bytes as two hex digits: 0x33 is 51 of 255 (about 20%), 0x80 is 128 (about 50%) and
	 * 0x99 is 153 (60%).
	 */
	public static final String BG_ALPHA = "33"; // 20%
	public static final String BG_ALPHA_20 = "33";
	public static final String BG_ALPHA_50 = "80";
	public static final String BG_ALPHA_60 = "99";

	/**
	 * Theme-dependent copies that hold these starting values until darkThemeTagColor runs; in
	 * light mode that call then sets _WHITE to WHITE rather than LIGHT, and _SELECTED to SELECTED
	 * rather than SELECTED_DARK.
	 */
	public static String _BLACK = BLACK; // 다크 테마 대비
	public static String _BG_ALPHA = BG_ALPHA;
	public static String _BG_ALPHA_60 = BG_ALPHA_60;
	public static String _WHITE = LIGHT;
	public static String _PRIMARY = PRIMARY;
	public static String _LIGHT = LIGHT;
	public static String _SELECTED = SELECTED_DARK;
	public static String _BD_SELECTED = LIGHT;

	private static final String BD_SELECTED_DARK = "E6F2F4";
	public static final String BD_ALPHA = "CC";

	/**
	 * 0x4D is 77 of 255, about 30%; dark mode uses it for both _BG_ALPHA and _BG_ALPHA_60.
	 */
	private static final String BG_ALPHA_DARK = "4D";
	private static final String BLACK_DARK = "E7E7E7";

	public static String COLOR_00C = "color_00c";

	public static final String EXTRA_SELECTION = "extra.SELECTION";
	public static final String FOLDER_PARENT = "POPmemo";
	public static final String FOLDER_AUDIO = "audio";
	public static final String FOLDER_PHOTO = "photo";
	public static final String FOLDER_BACKUP = "backup";
	public static final String EXPORT_NAME = "memo_";
	public static final int TAGMAXLENGTH = 23;
	public static final int DEFAULT_FONT_SIZE = 16;
	public static final float DEFAULT_LINE_SPACING = 1.2f;
	public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
	public static final int RECENT_COLOR_POSITION = 20;
	public static final int CUSTOM_COLOR_POSITION = 21;
	public static final int BLACK_COLOR_POSITION = 19;
	/**
	 * Both are ARGB ints with a fully opaque alpha byte; DEFAULT_FOLDER_COLOR carries the same RGB
	 * digits as PRIMARY.
	 */
	public static final int BRUSH_COLOR = 0xFF00E5FF;
	public static final int DEFAULT_FOLDER_COLOR = 0xFF55A8B7;
	public static int PASSWORD_LENGTH = 4;
	public static final int DRIVE_DB_SIZE = 15;
	public static final int RESULT_SETTINGS = 110;

	/* LIST LAYOUTINDEX,currentView */
	public static final int CALENDAR = 0;
	/**
	 * LIST and LAYOUTINDEX share the value 1, so a comparison against either matches the same
	 * layout; CALENDAR (0) is the value playLayoutAnimation checks for the fall-down animation.
	 */
	public static final int LIST = 1;
	public static final int LAYOUTINDEX = 1;


	/* RequestCode */
	public static final int RESULT_NONE = 111;
	/**
	 * Every request code in this block and the blocks below differs from all the others, so a
	 * result handler can tell which request returned; a new code must avoid the numbers already
	 * used.
	 */
	public static final int RESULT_MEMO = 100;
	public static final int RESULT_CALENDAR_YEAR = 206;
	public static final int RESULT_SEARCH = 205;
	public static final int RESULT_FOLDER = 101;
	public static final int RESULT_BILLING = 10000;
	public static final int RESULT_TAG = 102;
	public static final int RESULT_GROUP = 103;
	public static final int RESULT_SECRET = 107;
	public static final int RESULT_TRASH = 109;
	public static final int REQUEST_PICK_IMAGE = 3000;
	public static final int REQUEST_CAPTURE_IMAGE = 3001;
	public static final int REQUEST_DRAWING_IMAGE = 3002;
	public static final int REQUEST_DRAWING = 3003;
	public static final int REQUEST_CROP_IMAGE = 3004;
	public static final int REQUEST_SAF_FILE = 8001;
	public static final int REQUEST_SAF_DIR = 8002;
	public static final int REQUEST_READ_MEDIA_IMAGES = 9105;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 9106;
	public static final int REQUEST_RECORD_AUDIO = 9107;
	public static final int REQUEST_GET_ACCOUNT = 9108;
	public static final int REQUEST_ACCESS_MEDIA_LOCATION = 9205;
	public static final int REQUEST_POST_NOTIFICATIONS = 9208;

	// create an account chooser dialog box
	public static final int REQUEST_SERVICE_ACCOUNT_PICKER = 91;
	public static final int REQUEST_AUTHORIZATION_SYNC = 92;
	public static final int REQUEST_SETTING = 4002;
	public static final int REQUEST_INIT_PASSWORD = 4003;
	public static final int REQUEST_LOGIN_PASSWORD = 4004;
	public static final int DOWNLOAD_AUDIO = 9992;

	public static ArrayList<String> koholidaysName = new ArrayList<>();
	public static ArrayList<String> koholidaysDate = new ArrayList<>();
	public static ArrayList<String> koholidaysName2 = new ArrayList<>();
	public static ArrayList<String> koholidaysDate2 = new ArrayList<>();
	public static ArrayList<String> koholidaysName2_1 = new ArrayList<>();
	public static ArrayList<String> koholidaysDate2_1 = new ArrayList<>();
	public static ArrayList<String> holidaysName = new ArrayList<>();
	public static ArrayList<String> holidaysDate = new ArrayList<>();

	public static int fullscreenMode;

	public static int AUDIOCOUNT = 5; // 오디오 첨부 가능개수
	public static int PHOTOCOUNT = 10; // 사진 첨부 가능개수

	/**
	 * Memo ids that are currently downloading; isRunningDownload checks membership here.
	 */
	public static ArrayList<String> downloadList = new ArrayList<>(); // 동기화 다운로드 목록

	/**
	 * Creates the helper only on the first call; later calls keep that first instance even when
	 * given a different context.
	 */
	public static void initDbInstance(Context context) {
		if (db == null) {
			db = MemoDBHelper.getInstance(context);
		}
	}

	/**
	 * Creates prefs and edit together only once, so all writes go through a single editor.
	 */
	public static void initPreferences(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			edit = prefs.edit();
		}
	}

	/**
	 * The null check means only the first call reads the locale; a locale change while the process
	 * lives is not picked up.
	 */
	public static void getLanguage(Context context) {
		if (language == null) {
			language = context.getResources().getConfiguration().locale.getLanguage();
		}
	}

	/**
	 * Throws a NullPointerException if getLanguage has not run, because language is compared
	 * directly.
	 */
	public static boolean isKoJaLanguage() {
		return language.equals("ko") || language.equals("ja");
	}

	public static void initDateTimeFormat() {
		dateFormat = prefs.getInt("date_format", 4);
	}

	/**
	 * Uses the context's display metrics, so the values reflect the orientation at the moment of
	 * the call.
	 */
	public static void getScreenSize(Context context) {
		DisplayMetrics mertics = context.getResources().getDisplayMetrics();
		SCREEN_WIDTH = mertics.widthPixels;
		SCREEN_HEIGHT = mertics.heightPixels;
	}

	public static int getDefaultFolderId() {
		// Java evaluates the default argument before getInt, so the first-folder query runs on
		// every call even when "defaultFolderId" is stored, and db must already be initialized.
		return prefs.getInt("defaultFolderId", db.getFirstFolderPos().getId());
	}

	public static boolean isPin() {
		// Returns true when the preference has never been saved.
		return prefs.getBoolean("listPinned", true);
	}

	/**
	 * Pads single digits with a leading zero: 7 gives "07", while 12 gives "12".
	 */
	public static String doubleString(int count) {
		if (count < 10) {
			return "0" + count;
		} else {
			return String.valueOf(count);
		}
	}

	/**
	 * Parses the string only for the comparison: "5" gives "05", and a non-numeric string throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public static String doubleString(String number) {
		if (Integer.parseInt(number) < 10) {
			return "0" + number;
		}
		return number;
	}

	/**
	 * Returns a color resource id, not a resolved color; resolve it with ContextCompat.getColor,
	 * as the window helpers below do.
	 */
	public static int getPrimaryColor() {
		return R.color.colorPrimary;
	}

	/**
	 * These window helpers take color resource ids and resolve them against the given activity or
	 * dialog context.
	 */
	public static void customStatusBarColor(Activity mActivity, int color) {
		mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(mActivity, color));
	}

	public static void customStatusBarColor(Dialog dialog, int color) {
		dialog.getWindow().setStatusBarColor(ContextCompat.getColor(dialog.getContext(), color));
	}

	public static void setWindowCustomColor(Activity activity, int color) {
		activity.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(activity, color)); // 액티비티 색
	}

	public static void customNavigationBarColor(Activity activity, int color) {
		activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, color));
	}

	/**
	 * Masks uiMode down to the night bits, so other configuration bits such as the UI type don't
	 * affect the comparison.
	 */
	public static boolean isDarkTheme(Context context) {
		int currentNightMode = context.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
		return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Rewrites the underscored color strings for the current night mode; they are not updated on
	 * their own, so call this again after a theme change.
	 */
	public static void darkThemeTagColor(Context context) {
		boolean state = isDarkTheme(context);
		_BLACK = state ? BLACK_DARK : BLACK;
		_BG_ALPHA = state ? BG_ALPHA_DARK : BG_ALPHA;
		_BG_ALPHA_60 = state ? BG_ALPHA_DARK : BG_ALPHA_60;
		_WHITE = state ? WHITE_DARK : WHITE;
		_PRIMARY = state ? PRIMARY_DARK : PRIMARY;
		_LIGHT = state ? LIGHT_DARK : LIGHT;
		_SELECTED = state ? SELECTED_DARK : SELECTED;
		_BD_SELECTED = state ? BD_SELECTED_DARK : SELECTED;
	}

	/**
	 * Changes the navigation bar only in night mode; in light mode the existing color stays as it
	 * is.
	 */
	public static void darkThemeNavigationBarColor(Activity activity) {
		if (Utils.isDarkTheme(activity)) {
			activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.navBar_background));
		}
	}
	public static void darkThemeNavigationBarColor(Dialog dialog) {
		if (Utils.isDarkTheme(dialog.getContext())) {
			dialog.getWindow().setNavigationBarColor(ContextCompat.getColor(dialog.getContext(), R.color.navBar_background));
		}
	}

	/**
	 * True in the light theme; in the dark theme, true only when "THEME_BGCOLOR" is set. The
	 * expression reduces to !darkTheme || bgColor.
	 */
	public static boolean isBgColor(Context context) {
		boolean darkTheme = isDarkTheme(context); // 다크 테마
		boolean bgColor = prefs.getBoolean("THEME_BGCOLOR", false);
		return !darkTheme || darkTheme && bgColor;
	}

	/**
	 * Following the system needs API 28 (P) or later and the "THEME_SYSTEM" preference. Otherwise
	 * "THEME_DARK" alone picks forced dark or forced light, so on older devices a saved system
	 * choice falls through to it.
	 */
	public static void applyTheme() {
		boolean system = prefs.getBoolean("THEME_SYSTEM", false);
		boolean dark = prefs.getBoolean("THEME_DARK", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && system) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		} else if (dark) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
	}

	/**
	 * Must run before photoMaskVisibility or lightingColorFilter, because both read only the
	 * cached isDarkPhoto flag.
	 */
	public static void setDarkPhoto(Context context) {
		boolean darkTheme = isDarkTheme(context);
		boolean darkPhoto = prefs.getBoolean("THEME_PHOTOS", false);
		isDarkPhoto = darkTheme && darkPhoto;
	}

	public static void photoMaskVisibility(View view) {
		view.setVisibility(isDarkPhoto ? View.VISIBLE : View.GONE);
	}

	public static void lightingColorFilter(ImageView view) {
		if (isDarkPhoto) {
			// Multiplies each RGB channel by 0xCC/0xFF (204/255, about 80%) and adds nothing,
			// which dims photos without tinting them.
			view.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0));
		} else {
			view.clearColorFilter();
		}
	}

	public static String[] getUrlStyleSplit() {
		return prefs.getString("urlStyle", "#FF7473\u20151\u20151").split("\u2015"); // 링크 파일 기본 스타일
	}

	public static Typeface getTypeface(String font) {
		// The equals calls sit on the literals, so a null name falls through to the default
		// typeface, as any unknown name does.
		if ("monospace".equals(font)) {
			return Typeface.MONOSPACE;
		} else if ("serif".equals(font)) {
			return Typeface.SERIF;
		} else {
			return Typeface.DEFAULT;
		}
	}

	/**
	 * Scales the HSV value component by 0.8 while keeping hue and saturation, so a value of 1.0
	 * becomes 0.8; HSVToColor returns a fully opaque color, so any input alpha is dropped.
	 */
	private static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = 0.8f * hsv[2];
		return Color.HSVToColor(hsv);
	}

	public static Uri getFileUri(Context context, File file) {
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, "com.peldalor.popmemo.fileprovider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * Masks off the alpha byte and pads to six uppercase digits: 0xFF2196F3 gives "#2196F3", and
	 * 0xFF gives "#0000FF".
	 */
	public static String getHex(int rgb) {
		return "#" + String.format("%06X", (0xFFFFFF & rgb));
	}

	/**
	 * Puts the two-digit alpha from opacityToHexString in front of the RGB digits; for example,
	 * alpha 0.5 with 0x2196F3 gives "#802196F3".
	 */
	public static String getAlphaHex(int rgb, double alpha) {
		String value = String.format("%06X", (0xFFFFFF & rgb));
		return "#" + opacityToHexString(alpha) + value;
	}

	/**
	 * Opacity is expected in the range 0 to 1. The value is rounded to two decimals, scaled to
	 * 0–255, and padded to two hex digits: 0.5 gives 127.5, which rounds to 128 and yields "80";
	 * 0.02 gives 5, which yields "05"; 1.0 gives "FF".
	 */
	public static String opacityToHexString(double opacity) {
		double rounded = ((double) Math.round(opacity * 100) / 100);
		int aRbg = (int) Math.round(rounded * 255);
		String hex = Integer.toHexString(aRbg).toUpperCase();
		return hex.length() == 1 ? "0" + hex : hex;
	}

	public static String getTime() {
		// The fixed US locale keeps the digits ASCII whatever the device locale, giving a 14-digit
		// timestamp that sorts in time order.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * File for the path, or null for a null or empty path
	 */
	public static File makeSafeFile(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			return new File(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * null, "" value check
	 *
	 * @param obj checking object
	 * @return isEmpty
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isEmpty(Object obj) {
		// Whitespace-only strings count as empty; types not listed here, such as a Set or a
		// primitive array, always return false even when they are empty.
		if (obj == null)
			return true;
		if ((obj instanceof String) && (((String) obj).trim().length() == 0)) {
			return true;
		}
		if (obj instanceof List) {
			return ((List) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return false;
	}

	public static float resizeNote(float size) {
		// Overwrites the shared fontSize with 14.5 minus the argument and returns it; for example,
		// size 2 gives 12.5.
		fontSize = 14.5f - size;
		return fontSize;
	}

	public static void setFontSize() {
		// Reads an int preference and stores it as a float, defaulting to DEFAULT_FONT_SIZE (16).
		fontSize = prefs.getInt("note_font", DEFAULT_FONT_SIZE);
	}

	public static float getFontSize() {
		return fontSize;
	}

	public static float getFontScale() {
		// The same "fontScale" key that setListCardViewSize reads.
		return prefs.getFloat("fontScale", 1.0f);
	}

	public static int getStatusBarHeight(Context context) {
		// Starts from a 24dp fallback and replaces it with the system "status_bar_height"
		// dimension when getIdentifier finds one; a result of 0 means it was not found.
		int result = dp2px(24);
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static void setListCardViewSize(CardView cardView, int width, int height) {
		float scale = prefs.getFloat("fontScale", 1.0f);
		// Only ever shrinks: at scale 0.8, a width of 100 becomes dp2px(80); a scale of 1.0 or
		// more leaves the layout params untouched.
		if (scale < 1.0f) {
			cardView.getLayoutParams().width = dp2px(width * scale);
			cardView.getLayoutParams().height = dp2px(height * scale);
			cardView.requestLayout();
		}
	}

	public static int dp2px(float dpValue) {
		// Uses the system display density rather than a context's. Adding 0.5 before the int cast
		// rounds positive values to the nearest pixel, so 7dp at density 1.5 is 10.5 + 0.5, which
		// gives 11.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(float sp) {
		// scaledDensity includes the user's font-size setting, so the same sp value gives more
		// pixels when system fonts are enlarged.
		float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
		return (int) (sp * fontScale + 0.5f);
	}

	/**
	 * get screen width in pixels
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int px2dp(float pxValue) {
		// The inverse of dp2px with the same rounding: 11px at density 1.5 is 7.33 + 0.5, which
		// casts to 7.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static String ltrim(String str) {
		int len = str.length();
		int st = 0;
		char[] val = str.toCharArray();
		// Every char up to and including the space character counts as whitespace, as in
		// String.trim, so "  ab " becomes "ab " and an all-blank string becomes "".
		while ((st < len) && (val[st] <= ' ')) {
			st++;
		}
		return ((st > 0)) ? str.substring(st, len) : str;
	}

	public static String rtrim(String str) {
		int len = str.length();
		char[] val = str.toCharArray();
		// The right-side counterpart of ltrim: "  ab " becomes "  ab".
		while ((0 < len) && (val[len - 1] <= ' ')) {
			len--;
		}
		return ((len < str.length()) ? str.substring(0, len) : str);
	}

	public static boolean isGifFormat(String extension) {
		// lastIndexOf returns -1 when there is no dot, so the whole string is compared; "a.GIF"
		// and "gif" both return true.
		return extension.substring(extension.lastIndexOf(".") + 1).equalsIgnoreCase("gif");
	}

	public static void setReplaceText(TextView view, String text) {
		// For Korean, ordinary spaces become no-break spaces (U+00A0), so the view can't wrap at
		// them; language must already be set, or this throws.
		String replaced = language.equals("ko") ? text.replace(" ", "\u00A0") : text;
		enNote(view);
		view.setText(replaced);
	}

	public static void enNote(TextView view) {
		// For languages other than Korean and Japanese on API 29+, this turns on high-quality line
		// breaking and full hyphenation; otherwise the view keeps its current settings.
		if (!isKoJaLanguage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Api 29
			view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY); // 줄바꿈 방식
			view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		}
	}

	private static long lastClickTime;
	private static final long CLICK_INTERVAL = 300;

	public static boolean clickInterval() {
		// Returns false when less than 300 ms have passed since the last accepted call. Rejected
		// calls don't move lastClickTime, so taps every 100 ms are accepted at 0 and 300 ms and
		// rejected in between.
		if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL) {
			return false;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		return true;
	}

	/**
	 * app view spring animation
	 *
	 * @return SpringyAnimator
	 */
	public static SpringyAnimator ButtonSpringyAnimator() {
		// Creates a new animator only while springHelper is null; playAnimateButton stores the
		// result, so after the first press every button shares one instance.
		if (springHelper == null) {
			return new SpringyAnimator(SpringAnimationType.SCALEXY, 100.0, 10.0, 0.8f, 1.0f);
		} else {
			return springHelper;
		}
	}

	public static void playAnimateButton(View view) {
		springHelper = ButtonSpringyAnimator();
		springHelper.startSpring(view);
	}

	public static void playLayoutAnimation(Context context, ViewGroup vg, int layoutIndex) {
		// CALENDAR picks the fall-down animation and any other index the from-bottom one; the
		// controller is only assigned here, with no call to start or schedule it.
		int animId = layoutIndex == CALENDAR ? R.anim.anim_layout_fall_down : R.anim.anim_layout_from_bottom;
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, animId);
		vg.setLayoutAnimation(controller);
	}

	public static void playTransitionColorAnimation(View view, int fromColor, int toColor) {
		// Replaces the view's background with a two-layer drawable and cross-fades from the first
		// color to the second over 300 ms; the previous background is dropped.
		Drawable[] colors = {new ColorDrawable(fromColor), new ColorDrawable(toColor)};
		TransitionDrawable transition = new TransitionDrawable(colors);
		view.setBackground(transition);
		transition.startTransition(300);
	}

	public static void transitionAnimation(final Activity activity, int fromColor, int toColor) {
		// ArgbEvaluator interpolates each channel separately, so over 300 ms the window background
		// passes through intermediate colors rather than jumping.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
		colorAnimation.setDuration(300);
		colorAnimation.addUpdateListener(animator -> activity.getWindow().getDecorView().setBackgroundColor((int) animator.getAnimatedValue()));
		colorAnimation.start();
	}

	public static void fadeInAnimation(View v) {
		// Making the view visible at alpha 0 first means the fade starts from invisible even if
		// the view was GONE.
		v.setVisibility(View.VISIBLE);
		v.setAlpha(0f);
		// Clearing the listener matters because the view's ViewPropertyAnimator keeps the listener
		// set by fadeOutAnimation; without this, a fade-in on the same view would still set it to
		// GONE when it ends.
		v.animate()
				.alpha(1f)
				.setDuration(300)
				.setListener(null);
	}

	/**
	 * The view is set to GONE only in onAnimationEnd, so it keeps its layout space during the 300
	 * ms fade.
	 */
	public static void fadeOutAnimation(final View v) {
		v.setAlpha(1f);
		v.animate()
				.alpha(0f)
				.setDuration(300)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						v.setVisibility(View.GONE);
					}
				});
	}

	public static void crossFadeAnimation(View viewIn, View viewOut) {
		// Both fades start together and run at the same time for 300 ms.
		fadeInAnimation(viewIn);
		fadeOutAnimation(viewOut);
	}

	/**
	 * Animates the layout height between 0 and the given pixel height. When expanding, the view is
	 * shown first; when collapsing, GONE is posted after the same duration so the view disappears
	 * as the height reaches 0. Handler() binds to the calling thread's looper, so this must run on
	 * a looper thread such as the main thread.
	 */
	public static void expandedAnimation(final boolean isExpand, final int height, long duration, final View view) {
		if (isExpand) {
			view.setVisibility(View.VISIBLE);
		} else {
			new Handler().postDelayed(() -> view.setVisibility(View.GONE), duration);
		}
		ValueAnimator animator = isExpand ? ValueAnimator.ofInt(0, height) : ValueAnimator.ofInt(height, 0);
		animator.setDuration(duration);
		animator.addUpdateListener(valueAnimator -> {
			int animatedValue = (int) valueAnimator.getAnimatedValue();
			// Writes straight into the existing layout params and requests a new layout on every
			// frame; the height stays at the final value, 0 or the given height.
			view.getLayoutParams().height = animatedValue;
			view.requestLayout();
		});
		animator.start();
	}

	public static void savePrefs(String key, String value) {
		// commit writes synchronously and blocks the caller until the value is saved; all four
		// overloads share the single editor from initPreferences.
		edit.putString(key, value).commit();
	}

	public static void savePrefs(String key, int value) {
		edit.putInt(key, value).commit();
	}

	public static void savePrefs(String key, boolean value) {
		edit.putBoolean(key, value).commit();
	}

	public static void savePrefs(String key, float value) {
		edit.putFloat(key, value).commit();
	}

	public static void cancelReminder(Context context, Memo memo) {
		// Only memos with a non-empty reminder string have an alarm to cancel; the memo id
		// identifies which alarm.
		if (!TextUtils.isEmpty(memo.getReminder())) {
			new AlarmReceiver().cancelAlarm(context, memo.getId());
		}
	}

	public static void restoreReminder(Context context, Memo memo) {
		// Re-creates the alarm from the stored reminder string, under the same memo id that
		// cancelReminder uses.
		if (!TextUtils.isEmpty(memo.getReminder())) {
			Calendar calendar = Utils.calendarFromFormat(memo.getReminder());
			new AlarmReceiver().setAlarm(context, calendar, memo.getId());
		}
	}

	/**
	 * Expects the "yyyy-MM-dd HH:mm" format. On a parse failure the stack trace is printed and the
	 * calendar keeps the current time, so callers get the present moment instead of an error.
	 */
	public static Calendar calendarFromFormat(String date) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}

	public static boolean isRunningDownload(String memoId) {
		// isSyncGoogleDrive always returns true, so this reduces to checking whether the id is in
		// downloadList.
		if (isSyncGoogleDrive()) {
			return downloadList.contains(memoId);
		}
		return false;
	}

	/**
	 * checks that the context is not a destroyed or finishing activity
	 *
	 * @param o Context
	 * @return true
	 */
	public static boolean isValidActivity(Context o) {
		if (o == null) {
			return false;
		} else if (o instanceof Activity) {
			Activity activity = (Activity) o;
			return !activity.isDestroyed() && !activity.isFinishing();
		} else {
			// Non-activity contexts, such as the application context, count as valid.
			return true;
		}
	}

	/**
	 * Glide Common Settings
	 */
	public static void setImageGlide(RequestManager rm, ImageView view, String path) {
		// Skips both the memory and disk caches, so every call reloads from the path; it
		// center-crops, shows a transparent placeholder while loading and a grey rectangle on
		// failure, and fades the image in with photo_fade_in.
		rm.load(path)
				.apply(new RequestOptions()
						.centerCrop()
						.placeholder(R.drawable.rectangle_trans)
						.error(R.drawable.rectangle_grey))
				.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(view);
	}

	public static void emptyImageView(ImageView view) {
		view.setImageResource(R.drawable.rectangle_grey);
	}

	/**
	 * deletes the photo and audio files attached to the memo
	 *
	 * @param memo memo
	 */
	public static void deleteMemoFiles(Memo memo) {
		String html = memo.getHtml();
		// Null, empty or whitespace-only html returns early through isEmpty.
		if (isEmpty(html)) {
			return;
		}
		ArrayList<String> photos = new ArrayList<>();
		ArrayList<String> audios = new ArrayList<>();
		// Splits on a three-character separator. Each piece whose first five characters match one
		// of the two markers holds a file name after those five characters, which substring(5)
		// keeps.
		for (String item : html.split("\u3014\u2235\u3015")) {
			if (item.startsWith("\u3014img\u3015")) {
				photos.add(item.substring(5));
			} else if (item.startsWith("\u3014rec\u3015")) {
				audios.add(item.substring(5));
			}
		}
		if (!photos.isEmpty()) {
			for (String photo : photos) {
				// Photo names are appended to the photo directory, and audio names to the audio
				// directory, before each file is deleted.
				PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + photo);
			}
		}
		if (!audios.isEmpty()) {
			for (String audio : audios) {
				PathUtils.DeleteFile(PathUtils.DIRECTORY_AUDIO + audio);
			}
		}
	}

	/**
	 * starts an activity for a result with an enter animation
	 *
	 * @param intent        intent
	 * @param requestCode   code
	 * @param animationType type
	 * @param activity      activity
	 */
	public static void callActivityForResult(Activity activity, Intent intent, int requestCode, int animationType) {
		activity.startActivityForResult(intent, requestCode);
		// overridePendingTransition is called right after starting, so the new activity enters
		// with animationType while the current one stays put with R.anim.hold.
		activity.overridePendingTransition(animationType, R.anim.hold);
	}

	public static void showToast(Context context, String text) {
		// The activity passed below is typed as Activity, so Java picks the Activity overload
		// rather than recursing into this one; without an activity, a plain system toast is shown.
		Activity activity = scanForActivity(context);
		if (activity != null) {
			showToast(activity, text);
		} else {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static Activity scanForActivity(Context cont) {
		// Activity is checked before ContextWrapper because an Activity is itself a
		// ContextWrapper; other wrappers are unwrapped through getBaseContext until an activity or
		// a non-wrapper is reached.
		if (cont == null)
			return null;
		else if (cont instanceof Activity)
			return (Activity) cont;
		else if (cont instanceof ContextWrapper)
			return scanForActivity(((ContextWrapper) cont).getBaseContext());
		return null;
	}

	public static void showToast(Activity activity, String text) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(
				R.layout.toast_layout,
				activity.findViewById(R.id.toast_layout)
		);
		TextView tv = layout.findViewById(R.id.toast_msg);
		tv.setText(text);
		Toast toast = new Toast(activity);
		// The toast sits at the bottom, centered horizontally and lifted 16dp.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, dp2px(16f));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * snackbar
	 *
	 * @param activity activity
	 * @param message  message
	 */
	public static void ShowSnackBar(Activity activity, String message) {
		// Anchors the snackbar to the window's content view, then recolors its background and
		// message text from color resources.
		Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.toast_bg));
		TextView snackbarActionTextView = snackbarView.findViewById(R.id.snackbar_text);
		snackbarActionTextView.setTextColor(ContextCompat.getColor(activity, R.color.tint_white));

		// On API 23+ the message is centered with setTextAlignment; older versions fall back to
		// horizontal gravity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			snackbarActionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		} else {
			snackbarActionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		snackbar.show();
	}

	public static void SnackBarStyle(Context context, Snackbar snackBar) {
		// Only styles the snackbar it is given and does not show it.
		snackBar.setTextColor(ContextCompat.getColor(context, R.color.tint_white))
				.setActionTextColor(ContextCompat.getColor(context, R.color.neon_lime))
				.setBackgroundTint(ContextCompat.getColor(context, R.color.snackbar_bg));
	}

	public static void sendEmail(Activity activity) {
		// The body carries the locale, OS release, version code, device brand and model, and
		// screen height by width. If a package lookup throws, the body is left null or as the bare
		// version name, depending on which lookup failed.
		String versionName = null;
		try {
			PackageInfo pinfo;
			pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = pinfo.versionName;
			versionName = "Locale : " + activity.getResources().getConfiguration().locale.toString()
					+ "\n OS / App : android " + android.os.Build.VERSION.RELEASE
					+ " / " + activity.getApplication().getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0).versionCode
					+ "\n Device : " + Build.BRAND + " / " + android.os.Build.MODEL
					+ "\n Screen : " + activity.getResources().getDisplayMetrics().heightPixels
					+ " x " + activity.getResources().getDisplayMetrics().widthPixels
					+ "\n\n\n";
		} catch (PackageManager.NameNotFoundException ignored) {

		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email; the subject and
		// the chooser title come from string resources.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@notesapp.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_032));
		intent.putExtra(Intent.EXTRA_TEXT, versionName);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_033)));
	}

	public static boolean isSyncGoogleDrive() {
		// Always returns true.
		return true;
	}

	public static void goAppsPage(Activity activity) {
		String appPackageName = activity.getPackageName();
		try {
			// Tries the store app's market scheme first; if no app handles it, it falls back to
			// the store's web page in a browser. In both cases lockState2 is reset to false
			// afterward.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		lockState2 = false;
	}
}
