/*
 * Binds memo rows into cards grouped under section headers: a pinned section when the list starts
 * with a pinned memo, then one section per edited year-month label. setupSections turns the item
 * list into parallel arrays (section labels, the first position of each section, the section of
 * each position) plus per-section counts. These arrays drive the in-row headers, the floating
 * pinned header and the SectionIndexer lookups. Selection is a SparseBooleanArray keyed by adapter
 * position. Bulk changes notify rows with string payloads that the three-argument bind uses to
 * refresh only part of a row. Any change to items must be followed by setupSections before rows
 * are bound again, which swapData does.
 */
package com.peldalor.secret;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.group.PinnedHeaderGroupView;
import com.peldalor.lib.flipview.FlipView;
import com.peldalor.lib.textspan.TextDecorator;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.PathUtils;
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
 * Row clicks cast context to GroupSecretActivity, so the adapter must be built with that activity
 * as its context.
 */
@SuppressWarnings("ConstantConditions")
public class GroupSecretAdapter extends RecyclerView.Adapter<GroupSecretAdapter.GroupHolder> implements
        SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface {

    private Context context;
    private RequestManager glide;
    /**
     * Bound by reference: selectedItemRemoved removes entries from this same list, so the caller's
     * list shrinks too.
     */
    private ArrayList<Memo> items;
    /**
     * Search text handed to TextDecorator when the note is drawn; null until setInput is called.
     */
    private String inputStr;
    /**
     * Parses stored dates in year-month-day form for dateFormat; made once because every call uses
     * the same pattern.
     */
    private SimpleDateFormat df_diffYMD;
    private boolean isSelection;

    /* HeadView Group */
    private TextView group_header_date, group_header_count, group_header_total;
    /**
     * Header views of the single floating pinned header built in getPinnedHeaderView; separate
     * from the header views inside each GroupHolder.
     */
    private RelativeLayout headerView;

    /* Selection Init */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    private String [] sections = null;
    private Integer [] positionForSections = null;
    private int [] sectionForPositions = null;
    /**
     * Number of items in each section, index-aligned with sections; rebuilt by setupSections.
     */
    private ArrayList <Integer> sectionItemCount = new ArrayList<> ();

    public GroupSecretAdapter (Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        setHasStableIds(true);
        // Sections are built before any bind, because onBindViewHolder reads the section arrays
        // for every row.
        setupSections();

        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public class GroupHolder extends RecyclerView.ViewHolder {

        RelativeLayout headerView;
        TextView group_header_date, group_header_total, group_header_count;
        ImageView bg;
        FlipView flipView;

        RelativeLayout photo_layout;
        ImageView photo;
        TextView photo_count;

        TextView note;

        LinearLayout tag_layout;
        TextView tag_name;

        TextView date;

        ImageView folder_icon;
        TextView folder_name;
        ImageView divider;

        private GroupHolder (View v) {
            super (v);

            headerView = v.findViewById (R.id.group_header);
            group_header_date = v.findViewById (R.id.group_header_date);
            group_header_total = v.findViewById (R.id.group_header_total);
            group_header_count = v.findViewById (R.id.group_header_count);

            bg = v.findViewById (R.id.group_bg);
            flipView = v.findViewById (R.id.group_flipView);

            photo_layout = v.findViewById (R.id.group_photo_layout);
            photo = v.findViewById (R.id.group_photo);
            photo_count = v.findViewById (R.id.group_photo_count);

            note = v.findViewById (R.id.group_note);

            tag_layout = v.findViewById (R.id.group_tag);
            tag_name = v.findViewById (R.id.tag_name);

            date = v.findViewById (R.id.group_date);

            folder_icon = v.findViewById (R.id.group_folder_icon);
            folder_name = v.findViewById (R.id.group_folder_name);
            divider = v.findViewById (R.id.group_divider);

            Utils.enNote (note);
            Utils.lightingColorFilter (photo);

            // The whole item list and the row's current absolute position go to the activity, so
            // the position stays correct after rows above are removed.
            itemView.setOnClickListener (v1 -> ((GroupSecretActivity) context).GroupSecretItemClick (items, getAbsoluteAdapterPosition()));

            itemView.setOnLongClickListener (v12 -> {
                ((GroupSecretActivity) context).GroupSecretItemLongClick (getAbsoluteAdapterPosition());
                // Returning true consumes the long press, so a click is not also delivered.
                return true;
            });
        }
    }

    @Override
    public GroupHolder onCreateViewHolder (ViewGroup parent, int viewType) {

        return new GroupHolder (LayoutInflater.from (parent.getContext()).inflate (R.layout.group_secret_item, parent, false));
    }

    @Override
    public void onBindViewHolder (GroupHolder holder, int position) {

        Memo item = items.get (position);

        /* BgColor */
        int bgResource = context.getResources().getIdentifier (item.getBgColor(), "color", context.getPackageName());
        // The memo's background colour is stored as a colour resource name and resolved at bind
        // time; the divider uses the same name with "x" appended.
        holder.bg.setColorFilter (ContextCompat.getColor(context, bgResource), PorterDuff.Mode.SRC_IN);

        /* BgColor divider */
        int bgDividerResource = context.getResources().getIdentifier (item.getBgColor() + "x", "color", context.getPackageName());
        holder.divider.setBackgroundResource(bgDividerResource);

        /* Photo */
        ArrayList<String> names = HtmlUtils.getPhotoNameFromHtml (item.getHtml());
        // Only the first photo named in the HTML is shown, while the counter shows how many photos
        // were found.
        if (!names.isEmpty()) {
            String photoName = names.get (0);
            String photoPath = PathUtils.DIRECTORY_PHOTO + photoName;

            Utils.emptyImageView (holder.photo);
            if (PathUtils.fileExists (photoPath)) {
                Utils.setImageGlide (glide, holder.photo, photoPath);
            } else {
                // A photo missing on disk is downloaded from Google Drive by name. It is shown
                // only when the download reports success, the activity is still valid and the
                // row still shows the same memo.
                new GoogleDriveUtils.GDriveDownload (context, photoName) {
                    @Override
                    protected void onPostExecute (Boolean result) {
                        // holder.getItemId can be compared with the memo id because stable ids are
                        // on and getItemId returns the memo id.
                        if (result && Utils.isValidActivity (con) && holder.getItemId() == item.getId()) {
                            Utils.setImageGlide (GroupSecretAdapter.this.glide, holder.photo, photoPath);
                        }
                    }
                }.execute();
            }

            holder.photo_count.setText (String.valueOf (names.size()));
            holder.photo_layout.setVisibility (View.VISIBLE);
        }
        else {
            holder.photo_layout.setVisibility (View.GONE);
        }

        /* Note */
        SpannableStringBuilder note = HtmlUtils.getSpanFromHtml (context, item.getHtml());
        // INVISIBLE rather than GONE keeps the note's space in the layout, so rows without text
        // keep their height.
        if (!TextUtils.isEmpty (note)) {
            setDecoText (holder.note, note);
            holder.note.setVisibility (View.VISIBLE);
        }
        else {
            holder.note.setVisibility (View.INVISIBLE);
        }

        /* Folder */
        Folder folder = Utils.db.getMemoFolder (item.getId());
        int folderColor = Color.parseColor (folder.getColor());
        holder.folder_icon.setColorFilter (folderColor, PorterDuff.Mode.SRC_IN);
        holder.folder_name.setText (folder.getName());
        holder.folder_name.setTextColor (folderColor);

        /* Date */
        String edited = item.getEdited();
        holder.date.setText (DateUtils.format2 (edited, ".", true, false, true));

        /* Tag List */
        if (!TextUtils.isEmpty (item.getTag())) {
            StringBuilder builder = new StringBuilder();
            String[] split = item.getTag().split ("\u2015");
            ArrayList <String> tag_array_list = new ArrayList<> (Arrays.asList (split).subList (1, split.length));

            for (int i = 0; i < tag_array_list.size(); i++) {
                builder.append (tagDealText (tag_array_list.get (i)));

                if (i < tag_array_list.size() - 1) {
                    builder.append (", ");
                }
            }

            holder.tag_name.setText (builder.toString());
            holder.tag_layout.setVisibility (View.VISIBLE);
        }
        else {
            holder.tag_layout.setVisibility (View.GONE);
        }

        /* Item Header */
        if (isSectionHeaderView (position)) {
            // The section index maps to the label in sections and to the count in
            // sectionItemCount; both are filled by setupSections in the same order.
            String date_text = (String) getSections()[getSectionForPosition (position)];
            holder.group_header_date.setText (date_text);
            holder.group_header_count.setText (String.valueOf (sectionItemCount.get (getSectionForPosition (position))));
            holder.group_header_total.setText (String.valueOf (Utils.db.getAllMemoSecretCount()));

            // The first row keeps its header space but hides it.
            holder.headerView.setVisibility (position > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            holder.headerView.setVisibility (View.GONE);
        }

        /* Selection */
        if (isSelection) {
            holder.flipView.setVisibility (View.VISIBLE);

            // SparseBooleanArray.get returns false for positions never put, so unselected rows
            // need no entry.
            if (getSelectedIds().get (position)) {
                holder.flipView.flipSilently (true);
                holder.itemView.setSelected (true);
            }
            else {
                holder.flipView.flipSilently (false);
                holder.itemView.setSelected (false);
            }
        }
        else {
            holder.flipView.setVisibility (View.GONE);
            holder.itemView.setSelected (false);
        }
    }

    @Override
    public void onBindViewHolder (GroupHolder holder, int position, List<Object> payloads) {

        // An empty payload list means a full rebind. Otherwise each String payload refreshes only
        // its part of the row, and payloads of any other type are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder (holder, position);
        }
        else {
            for (Object obj : payloads) {
                if (obj instanceof String) {
                    String msg = (String) obj;

                    if (TextUtils.equals (msg, "bgColor")) {

                        // Reads the colour from the memo in items, so the memo object must already
                        // hold the new colour when the payload is sent.
                        Memo item = items.get (position);

                        /* BgColor */
                        int bgResource = context.getResources().getIdentifier (item.getBgColor(), "color", context.getPackageName());
                        holder.bg.setColorFilter (ContextCompat.getColor (context, bgResource), PorterDuff.Mode.SRC_IN);

                        /* BgColor divider */
                        int bgDividerResource = context.getResources().getIdentifier (item.getBgColor() + "x", "color", context.getPackageName());
                        holder.divider.setBackgroundResource (bgDividerResource);
                    }
                    else if (TextUtils.equals (msg, "folder")) {

                        Memo item = items.get (position);

                        /* Folder */
                        Folder folder = Utils.db.getMemoFolder (item.getId());
                        holder.folder_icon.setColorFilter (Color.parseColor (folder.getColor()), PorterDuff.Mode.SRC_IN);
                        holder.folder_name.setText (folder.getName());
                        holder.folder_name.setTextColor (Color.parseColor (folder.getColor()));
                    }
                    else if (TextUtils.equals (msg, "removed")) {
                        /* Item Header */
                        if (isSectionHeaderView (position)) {
                            String date_text = (String) getSections()[getSectionForPosition (position)];
                            holder.group_header_date.setText (date_text);
                            holder.group_header_count.setText (String.valueOf (sectionItemCount.get (getSectionForPosition (position))));
                            holder.group_header_total.setText (String.valueOf (Utils.db.getAllMemoSecretCount()));

                            holder.headerView.setVisibility (position > 0 ? View.VISIBLE : View.INVISIBLE);
                        }
                        else {
                            holder.headerView.setVisibility (View.GONE);
                        }
                    }
                    else if (TextUtils.equals (msg, "selection")) {

                        /* Selection */
                        holder.flipView.setVisibility (View.VISIBLE);

                        if (getSelectedIds().get (position)) {
                            holder.flipView.flipSilently (true);
                            holder.itemView.setSelected (true);
                        }
                        else {
                            holder.flipView.flipSilently (false);
                            holder.itemView.setSelected (false);
                        }
                    }
                    else if (TextUtils.equals (msg, "unSelection")) {

                        /* Selection */
                        holder.flipView.setVisibility (View.GONE);
                        holder.itemView.setSelected (false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public Memo getItem (int position) {
        return items.get (position);
    }

    @Override
    public long getItemId (int position) {

        // The memo id serves as the stable id, so two memos in the list must not share an id.
        return getItem (position).getId();
    }

    public void swapData (ArrayList<Memo> items) {

        // The new list is set before sections are rebuilt, because setupSections reads items.
        setItems (items);
        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {

        // Sections are rebuilt before notifying, so rows bound after the notify see arrays that
        // match the current items.
        setupSections();
        notifyDataSetChanged();
    }

    public void setItems (ArrayList<Memo> items) {

        this.items = items;
    }

    public List<Memo> getItems(){
        return items;
    }

    public void setSelection (boolean isSelection) {

        this.isSelection = isSelection;
    }

    public boolean isSelection() {

        return isSelection;
    }

    public void initSelection() {

        // Clears every selection but leaves the mode on, then rebinds all rows without a payload.
        this.selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged (0, getItemCount());
    }

    public void defaultSelection() {

        // Turns the mode off and clears selections without notifying; callers must refresh the
        // rows themselves, as unSelectionItemChanged does.
        isSelection = false;
        this.selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection (int position) {

        // A position with no entry reads as false, so the first toggle selects it.
        selectView (position, !selectedItemIds.get (position));
    }

    public void selectView (int position, boolean value) {

        // Only true values are stored, so selectedItemIds.size() equals the number of selected
        // rows, which getSelectedCount relies on.
        if (value) {
            selectedItemIds.put (position, value);
        }
        else {
            selectedItemIds.delete (position);
        }

        notifyItemChanged (position);
    }

    public void allSelection (boolean value) {

        // A fresh array is used, so selecting all with false clears everything. With true, every
        // position from 0 to items.size() - 1 is marked.
        selectedItemIds = new SparseBooleanArray();
        if (value) {
            for (int i = 0; i < items.size(); i++) {
                selectedItemIds.put (i, value);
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

    public void selectedItemRemoved() {

        // Keys of a SparseBooleanArray are kept in ascending order, so walking from the last index
        // removes the highest position first. Lower positions still to be removed do not shift:
        // with {1, 3} selected, position 3 goes, then position 1.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {

            int position = getSelectedIds().keyAt (i);
            items.remove (position);
            notifyItemRemoved (position);

            // Sections are rebuilt after each single removal, before the "removed" payload, so
            // header texts and counts match the shortened list.
            setupSections();
            notifyItemRangeChanged (0, getItemCount(), "removed");
        }
    }

    public void selectedBgColorChanged() {

        // Sends the "bgColor" payload to each selected position; the memo objects must already
        // hold the new colour.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {

            int position = getSelectedIds().keyAt (i);

            notifyItemChanged (position, "bgColor");
        }
    }

    public void selectedFolderChanged() {

        // Sends the "folder" payload to each selected position; the folder change must already be
        // stored in the database.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {

            int position = getSelectedIds().keyAt (i);

            notifyItemChanged (position, "folder");
        }
    }

    public void selectedItemChanged() {

        // Turns selection mode on and shows the flip view on every row through the "selection"
        // payload, keeping the current selections.
        isSelection = true;
        notifyItemRangeChanged (0, getItemCount(), "selection");
    }

    public void unSelectionItemChanged() {

        // The payload hides the flip view on all rows; defaultSelection then clears the selection
        // state.
        notifyItemRangeChanged (0, getItemCount(), "unSelection");
        defaultSelection();
    }

    private void setDecoText (TextView tv, String string) {

        // Applies a search-text span with the accent colour and a 1.3 scale factor for the current
        // inputStr.
        TextDecorator
                .decorate (tv, string)
                .setSearchTextSpan (R.color.colorAccent, inputStr, 1.3f)
                .build();
    }

    private void setDecoText (TextView tv, SpannableStringBuilder ssb) {

        // The builder is wrapped as a SpannableString so existing spans from the HTML are kept;
        // the scale factor here is 1.35.
        TextDecorator
                .decorate (tv, SpannableString.valueOf (ssb))
                .setSearchTextSpan (R.color.colorAccent, inputStr, 1.35f)
                .build();
    }

    public void setInput (String string) {

        inputStr = string;
    }

    public String getInput() {

        return inputStr;
    }

    public String dateTimeFormat (String date, String time) {

        String date_format;

        // The string "0" in either argument stands for no date or no time, each replaced by its
        // own resource string. The parts are joined by two spaces, giving "<date>  <time>".
        if (date.equals ("0")) {
            date_format = context.getString (R.string.todo_014);
        }
        else {
            date_format = dateFormat (date);
        }

        StringBuilder builder = new StringBuilder (date_format);
        builder.append ("  ");

        if (time.equals ("0")) {
            builder.append (context.getString (R.string.todo_013));
        }
        else {
            builder.append (time);
        }

        return builder.toString();
    }

    private String dateFormat (String calDate) {

        SimpleDateFormat df_new = null;

        // Japanese and Korean use a numeric year.month.day pattern; every other language uses a US
        // month-name pattern.
        switch (Utils.language) {

            case "ja":
            case "ko":
                df_new = new SimpleDateFormat ("yyyy.MM.dd", Locale.KOREA);
                break;

            default:
                df_new = new SimpleDateFormat ("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            Date dateTime = (df_diffYMD.parse (calDate));
            calDate = df_new.format (dateTime);

            return calDate;

        } catch (ParseException e) {
            e.printStackTrace();
            // An input that does not parse as year-month-day is returned unchanged, so the caller
            // still gets displayable text.
            return calDate;
        }
    }

    private String getReplaceHtml (String html) {

        if (TextUtils.isEmpty (html)) {
            return "";
        }

        // The non-greedy pattern removes each img tag up to its own closing bracket, in any letter
        // case, and leaves the rest of the HTML as it is.
        Pattern pattern = Pattern.compile ("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher (html);
        return matcher.replaceAll ("");
    }

    private boolean isAfterReminder (String date) {

        SimpleDateFormat df_YMDHM = new SimpleDateFormat ("yyyy-MM-dd HH:mm", Locale.US);

        try {
            // The date must be in "yyyy-MM-dd HH:mm" form and is compared with the current time.
            Date setDate = df_YMDHM.parse (date);
            Date today = Calendar.getInstance().getTime();

            return setDate.after (today);
        } catch (Exception e) {
            // A value that cannot be parsed counts as still in the future.
            return true;
        }
    }

    private String tagDealText (String tag) {

        if (!TextUtils.isEmpty (tag)) {
            // A tag longer than Utils.TAGMAXLENGTH is cut to its first 20 characters plus "...". A
            // null or empty tag becomes "".
            if (tag.length() > Utils.TAGMAXLENGTH) {
                tag = tag.substring(0, 20) + "...";
            }
        }
        else {
            tag = "";
        }
        return tag;
    }

    /* HeadView Process */
    @Override
    public int getPinnedHeaderState (int position) {

        /* 2: pushed up by the next section header, 0: visible */
        if (isSectionHeaderView (position + 1)) {
            // Checks the row after the one at the top: if that row starts a section, the pinned
            // header reports state 2.
            return 2;
        }
        else {
            return 0;
        }
    }

    @Override
    public View getPinnedHeaderView (int position) {

        // The header is inflated once with no parent, and only its header views are kept. The same
        // view then serves every position, with only its texts changing.
        if (headerView == null) {

            View view = LayoutInflater.from (context).inflate (R.layout.group_secret_item, null);

            headerView = view.findViewById (R.id.group_header);
            group_header_date = view.findViewById (R.id.group_header_date);
            group_header_total = view.findViewById (R.id.group_header_total);
            group_header_count = view.findViewById (R.id.group_header_count);
        }

        // With an empty list there is no section to show, so the texts from the last update stay.
        if (!items.isEmpty()) {
            String date_text = (String) getSections()[getSectionForPosition (position)];
            group_header_date.setText (date_text);
            group_header_count.setText (String.valueOf (sectionItemCount.get (getSectionForPosition (position))));
            group_header_total.setText (String.valueOf (Utils.db.getAllMemoSecretCount()));
        }
        return headerView;
    }

    /* Group Process */
    private void setupSections () {

        List<String> sectionsList = new ArrayList<>();
        List<Integer> positionForSectionsList = new ArrayList<>();

        // One slot per item; each slot holds the index of the section that item belongs to.
        sectionForPositions = new int [items.size()];

        String pre_section = null;
        int index = 0;

        for (Memo item : items) {

            String section_text;

            if (item.getPinned() == 1) {
                section_text = context.getString (R.string.memo_127);

                // A pinned memo opens the pinned section only when it is the first item; a pinned
                // memo after dated items joins the current section.
                if (pre_section == null) {
                    sectionsList.add (section_text);
                    positionForSectionsList.add (index);
                }
            }
            else {
                // Uses the first two dash-separated parts of the edited value to build the section
                // label. Consecutive memos with the same label share a section, so the list must
                // be ordered with equal labels next to each other.
                String [] split = item.getEdited().split ("-");
                section_text = DateUtils.format (split [0], split [1]);

                if (pre_section == null || !pre_section.equals (section_text)) {
                    sectionsList.add (section_text);
                    positionForSectionsList.add (index);
                    pre_section = section_text;
                }
            }

            // The item belongs to the most recently opened section. For example, with two pinned
            // memos, two in month A and one in month B, sectionForPositions becomes [0,0,1,1,2]
            // and positionForSections becomes [0,2,4].
            sectionForPositions[index] = sectionsList.size() - 1;

            // Storing the pinned label here makes the first dated item after pinned ones open a
            // new section, because its month label differs.
            pre_section = section_text;
            index++;
        }

        sections = new String [sectionsList.size()];
        positionForSections = new Integer [positionForSectionsList.size()];

        sections = sectionsList.toArray (sections);
        positionForSections = positionForSectionsList.toArray (positionForSections);

        /* Section Item Count */
        sectionItemCount = new ArrayList<>();

        for (int i = 0; i < positionForSectionsList.size(); i++) {

            if (i < positionForSectionsList.size() - 1) {
                // Each count is the gap between consecutive section starts, and the last count
                // runs to the end of the list. For starts [0,2,4] over five items the counts are
                // [2,2,1].
                sectionItemCount.add (positionForSectionsList.get (i + 1) - positionForSectionsList.get (i));
            }
            else {
                sectionItemCount.add (index - positionForSectionsList.get (i));
            }
        }
    }

    private boolean isSectionHeaderView (int position) {

        // Linear scan over the section starts. The Integer is unboxed for the comparison, so
        // values are compared, not references.
        for (Integer pos : positionForSections) {

            if (pos == position) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object[] getSections() {

        return sections;
    }

    @Override
    public int getPositionForSection (int section) {

        // Returns the first adapter position of the given section, as SectionIndexer expects.
        return positionForSections [section];
    }

    @Override
    public int getSectionForPosition (int position) {
        try {
            return sectionForPositions [position];
        }
        catch (Exception e) {
            // A position outside the list, such as RecyclerView.NO_POSITION (-1), falls back to
            // the first section.
            return 0;
        }
    }
}
