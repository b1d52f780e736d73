/*
 * Feeds a RecyclerView with memo rows plus, when the user is not premium and a cached ad exists,
 * one native ad inserted at index 1. Each memo row is bound in one of two layouts chosen by
 * listSimply: a compact card with a single photo, or a fuller row with a horizontal photo and
 * audio strip, tags, a folder name, and pin, favorite and reminder icons. Rows are grouped into
 * sections, first a pinned section and then one per date label. setupSections rebuilds these from
 * the items list, and they feed both the in-row headers and the PinnedHeaderListView's floating
 * header. Selection mode tracks chosen rows by adapter position. Most changes reach rows as string
 * payloads, so the three-argument onBindViewHolder touches only the affected views.
 */
package com.peldalor.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.lib.flipview.FlipView;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListMemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, PinnedHeaderListView.PinnedHeaderInterface {

    /**
     * Both memo layouts share type 0 because listSimply applies to the whole adapter at once; only
     * ads get a separate type.
     */
    private static final int LIST_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;

    private Context context;
    private RequestManager glide;
    /**
     * A mixed list of Memo and NativeAd objects. This code only inserts ads at index 1, and
     * getMemoCount, setupSections and the click listener look only at that index for one.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Keyed by adapter position, not by memo id. A key is present only while its row is selected,
     * so size() is the selection count.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    private boolean isSelection;
    /**
     * Section tables rebuilt by setupSections. sections holds the labels, positionForSections the
     * item index where each section starts, sectionForPositions the section index of every item,
     * and sectionItemCount the memos in each section.
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    private ArrayList<Integer> sectionItemCount = new ArrayList<>();

    private RelativeLayout headerView;
    private TextView list_header_date;
    private TextView list_header_total;
    private TextView list_header_count;

    /**
     * A value of 1 shows and groups by the created date in green. Any other value uses the edited
     * date in blue-grey, and 2 also disables sections and headers entirely.
     */
    private int sortBy;
    private int listLines;
    private boolean listSimply;
    private boolean listPin;
    private boolean listBg;
    private boolean listRich;
    private boolean listTags;

    /**
     * Parses the stored "yyyy-MM-dd" day strings in dateFormat and getDayColor.
     */
    private SimpleDateFormat df_diffYMD;


    public ListMemoAdapter(Context context, RequestManager glideRequestManager, ArrayList<Memo> allMemo,
                           int sortBy, int listLines, boolean listSimply, boolean listPin, boolean listBg, boolean listRich, boolean listTags) {
        this.context = context;
        this.glide = glideRequestManager;
        this.sortBy = sortBy;
        this.listLines = listLines;
        this.listSimply = listSimply;
        this.listPin = listPin;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listTags = listTags;

        // Ids come from getItemId, which returns the memo id for memo rows.
        setHasStableIds(true);
        // Items must be filled before setupSections, because the section tables are computed from
        // them.
        insertItems(allMemo);
        setupSections();
        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeAd) {
            return NATIVE_AD_VIEW_TYPE;
        } else {
            return LIST_ITEM_VIEW_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            // listSimply picks the layout for ad rows as well as for memo rows.
            v = LayoutInflater.from(parent.getContext()).inflate(listSimply ? R.layout.list_item_ad_simply : R.layout.list_item_ad, parent, false);
            return new NativeAdHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(listSimply ? R.layout.list_item_simply : R.layout.list_item_memo, parent, false);
            // Each holder subclass looks up only the views its layout has, so the fields for the
            // other layout stay null. That is why the bind code guards them with listSimply.
            return listSimply ? new SimpleHolder(v) : new MemoHolder(v);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == NATIVE_AD_VIEW_TYPE) {
            NativeAdHolder mHolder = (NativeAdHolder) holder;
            populateNativeAdView((NativeAd) items.get(position), mHolder.adView);
        } else {
            MemoViewHolder mHolder = (MemoViewHolder) holder;
            Memo memo = (Memo) items.get(position);

            if (listSimply) {

                // getBgColor() returns a color resource name resolved at runtime, so the stored
                // name must match a color resource in this package.
                if (listBg) {
                    int bgColorRes = context.getResources().getIdentifier(memo.getBgColor(), "color", context.getPackageName());
                    mHolder.bg.setColorFilter(ContextCompat.getColor(context, bgColorRes), PorterDuff.Mode.SRC_IN);
                } else {
                    mHolder.bg.setColorFilter(ContextCompat.getColor(context, R.color.color_00c), PorterDuff.Mode.SRC_IN);
                }

                // The card photo and its count are derived from the images found in the memo's
                // HTML.
                HtmlUtils.setListImageView(memo.getHtml(), glide, mHolder.cardView, mHolder.photo, mHolder.photo_count);

                mHolder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0.5f));

                // When listRich is on, the HTML is rendered as spans; otherwise the plain note is
                // used. An empty result hides the view instead of leaving a blank line.
                if (listRich) {
                    SpannableStringBuilder html = HtmlUtils.getSpanFromHtml(context, memo.getHtml());
                    if (!TextUtils.isEmpty(html)) {
                        mHolder.note.setText(html);
                        mHolder.note.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.note.setVisibility(View.GONE);
                    }
                } else {
                    // Turning spaces into no-break spaces for the Korean UI stops TextView from
                    // breaking lines at those spaces.
                    String note = Utils.language.equals("ko") ? memo.getNote().replace(" ", "\u00A0") : memo.getNote();
                    if (!TextUtils.isEmpty(note)) {
                        mHolder.note.setText(note);
                        mHolder.note.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.note.setVisibility(View.GONE);
                    }
                }
                // The folder is fetched from the database on every bind. Its color string goes
                // through Color.parseColor, which throws on an unrecognised format.
                Folder folder = Utils.db.getMemoFolder(memo.getId());
                mHolder.folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);

                // The date text and its color follow sortBy, through getDateString and
                // getDateColor.
                mHolder.date.setText(DateUtils.format2(getDateString(memo), ".", true, false, true));
                mHolder.date.setTextColor(getDateColor());

            } else {

                if (listBg) {
                    int bgColorRes = context.getResources().getIdentifier(memo.getBgColor(), "color", context.getPackageName());
                    mHolder.bg.setColorFilter(ContextCompat.getColor(context, bgColorRes), PorterDuff.Mode.SRC_IN);
                    // The divider uses the companion resource named after the background plus "x".
                    // For example, background "color_00c" gives divider "color_00cx", the same
                    // pair the default branch uses.
                    int bgColorxRes = context.getResources().getIdentifier(memo.getBgColor() + "x", "color", context.getPackageName());
                    mHolder.divider.setBackgroundResource(bgColorxRes);
                } else {
                    mHolder.bg.setColorFilter(ContextCompat.getColor(context, R.color.color_00c), PorterDuff.Mode.SRC_IN);
                    mHolder.divider.setBackgroundResource(R.color.color_00cx);
                }

                // A recycled row keeps its nested RecyclerView, so the layout manager and adapter
                // are set again on each bind.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                mHolder.recycler.setLayoutManager(layoutManager);
                mHolder.recycler.setHasFixedSize(true);
                mHolder.recycler.setNestedScrollingEnabled(false);

                ArrayList<String> photoList = HtmlUtils.getPhotoPathFromHtml(memo.getHtml());
                ArrayList<String> audioList = HtmlUtils.getAudioPathFromHtml(memo.getHtml());

                String duration = "";
                // Audio appears as one extra "audio" entry after the photos, and ListPhotoAdapter
                // receives the summed duration. Each file is opened to read its length, so two
                // clips of 90,000 and 30,000 ms give 120,000 ms, which formats as 0 hours, 2
                // minutes, 0 seconds.
                if (!audioList.isEmpty()) {
                    photoList.add("audio");
                    long total = 0;
                    for (String s : audioList) {
                        total += getAudioDuration(s);
                    }
                    duration = formatMilliSecond(total);
                }

                // The strip is hidden when the memo has neither photos nor audio.
                if (!photoList.isEmpty()) {
                    ListPhotoAdapter photoAdapter = new ListPhotoAdapter(context, glide, photoList, duration);
                    mHolder.recycler.setAdapter(photoAdapter);
                    mHolder.recycler.setVisibility(View.VISIBLE);
                } else {
                    mHolder.recycler.setVisibility(View.GONE);
                }

                mHolder.note.setMaxLines(listLines);
                mHolder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(0));

                if (listRich) {
                    SpannableStringBuilder html = HtmlUtils.getSpanFromHtml(context, memo.getHtml());
                    if (!TextUtils.isEmpty(html)) {
                        mHolder.note.setText(html);
                        mHolder.note.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.note.setVisibility(View.GONE);
                    }
                } else {
                    String note = Utils.language.equals("ko") ? memo.getNote().replace(" ", "\u00A0") : memo.getNote();
                    if (!TextUtils.isEmpty(note)) {
                        mHolder.note.setText(note);
                        mHolder.note.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.note.setVisibility(View.GONE);
                    }
                }

                // Tags are stored as one string split on "―", with the piece before the first
                // separator skipped. For example, "―work―home" splits into "", "work", "home" and
                // shows "work, home".
                if (listTags & !TextUtils.isEmpty(memo.getTag())) {
                    StringBuilder tagPath = new StringBuilder();
                    ArrayList<String> tagList = new ArrayList<>();
                    String[] aList = memo.getTag().split("―");
                    tagList.addAll(Arrays.asList(aList).subList(1, aList.length));

                    for (int i = 0; i < tagList.size(); i++) {
                        tagPath.append(tagDealText(tagList.get(i)));
                        if (i < tagList.size() - 1) {
                            tagPath.append(", ");
                        }
                    }
                    mHolder.tag_name.setText(tagPath.toString());
                    mHolder.tag_layout.setVisibility(View.VISIBLE);
                } else {
                    mHolder.tag_layout.setVisibility(View.GONE);
                }

                mHolder.pin.setVisibility(memo.getPinned() == 1 ? View.VISIBLE : View.GONE);
                mHolder.favorite.setVisibility(memo.getFavorite() == 1 ? View.VISIBLE : View.GONE);
                // The reminder icon shows only when the reminder time is still in the future, or
                // when isAfterReminder cannot parse it.
                mHolder.reminder.setVisibility(!TextUtils.isEmpty(memo.getReminder()) && isAfterReminder(memo.getReminder()) ? View.VISIBLE : View.GONE);

                Folder folder = Utils.db.getMemoFolder(memo.getId());
                mHolder.folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                mHolder.folder_name.setText(folder.getName());
                mHolder.folder_name.setTextColor(Color.parseColor(folder.getColor()));

                mHolder.date.setText(DateUtils.format2(getDateString(memo), ".", true, false, true));
                mHolder.date.setTextColor(getDateColor());

            }

            // Only the first row of each section shows the in-row header, with its label, its memo
            // count and the overall memo count. With sortBy 2 no headers appear.
            if (sortBy != 2 && isSectionHeaderView(position)) {
                String sectionHeader = getSections()[getSectionForPosition(position)].toString();
                mHolder.list_header_date.setText(sectionHeader);
                mHolder.list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
                mHolder.list_header_total.setText(String.valueOf(getMemoCount()));
                // At position 0 the header is INVISIBLE, not GONE, so the row keeps its height
                // while the pinned header draws that first label.
                mHolder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            } else {
                mHolder.headerView.setVisibility(View.GONE);
            }

            // In selection mode the flip view replaces the status icons in the full layout.
            // flipSilently sets its face from the selection state without animating.
            if (isSelection) {
                mHolder.flipView.setVisibility(View.VISIBLE);
                if (!listSimply) {
                    mHolder.pin.setVisibility(View.GONE);
                    mHolder.favorite.setVisibility(View.GONE);
                    mHolder.reminder.setVisibility(View.GONE);
                }
                if (getSelectedIds().get(position)) {
                    mHolder.flipView.flipSilently(true);
                    mHolder.itemView.setSelected(true);
                } else {
                    mHolder.flipView.flipSilently(false);
                    mHolder.itemView.setSelected(false);
                }
            } else {
                mHolder.flipView.setVisibility(View.GONE);
                mHolder.itemView.setSelected(false);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (getItemViewType(position) == NATIVE_AD_VIEW_TYPE) {
            NativeAdHolder myHolder = (NativeAdHolder) holder;
            // Ad rows ignore payloads and are rebound only on a full (empty-payload) bind.
            if (payloads.isEmpty()) {
                onBindViewHolder(myHolder, position);
            }
        } else {
            MemoViewHolder myHolder = (MemoViewHolder) holder;
            if (payloads.isEmpty()) {
                onBindViewHolder(myHolder, position);
            } else {
                // Each string payload refreshes one aspect of the row. Non-string payloads and
                // unknown strings are ignored.
                for (Object payload : payloads) {
                    if (payload instanceof String) {
                        String type = (String) payload;
                        if (TextUtils.equals(type, "bgColor")) {
                            Memo memo = (Memo) items.get(position);
                            int bgColorId = context.getResources().getIdentifier(memo.getBgColor(), "color", context.getPackageName());
                            myHolder.bg.setColorFilter(ContextCompat.getColor(context, bgColorId), PorterDuff.Mode.SRC_IN);
                            // The divider exists only in the full layout.
                            if (!listSimply) {
                                int bgColorxId = context.getResources().getIdentifier(memo.getBgColor() + "x", "color", context.getPackageName());
                                myHolder.divider.setBackgroundResource(bgColorxId);
                            }
                        } else if (TextUtils.equals(type, "folder")) {
                            Memo memo = (Memo) items.get(position);
                            Folder folder = Utils.db.getMemoFolder(memo.getId());
                            myHolder.folder_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                            if (!listSimply) {
                                myHolder.folder_name.setText(folder.getName());
                                myHolder.folder_name.setTextColor(Color.parseColor(folder.getColor()));
                            }
                        } else if (TextUtils.equals(type, "selection")) {
                            myHolder.flipView.setVisibility(View.VISIBLE);
                            if (!listSimply) {
                                myHolder.pin.setVisibility(View.GONE);
                                myHolder.favorite.setVisibility(View.GONE);
                                myHolder.reminder.setVisibility(View.GONE);
                            }
                            if (getSelectedIds().get(position)) {
                                myHolder.flipView.flipSilently(true);
                                myHolder.itemView.setSelected(true);
                            } else {
                                myHolder.flipView.flipSilently(false);
                                myHolder.itemView.setSelected(false);
                            }
                        } else if (TextUtils.equals(type, "unSelection")) {
                            Memo memo = (Memo) items.get(position);
                            if (!listSimply) {
                                myHolder.pin.setVisibility(memo.getPinned() == 1 ? View.VISIBLE : View.GONE);
                                myHolder.favorite.setVisibility(memo.getFavorite() == 1 ? View.VISIBLE : View.GONE);
                                myHolder.reminder.setVisibility(!TextUtils.isEmpty(memo.getReminder()) && isAfterReminder(memo.getReminder()) ? View.VISIBLE : View.GONE);
                            }
                            myHolder.flipView.setVisibility(View.GONE);
                            myHolder.itemView.setSelected(false);
                        } else if (TextUtils.equals(type, "darkPhoto")) {
                            // The compact row re-applies the filter to its single photo. The full
                            // row forwards the same payload across every item of its nested photo
                            // adapter.
                            if (listSimply) {
                                Utils.lightingColorFilter(myHolder.photo);
                            } else {
                                ListPhotoAdapter photoAdapter = (ListPhotoAdapter) myHolder.recycler.getAdapter();
                                if (photoAdapter != null) {
                                    photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount(), "darkPhoto");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getMemoCount() {
        // An ad is only ever counted at index 1. For example, [memo, ad, memo] gives 2, and a
        // single-item list cannot hold an ad there.
        if (items.size() > 1 && items.get(1) instanceof NativeAd) {
            return items.size() - 1;
        } else {
            return items.size();
        }
    }

    public Memo getItem(int position) {
        Object item = items.get(position);
        if (item instanceof Memo) {
            return (Memo) item;
        } else {
            // Returns null for ad rows, so callers must handle that case.
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof Memo) {
            return ((Memo) item).getId();
        } else {
            // Every ad row reports -1 as its id.
            return -1;
        }
    }

    public void swapData(ArrayList<Memo> allMemo, int sortBy, int listLines, boolean listSimply, boolean listPin, boolean listBg, boolean listRich, boolean listTags) {
        // Replaces the settings and items, then rebuilds the sections and refreshes every row.
        setItems(allMemo, sortBy, listLines, listSimply, listPin, listBg, listRich, listTags);
        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {
        // Sections are rebuilt before notifying, so the binds that follow read up-to-date tables.
        setupSections();
        notifyDataSetChanged();
    }

    /**
     * Changes data without any notify or section rebuild. The caller must follow with
     * notifyDataSectionChanged.
     */
    public void setItems(ArrayList<Memo> allMemo, int sortBy, int listLines, boolean listSimply, boolean listPin, boolean listBg, boolean listRich, boolean listTags) {
        this.sortBy = sortBy;
        this.listLines = listLines;
        this.listSimply = listSimply;
        this.listPin = listPin;
        this.listBg = listBg;
        this.listRich = listRich;
        this.listTags = listTags;
        insertItems(allMemo);
    }

    public List<Object> getItems() {
        // Returns the live list. Edits made through it bypass the section rebuild.
        return items;
    }

    private boolean checkString(String memo) {
        // True when the string is non-null and has something other than leading or trailing
        // whitespace.
        return memo != null && memo.trim().length() != 0;
    }

    public void darkPhotoChanged() {
        // Sends the "darkPhoto" payload to every row; ad rows ignore it.
        notifyItemRangeChanged(0, getItemCount(), "darkPhoto");
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    public void initSelection() {
        // Clears the selection and fully rebinds every row, because no payload is given.
        selectedItemIds = new SparseBooleanArray();
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Leaves selection mode and clears the selection without notifying, so the caller must refresh
     * the rows.
     */
    public void defaultSelection() {
        setSelection(false);
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * Only memo rows can be selected. Deselecting deletes the key, so getSelectedCount stays
     * exact. The row then gets a full rebind.
     */
    public void selectView(int position, boolean value) {
        if (items.get(position) instanceof Memo) {
            if (value) {
                selectedItemIds.put(position, value);
            } else {
                selectedItemIds.delete(position);
            }
            notifyItemChanged(position);
        }
    }

    public void allSelection(boolean value) {
        // Clears the selection, then on true marks every memo position, skipping ad rows.
        selectedItemIds = new SparseBooleanArray();
        if (value) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Memo) {
                    selectedItemIds.put(i, value);
                }
            }
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    public void selectedBgColorChanged() {
        // Without listBg every row uses the fixed default background, so nothing needs rebinding.
        if (listBg) {
            // Keys come back in ascending order from SparseBooleanArray, and each one is notified
            // with a payload that limits the rebind to the background colors.
            for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
                notifyItemChanged(getSelectedIds().keyAt(i), "bgColor");
            }
        }
    }

    public void selectedFolderChanged() {
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            notifyItemChanged(getSelectedIds().keyAt(i), "folder");
        }
    }

    public void selectedPinnedChanged(ArrayList<Memo> allMemo) {
        // Pinned memos form their own section, so a pin change reloads the items and rebuilds all
        // sections.
        insertItems(allMemo);
        notifyDataSectionChanged();
    }

    public void selectedItemRemoved() {
        // Walks the selected positions from highest to lowest, so each removal leaves the lower
        // positions still to be removed unshifted.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int position = getSelectedIds().keyAt(i);
            if (items.get(position) instanceof Memo) {
                items.remove(position);
            }
        }
        // An ad is only shown alongside memos, so it goes when none remain.
        if (items.size() == 1 && items.get(0) instanceof NativeAd) {
            items.clear();
        }
        // If the first memo was removed, the ad slides to index 0. Swapping returns it to index 1,
        // where the rest of the adapter expects it.
        if (items.size() > 1 && items.get(0) instanceof NativeAd) {
            Collections.swap(items, 0, 1);
        }
        notifyDataSectionChanged();
    }

    public void selectedItemChanged() {
        // The flag is set first, so any full rebind triggered with this refresh also draws the
        // selection state.
        isSelection = true;
        notifyItemRangeChanged(0, getItemCount(), "selection");
    }

    public void unSelectedItemChanged() {
        // The "unSelection" payload reads only memo data, so clearing the selection afterwards
        // does not change what it draws.
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        defaultSelection();
    }

    public String dateTimeFormat(String date, String time) {
        // "0" marks a missing date or time and is replaced by a string resource. The two parts are
        // joined with two spaces.
        String day = date.equals("0") ? context.getString(R.string.todo_014) : dateFormat(date);
        StringBuilder sb = new StringBuilder(day);
        sb.append("  ");
        sb.append(time.equals("0") ? context.getString(R.string.todo_013) : time);
        return sb.toString();
    }

    private String dateFormat(String date) {
        SimpleDateFormat f;
        String formatDate;
        // Japanese and Korean use a numeric dotted pattern; every other language uses an English
        // month-name pattern.
        switch (Utils.language) {
            case "ja":
            case "ko":
                f = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;
            case "en":
            default:
                f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            formatDate = f.format(df_diffYMD.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            formatDate = date;
        }
        return formatDate;
    }

    private String getReplaceHtml(String html) {
        // Strips every <img ...> tag, matching case-insensitively. The lazy .*? stops each match
        // at the first ">", so "a<img src=x>b" becomes "ab". Null or empty input gives "".
        if (TextUtils.isEmpty(html)) return "";
        Pattern p = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        return m.replaceAll("");
    }

    private String getDateString(Memo memo) {
        return sortBy == 1 ? memo.getCreated() : memo.getEdited();
    }

    private int getDateColor() {
        // The date color pairs with getDateString: green for created dates, blue-grey otherwise.
        return sortBy == 1 ? ContextCompat.getColor(context, R.color.date_green) : ContextCompat.getColor(context, R.color.blue_grey);
    }

    private int getDayColor(String yyyyMMdd) {
        // Starts from the default text color. A parsable day turns red on Sunday and blue on
        // Saturday.
        int day = R.color.black_01;
        try {
            Date date = df_diffYMD.parse(yyyyMMdd);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int dayNum = cal.get(Calendar.DAY_OF_WEEK);

            switch (dayNum) {
                case Calendar.SUNDAY:
                    day = R.color.red_c;
                    break;
                case Calendar.SATURDAY:
                    day = R.color.blue_c;
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When the "cal_holiday" preference is on, a day found in either holiday list turns red,
        // whatever the weekday.
        if (Utils.prefs.getBoolean("cal_holiday", false)) {

            if (!Utils.koholidaysDate.isEmpty()) {
                for (int i = 0; i < Utils.koholidaysDate.size(); i++) {
                    if (yyyyMMdd.equals(Utils.koholidaysDate.get(i))) {
                        day = R.color.red_c;
                        break;
                    }
                }
            }

            if (!Utils.holidaysDate.isEmpty()) {
                for (int j = 0; j < Utils.holidaysDate.size(); j++) {
                    if (yyyyMMdd.equals(Utils.holidaysDate.get(j))) {
                        day = R.color.red_c;
                        break;
                    }
                }
            }
        }
        return ContextCompat.getColor(context, day);
    }

    private boolean isAfterReminder(String reminder) {
        // Compares the "yyyy-MM-dd HH:mm" reminder against the current time. Any parse failure
        // yields true, so the icon stays visible.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date today = new Date();
            Date date = transFormat.parse(reminder);
            return date.after(today);
        } catch (Exception e) {
            return true;
        }
    }

    private String formatMilliSecond(long milliseconds) {
        // For example, 3,725,000 ms gives 1 hour. The remaining 125,000 ms gives 2 minutes, and
        // the remaining 5,000 ms gives 5 seconds. Each part is formatted by Utils.doubleString.
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        return Utils.doubleString(hours) + ":" +
                Utils.doubleString(minutes) + ":" +
                Utils.doubleString(seconds);
    }

    /**
     * Prepares a MediaPlayer synchronously on the calling thread to read the length. Any exception
     * counts as 0 ms, and the finally block always releases the player.
     */
    private long getAudioDuration(String url) {
        MediaPlayer mp = null;
        long duration;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(context, Uri.parse(url));
            mp.prepare();
            duration = mp.getDuration();
        } catch (Exception e) {
            duration = 0;
        } finally {
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        }
        return duration;
    }

    private String tagDealText(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Text longer than Utils.TAGMAXLENGTH is cut to its first 20 characters plus "...".
            // Null or empty text gives "".
            if (text.length() > Utils.TAGMAXLENGTH) {
                return text.substring(0, 20) + "...";
            } else {
                return text;
            }
        } else {
            return "";
        }
    }

    /**
     * The TextView casts rely on the asset views registered in NativeAdHolder. The advertiser is
     * optional and hidden when absent. setNativeAd is called after the views are filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    public void insertAds() {
        // The ad goes in only for non-premium users with a cached ad and at least one memo.
        // Sections are rebuilt because every later position shifts by one.
        if (!Utils.isPremium() && !Utils.nativeAds.isEmpty() && !items.isEmpty()) {
            items.add(1, Utils.nativeAds.get(0));
            notifyItemInserted(1);
            setupSections();
        }
    }

    /**
     * Does not notify or rebuild sections; each caller does that afterwards.
     */
    private void insertItems(ArrayList<Memo> allMemo) {
        items.clear();
        items.addAll(allMemo);
        if (!Utils.isPremium() && !Utils.nativeAds.isEmpty() && !items.isEmpty()) {
            items.add(1, Utils.nativeAds.get(0));
        }
    }

    /*
     * 개별 아이템 뷰타입
     **/
    @SuppressLint("NonConstantResourceId")
    public class MemoViewHolder extends RecyclerView.ViewHolder {

        ImageView bg;                   // 배경색
        ImageView photo;                // 첨부 사진
        ImageView divider;              // 간격 선
        ImageView pin;                  // 핀 아이콘
        ImageView favorite;             // 즐겨찾기 아이콘
        ImageView reminder;             // 리마인더 아이콘
        TextView photo_count;           // 첨부 사진 Count
        TextView date;                  // 날짜 텍스트
        TextView note;                  // 메모내용 텍스트
        TextView folder_name;           // 폴더 아이템 타이틀
        TextView tag_name;              // 태그 이름
        TextView list_header_date;      // 섹션별 헤더 텍스트
        TextView list_header_total;     // 섹션별 헤더 텍스트
        TextView list_header_count;     // 섹션별 헤더 텍스트
        ImageView folder_icon;          // 폴더 아이템 아이콘
        CardView cardView;              // 카드뷰 레이아웃
        FlipView flipView;              // FlipView 레이아웃
        RecyclerView recycler;          // 사진 리싸이클러뷰
        RelativeLayout headerView;      // 섹션 헤더 레이아웃
        LinearLayout tag_layout;        // 태그 레이아웃

        /**
         * Clicks are routed to the hosting activity, so context must be a PopMemoActivity. The
         * click also passes whether an ad occupies index 1.
         */
        private MemoViewHolder(View v) {
            super(v);
            itemView.setOnClickListener(view ->
                    ((PopMemoActivity) context).MemoListItemClick(getAbsoluteAdapterPosition(), items.size() > 1 && items.get(1) instanceof NativeAd));

            itemView.setOnLongClickListener(v1 -> {
                ((PopMemoActivity) context).MemoListItemLongClick(getAbsoluteAdapterPosition());
                return true;
            });
        }
    }

    /*
     * 광고 핼더
     */
    public class NativeAdHolder extends RecyclerView.ViewHolder {
        private NativeAdView adView;

        private NativeAdHolder(View v) {
            super(v);

            // Registering the asset views with NativeAdView is what lets populateNativeAdView
            // fetch them back and lets the ad SDK know its views.
            adView = v.findViewById(R.id.ad_view);
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        }
    }

    /*
     * ListStyle2(Simple) 핼더
     */
    private class SimpleHolder extends MemoViewHolder {

        /**
         * Binds only the compact layout's views. pin, favorite, reminder, divider, recycler,
         * folder_name and the tag views stay null.
         */
        private SimpleHolder(View v) {
            super(v);
            headerView = v.findViewById(R.id.list_header);
            list_header_date = v.findViewById(R.id.list_header_date);
            list_header_total = v.findViewById(R.id.list_header_total);
            list_header_count = v.findViewById(R.id.list_header_count);
            note = v.findViewById(R.id.list_note);
            date = v.findViewById(R.id.list_date);
            folder_icon = v.findViewById(R.id.list_folder_icon);
            flipView = v.findViewById(R.id.list_flipView);
            bg = v.findViewById(R.id.group_bg);
            cardView = v.findViewById(R.id.list_cardView);
            photo = v.findViewById(R.id.list_photo);
            photo_count = v.findViewById(R.id.list_photo_count);

            Utils.enNote(note);
            Utils.setListCardViewSize(cardView, 100, 75);
            Utils.lightingColorFilter(photo);
        }
    }

    /*
     * ListStyle1(Memo) 핼더
     */
    private class MemoHolder extends MemoViewHolder {

        /**
         * Binds the full layout's views. photo, photo_count and cardView stay null.
         */
        private MemoHolder(View v) {
            super(v);
            headerView = v.findViewById(R.id.list_header);
            list_header_date = v.findViewById(R.id.list_header_date);
            list_header_total = v.findViewById(R.id.list_header_total);
            list_header_count = v.findViewById(R.id.list_header_count);
            note = v.findViewById(R.id.list_note);
            date = v.findViewById(R.id.list_date);
            folder_icon = v.findViewById(R.id.list_folder_icon);
            flipView = v.findViewById(R.id.list_flipView);
            bg = v.findViewById(R.id.group_bg);
            recycler = v.findViewById(R.id.list_photo_recycler);
            pin = v.findViewById(R.id.list_pin);
            favorite = v.findViewById(R.id.list_favorite);
            reminder = v.findViewById(R.id.list_reminder);
            folder_name = v.findViewById(R.id.list_folder_name);
            tag_layout = v.findViewById(R.id.list_tag);
            tag_name = v.findViewById(R.id.tag_name);
            divider = v.findViewById(R.id.list_divider);

            Utils.enNote(note);
        }
    }


    /*
     * PinnedHeaderListView 설정
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // 2: 다음 섹션 헤더가 밀어올림, 0: 기본 상태
        return isSectionHeaderView(position + 1) ? 2 : 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getPinnedHeaderView(int position) {
        // With sortBy 2 there are no sections, so no pinned header is offered.
        if (sortBy == 2) return null;

        // The header is inflated once from the full memo layout with no parent, and only its
        // header part is kept and reused for every later call.
        if (headerView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_memo, null);
            headerView = view.findViewById(R.id.list_header);
            list_header_date = view.findViewById(R.id.list_header_date);
            list_header_total = view.findViewById(R.id.list_header_total);
            list_header_count = view.findViewById(R.id.list_header_count);
        }

        // With no items the header keeps whatever text it last showed.
        if (!items.isEmpty()) {
            String sectionHeader = getSections()[getSectionForPosition(position)].toString();
            list_header_date.setText(sectionHeader);
            list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
            list_header_total.setText(String.valueOf(getMemoCount()));
        }
        return headerView;
    }

    private void setupSections() {
        // Walks the items once, giving each memo a section label and recording where each new
        // label starts. For example, [month A, ad, month A, month B] gives starts [0, 3], counts
        // [3, 1], and then [2, 1] after the ad is subtracted.
        if (sortBy == 2) return;

        List<String> sectionList = new ArrayList<>();
        List<Integer> positionList = new ArrayList<>();
        sectionForPositions = new int[items.size()];
        String prevSection = null;
        String newSection;
        String section;
        String[] dateSplit;
        int count = 0;

        for (Object obj : items) {
            if (!(obj instanceof NativeAd)) {
                Memo memo = (Memo) obj;
                // The pinned label is recorded as a section start only when the pinned memo is the
                // first item.
                if (listPin && memo.getPinned() == 1) {
                    newSection = context.getString(R.string.memo_127);
                    if (prevSection == null) {
                        sectionList.add(newSection);
                        positionList.add(count);
                        section = newSection;
                    } else {
                        section = newSection;
                    }
                } else {
                    // The label comes from the first two dash-separated parts of the chosen date,
                    // so that date must contain at least one "-".
                    dateSplit = getDateString(memo).split("-");
                    newSection = DateUtils.format(dateSplit[0], dateSplit[1]);
                    if (prevSection == null || !prevSection.equals(newSection)) {
                        sectionList.add(newSection);
                        positionList.add(count);
                    }
                    section = newSection;
                }
                // Ad entries are skipped here and keep the array's default of 0.
                sectionForPositions[count] = sectionList.size() - 1;
            } else {
                // An ad inherits the previous label, so the memo after it does not open a new
                // section.
                section = prevSection;
            }
            prevSection = section;
            count++;
        }

        sections = new String[sectionList.size()];
        positionForSections = new Integer[positionList.size()];

        sections = sectionList.toArray(sections);
        positionForSections = positionList.toArray(positionForSections);

        sectionItemCount = new ArrayList<>();
        // Each count is the distance to the next section start, and the last one runs to the end.
        // Both include any ad in between.
        for (int i = 0; i < positionList.size(); i++) {
            if (i < positionList.size() - 1) {
                sectionItemCount.add(positionList.get(i + 1) - positionList.get(i));
            } else {
                sectionItemCount.add(count - positionList.get(i));
            }
        }

        // The ad sits at index 1, inside the first section, so that section's count drops by one.
        if (items.size() > 1 && items.get(1) instanceof NativeAd) {
            sectionItemCount.set(0, sectionItemCount.get(0) - 1);
        }
    }

    private boolean isSectionHeaderView(int position) {
        // A linear scan over the section start positions.
        for (int pos : positionForSections) {
            if (pos == position) return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // No bounds check; an invalid section index throws.
        return positionForSections[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Falls back to section 0 when the table is null or the position is out of range.
        try {
            return sectionForPositions[position];
        } catch (Exception e) {
            return 0;
        }
    }
}
