/*
 * Shows a list of memos as cards grouped into sections, each with a header giving the section
 * label and its item count, and tracks which rows are selected. setupSections turns the current
 * items into three parallel lookups: section labels, the first position of each section, and the
 * section of each position. It also stores per-section counts, and both onBindViewHolder and the
 * pinned-header methods read these. Selection is kept by adapter position, not memo id. Whenever
 * items change, setupSections must run again before the next bind, or the lookups fall out of step
 * with the list.
 */
package com.peldalor.group;

import android.content.Context;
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupFolderAdapter extends RecyclerView.Adapter<GroupFolderAdapter.GroupHolder>
                                implements SectionIndexer, PinnedHeaderGroupView.PinnedHeaderInterface {
    private Context context;
    private RequestManager glide;
    private ArrayList<Memo> items;
    /**
     * Keys are adapter positions, and only selected positions are stored, so the map's size is the
     * selected count.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
    /**
     * Parses the yyyy-MM-dd input of dateFormat.
     */
    private SimpleDateFormat df_diffYMD;
    private boolean isSelection;
    /**
     * Inflated once by getPinnedHeaderView and reused for every pinned-header request, along with
     * the two text views below.
     */
    private RelativeLayout headerView;
    private TextView list_header_date, list_header_count;

    //섹션
    private Folder folder;
    /**
     * Example: items [pinned, pinned, month A, month A, month B] give sections [pinned label, A,
     * B], positionForSections [0, 2, 4], sectionForPositions [0, 0, 1, 1, 2] and sectionItemCount
     * [2, 2, 1].
     */
    private String[] sections = null;
    private Integer[] positionForSections = null;
    private int[] sectionForPositions = null;
    private ArrayList<Integer> sectionItemCount = new ArrayList<>();

    public GroupFolderAdapter(Context context, RequestManager glide, ArrayList<Memo> items, Folder folder) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.folder = folder;

        // Row ids come from memo ids in getItemId, so every memo in the list needs a distinct id.
        setHasStableIds(true);
        // Builds the section lookups before the first bind; it uses context, which is assigned
        // above.
        setupSections();

        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
        RelativeLayout headerView;
        TextView group_header_date, group_header_count;
        CardView cardView;
        ImageView photo;
        TextView photo_count, note, date;

        private GroupHolder(@NonNull View v) {
            super(v);
            headerView = v.findViewById(R.id.group_header);
            group_header_date = v.findViewById(R.id.group_header_date);
            group_header_count = v.findViewById(R.id.group_header_count);
            cardView = v.findViewById(R.id.group_cardView);
            photo = v.findViewById(R.id.group_photo);
            photo_count = v.findViewById(R.id.group_photo_count);
            note = v.findViewById(R.id.group_note);
            date = v.findViewById(R.id.group_date);

            Utils.enNote(note);

            Utils.setListCardViewSize(cardView, 108, 81);
            Utils.lightingColorFilter(photo);

            //Click
            itemView.setOnClickListener(v1 -> {
                ((GroupFolderActivity) context).GroupFolderItemClick(items, getAbsoluteAdapterPosition());
            });

            //LongClick
            itemView.setOnLongClickListener(v1 -> {
                ((GroupFolderActivity) context).GroupFolderItemLongClick(getAbsoluteAdapterPosition());
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            });
        }
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupHolder holder, final int position) {
        Memo item = items.get(position);
        HtmlUtils.setListImageView(item.getHtml(), glide, holder.cardView, holder.photo, holder.photo_count);

        //메모
        SpannableStringBuilder spanableText = HtmlUtils.getSpanFromHtml(context, item.getHtml());
        if (!TextUtils.isEmpty(spanableText)) {
            holder.note.setText(spanableText);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the note's space, so rows without text keep the
            // same layout.
            holder.note.setVisibility(View.INVISIBLE);
        }

        //날짜
        String date = DateUtils.format2(item.getEdited(), ".", true, false, true);
        holder.date.setText(date);

        //그룹헤더
        if(isSectionHeaderView(position)){
            int getSectionForPosition = getSectionForPosition(position);
            String getSections = getSections()[getSectionForPosition].toString();
            holder.group_header_date.setText(getSections);
            holder.group_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
            holder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            // GONE removes the header's space from rows that continue a section.
            holder.headerView.setVisibility(View.GONE);
        }

        //선택 표시
        if(isSelection && getSelectedIds().get(position)){
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    /**
     * A "removed" payload redraws only the header part of the row, and "unSelection" only clears
     * its selected state. Payloads that are not strings are ignored, and an empty payload list
     * triggers a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position, @NonNull List<Object> payloads) {
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position);
        } else {
            for(Object obj : payloads){
                if(obj instanceof String){
                    String str = (String) obj;
                    if(TextUtils.equals(str, "removed")){
                        if(isSectionHeaderView(position)){
                            // 재배열된 그룹헤더 UI
                            int getSectionForPosition = getSectionForPosition(position);
                            String getSections = getSections()[getSectionForPosition].toString();
                            holder.group_header_date.setText(getSections);
                            holder.group_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
                            holder.headerView.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            holder.headerView.setVisibility(View.GONE);
                        }
                    } else if (TextUtils.equals(str, "unSelection")) {
                        holder.itemView.setSelected(false);
                    }
                }
            }
        }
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
        return getItem(position).getId();
    }

    /**
     * Swaps in the new list, rebuilds the sections and redraws everything. setItems alone leaves
     * the section lookups describing the old list.
     */
    public void swapData(ArrayList<Memo> memos) {
        setItems(memos);
        notifyDataSectionChanged();
    }

    public void notifyDataSectionChanged() {
        setupSections();
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Memo> items) {
        this.items = items;
    }

    public List<Memo> getItems() {
        return items;
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean isSelection() {
        return isSelection;
    }

    /**
     * Also used by unSelectionItemChanged, after the unselect payloads are posted, to leave
     * selection mode with an empty map.
     */
    private void initSelection(){
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedItemIds.get(position));
    }

    /**
     * An unselected position is deleted rather than stored as false, so getSelectedCount counts
     * only selected rows.
     */
    public void selectView(int position, boolean value){
        if(value){
            selectedItemIds.put(position, value);
        } else {
            selectedItemIds.delete(position);
        }
        notifyItemChanged(position);
    }

    /**
     * Selecting all fills positions 0 to size-1, while clearing simply replaces the map; either
     * way every row is redrawn.
     */
    public void allSelection(boolean value){
        selectedItemIds = new SparseBooleanArray();
        if(value){
            for(int i = 0; i < items.size(); i++){
                selectedItemIds.put(i, value);
            }
        }
        notifyDataSetChanged();
    }


    public int getSelectedCount(){
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so walking from the last index removes
     * the highest positions first, and the lower positions still to be removed do not shift.
     * Example: with {1, 3} selected among 5 items, position 3 is removed, then 1. The keys stay in
     * the map until initSelection runs.
     */
    public void selectedItemRemoved() {
        for (int pos = getSelectedIds().size() - 1; pos >= 0; pos--) {
            int position = getSelectedIds().keyAt(pos);
            items.remove(position);
            notifyItemRemoved(position);
            // The sections are rebuilt after every single removal, so the header lookups below
            // already match the shortened list.
            setupSections();
            // The row that slid into the removed position may now begin a section, so its header
            // part is redrawn.
            notifyItemChanged(position, "removed");
            // The header row of the section the removed item belonged to also shows a new count.
            if (position > 0) {
                notifyItemChanged(getPositionForSection(getSectionForPosition(position - 1)), "removed");
            }
        }
    }

    /**
     * Every row gets the lightweight "unSelection" payload instead of a full rebind.
     */
    public void unSelectionItemChanged(){
        // 전체 아이템 선택해제
        notifyItemRangeChanged(0, getItemCount(), "unSelection");
        initSelection();
    }


    /**
     * A date or time equal to "0" is replaced by a string resource instead of being formatted. The
     * two parts are joined with two spaces, and a real date goes through dateFormat.
     */
    public String dateTimeFormat(String date, String time){
        StringBuilder stringBuilder = new StringBuilder();
        String str = date.equals("0") ? context.getString(R.string.todo_014) : dateFormat(date);
        stringBuilder.append(str).append("  ");

        if(time.equals("0")){
            stringBuilder.append(context.getString(R.string.todo_013));
        } else {
            stringBuilder.append(time);
        }
        return stringBuilder.toString();
    }

    /**
     * For "ko" and "ja" the output is yyyy.MM.dd, otherwise US "MMM dd, yyyy". Input that cannot
     * be parsed as yyyy-MM-dd is returned unchanged after the stack trace is printed.
     */
    private String dateFormat(String str) {
        String outputPattern;
        Locale outputLocale;
        switch(Utils.language){
            case "ko":
            case "ja":
                outputPattern = "yyyy.MM.dd";
                outputLocale = Locale.KOREA;
                break;
            default:
                outputPattern = "MMM dd, yyyy";
                outputLocale = Locale.US;
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, outputLocale);

        Date date;
        try {
            date = df_diffYMD.parse(str);
            return outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The non-greedy pattern ends each match at the first '>', so each img tag is removed on its
     * own, in any letter case. Null or empty input gives "".
     */
    private String getReplaceHtml(String html) {
        if(TextUtils.isEmpty(html)) return "";

        Pattern pt = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
        Matcher mat = pt.matcher(html);
        return mat.replaceAll("");
    }

    /**
     * Returns 2 when the row after position begins a new section, and 0 otherwise.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        return isSectionHeaderView(position+1) ? 2 : 0;
    }

    /**
     * The header is inflated with no parent, only on the first call. For an empty list it is
     * returned with whatever text it last showed.
     */
    @Override
    public View getPinnedHeaderView(int position) {
        if(headerView == null){
            View v = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
            headerView = v.findViewById(R.id.group_header);
            list_header_date = v.findViewById(R.id.group_header_date);
            list_header_count = v.findViewById(R.id.group_header_count);
        }
        if(!items.isEmpty()){
            String formatedDate = getSections()[getSectionForPosition(position)].toString();
            list_header_date.setText(formatedDate);
            list_header_count.setText(String.valueOf(sectionItemCount.get(getSectionForPosition(position))));
        }
        return headerView;
    }


    /**
     * A pinned memo opens a section only when it is the first item. Pinned memos that follow it
     * stay in that section, and the first dated memo after them starts a new one.
     */
    private void setupSections() {
        List<String> sectionList = new ArrayList<String>();
        List<Integer> sectionPositionList = new ArrayList<Integer>();
        sectionForPositions = new int[items.size()];
        String prevDate = null;
        int flag = 0;
        for (Memo memo : items) {
            String formatedDate;
            if(memo.getPinned() == 1){
                formatedDate = context.getString(R.string.memo_127);
                if (prevDate == null) {
                    sectionList.add(formatedDate);
                    sectionPositionList.add(flag);
                }
            } else {
                // Edited is split on "-" and needs at least a year and a month part. Dated memos
                // share a section only while they are adjacent and produce the same year-month
                // label.
                String[] ymd = memo.getEdited().split("-");
                formatedDate = DateUtils.format(ymd[0], ymd[1]);
                if (prevDate == null || !prevDate.equals(formatedDate)) {
                    sectionList.add(formatedDate);
                    sectionPositionList.add(flag);
                }
            }
            prevDate = formatedDate;
            // Maps each position to the index of the section most recently opened.
            sectionForPositions[flag] = sectionList.size()-1;
            flag++;
        }

        sections = new String[sectionList.size()];
        positionForSections = new Integer[sectionPositionList.size()];
        sections = sectionList.toArray(sections);
        positionForSections = sectionPositionList.toArray(positionForSections);

        //섹션내 아이템의 개수 저장
        sectionItemCount = new ArrayList<>();
        // Each count is the next section's start minus this section's start. The last section
        // counts up to flag, which equals the number of items.
        for(int i = 0; i < sectionPositionList.size(); i++){
            if(i < sectionPositionList.size()-1){
                sectionItemCount.add(sectionPositionList.get(i+1) - sectionPositionList.get(i));
            } else {
                sectionItemCount.add(flag - sectionPositionList.get(i));
            }
        }
    }

    private boolean isSectionHeaderView(int position){
        for(Integer p : positionForSections){
            // p is unboxed here, so positions are compared by value.
            if(p == position){
                return true;
            }
        }
        return false;
    }

    // SectionIndexer 인터페이스 구현 메소드
    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return positionForSections[section];
    }

    /**
     * A position outside the current list, such as one requested after items shrank, falls back to
     * section 0 instead of throwing.
     */
    @Override
    public int getSectionForPosition(int position) {
        try{
            return sectionForPositions[position];
        }catch (Exception e){
            return 0;
        }
    }
}
