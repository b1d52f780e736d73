package com.peldalor.group;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Data and taps shared by the group, folder, tag and search/trash screen tests. Not a test.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static int folder(String name, String color, int position) {
        return (int) Utils.db.CreateFolder(new Folder(0, name, color, position));
    }

    public static void tag(String name, String color, int position) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setColor(color);
        tag.setPosition(position);
        Utils.db.CreateTag(tag);
    }

    public static Memo update(Memo memo) {
        Utils.db.updateMemo(memo);
        return Utils.db.getMemo(memo.getId());
    }

    /** Taps a view after the app's double-tap guard (Utils.clickInterval) has passed. */
    public static void click(View view) {
        idle(1000);
        assertNotNull(view);
        view.performClick();
        idle(0);
    }

    public static void longClick(View view) {
        idle(1000);
        view.performLongClick();
        idle(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays out the window holding the view, as a screen frame would. */
    public static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static View row(RecyclerView list, int position) {
        idle(0);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Presses a button of the last dialog shown (CustomDialog: left = R.id.negative, right = R.id.positive). */
    public static void dialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        click(dialog.findViewById(id));
    }

    public static void left() {
        dialogButton(R.id.negative);
    }

    public static void right() {
        dialogButton(R.id.positive);
    }
}
