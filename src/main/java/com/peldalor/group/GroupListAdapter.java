/*
 * Binds memos into RecyclerView rows grouped into sections. Each section's first row shows an
 * inline header, and PinnedHeaderGroupView reuses one pinned header view for the section at the
 * top. setupSections walks the items once and builds the section titles, each section's start
 * position, each position's section index and each section's row count. Binding and every header
 * lookup read these arrays, so they are rebuilt whenever the list changes, as swapData,
 * notifyDataSectionChanged and selectedItemRemoved do. The mode fixed at construction picks the
 * row style, the header colour and which hosting activity gets clicks. Selection is kept by
 * position, separate from memo ids.
 */
package com.peldalor.group;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SectionIndexer is answered straight from the arrays built by setupSections, so the indexer and
 * the inline headers always agree after a rebuild.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupHolder>
                              implements SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface {
    /**
     * Also serves as the hosting activity. The click handlers cast it to the activity class chosen
     * by mode, so for modes 0, 1 and 2 it has to be an instance of that class.
     */
    private Context c;
    private RequestManager glide;
    /**
     * Stored by reference. Removals in selectedItemRemoved therefore change the list object the
     * caller passed in.
     */
    private ArrayList<Memo> items;
    // 0 = reminder, 1 = tag, 2 = favorite
    private int mode;

    private boolean isSelection;
    /**
     * Keys are adapter positions, not memo ids. Deselecting deletes the key instead of storing
     * false, so size() is the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * Inflated lazily by getPinnedHeaderView, then cached in these three fields and reused for
     * every pinned-header request.
     */
    private RelativeLayout headerView;
    private TextView list_header_date;
    private TextView list_header_count;

    /**
     * sections holds the titles, positionForSections the first adapter position of each section,
     * and sectionForPositions the section index of each position; the arrays start null, so they
     * must be built before any lookup.
     */
    private String[] sections             = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions     = null;
    private ArrayList<Integer>sectionItemCount = new ArrayList<>();

    /**
     * Parses stored yyyy-MM-dd strings in dateFormat, with the US locale so parsing does not
     * depend on the device language.
     */
    private SimpleDateFormat df_diffYMD;

    public GroupListAdapter(Context c, RequestManager glide, ArrayList<Memo> items, int mode) {
        this.c = c;
        this.glide = glide;
        this.items = items;
        this.mode = mode;

        // Stable ids come from memo ids through getItemId, so they need to be unique within the
        // list.
        setHasStableIds(true);
        // Has to run before any bind, because binding indexes into the section arrays and count
        // list.
        setupSections();

        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);
        return new GroupHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, final int position) {
        Memo item = items.get(position);

        // Image loading for the card goes through the shared Glide RequestManager passed in by the
        // caller.
        HtmlUtils.setListImageView(item.getHtml(), glide, holder.cardView, holder.photo, holder.photo_count);

        SpannableStringBuilder contents = HtmlUtils.getSpanFromHtml(c, item.getHtml());
        // INVISIBLE rather than GONE keeps the note's space, so rows without text keep the same
        // height as other rows.
        if (!TextUtils.isEmpty(contents)) {
            holder.note.setText(contents);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.INVISIBLE);
        }

        switch(mode) {
            case 0:
                String reminder = item.getReminder();
                // A reminder that is still ahead gets the purple icon and text. A reminder that is
                // past gets the primary colour. A reminder that cannot be parsed also counts as
                // ahead, because isAfterReminder defaults to true.
                if (isAfterReminder(reminder)) {
                    holder.icon.setImageResource(R.drawable.ic_reminder_p);
                    holder.icon.setColorFilter(ContextCompat.getColor(c, R.color.color_purple), PorterDuff.Mode.SRC_IN);
                    holder.date.setTextColor(ContextCompat.getColor(c, R.color.color_purple));
                } else {
                    holder.icon.setImageResource(R.drawable.ic_reminder_n);
                    holder.icon.setColorFilter(ContextCompat.getColor(c, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    holder.date.setTextColor(ContextCompat.getColor(c, R.color.colorPrimary));
                }
                holder.date.setText(DateUtils.format2(reminder, ".", true, false, true));
                break;
            case 1:
                // The tag string is split on U+2015 and its first piece is dropped. For example, a
                // string of the separator, work, the separator, home splits into an empty piece,
                // work and home, and the row shows "work, home".
                String tagString = item.getTag();
                holder.icon.setImageResource(R.drawable.ic_iv_g_tag);
                holder.icon.setColorFilter(ContextCompat.getColor(c, R.color.color_04), PorterDuff.Mode.SRC_IN);
                holder.date.setTextColor(ContextCompat.getColor(c, R.color.color_04));

                StringBuilder tag = new StringBuilder();
                if (!TextUtils.isEmpty(tagString)) {
                    ArrayList<String>tags = new ArrayList<>();
                    String[] temp = tagString.split("\u2015");
                    // Skipping index 0 relies on the stored string starting with the separator,
                    // which leaves an empty leading piece.
                    tags.addAll(Arrays.asList(temp).subList(1, temp.length));
                    for (int i=0; i<tags.size(); i++) {
                        tag.append(tagDealText(tags.get(i)));
                        if (i<tags.size()-1) tag.append(", ");
                    }
                }
                holder.date.setText(tag.toString());
                break;
            // Covers mode 2 and any other value. The edited timestamp is shown and only the colour
            // filter is set here, so the icon keeps the layout's own drawable.
            default:
                String edited = item.getEdited();
                holder.icon.setColorFilter(ContextCompat.getColor(c, R.color.color_02), PorterDuff.Mode.SRC_IN);
                holder.date.setTextColor(ContextCompat.getColor(c, R.color.color_02));
                holder.date.setText(DateUtils.format2(edited, ".", true, false, true));
                break;
        }

        // The first row's inline header is made INVISIBLE because the pinned header covers that
        // spot, while the row keeps the header's space. Rows that do not start a section collapse
        // the header with GONE.
        if (isSectionHeaderView(position)) {
            String sectionString = getSections()[getSectionForPosition(position)].toString();
            holder.group_header_date.setText(sectionString);
            holder.group_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
            holder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // Selected state is set on every bind in both branches, because a recycled holder may
        // still carry the previous row's highlight.
        if (isSelection && getSelectedIds().get(position)) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position, List<Object> payloads) {
        // With no payload this is a full bind. Otherwise only the parts named by the payload
        // strings are refreshed, and content and images are not reloaded.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    // Posted by selectedItemRemoved after the sections are rebuilt. It checks
                    // again whether this row starts a section and refreshes the title and the
                    // count.
                    if (TextUtils.equals((String)payload, "removed")) {
                        if (isSectionHeaderView(position)) {
                            String sectionString = getSections()[getSectionForPosition(position)].toString();
                            holder.group_header_date.setText(sectionString);
                            holder.group_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
                            holder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            holder.headerView.setVisibility(View.GONE);
                        }
                    } else if (TextUtils.equals((String)payload, "unSelection")) {
                        holder.itemView.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    public Memo getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Each holder sends clicks to the activity for the current mode. It reads
     * getAbsoluteAdapterPosition at click time, so the position stays right after earlier rows
     * have been removed.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView group_header_date;
        TextView group_header_count;

        RelativeLayout parent;
        CardView cardView;
        ImageView photo;
        TextView photo_count;
        TextView note;
        TextView date;
        ImageView icon;

        private GroupHolder(View itemView) {
            super(itemView);

            headerView = itemView.findViewById(R.id.group_header);
            group_header_date = itemView.findViewById(R.id.group_header_date);
            group_header_count = itemView.findViewById(R.id.group_header_count);

            parent = itemView.findViewById(R.id.group_parent);
            cardView = itemView.findViewById(R.id.group_cardView);
            photo = itemView.findViewById(R.id.group_photo);
            photo_count = itemView.findViewById(R.id.group_photo_count);
            note = itemView.findViewById(R.id.group_note);
            date = itemView.findViewById(R.id.group_date);
            icon = itemView.findViewById(R.id.group_icon);

            // Setup done once per holder rather than on each bind: the note, the card size (108 by
            // 81), the photo filter and the mode's header colours.
            Utils.enNote(note);
            Utils.setListCardViewSize(cardView, 108, 81);
            Utils.lightingColorFilter(photo);
            setHeaderColor(group_header_date, group_header_count);

            // Mode 0 goes to the reminder activity, 1 to the tag activity and 2 to the favorite
            // activity, and any other mode ignores the click. The whole list is passed along with
            // the position.
            itemView.setOnClickListener(v -> {
                switch (mode) {
                    case 0:
                        ((GroupReminderActivity) c).GroupReminderItemClick(items, getAbsoluteAdapterPosition());
                        break;
                    case 2:
                        ((GroupFavoriteActivity) c).GroupFavoriteItemClick(items, getAbsoluteAdapterPosition());
                        break;
                    case 1:
                        ((GroupTagActivity) c).GroupTagItemClick(items, getAbsoluteAdapterPosition());
                        break;
                }
            });

            // Returns true in every mode, so the long press is consumed even when no case matches.
            itemView.setOnLongClickListener(view -> {
                switch (mode) {
                    case 0:
                        ((GroupReminderActivity) c).GroupReminderItemLongClick(getAbsoluteAdapterPosition());
                        break;
                    case 2:
                        ((GroupFavoriteActivity) c).GroupFavoriteItemLongClick(getAbsoluteAdapterPosition());
                        break;
                    case 1:
                        ((GroupTagActivity) c).GroupTagItemLongClick(getAbsoluteAdapterPosition());
                        break;
                }
                return true;
            });
        }
    }

    /**
     * Swaps the list reference, then rebuilds the sections before the full refresh, so the binds
     * that follow see arrays that match the new list.
     */
    public void swapData(ArrayList<Memo> swapData) {
        setItems(swapData);
        notifyDataSectionChanged();
    }

    /**
     * Order matters here. notifyDataSetChanged triggers binds that read the section arrays, so
     * those arrays have to describe the current items first.
     */
    public void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }
    
    public void setItems(ArrayList<Memo> items) {
        this.items = items;
    }

    public List<Memo> getItems() { return items; }

    /**
     * Only flips the flag. Keys already in selectedItemIds stay, so rows bound afterwards show
     * them as selected again.
     */
    public void setSelection(boolean selection) {
        this.isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }
    
    /**
     * A new array is created, so an array a caller got earlier from getSelectedIds no longer
     * follows the adapter.
     */
    private void initSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    /**
     * A missing key reads as false, so the first toggle on a position selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * Only that row is rebound. The full bind reads both isSelection and the key, so the highlight
     * shows only while selection mode is on.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            selectedItemIds.put(position, value);
        } else {
            selectedItemIds.delete(position);
        }

        notifyItemChanged(position);
    }
    
    /**
     * When true, puts a key for every position from 0 to size-1. When false, leaves the array
     * empty. Either way all rows are redrawn.
     */
    public void allSelection(boolean allSelected) {
        selectedItemIds = new SparseBooleanArray();
        if (allSelected) {
            for (int i=0; i<items.size(); i++) {
                selectedItemIds.put(i, allSelected);
            }
        }
        notifyDataSetChanged();
    }
    
    public int getSelectedCount() {
        return selectedItemIds.size();
    }
    
    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }
    
    
    /**
     * Walks the selected keys from highest to lowest, because SparseBooleanArray keeps keys
     * ascending and removing a higher position first leaves the lower ones still valid. Sections
     * are rebuilt after each removal so the "removed" payload rebinds that row's header, and the
     * header of the section holding the row above it, against the current layout.
     */
    public void selectedItemRemoved() {
        // For example, with positions 2 and 5 selected, 5 goes first and 2 still points at the
        // same memo. Removing 2 first would move the memo at 5 to position 4.
        for (int i=getSelectedIds().size()-1; i >= 0; i--) {
            int position = getSelectedIds().keyAt(i);
            items.remove(position);
            notifyItemRemoved(position);
            setupSections();
            notifyItemChanged(position, "removed");
            // Rebinds the start row of the section holding the row above the removed one. If
            // position 5 is removed and row 4 belongs to a section starting at 3, row 3 gets the
            // payload and its count drops by one.
            if (position > 0) notifyItemChanged(getPositionForSection(getSectionForPosition(position - 1)), "removed");
        }
    }
    
    /**
     * The payload is posted before the reset, so every row clears its highlight while the flag and
     * keys are reset together.
     */
    public void unSelectionItemChanged() {
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        initSelection();
    }


    /**
     * A value of "0" in either argument means unset and is replaced by a string resource.
     * Otherwise the date is reformatted by dateFormat and the time is appended as given, after two
     * spaces. Both arguments must be non-null because equals is called on them.
     */
    public String dateTimeFormat(String dateString, String timeString) {
        String date;
        StringBuilder dateTime = new StringBuilder();

        if (dateString.equals("0")) {
            date = c.getString(R.string.todo_014);
        } else {
            date = dateFormat(dateString);
        }
        dateTime.append(date).append("  ");

        if (timeString.equals("0")) {
            dateTime.append(c.getString(R.string.todo_013));
        } else {
            dateTime.append(timeString);
        }

        return dateTime.toString();
    }

    /**
     * Korean and Japanese get a dotted year.month.day pattern, and every other language gets a
     * month-name pattern. If the input does not parse, it is returned unchanged. Utils.language
     * has to be non-null, because a switch on a null string throws.
     */
    private String dateFormat(String dateString) {
        SimpleDateFormat dfFormat;
        String deadlineDate = dateString;
        String language = Utils.language;
        switch (language) {
            case "ko":
            case "ja":
                dfFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;
            default:
                dfFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            Date date = df_diffYMD.parse(dateString);
            deadlineDate = dfFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return deadlineDate;
    }

    /**
     * Removes every img tag without regard to case, each match ending at its first closing
     * bracket. Null or empty input returns an empty string.
     */
    private String getReplaceHtml(String html) {
        String regex;
        String result = "";


        if (!TextUtils.isEmpty(html)) {
            regex = "<img .*?>";
            Pattern pt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pt.matcher(html);
            result = matcher.replaceAll("");
        }

        return result;
    }

    /**
     * Starts as true, so a null or unparseable reminder counts as upcoming. Only text in
     * yyyy-MM-dd HH:mm form is compared against the current time.
     */
    private boolean isAfterReminder(String reminder) {
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat dfFormat = new SimpleDateFormat(pattern, Locale.US);
        boolean after = true;

        try {
            Calendar cal = Calendar.getInstance();
            Date today = cal.getTime();
            Date remind = dfFormat.parse(reminder);
            if (remind != null) after = remind.after(today);
        } catch (Exception e) {
        }

        return after;
    }

    /**
     * Used both for each holder's inline header and for the pinned header, so the two match within
     * a mode.
     */
    private void setHeaderColor(TextView group_header_date, TextView group_header_count) {
        switch(mode) {
            case 0:
                group_header_date.setTextColor(ContextCompat.getColor(c, R.color.date_deep_orange));
                group_header_count.setTextColor(ContextCompat.getColor(c, R.color.date_deep_orange));
                break;
            case 1:
                group_header_date.setTextColor(ContextCompat.getColor(c, R.color.date_indigo));
                group_header_count.setTextColor(ContextCompat.getColor(c, R.color.date_indigo));
                break;
            default:
                group_header_date.setTextColor(ContextCompat.getColor(c, R.color.toolbar_color_04));
                group_header_count.setTextColor(ContextCompat.getColor(c, R.color.toolbar_color_04));
                break;
        }
    }


    /**
     * A tag longer than Utils.TAGMAXLENGTH is cut to its first 20 characters followed by "...". A
     * null or empty tag becomes an empty string.
     */
    private String tagDealText(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.length() > Utils.TAGMAXLENGTH) tag = tag.substring(0, 20) + "...";
        } else {
            tag = "";
        }
        return tag;
    }

    /**
     * Reads the tagOperator preference. True gives " OR ", and false or a missing key gives " AND
     * ".
     */
    private String getTagOperator() {
        String Operator;
        if (Utils.prefs.getBoolean("tagOperator", false)) Operator = " OR ";
        else Operator = " AND ";
        return Operator;
    }

    /**
     * Looks at position + 1, so the pushed state starts one row before the next section's inline
     * header reaches the top.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // 2: header pushed up by the next section, 0: header visible
        if (isSectionHeaderView(position + 1)) return 2;
        return 0;
    }

    @Override
    public View getPinnedHeaderView(int position) {
        // Built from a full row layout with no parent, keeping only the header part. This happens
        // once and later calls reuse the cached views.
        if (headerView == null) {
            View v = LayoutInflater.from(c).inflate(R.layout.group_list_item, null);
            headerView = v.findViewById(R.id.group_header);
            list_header_date = v.findViewById(R.id.group_header_date);
            list_header_count = v.findViewById(R.id.group_header_count);

            setHeaderColor(list_header_date, list_header_count);
        }

        // On an empty list the section arrays are empty, so the text is not updated and the header
        // keeps whatever it showed last.
        if (!items.isEmpty()) {
            String sectionString = getSections()[getSectionForPosition(position)].toString();
            list_header_date.setText(sectionString);
            list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
        }
        return headerView;
    }

    /**
     * Example: a pinned memo followed by two unpinned memos whose edited year and month match.
     * That gives two sections, the pinned title and the month title, with start positions 0 and 1,
     * position sections 0, 1 and 1, and counts 1 and 2.
     */
    private void setupSections() {
        List<String> sectionString = new ArrayList<>();
        List<Integer> positionList = new ArrayList<>();
        sectionForPositions = new int[items.size()];

        String nowSection = null;
        int idx = 0;
        String dealString;

        getTagOperator();
        for (Memo memo: items) {
            // A pinned memo opens a section only when it is the first item. A pinned memo after
            // any other row joins the current last section. The next unpinned row then always
            // opens a new section, because its title differs from the pinned one.
            if ( memo.getPinned()==1 ) {
                if ( nowSection==null ) {
                    dealString = c.getString(R.string.memo_127);
                    sectionString.add(dealString);
                    positionList.add(idx);
                } else {
                    dealString = c.getString(R.string.memo_127);
                }
            } else {
                // The edited value needs at least a year and a month separated by "-", or the
                // indexing on the split result throws.
                String[] dateTime = memo.getEdited().split("-");
                dealString = DateUtils.format(dateTime[0], dateTime[1]);

                // A section starts only when the title differs from the previous row's. Rows with
                // the same title that are not next to each other form separate sections, so the
                // list is expected to be ordered already.
                if (nowSection == null || !nowSection.equals(dealString)) {
                    sectionString.add(dealString);
                    positionList.add(idx);
                }
            }

            nowSection = dealString;
            // Each position is given the index of the last section added so far.
            sectionForPositions[idx] = sectionString.size()-1;
            idx ++;
        }

        sections = new String[sectionString.size()];
        positionForSections = new Integer[positionList.size()];

        sections = sectionString.toArray(sections);
        positionForSections = positionList.toArray(positionForSections);

        sectionItemCount = new ArrayList<>();
        // Each count is the gap between one section's start and the next. The last section runs up
        // to idx, which by now equals the item count.
        for (int i=0; i<positionList.size(); i++) {
            if (i<positionList.size()-1) {
                sectionItemCount.add(positionList.get(i+1)-positionList.get(i));
            } else {
                sectionItemCount.add(idx- positionList.get(i));
            }
        }
    }

    /**
     * Linear scan over the section starts, run on every bind and on every pinned-header query.
     */
    private boolean isSectionHeaderView(int position) {
        for (Integer pos: positionForSections) {
            if (pos == position) return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // No bounds check is done here, so sectionIndex has to be below the number of sections.
        return positionForSections[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Any position outside the array, including negative positions and any position in an
        // empty list, gives section 0.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }
}
