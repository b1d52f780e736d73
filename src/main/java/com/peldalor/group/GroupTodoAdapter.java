/*
 * Binds each memo as a card. The background is tinted with the color resource named by the memo's
 * bgColor, and the divider uses that name with "x" appended. The card also shows the rendered
 * checklist, a progress bar and percentage from counting the checklist markers, the memo's folder
 * color and name from Utils.db, and its edited date. Item ids come from memo ids, and swapData
 * replaces the whole list. A row tap calls back into GroupTodoActivity, so the adapter only works
 * with that activity as its context. The remaining private helpers work out day differences,
 * labels and styled text from "yyyy-MM-dd" dates.
 */
package com.peldalor.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.lib.zzhorizontalprogressbar.ZzHorizontalProgressBar;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupTodoAdapter extends RecyclerView.Adapter<GroupTodoAdapter.GroupHolder> {
    private Context c;
    private ArrayList<Memo> items;
    /**
     * Shared by the day-difference helpers; both parse and format use this pattern, so time of day
     * is dropped.
     */
    private SimpleDateFormat sdf;

    public GroupTodoAdapter(Context c, ArrayList<Memo> items) {
        this.c = c;
        this.items = items;
        // Stable ids depend on getItemId, which returns the memo id; duplicate ids in one list
        // would make RecyclerView mix up rows.
        setHasStableIds(true);
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
        ImageView bg;
        ZzHorizontalProgressBar progressBar;
        TextView count, note;
        ImageView divider;

        ImageView folder_icon;
        TextView folder_name;
        TextView date;

        private GroupHolder(View v) {
            super(v);
            bg = v.findViewById(R.id.group_bg);
            progressBar = v.findViewById(R.id.todo_progressBar);
            count = v.findViewById(R.id.todo_percent);
            note = v.findViewById(R.id.todo_note);
            divider = v.findViewById(R.id.group_divider);
            folder_icon = v.findViewById(R.id.group_folder_icon);
            folder_name = v.findViewById(R.id.group_folder_name);
            date = v.findViewById(R.id.group_date);
            // The lambda reads the items field at click time, so after swapData it passes the new
            // list. The cast throws ClassCastException for any other context. During pending
            // adapter updates the position can be RecyclerView.NO_POSITION, and that value is
            // passed on unchanged.
            v.setOnClickListener(view -> ((GroupTodoActivity) c).GroupTodoItemClick(items, getAbsoluteAdapterPosition()));
        }
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_todo_item, viewGroup, false);
        return new GroupHolder(view);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, @SuppressLint("RecyclerView") int position) {
        Memo memo = items.get(position);
        // getIdentifier returns 0 when no color resource has that name, and ContextCompat.getColor
        // then throws Resources.NotFoundException.
        int colorId = c.getResources().getIdentifier(memo.getBgColor(), "color", c.getPackageName());
        holder.bg.setColorFilter(ContextCompat.getColor(c, colorId), PorterDuff.Mode.SRC_IN);

        // The divider resource is found by appending "x" to the background color name. For
        // example, "blue" looks up "bluex".
        int dviderId = c.getResources().getIdentifier(memo.getBgColor() + "x", "color", c.getPackageName());
        holder.divider.setBackgroundResource(dviderId);

        // 할일 목록 불러오기
        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5f));
        // The visible note text comes from HtmlUtils, while the percentage below is counted
        // separately from the raw HTML.
        SpannableStringBuilder ssb = HtmlUtils.getChecklistFromHtml(c, memo.getHtml());
        holder.note.setText(ssb);
        int[] progress = checkListProgress(memo.getHtml());
        int finish = progress[0];
        int unfinish = progress[1];
        int size = finish + unfinish;
        // Same formula as the activity's dashboard, applied to one memo. For example, 1 finished
        // of 3 gives (1/3)*100 = 33.3, which is truncated to 33, and a memo with no items shows
        // 0%.
        int pro = size != 0 ? (int)((double)finish/size*100) : 0;
        holder.progressBar.setProgress(pro);
        holder.count.setText(pro + "%");

        // One database lookup runs for every bind. Color.parseColor throws
        // IllegalArgumentException if the folder's color string is not a form it accepts, such as
        // "#RRGGBB".
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        int folderColor = Color.parseColor(folder.getColor());
        holder.folder_icon.setColorFilter(folderColor, PorterDuff.Mode.SRC_IN);
        holder.folder_name.setText(folder.getName());
        holder.folder_name.setTextColor(folderColor);
        String edited = memo.getEdited();
        holder.date.setText(DateUtils.format2(edited, ".", true, false, true));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the memo id; see the stable-id rule in the constructor.
        return getItem(position).getId();
    }

    public void swapData(ArrayList<Memo> item) {
        // Replaces the whole list and refreshes every row without item animations; the activity
        // plays a layout animation afterwards to cover this.
        this.items = item;
        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {
        notifyDataSetChanged();
    }

    public List<Memo> getItems(){
        return items;
    }

    // Counts checked and unchecked checklist items in a memo
    public int[] checkListProgress(String html){
        // Same marker counting as GroupTodoActivity.checkListProgress, but for the HTML of one
        // memo.
        String[] sp = html.split("\u3014\u2235\u3015");
        int finish = 0, unfinish = 0;
        for (String text : sp) {
            if (text.startsWith("\u3014che\u3015")) {
                int index = -1;
                // Restarting from index + 1 counts every occurrence of the checked marker in the
                // piece.
                while ((index = text.indexOf("\u3014v\u3015 ", index + 1)) >= 0) {
                    finish++;
                }
                index = -1;
                while ((index = text.indexOf("\u3014 \u3015 ", index + 1)) >= 0) {
                    unfinish++;
                }
            }
        }
        return new int[]{finish, unfinish};
    }

    private String timeFormat(String data){
        SimpleDateFormat lastTimeDate = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        String time = "";
        try {
            // Converts 24-hour text to a lower-case 12-hour string. For example, "14:05" becomes
            // "02:05 pm". Text that cannot be parsed yields "".
            time = timeFormat.format(lastTimeDate.parse(data)).toLowerCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    private Calendar calendarFromFormat(String date){
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, the Calendar keeps the current time.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    private String formatFromCalendar(Calendar calendar){
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.US);
        return formatter.format(calendar.getTime()).toLowerCase();
    }

    private SpannableString percentSpannableText(String progress, String str) {
        // Joins the number and the label with a space and draws the label at 80% size.
        String s = progress + " " + str;
        SpannableString ss = new SpannableString(s);
        int position = s.indexOf(str);
        float size = 0.8f;
        ss.setSpan(new RelativeSizeSpan(size), position, ss.length(), 0);
        return ss;
    }

    private int dateBetweenDays(String d1){
        // "0" is treated as no date and returns 0 without parsing.
        if (d1.equals("0")) return 0;
        Calendar cal = Calendar.getInstance();
        Date day1 = null, day2 = null;
        try {
            day1 = sdf.parse(d1);
            // Today is formatted and parsed again so its time of day is dropped, which makes both
            // dates midnight. Positive results mean d1 is in the past: yesterday gives 1 and
            // tomorrow gives -1. Math.round absorbs a one-hour daylight-saving gap, since 23 h /
            // 24 h ≈ 0.96 rounds to 1.
            day2 = sdf.parse(sdf.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long calDate = day2.getTime() - day1.getTime();
        return (int) Math.round(calDate / (24*60*60*1000.0));
    }

    /**
     * Returns Calendar.DAY_OF_WEEK for a "yyyy-MM-dd" date.
     */
    private int getWeek(String date){
        Date date1 = null;
        try {
            date1 = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        return cal.get(Calendar.DAY_OF_WEEK); // 일요일 부터 1 ~ 7
    }

    /**
     * The checks run in order, so an exact match on time_11 or time_12 wins before the contains
     * test on time_20. Any other label is grey.
     */
    private int getDiffColorId(String dayCount){
        int colorId = 0;
        if (dayCount.equals(c.getString(R.string.time_11))){
            colorId = R.color.colorAccent;
        } else if (dayCount.equals(c.getString(R.string.time_12))){
            colorId = R.color.color_05;
        } else if (dayCount.contains(c.getString(R.string.time_20))) {
            colorId = R.color.green;
        } else {
            colorId = R.color.grey_03;
        }
        return colorId;
    }

    /**
     * Uses the sign convention of getBetweenDay. For example, 0 gives the accent color, -1 gives
     * color_05, -3 gives green, and 2 (two days past) gives grey.
     */
    private int getDiffColorId(int dayCount){
        int colorId = 0;
        if (dayCount == 0){
            colorId = R.color.colorAccent;
        } else if (dayCount == -1){
            colorId = R.color.color_05;
        } else if (dayCount < -1) {
            colorId = R.color.green;
        } else {
            colorId = R.color.grey_03;
        }
        return colorId;
    }

    @SuppressLint("DefaultLocale")
    private String sectionBetweenDay(String d1){
        Calendar cal = Calendar.getInstance();
        Date day1 = null, day2 = null;
        try {
            day1 = sdf.parse(d1);
            day2 = sdf.parse(sdf.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long calDate = day2.getTime() - day1.getTime();
        int diff = (int) Math.round(calDate / (24*60*60*1000.0));
        String text;
        // Chooses a label by the day difference. For diff > 2 the count is formatted into time_08.
        // The values 2, 1, 0 and -1 each have their own string. Anything below -1 formats the
        // positive count into time_09, so -5 shows 5.
        if (diff > 2){
            text = String.format(Locale.US, c.getString(R.string.time_08), diff);
        } else if (diff == 2) {
            text = c.getString(R.string.todo_036);
        } else if (diff == 1){
            text = c.getString(R.string.time_10);
        } else if (diff == 0) {
            text = c.getString(R.string.time_11);
        } else if (diff == -1) {
            text = c.getString(R.string.time_12);
        } else {
            text = String.format(Locale.US, c.getString(R.string.time_09), (diff * -1));
        }
        return text;
    }

    /**
     * Same computation as dateBetweenDays, but without the "0" shortcut.
     */
    private int getBetweenDay(String d1){
        Calendar cal = Calendar.getInstance();
        Date day1 = null, day2 = null;
        try {
            day1 = sdf.parse(d1);
            day2 = sdf.parse(sdf.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long calDate = day2.getTime() - day1.getTime();
        return (int) Math.round(calDate / (24*60*60*1000.0));
    }

    private SpannableString spannableText(String diffDate, String date, int colorId) {
        String s = diffDate + "   " + date;
        SpannableString ss = new SpannableString(s);
        int position = s.indexOf(date);
        // The whole text gets the color; only the date part, after three spaces, is made smaller
        // and raised.
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(c, colorId)), 0, ss.length(), 0);
        ss.setSpan(new RelativeSizeSpan(0.85f), position, ss.length(), 0);
        ss.setSpan(new SuperscriptSpanAdjuster(), position,  ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private class SuperscriptSpanAdjuster extends MetricAffectingSpan {
        double ratio = 0.075d;
        /**
         * Font ascent is negative, so adding 7.5% of it moves the text up. For example, an ascent
         * of -40 shifts it by -3 px. The measure pass applies the same shift so line metrics match
         * what is drawn.
         */
        @Override public void updateDrawState(TextPaint paint) {paint.baselineShift += (int) (paint.ascent() * ratio);}
        @Override public void updateMeasureState(TextPaint paint) {paint.baselineShift += (int) (paint.ascent() * ratio);}
    }

}
