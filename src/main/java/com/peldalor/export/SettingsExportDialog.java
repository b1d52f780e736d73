/*
 * Lets the user choose a start and end date and, optionally, a set of folders, then loads the
 * matching memos and shows them in an ExportSummaryDialog. Two date texts act as tabs: the
 * selected one receives each date the shared GregorianLunarCalendar picker reports through
 * onDateChanged, and that date is also copied into fromCal or toCal. On confirm, the displayed
 * texts are split back into parts and rebuilt as yyyy-MM-dd strings for the database query, so the
 * layout produced by format must match the parsing in showExportSummaryDialog. A row of app icons
 * launches other apps or opens their store pages.
 */
package com.peldalor.export;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.lib.gregorianlunarcalendar.ChineseCalendar;
import com.peldalor.lib.gregorianlunarcalendar.GregorianLunarCalendar;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SettingsExportDialog extends Dialog implements GregorianLunarCalendar.OnDateChangedListener {
    /**
     * Context used for strings, colors, toasts, child dialogs and starting activities.
     */
    private Context c;
    /**
     * Start-date text; its selected state marks it as the field the picker currently edits, and
     * showExportSummaryDialog parses its text.
     */
    private TextView export_from;
    private TextView export_to;
    private CheckBox check_album;
    private TextView tv_album;
    private GregorianLunarCalendar s_picker;
    /**
     * Folder ids for the filter. Each change assigns a new list rather than editing this one, and
     * the current list is passed into each new SFolderDialog.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
    /**
     * Stored date for each field, so switching tabs can reload the picker; after creation only
     * year, month and day are written into them.
     */
    private Calendar fromCal;
    private Calendar toCal;

    /**
     * The folder chooser currently shown. It is set on each album tap and read by the two folder
     * listeners, which are handed only to it.
     */
    private SFolderDialog sDialog;

    public SettingsExportDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar();
        // Both calendars start at the current date, matching the text initPicker writes, so
        // switching tabs before any picker change still shows today.
        fromCal = Calendar.getInstance();
        toCal = Calendar.getInstance();
        check_album = findViewById(R.id.check_album);
        tv_album = findViewById(R.id.tv_album);
        s_picker = findViewById(R.id.export_picker);
        export_from = findViewById(R.id.export_from);
        export_to = findViewById(R.id.export_to);
        TextView export_OK = findViewById(R.id.export_OK);
        TextView tv_photos = findViewById(R.id.tv_photos);

        export_from.setOnClickListener(mListener);
        export_to.setOnClickListener(mListener);
        export_OK.setOnClickListener(mListener);
        tv_photos.setOnClickListener(mListener);
        tv_album.setOnClickListener(mListener);
        s_picker.setOnDateChangedListener(this);

        // Binds each app icon to a launch-or-store-page handler.
        clickApps();

        initPicker();
    }

    private void initToolbar() {
        Utils.customStatusBarColor(this, R.color.color_setting);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(c.getString(R.string.vivi_111));

        ImageView toolbar_close = findViewById(R.id.toolbar_close);
        toolbar_close.setOnClickListener(view -> dismiss());
    }

    /**
     * Shows today in both fields and makes the start field active. monthOfYear is 1-based here: a
     * Calendar.MONTH of 0 becomes 1, which is what initCalendar and format both expect.
     */
    private void initPicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        initCalendar(year, monthOfYear, dayOfMonth);

        String strDate = format(year, monthOfYear, dayOfMonth);
        export_from.setText(strDate);
        export_from.setSelected(true);

        export_to.setText(strDate);
        export_to.setSelected(false);
    }

    /**
     * Subtracts one to give the zero-based month, the same form setPickerCalendar passes straight
     * from Calendar.MONTH.
     */
    private void initCalendar(int year, int monthOfYear, int dayOfMonth) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(false, year, monthOfYear - 1, dayOfMonth);
        s_picker.init(chineseCalendar, true, false);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.export_OK:
                    showExportSummaryDialog();
                    break;

                case R.id.export_from:
                    // Tapping the field that is already active does nothing. Otherwise the tab
                    // switches first and only then is the picker reloaded, because
                    // setPickerCalendar writes its text into whichever field is selected at that
                    // moment.
                    if (!export_from.isSelected()) {
                        printDateSelected(export_from, export_to);
                        setPickerCalendar(fromCal);
                    }
                    break;

                case R.id.export_to:
                    if (!export_to.isSelected()) {
                        printDateSelected(export_to, export_from);
                        setPickerCalendar(toCal);
                    }
                    break;
                case R.id.tv_album:
                    // Builds a new chooser on each tap from the current multipleFolderIDs and both
                    // folder listeners.
                    sDialog = new SFolderDialog(c,
                            c.getString(R.string.memo_043),
                            c.getString(R.string.dialog_16),
                            c.getString(R.string.dialog_15),
                            doNotSelectFolderClickListener,
                            selectFolderClickListener,
                            multipleFolderIDs);

                    sDialog.show();
                    break;
            }
        }

    };
    private View.OnClickListener doNotSelectFolderClickListener = view -> {
        // The list is replaced and the label reset only when a filter existed; the chooser is
        // dismissed either way.
        if (!multipleFolderIDs.isEmpty()) {
            multipleFolderIDs = new ArrayList<>();
            setAlbumName(multipleFolderIDs);
        }

        sDialog.dismiss();
    };
    private View.OnClickListener selectFolderClickListener = view -> {
        // With nothing selected, a toast is shown and the chooser stays open, so the previous
        // filter is kept.
        if (sDialog.getSelectedCount() == 0) {
            Utils.showToast(c, c.getString(R.string.memo_077));
            return;
        }

        multipleFolderIDs = new ArrayList<>();
        SparseBooleanArray sparseBooleanArray = sDialog.getSelectedIds();
        // Walks the first getSelectedCount entries of the sparse array, keeps those whose value is
        // true, and maps each key to a folder id through getSelectedFolderID.
        for (int i = 0; i < sDialog.getSelectedCount(); i++) {
            if (sparseBooleanArray.valueAt(i)) {

                int folderID = sDialog.getSelectedFolderID(sparseBooleanArray.keyAt(i));
                multipleFolderIDs.add(folderID);
            }
        }

        setAlbumName(multipleFolderIDs);
        sDialog.dismiss();
    };

    /**
     * Reloads the picker from the stored date of whichever field is active.
     */
    private View.OnClickListener picListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = (export_from.isSelected()) ? fromCal : toCal;
            setPickerCalendar(cal);
        }
    };

    @Override
    public void onDateChanged(GregorianLunarCalendar.CalendarData calendarData) {
        setGregorianDateString(calendarData.getCalendar());
    }

    /**
     * Writes the formatted date into the active field's text and copies the same day into that
     * field's calendar, keeping text and calendar in step.
     */
    private void setGregorianDateString(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        String date = format(year, monthOfYear, dayOfMonth);

        if (export_from.isSelected()) {
            export_from.setText(date);
            setPickerData(calendar, fromCal);

        } else {
            export_to.setText(date);
            setPickerData(calendar, toCal);

        }
    }

    /**
     * (MONTH + 1) - 1 equals MONTH, so year, zero-based month and day are copied unchanged; the
     * time fields of calendarDest are left as they were.
     */
    public void setPickerData(Calendar calendarSource, Calendar calendarDest) {
        calendarDest.set(calendarSource.get(Calendar.YEAR),
                (calendarSource.get(Calendar.MONTH) + 1) - 1,
                calendarSource.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Shows the stored date on the picker and rewrites the active field's text from it.
     * Calendar.MONTH is zero-based, so one is added only for format, which subtracts it again.
     */
    private void setPickerCalendar(Calendar cal) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(false,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        s_picker.init(chineseCalendar, true, true);

        String date = format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        if (export_from.isSelected()) {
            export_from.setText(date);

        } else {
            export_to.setText(date);

        }
    }

    /**
     * showExportSummaryDialog reads the checkbox to choose the folder-filtered query, so the
     * checkbox must follow whether any ids are held. The label shows the count through the
     * setting_200 format string.
     */
    private void setAlbumName(ArrayList<Integer> folderIDs) {
        if (folderIDs.size() > 0) {
            check_album.setChecked(true);
            String formatted = String.format(c.getString(R.string.setting_200), folderIDs.size());
            tv_album.setText(formatted);
        } else {
            check_album.setChecked(false);
            tv_album.setText(c.getString(R.string.todo_032));
        }
    }

    /**
     * Marks a as active and b as inactive, with matching text colors; the selected state of
     * export_from is the only record of which field is active.
     */
    private void printDateSelected(TextView a, TextView b) {
        a.setSelected(true);
        a.setTextColor(ContextCompat.getColor(c, R.color.white_black));
        b.setSelected(false);
        b.setTextColor(ContextCompat.getColor(c, R.color.grey_600));
    }

    private void showExportSummaryDialog() {
        ArrayList<Memo> memos;

        // 畫面上顯示的文字
        String date;

        // DB格式文字 yyyy-MM-dd
        String fromDate;
        String toDate;

        // Both texts use the layout format built, with " / " between parts, so splitting on
        // whitespace, slash, whitespace yields three parts in display order.
        String fromDateStr = export_from.getText().toString();
        String toDateStr = export_to.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] fromStr = fromDateStr.split("\\s\\/\\s");
        String[] toStr = toDateStr.split("\\s\\/\\s");
        // The Korean and Japanese layout is year / month / day, so the parts map straight to
        // yyyy-MM-dd and the shown range uses the same strings.
        if (Utils.isKoJaLanguage()) {
            fromDate = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
            toDate = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);

            date = fromDate + " ~ " + toDate;

        } else {
            // These cases mirror the patterns in format: 0 is year first, 2 and 4 are day first,
            // and any other value is month first. Day-first parts [d, m, y] give y-m-d from
            // indexes 2, 1, 0; month-first parts [m, d, y] give it from indexes 2, 0, 1.
            switch (Utils.dateFormat) {
                case 0:
                    fromDate = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
                    toDate = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);
                    break;
                case 2:
                case 4:
                    fromDate = fromStr[2] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[0]);
                    toDate = toStr[2] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[0]);
                    break;
                default:
                    fromDate = fromStr[2] + "-" + Utils.doubleString(fromStr[0]) + "-" + Utils.doubleString(fromStr[1]);
                    toDate = toStr[2] + "-" + Utils.doubleString(toStr[0]) + "-" + Utils.doubleString(toStr[1]);
                    break;
            }

            // The range text shown in the summary keeps the parts in display order, joined by
            // slashes.
            String fromText = Utils.doubleString(fromStr[0]) + "/" + Utils.doubleString(fromStr[1]) + "/" + fromStr[2];
            String toText = Utils.doubleString(toStr[0]) + "/" + Utils.doubleString(toStr[1]) + "/" + toStr[2];

            date = fromText + " ~ " + toText;
        }

        // Parsing with the fixed yyyy-MM-dd pattern, the query and opening the summary all sit
        // inside the try, so any exception from them ends with the setting_126 toast.
        try {
            Date d1 = sdf.parse(fromDate);
            Date d2 = sdf.parse(toDate);

            // A start date later than the end date opens the summary with no memos and mode 1;
            // equal dates count as a valid one-day range.
            if (d1.compareTo(d2) > 0) {
                new ExportSummaryDialog(c, null, date, 1).show();

            } else {
                // The checkbox, kept by setAlbumName, chooses between the folder-filtered query
                // and the query over all memos in the range.
                if (check_album.isChecked()) {
                    memos = Utils.db.getPDFMemoByFoldr(fromDate, toDate, multipleFolderIDs);

                } else {
                    memos = Utils.db.getPDFMemoList(fromDate, toDate);
                }

                new ExportSummaryDialog(c, memos, date, 0).show();
            }

        } catch (Exception e) {
            Utils.showToast(c, c.getString(R.string.setting_126));
        }
    }

    /**
     * Builds the display text from a 1-based month. Korean and Japanese use year / month / day,
     * and other languages follow Utils.dateFormat, in the same order showExportSummaryDialog
     * expects when it splits the text back.
     */
    private String format(int year, int month, int day) {
        Locale locale;
        String shortPattern;

        switch (Utils.language) {
            case "ko":
                locale = Locale.KOREA;
                shortPattern = "%yy% / %m% / %d%";
                break;
            case "ja":
                locale = Locale.JAPAN;
                shortPattern = "%yy% / %m% / %d%";
                break;
            default:
                locale = Locale.US;
                switch (Utils.dateFormat) {
                    case 0:
                        shortPattern = "%yy% / %m% / %d%";
                        break;
                    case 2:
                    case 4:
                        shortPattern = "%d% / %m% / %yy%";
                        break;
                    default:
                        shortPattern = "%m% / %d% / %yy%";
                        break;
                }
                break;
        }

        // 正確返回公曆
        GregorianCalendar calendar = new GregorianCalendar();
        // set keeps the current time of day; the patterns name only year, month and day tokens.
        calendar.set(year, month - 1, day);

        return DateUtils.format(calendar, shortPattern, locale);
    }

    private void clickApps() {
        // The first icon goes through clickPop; the other three go through clickIcon straight to
        // launchApp.
        this.findViewById(R.id.app_pop).setOnClickListener(view -> clickPop(view, "com.enex.popdiary"));
        this.findViewById(R.id.app_deco).setOnClickListener(view -> clickIcon(view, "com.enex5.decodiary"));
        this.findViewById(R.id.app_tagn).setOnClickListener(view -> clickIcon(view, "com.enex6.tagndiary"));
        this.findViewById(R.id.app_vivi).setOnClickListener(view -> clickIcon(view, "com.enex7.vivibook"));
    }

    /**
     * Tries to launch a fixed package first; only when that has no launch intent is the given
     * packageName launched or sent to its store page.
     */
    private void clickPop(View view, String packageName) {
        Utils.playAnimateButton(view);

        // 開啟 App
        String pkgName = "com.enex2.popdiary";
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

        } else {
            launchApp(packageName);
        }
    }

    private void clickIcon(View view, String packageName) {
        Utils.playAnimateButton(view);
        launchApp(packageName);
    }

    private void launchApp(String packageName) {
        // 開啟 App, 有裝的話
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

            // 直接去 play store 下載
        } else {
            goToPlayStore(packageName);
        }
    }

    /**
     * The market: scheme needs an app that handles it. When none does, the
     * ActivityNotFoundException is caught and the store's web page for the same id is opened
     * instead.
     */
    private void goToPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            c.startActivity(intent);

        } catch (ActivityNotFoundException ignored) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName));
            c.startActivity(intent);
        }
    }

    /**
     * Alternative wiring in which each icon carries its own store URL for clickIconOne.
     */
    private void clickOneApps() {
        this.findViewById(R.id.app_pop).setOnClickListener(view ->
                clickIconOne(view, "com.enex2.popdiary", "https://onesto.re/0000764201"));

        this.findViewById(R.id.app_deco).setOnClickListener(view ->
                clickIconOne(view, "com.enex5.decodiary", "https://onesto.re/0000757191"));

        this.findViewById(R.id.app_tagn).setOnClickListener(view ->
                clickIconOne(view, "com.enex6.tagndiary", "https://onesto.re/0000757190"));

        this.findViewById(R.id.app_vivi).setOnClickListener(view ->
                clickIconOne(view, "com.enex7.vivibook", "https://onesto.re/0000769532"));
    }

    /**
     * Launches the package when it can, otherwise opens storeUrl.
     */
    private void clickIconOne(View view, String packageName, String storeUrl) {
        Utils.playAnimateButton(view);

        // 開啟 App
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

        } else {
            // 到 One Store 下載
            goToOneStore(storeUrl);
        }
    }

    /**
     * Any failure to open the URL is swallowed, so the tap then does nothing.
     */
    private void goToOneStore(String storeUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            c.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
