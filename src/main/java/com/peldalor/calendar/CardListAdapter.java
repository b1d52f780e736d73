/*
 * Shows memos as calendar cards in a RecyclerView and handles the actions each card offers.
 * onBindViewHolder fills a card from one Memo: the first photo (downloaded through
 * GoogleDriveUtils when it is not on disk), the summed audio length, the note text, the folder
 * colour and name, and the edit time. The partial-payload bind redraws only the favorite or folder
 * parts. An option button stores the card position in the shared sPos field before it opens a
 * dialog or share chooser. The dialog listeners read sPos later, change the database and list, and
 * report back through PopMemoActivity.updateCardList.
 */
package com.peldalor.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.sfolderdialog.SFolderDialog;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardListHolder> {

    private Context context;
    private ArrayList<Memo> items;
    /**
     * sPos is one field shared by every holder; an option button writes it just before the dialog
     * or action that reads it, so the card tapped most recently is the one acted on.
     */
    private int sPos, mSortBy;
    private SimpleDateFormat df_diffYMD;
    /**
     * These settings are read once in the constructor, so a later preference change shows only in
     * a new adapter.
     */
    private boolean callRichText, calItemMenu;
    private int calLines;

    public CardListAdapter(Context context, RequestManager glide, ArrayList<Memo> items) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        // Stable ids come from getItemId, which returns the memo id, so each memo in the list
        // needs a distinct id; the download callback in onBindViewHolder also relies on these ids.
        setHasStableIds(true);

        mSortBy = Utils.prefs.getInt("listSortBy", 0);
        callRichText = Utils.prefs.getBoolean("calRichText", true);
        calItemMenu = Utils.prefs.getBoolean("calItemMenu", false);
        calLines = Utils.prefs.getInt("calMaxLines", 3);
        df_diffYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @SuppressLint("NotifyDataSetChanged")
    @NonNull
    @Override
    public CardListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_card_item, parent, false);
        return new CardListHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardListHolder holder, int position) {
        Memo memo = items.get(position);

        // html
        final ArrayList<String> photos = HtmlUtils.getPhotoNameFromHtml(memo.getHtml());
        // Only the first photo is shown as the thumbnail; photo_count still reports how many
        // photos the html holds.
        if (!photos.isEmpty()) {
            final String photoName = photos.get(0);
            final String imagePath = PathUtils.DIRECTORY_PHOTO + photoName;
            // The holder may be recycled, so the old image is cleared first; otherwise a card
            // could show the previous memo's photo while its own loads or downloads.
            Utils.emptyImageView(holder.photo);
            if (PathUtils.fileExists(imagePath)) {
                Utils.setImageGlide(glide, holder.photo, imagePath);
            } else {
                // 다운로드
                new GoogleDriveUtils.GDriveDownload(context, photoName) {
                    @Override protected void onPostExecute(Boolean result) {
                        // By then the holder may have been rebound to another memo; comparing its
                        // stable id with this memo's id keeps the photo off the wrong card.
                        if(result && Utils.isValidActivity(con) && holder.getItemId() == memo.getId()) {
                            Utils.setImageGlide(CardListAdapter.this.glide, holder.photo, imagePath);
                        }
                    }
                }.execute();
            }

            holder.photo_count.setText(String.valueOf(photos.size()));
            holder.photo_layout.setVisibility(View.VISIBLE);
        } else {
            holder.photo_layout.setVisibility(View.GONE);
        }

        final ArrayList<String> audios = HtmlUtils.getAudioPathFromHtml(memo.getHtml());
        if (!audios.isEmpty()) {
            // Durations are summed over every audio path, and each one is measured by actually
            // preparing a MediaPlayer; for example, clips of 60000 and 5000 ms give 65000 ms.
            long audioTotalTime = 0;
            for (String s : audios) {
                audioTotalTime += getAudioDuration(s);
            }
            holder.audio_time.setText(formatMilliScecond(audioTotalTime));
            holder.audio_layout.setVisibility(View.VISIBLE);

        } else {
            holder.audio_layout.setVisibility(View.GONE);
        }

        // note
        holder.note.setMaxLines(calLines);
        holder.note.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.resizeNote(2.0F));
        if (callRichText) {
            SpannableStringBuilder spa = HtmlUtils.getSpanFromHtml(context, memo.getHtml());
            if (!TextUtils.isEmpty(spa)) {
                holder.note.setText(spa);
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.note.setVisibility(View.GONE);
            }
        } else {
            // For Korean, ASCII spaces become non-breaking spaces, so the TextView cannot break
            // lines at those spaces.
            String mNote = Utils.language.equals("ko") ? memo.getNote().replace(" ", "\u00A0") : memo.getNote();
            if (!TextUtils.isEmpty(mNote)) {
                holder.note.setText(mNote);
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.note.setVisibility(View.GONE);
            }
        }

        // folder
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so a folder
        // colour must be in a form such as "#RRGGBB".
        holder.f_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        holder.f_name.setText(folder.getName());
        holder.f_name.setTextColor(Color.parseColor(folder.getColor()));

        // info
        String[] edited = memo.getEdited().split("\\s+");
        holder.time.setText(edited[1]);
        holder.time.setTextColor(getDateColor());
        holder.favorite.setVisibility(memo.getFavorite() == 1 ? View.VISIBLE : View.GONE);

        // option
        final boolean isOptionUp = (holder.op_layout.getTag() != null && (int) holder.op_layout.getTag() == 1);
        holder.op_layout.setVisibility(isOptionUp ? View.VISIBLE : View.GONE);
        holder.op_favorite.setSelected(memo.getFavorite() == 1);
    }

    @Override
    public void onBindViewHolder(@NonNull CardListHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Memo memo = items.get(position);
            for (Object payload : payloads) {
                if ((payload instanceof String)) {
                    String payloadStr = (String) payload;
                    if (TextUtils.equals(payloadStr, "favorite")) {
                        // The favorite payload flips the icon's current visibility instead of
                        // reading the memo, so each favorite change must send exactly one such
                        // payload.
                        boolean isFavorite = holder.favorite.getVisibility() == View.VISIBLE;
                        holder.favorite.setVisibility(isFavorite ? View.GONE : View.VISIBLE);
                        holder.op_favorite.setSelected(!isFavorite);
                    } else if (TextUtils.equals(payloadStr, "folder")) {
                        // folder
                        Folder folder = Utils.db.getMemoFolder(memo.getId());
                        holder.f_icon.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
                        holder.f_name.setText(folder.getName());
                        holder.f_name.setTextColor(Color.parseColor(folder.getColor()));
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
     * Replaces the whole list and redraws every card.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void swapData(ArrayList<Memo> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter itself or the views stay stale.
     */
    public void setItems(ArrayList<Memo> items) {
        this.items = items;
    }

    /**
     * Holds a card's views and wires its click handlers once, in the constructor, so each handler
     * reads the holder's current position when it runs.
     */
    public class CardListHolder extends RecyclerView.ViewHolder {
        RelativeLayout photo_layout;
        ImageView photo, favorite, op_trash, op_edit, op_share, op_folder, op_favorite;
        TextView photo_count, note, f_name, time, audio_time;
        ImageView f_icon;
        LinearLayout audio_layout, op_layout;

        private CardListHolder(@NonNull View v) {
            super(v);
            photo_layout = v.findViewById(R.id.card_photo_layout);
            photo = v.findViewById(R.id.card_photo);
            favorite = v.findViewById(R.id.card_favorite);
            photo_count = v.findViewById(R.id.card_photo_count);
            audio_layout = v.findViewById(R.id.card_audio);
            audio_time = v.findViewById(R.id.audio_time);
            note = v.findViewById(R.id.card_note);
            f_icon = v.findViewById(R.id.card_folder_icon);
            f_name = v.findViewById(R.id.card_folder_name);
            time = v.findViewById(R.id.card_time);
            op_layout = v.findViewById(R.id.card_option_layout);
            op_trash = v.findViewById(R.id.card_option_trash);
            op_edit = v.findViewById(R.id.card_option_edit);
            op_share = v.findViewById(R.id.card_option_share);
            op_folder = v.findViewById(R.id.card_option_folder);
            op_favorite = v.findViewById(R.id.card_option_favorite);

            // Seeds the option-row tag from the calItemMenu preference, so new cards start open or
            // closed according to that setting.
            op_layout.setTag(calItemMenu ? 1 : 0);
            Utils.enNote(note);
            Utils.lightingColorFilter(photo);

            // The photo spans the screen width minus two dimen_56 margins, with a 3.2 to 1 aspect;
            // for example, 1080 px minus 2 x 147 px gives 786 px wide, and 786 / 3.2 = 245.625
            // truncates to 245 px high.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int photoLayoutWidth = screenWidth - context.getResources().getDimensionPixelSize(R.dimen.dimen_56) * 2;
            RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(photoLayoutWidth, (int) (photoLayoutWidth / 3.2));
            photo.setLayoutParams(photoParams);

            // The activity gets the whole list plus the tapped position.
            itemView.setOnClickListener(v1 ->((PopMemoActivity) context)
                    .CardItemClick(items, getAbsoluteAdapterPosition()));

            // A long press flips the tag between 0 and 1 and animates the option row to a 48 dp
            // height or back to closed; returning true consumes the press so no normal click
            // follows.
            itemView.setOnLongClickListener(v12 -> {
                boolean isOptionUp = (op_layout.getTag() != null && (int) op_layout.getTag() == 1);
                op_layout.setTag(isOptionUp ? 0 : 1);
                Utils.expandedAnimation(!isOptionUp, Utils.dp2px(48), 200, op_layout);
                return true;
            });

            // sPos must be set before the option method runs, because every option method and
            // dialog listener reads the memo through it.
            op_trash.setOnClickListener(v13 -> {
                sPos = getAbsoluteAdapterPosition();
                optionDelete();
            });
            op_edit.setOnClickListener(v14 -> {
                sPos = getAbsoluteAdapterPosition();
                optionEdit();
            });
            op_share.setOnClickListener(v15 -> {
                sPos = getAbsoluteAdapterPosition();
                optionShare();
            });
            op_folder.setOnClickListener(v16 -> {
                sPos = getAbsoluteAdapterPosition();
                optionFolder();
            });
            // Flips favorite between 0 and 1, saves it, and sends the "favorite" payload so the
            // partial bind toggles both icons without a full rebind.
            op_favorite.setOnClickListener(v17 -> {
                Memo memo = items.get(getAbsoluteAdapterPosition());
                memo.setFavorite(memo.getFavorite() == 0 ? 1 : 0);
                Utils.db.updateMemo(memo);

                notifyItemChanged(getAdapterPosition(), "favorite");
                ((PopMemoActivity) context).updateCardList(false, true, false);
            });
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and joins them with colons; for example,
     * 3725000 ms gives 1 hour, a remainder of 125000 giving 2 minutes, and 5 seconds left.
     */
    private String formatMilliScecond(long milliseconds) {

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        return Utils.doubleString(hours) + ":" + Utils.doubleString(minutes) + ":" + Utils.doubleString(seconds);
    }

    /**
     * Any exception from opening or preparing the source makes the result 0, so one unreadable
     * clip does not stop the total in onBindViewHolder.
     */
    private long getAudioDuration(String audio) {
        long duration = 0;
        MediaPlayer mMediaPlayer = null;
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(context, Uri.parse(audio));
            mMediaPlayer.prepare();
            duration = mMediaPlayer.getDuration();
        } catch (Exception err) {
            // unreadable audio counts as zero length
            duration = 0;
        } finally {
            // The player is always reset and released, on success or failure, so each call frees
            // its native player.
            if(mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        }

        return duration;
    }

    private boolean checkString(String data) {
        return data != null && data.trim().length() != 0;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Memo> getItems() {
        return items;
    }

    /**
     * Removes by equals and does not notify the adapter.
     */
    public void remove(Memo memo) {
        items.remove(memo);
    }

    private String timeFormat(String time) {
        SimpleDateFormat dfDefault =  new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat dfTime;
        switch (Utils.language) {
            case "ko":
            case "ja":
                dfTime =  new SimpleDateFormat("aa hh:mm", Locale.KOREA);
                break;
            default:
                dfTime =  new SimpleDateFormat("hh:mm aa", Locale.US);
                break;
        }

        try {
            Date date = dfDefault.parse(time);
            return dfTime.format(date).toLowerCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String dateFormat(String date) {
        SimpleDateFormat dfDate;
        switch (Utils.language) {
            case "ko":
            case "ja":
                dfDate =  new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
                break;
            default:
                dfDate =  new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
        }

        String rt = date;
        try {
            Date d2Ymd = df_diffYMD.parse(date);
            rt = dfDate.format(d2Ymd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rt;
    }

    private String getReplaceHtml(String html) {
        String rt;
        if (TextUtils.isEmpty(html)) {
            rt = "";
        } else {
            Pattern p = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(html);
            rt = m.replaceAll("");
        }
        return rt;
    }

    /**
     * Time text is green when listSortBy is 1 and blue-grey otherwise.
     */
    private int getDateColor() {
        return mSortBy == 1 ? ContextCompat.getColor(context, R.color.date_green) : ContextCompat.getColor(context, R.color.blue_grey);
    }

    // Options
    private CustomDialog mCustomDialog;
    /**
     * These listeners are built with the adapter but read mCustomDialog only when clicked, so
     * optionDelete must have created the dialog first.
     */
    private View.OnClickListener dismissC_mClickListener = view -> mCustomDialog.dismiss();
    /**
     * Permanent delete: cancels the reminder, removes the memo's files and its database row, then
     * drops it from the list; the last argument tells the activity whether the list is now empty.
     */
    private View.OnClickListener deleteListener = view -> {
        mCustomDialog.dismiss();
        Memo memo = items.get(sPos);
        Utils.cancelReminder(context, memo);
        Utils.deleteMemoFiles(memo);
        Utils.db.deleteMemo(memo);
        Utils.showToast(context, context.getString(R.string.file_05));
        items.remove(sPos);
        notifyItemRemoved(sPos);
        ((PopMemoActivity) context).updateCardList(true, true, items.isEmpty());
    };
    /**
     * Moves the memo to the trash: cancels the reminder, sets trashed to 1, and saves the memo
     * instead of deleting it; the card then leaves this list as in a permanent delete.
     */
    private View.OnClickListener trashListener = view -> {
        mCustomDialog.dismiss();
        Memo memo = items.get(sPos);
        Utils.cancelReminder(context, memo);
        memo.setTrashed(1);
        Utils.db.updateMemo(memo);
        Utils.showToast(context, context.getString(R.string.memo_020));
        items.remove(sPos);
        notifyItemRemoved(sPos);
        ((PopMemoActivity) context).updateCardList(true, true, items.isEmpty());
    };

    private void optionEdit() {
        ((PopMemoActivity) context).CardItemClick(items, sPos, 20);
    }

    /**
     * Shares the plain note plus every photo path found in the html, turned into file URIs.
     */
    private void optionShare() {
        Memo m = items.get(sPos);
        String note = m.getNote();

        ArrayList<Uri> photos = new ArrayList<>();
        ArrayList<String> path = HtmlUtils.getPhotoPathFromHtml(m.getHtml());
        if (!path.isEmpty()) {
            for(String p : path) {
                photos.add(Utils.getFileUri(context, new File(p)));
            }
        }

        Intent mShareIntent = new Intent();
        if (!TextUtils.isEmpty(note)) {
            mShareIntent.putExtra(Intent.EXTRA_TEXT, note);
        }

        // With no photos a text/plain ACTION_SEND is used, with one photo ACTION_SEND with a
        // single stream, and with two or more ACTION_SEND_MULTIPLE with a list of streams.
        if (photos.isEmpty()) {
            mShareIntent.setAction(Intent.ACTION_SEND);
            mShareIntent.setType("text/plain");
        } else if (photos.size() == 1) {
            mShareIntent.setAction(Intent.ACTION_SEND);
            mShareIntent.putExtra(Intent.EXTRA_STREAM, photos.get(0));
            mShareIntent.setType("image/*");
        } else {
            mShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
            mShareIntent.setType("image/*");
        }

        // Grants read access on the attached URIs so the chosen app can open the photos.
        mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(mShareIntent, context.getString(R.string.memo_042)));
    }

    private SFolderDialog sDialog;
    private View.OnClickListener dismissSClickListener = view ->  sDialog.dismiss();
    /**
     * A folder position of -1 means nothing is chosen, which only shows a toast and keeps the
     * dialog open; choosing the memo's current folder just closes it; any other folder is saved
     * and the card is redrawn with the "folder" payload.
     */
    private View.OnClickListener SelectedFolderClickListener = view -> {
        Memo memo = items.get(sPos);
        Folder folder = Utils.db.getMemoFolder(memo.getId());
        if (sDialog.getSFolderPosition() == -1) {
            Utils.showToast(context, context.getString(R.string.memo_077));
        } else {
            if (folder.getId() == (sDialog.getSFolderId())) {
                sDialog.dismiss();
            } else {
                Utils.db.updateMemoFolder(memo.getId(), sDialog.getSFolderId());
                sDialog.dismiss();
                notifyItemChanged(sPos, "folder");
                ((PopMemoActivity) context).updateCardList(true, true, false);
            }
        }
    };

    /**
     * Opens the folder picker with the memo's current folder preselected; setSFolderPosition runs
     * after show.
     */
    private void optionFolder() {
        Memo memo = items.get(sPos);
        Folder folder = Utils.db.getMemoFolder(memo.getId());

        sDialog = new SFolderDialog(context, dismissSClickListener, SelectedFolderClickListener);
        sDialog.show();
        sDialog.setSFolderPosition(folder.getPosition());
        sDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    /**
     * The note_delete preference picks the dialog: when true it confirms a permanent delete
     * through deleteListener, otherwise a move to trash through trashListener.
     */
    private void optionDelete() {
        if (Utils.prefs.getBoolean("note_delete", false)) {
            mCustomDialog = new CustomDialog(context,
                    context.getString(R.string.memo_021),
                    context.getString(R.string.memo_022),
                    context.getString(R.string.dialog_05),
                    context.getString(R.string.dialog_01),
                    deleteListener,
                    dismissC_mClickListener);
        } else {
            mCustomDialog = new CustomDialog(context,
                    context.getString(R.string.memo_018),
                    context.getString(R.string.memo_019),
                    context.getString(R.string.memo_025),
                    context.getString(R.string.dialog_01),
                    trashListener,
                    dismissC_mClickListener);
        }
        mCustomDialog.show();
        mCustomDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    /**
     * Assigned in the constructor and used to load the photo thumbnails, including the ones that
     * arrive after a download.
     */
    private RequestManager glide;
}
