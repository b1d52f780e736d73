/*
 * Binds Memo rows for the search screen into the trash_item layout. Each row gets images and text
 * taken from the memo's HTML through HtmlUtils, with the current search input highlighted by
 * TextDecorator, plus the edit date. Multi-selection is tracked in a SparseBooleanArray keyed by
 * adapter position, and the removal and reset methods update items and the selection together with
 * matching notify calls. A row click calls back into SearchActivity by casting the context.
 */
package com.peldalor.group2;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.lib.textspan.TextDecorator;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {
    private Context context;
    /**
     * Holds the same list reference the activity passes in; allItemRemoved and selectedItemRemoved
     * change that list in place.
     */
    private ArrayList<Memo> items;
    private SimpleDateFormat df_diffYMD;
    private RequestManager glide;
    private boolean isSelection;
    /**
     * Keys are adapter positions, not memo ids; selectView deletes rather than storing false, so
     * size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
    /**
     * Null until the activity's watcher calls setInput; it is both the highlight term and the
     * input extra sent on click.
     */
    private String inputStr;

    public SearchAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        // Stable ids come from Memo.getId, so each memo in a list needs a distinct id for item
        // animations to match rows.
        setHasStableIds(true);
        // Parser for stored dates in yyyy-MM-dd form, used only by dateFormat.
        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trash_item, parent, false);
        return new SearchHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, int position) {
        Memo item = items.get(position);
        SpannableStringBuilder span;

        // 메모 목록 내 이미지 셋팅
        HtmlUtils.setListImageView(item.getHtml(), glide, holder.cardView, holder.photo, holder.photo_count);

        // 텍스트 formatting
        span = HtmlUtils.getSpanFromHtml(context, item.getHtml());

        // 검색 색상 적용
        if (!TextUtils.isEmpty(span)) {
            setDecoText(holder.note, span);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space for memos with no text.
            holder.note.setVisibility(View.INVISIBLE);
        }

        // date 값 셋팅
        holder.date.setText(DateUtils.format2(item.getEdited(), ".", true, false, true));

        // MultiSelection 일 때
        if (isSelection) {
            // A position with no key reads as false, so rows are deselected unless explicitly
            // stored.
            if (getSelectedIds().get(position)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        } else {
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, int position, List<Object> payloads) {
        // An empty payload list does a full bind; otherwise only the "unSelection" string payload
        // clears the selected state, and any other payload is ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    if (TextUtils.equals((String) payload, "unSelection"))
                        holder.itemView.setSelected(false);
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

    public void swapData(ArrayList<Memo> items) {
        setItems(items);
        notifyDataSetChanged(); // 데이터 전체 리스트가 왔을 경우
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

    private void initSelection() {
        isSelection = false;
        selectedItemIds = new SparseBooleanArray();
    }

    public void toggleSelection(int location) {
        // Example: with key 3 stored, toggleSelection(3) reads true and calls selectView(3,
        // false), which deletes key 3 and refreshes that row.
        boolean flag = selectedItemIds.get(location);
        selectView(location, !flag);
    }

    public void selectView(int location, boolean value) {
        if (value) selectedItemIds.put(location, value);
        else selectedItemIds.delete(location);
        notifyItemChanged(location);
    }

    public void allSelection(boolean isSelected) {
        // A fresh map is built; with 4 items and true, keys 0 to 3 are stored and getSelectedCount
        // returns 4, while false leaves nothing selected.
        selectedItemIds = new SparseBooleanArray();
        if (isSelected) {
            for (int i = 0; i < items.size(); i++) {
                selectedItemIds.put(i, isSelected);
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

    public void allItemRemoved() {
        // Size is captured before clear, which would make it 0 and notify an empty range.
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void selectedItemRemoved() {
        // Keys are sorted ascending, so walking from the highest down removes later positions
        // first; with keys 1 and 4, removing 1 first would shift item 4 to index 3 and the wrong
        // memo would go.
        for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
            int key = getSelectedIds().keyAt(i);
            items.remove(key);
            notifyItemRemoved(key);
        }
    }

    public void unSelectionItemChanged() {
        // The payload notification is posted before initSelection, so bound rows get only the
        // deselect path instead of a full rebind.
        notifyItemRangeChanged(0, getItemCount(), "unSelection"); //전체적으로 해지
        initSelection();
    }

    private void setDecoText(TextView noteView, String text) {
        TextDecorator.decorate(noteView, text)
                .setSearchTextSpan(R.color.colorAccent, inputStr, 1.3f)
                .build();
    }

    private void setDecoText(TextView noteView, SpannableStringBuilder span) {
        TextDecorator.decorate(noteView, SpannableString.valueOf(span))
                .setSearchTextSpan(R.color.colorAccent, inputStr, 1.35f)
                .build();
    }

    public void setInput(String input) {
        inputStr = input;
    }

    public String getInput() {
        return inputStr;
    }

    /**
     * date 문자열 format 처리
     */
    public String dateTimeFormat(String date, String location) {
        StringBuilder builder = new StringBuilder();
        // The string "0" in either field is replaced by a string resource; any other value is
        // formatted or appended as given, separated by two spaces.
        if (date.equals("0")) {
            builder.append(context.getString(R.string.todo_014));
        } else {
            builder.append(dateFormat(date));
        }
        builder.append("  ");

        if (location.equals("0")) {
            builder.append(context.getString(R.string.todo_013));
        } else {
            builder.append(location);
        }
        return builder.toString();
    }

    /**
     * date 문자열 format 처리
     */
    private String dateFormat(String date) {
        SimpleDateFormat df_format;
        // Japanese and Korean settings get a dotted year-month-day pattern, and every other
        // language gets an abbreviated month name with US locale; if parsing fails the input
        // string is returned unchanged.
        switch (Utils.language) {
            case "ja":
            case "ko":
                df_format = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;

            default:
                df_format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        try {
            return df_format.format(df_diffYMD.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    private String getReplaceHtml(String text) {
        if (TextUtils.isEmpty(text)) return "";
        // Strips every img tag, matching case-insensitively and non-greedily up to the first '>';
        // null or empty input gives an empty string.
        return Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE)
                .matcher(text).replaceAll("");
    }

    public class SearchHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView note, date, photo_count;
        CardView cardView;

        private SearchHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.trash_cardView);
            photo = v.findViewById(R.id.trash_photo);
            photo_count = v.findViewById(R.id.trash_photo_count);
            note = v.findViewById(R.id.trash_note);
            date = v.findViewById(R.id.trash_date);

            Utils.enNote(note);
            // Card size is fixed once per holder here, not on each bind.
            Utils.setListCardViewSize(cardView, 108, 81);
            Utils.lightingColorFilter(photo);

            // 아이템 클릭
            itemView.setOnClickListener(view -> ((SearchActivity) context).
                    SearchListItemClick(items, getAbsoluteAdapterPosition()));
        }
    }
}
