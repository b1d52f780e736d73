/*
 * Binds trashed memos to list rows and tracks which rows are selected while TrashActivity is in
 * selection mode. Selection is a SparseBooleanArray keyed by adapter position that holds only true
 * entries, so its size is the selected count. Row taps and long presses are forwarded to the
 * owning TrashActivity, which reads and changes the selection through the public methods here.
 * Removal methods change the shared list in place and send fine-grained notifications so that rows
 * animate out.
 */
package com.peldalor.group2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context passed in must be the TrashActivity itself, because the holders cast it to send
 * clicks back.
 */
public class TrashAdapter extends RecyclerView.Adapter<TrashAdapter.TrashHolder> {
  private Context context;
  private RequestManager glide;
  /**
   * Holds the caller's list itself, not a copy, so removals here also change the list the activity
   * holds.
   */
  private ArrayList<Memo> items;
  private SimpleDateFormat df_diffYMD;

  private boolean isSelection;
  private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

  public TrashAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
    this.context = context;
    this.glide = glide;
    this.items = items;
    // Row ids come from each memo's database id, so each memo needs a distinct id.
    setHasStableIds(true);

    df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  }

  @NonNull
  @Override
  public TrashHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trash_item, parent, false);
    return new TrashHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull TrashHolder holder, int position) {
    Memo item = items.get(position);
    HtmlUtils.setListImageView(item.getHtml(),
            glide,
            holder.cardView,
            holder.photo,
            holder.photo_count);

    SpannableStringBuilder sss = HtmlUtils.getSpanFromHtml(context, item.getHtml());
    if (!TextUtils.isEmpty(sss)) {
      holder.note.setText(sss);
      holder.note.setVisibility(View.VISIBLE);
    } else {
      holder.note.setVisibility(View.INVISIBLE);
    }

    holder.date.setText(DateUtils.format2(item.getEdited(), ".", true, false, true));

    if (isSelection) {
      // A row shows as selected only while selection mode is on and its position is in the
      // selection.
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
  public void onBindViewHolder(@NonNull TrashHolder holder, int position, @NonNull List<Object> payloads) {
    // The "unSelection" payload only clears the selected look, without binding the content again;
    // any other payload is ignored.
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position);
    } else {
      for (Object payload : payloads) {
        if (payload instanceof String) {
          String text = (String) payload;
          if (TextUtils.equals(text, "unSelection"))
            holder.itemView.setSelected(false);
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public Memo getItem(int index) {
    return items.get(index);
  }

  @Override
  public long getItemId(int position) {
    return getItem(position).getId();
  }

  public void swapData(ArrayList<Memo> items) {
    setItems(items);
    notifyDataSetChanged();
  }

  public void setItems(ArrayList<Memo> items) {
    this.items = items;
  }

  public List<Memo> getItems() {
    return items;
  }

  public void setSelection(boolean selection) {
    this.isSelection = selection;
  }

  public boolean isSelection() {
    return isSelection;
  }

  private void initSelection() {
    isSelection = false;
    // A new array is made instead of clearing the old one, so a reference already returned by
    // getSelectedIds keeps its old contents.
    selectedItemIds = new SparseBooleanArray();
  }

  public void toggleSelection(int position) {
    selectView(position, !selectedItemIds.get(position));
  }

  public void selectView(int position, boolean value) {
    if (value) {
      // Deselecting deletes the key instead of storing false, which keeps the size of the array
      // equal to the selected count.
      selectedItemIds.put(position, value);
    } else {
      selectedItemIds.delete(position);
    }
    notifyItemChanged(position);
  }

  public void allSelection(final boolean value) {
    // Starts from an empty array, so allSelection(false) clears every selection; with true, 5 rows
    // give keys 0 to 4.
    selectedItemIds = new SparseBooleanArray();
    if (value) {
      for (int position = 0; position < items.size(); position++)
        selectedItemIds.put(position, value);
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
    int countRemove = items.size();
    items.clear();
    notifyItemRangeRemoved(0, countRemove);
  }

  public void selectedItemRemoved() {
    // Keys in a SparseBooleanArray are kept in ascending order, so walking from the last index
    // removes higher positions first and lower keys stay valid. For selections 1 and 3, position 3
    // goes first, then 1.
    for (int i = getSelectedIds().size() - 1; i >= 0; i--) {
      int key = getSelectedIds().keyAt(i);
      items.remove(key);
      notifyItemRemoved(key);
    }
  }

  public void unSelectionItemChanged() {
    // Rows are redrawn with the payload before the selection is reset, over every current row.
    notifyItemRangeChanged(0, getItemCount(), "unSelection");
    initSelection();
  }

  public String dateTimeFormat(String reminderDate, String reminderTime) {
    String date;

    // The string "0" stands for no value and is replaced by a resource string; the two parts are
    // joined by two spaces.
    if (reminderDate.equals("0")) {
      date = context.getString(R.string.todo_014);
    } else {
      date = dateFormat(reminderDate);
    }
    StringBuilder dt = new StringBuilder(date);
    dt.append("  ");

    if (reminderTime.equals("0")) {
      dt.append(context.getString(R.string.todo_013));
    } else {
      dt.append(reminderTime);
    }
    return dt.toString();
  }

  /**
   * Turns a yyyy-MM-dd date into "yyyy.MM.dd" for ja and ko and "MMM dd, yyyy" otherwise; a string
   * that fails to parse is returned unchanged.
   */
  private String dateFormat(String date) {
    SimpleDateFormat sdf;
    String time = Utils.language;
    switch (time) {
      case "ja":
      case "ko":
        sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        break;
      default:
        sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        break;
    }
    try {
      Date getDate = df_diffYMD.parse(date);
      return sdf.format(getDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }

  private String getReplaceHtml(String html) {
    if (TextUtils.isEmpty(html)) {
      return "";
    }
    // Non-greedy, case-insensitive matching removes each img tag on its own instead of everything
    // between the first and last one.
    final Pattern pattern = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
    final Matcher matcher = pattern.matcher(html);
    return matcher.replaceAll("");
  }

  public class TrashHolder extends RecyclerView.ViewHolder {

    CardView cardView;
    ImageView photo;
    TextView photo_count;
    TextView note;
    TextView date;

    private TrashHolder(View itemView) {
      super(itemView);

      cardView = itemView.findViewById(R.id.trash_cardView);
      photo = itemView.findViewById(R.id.trash_photo);
      photo_count = itemView.findViewById(R.id.trash_photo_count);
      note = itemView.findViewById(R.id.trash_note);
      date = itemView.findViewById(R.id.trash_date);

      Utils.enNote(note);
      Utils.setListCardViewSize(cardView, 108, 81);
      Utils.lightingColorFilter(photo);

      // The position is read at click time, so it follows rows that moved after removals.
      itemView.setOnClickListener(v -> ((TrashActivity) context).TrashListItemClick(items, getAbsoluteAdapterPosition()));
      itemView.setOnLongClickListener(v -> {
        ((TrashActivity) context).TrashListItemLongClick(getAbsoluteAdapterPosition());
        return true;
      });
    }
  }
}
