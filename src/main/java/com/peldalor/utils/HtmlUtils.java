/*
 * Turns stored memo content into display text and file lists. The stored form is a string of
 * blocks joined by a fixed separator, and each block opens with a five-character tag (txt, che,
 * img or rec between brackets) followed by its payload. Each get...FromHtml method splits on that
 * separator and keeps only the blocks with one tag. Text and checklist blocks are parsed by the
 * library Html parser; fromHtml sets that parser's static context before each parse, and checklist
 * lines are decorated with spans and dot images. setListImageView combines the photo and audio
 * lookups to fill a list row's thumbnail and count.
 */
package com.peldalor.utils;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.peldalor.lib.are.parser.Html;
import com.peldalor.lib.are.spans.ListBulletSpan;
import com.peldalor.lib.are.spans.ListNumberSpan;
import com.peldalor.lib.are.spans.MyTypefaceSpan;
import com.peldalor.lib.textspan.CenteredImageSpan;
import com.peldalor.popmemo.R;
import com.peldalor.sync.GoogleDriveUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * Makes a one-paragraph preview from plain HTML, without the block format. Images are dropped,
     * line breaks become spaces, every tag is stripped, and a leading h1 title is enlarged.
     */
    public static SpannableString htmlAsSpannableString(Context con, String html) {
        // Every br variant (opening, closing or self-closing, any case, trailing spaces allowed)
        // becomes a space, so the words on either side stay apart once tags are stripped.
        String result = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE)
                .matcher(html).replaceAll("").replaceAll("<(/)?[bB][rR](\\s)*(/)?>", " ");

        String title = "";
        // The first h1 counts as a title only when the raw html itself begins with <h1>. Its inner
        // tags and &nbsp; are removed, and the whole h1 element is replaced by the bare title plus
        // a space. Example: "<h1>Hi</h1><p>x</p>" gives title "Hi" and result "Hi <p>x</p>".
        // Without DOTALL, an h1 that spans a line break is not matched.
        Matcher mTitle = Pattern.compile("<h1>(.+?)</h1>").matcher(result);
        if (mTitle.find() && html.startsWith("<h1>")) {
            title = mTitle.group().replaceAll("<[^>]*>", "").replaceAll("&nbsp;", "").trim();
            result = result.replace(mTitle.group(), title + " ");
        }

        // All remaining tags are stripped before parsing, so the parser receives plain text that
        // may still hold entities.
        if (!Utils.isEmpty(result)) result = result.replaceAll("<[^>]*>","");
        Spanned htmlResult = Html.fromHtml(result);
        // Returns null rather than an empty string when nothing is left, so callers must check for
        // null.
        if (Utils.isEmpty(htmlResult)) return null;
        SpannableString ssResult = new SpannableString(htmlResult);

        // The spans cover title.length() characters from index 0, so they are applied only when
        // those characters really are the title. In the example, characters 0 to 2 ("Hi") get
        // 1.25x size and black colour.
        if (!title.isEmpty() && ssResult.toString().startsWith(title)) {
            ssResult.setSpan(new RelativeSizeSpan(1.25f), 0, title.length(), 0);
            ssResult.setSpan(new ForegroundColorSpan(
                    ContextCompat.getColor(con, R.color.black)), 0, title.length(), 0);
        }
        return ssResult;
    }

    /**
     * Returns, for each img block in order, the photo directory joined to the name that follows
     * the five-character tag. Input that Utils.isEmpty rejects gives an empty list.
     */
    public static ArrayList<String> getPhotoPathFromHtml(String html) {
        ArrayList<String> fileList = new ArrayList<>();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014img\u3015")) {
                    fileList.add(PathUtils.DIRECTORY_PHOTO + item.substring(5));
                }
            }
        }
        return fileList;
    }

    // get only file name in Photo Folder
    public static ArrayList<String> getPhotoNameFromHtml(String html) {
        // Runs the same scan as getPhotoPathFromHtml but leaves off the directory prefix;
        // setListImageView uses these bare names for the download call.
        ArrayList<String> fileList = new ArrayList<>();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014img\u3015")) {
                    fileList.add(item.substring(5));
                }
            }
        }
        return fileList;
    }

    /**
     * Returns, for each rec block in order, the audio directory joined to the name that follows
     * the tag.
     */
    public static ArrayList<String> getAudioPathFromHtml(String html) {
        ArrayList<String> fileList = new ArrayList<>();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014rec\u3015")) {
                    fileList.add(PathUtils.DIRECTORY_AUDIO + item.substring(5));
                }
            }
        }
        return fileList;
    }


    public static ArrayList<String> getAudioNameFromHtml(String html) {
        // Runs the same scan as getAudioPathFromHtml but returns bare names.
        ArrayList<String> fileList = new ArrayList<>();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014rec\u3015")) {
                    fileList.add(item.substring(5));
                }
            }
        }
        return fileList;
    }

    public static boolean isAudioPathFromHtml(String html) {
        // Returns true at the first rec block found, without checking that a name follows the tag.
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014rec\u3015")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static SpannableStringBuilder getSpanFromHtml(Context con, String html) {
        // This overload passes true, so a trailing newline after a list goes through
        // replaceNewLine.
        return getSpanFromHtml(con, html, true);
    }

    /**
     * Builds display text from txt and che blocks only; photo and audio blocks add nothing. i
     * counts appended blocks, not array positions, and a newline is added before every appended
     * block but the first.
     */
    public static SpannableStringBuilder getSpanFromHtml(Context con, String html, boolean isReplaceNewLine) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            int i = 0;
            for (String item : items) {
                if (item.startsWith("\u3014txt\u3015")) {
                    // A text block whose parsed content is only whitespace is skipped entirely: it
                    // adds no newline and does not advance i.
                    Spanned htmlResult = fromHtml(con, item.substring(5));
                    if (!Utils.isEmpty(htmlResult.toString().trim())) {
                        if (i > 0) {
                            ssb.append("\n");
                        }
                        // When replacing is on, the spans are kept and replaceNewLine handles the
                        // newline after a list. Otherwise toString() drops every span, giving
                        // plain text.
                        CharSequence text = isReplaceNewLine ?
                                replaceNewLine(htmlResult) : htmlResult.toString();
                        ssb.append(text);
                        i++;
                    }
                }

                if (item.startsWith("\u3014che\u3015")) {
                    // A checklist block is always appended, even when its list is empty, so it
                    // gets a newline whenever something was appended before it.
                    if (i > 0) ssb.append("\n");

                    // optional header "title―font" precedes the item list
                    String title = "", checkList;
                    String fontName = "";
                    String[] index;
                    // With the header marker present, the part before the marker is split on the
                    // dash-like separator into a title and an optional font name, and the part
                    // after it is the list. The -1 limit keeps empty trailing fields, so index[1]
                    // exists even when the list is empty.
                    if (item.contains("\u3014\uff04\u3015")) {
                        String checkBoxTemp = item.substring(5);
                        index = checkBoxTemp.split("\u3014\uff04\u3015", -1);
                        String[] titleItems = index[0].split("\u2015", -1);
                        checkList = index[1];
                        title = titleItems[0];
                        if (titleItems.length > 1) {
                            fontName = titleItems[1];
                        }
                    } else {
                        checkList = item.substring(5);
                    }

                    // Item separators become newlines, and the single space after each checked or
                    // unchecked marker is widened to four. A line made of a marker, a space and
                    // "milk" therefore becomes the marker, four spaces and "milk".
                    checkList = checkList.replaceAll("\u3014\uff05\u3015", "\n")
                            .replaceAll("\u3014v\u3015 ", "\u3014v\u3015    ")
                            .replaceAll("\u3014 \u3015 ", "\u3014 \u3015    ");
                    SpannableString spanChecklist = new SpannableString(checkList);
                    String[] checkItems = checkList.split("\n");
                    for (String checkItem :checkItems ) {
                        // On a checked line, the strikethrough and faded colour start 6 characters
                        // in, past the 3-character marker and 3 of the 4 padding spaces, and run
                        // to the end of the line. chkPos comes from indexOf, so it is the first
                        // place in the whole list where the line's text occurs.
                        if (checkItem.startsWith("\u3014v\u3015 ")) {
                            int chkPos = checkList.indexOf(checkItem);
                            spanChecklist.setSpan(
                                    new StrikethroughSpan(), chkPos + 6, chkPos + checkItem.length(), 0);
                            spanChecklist.setSpan(new ForegroundColorSpan(
                                    ContextCompat.getColor(con, R.color.black_01_t40))
                                    , chkPos + 6, chkPos + checkItem.length(), 0);
                        }
                    }

                    // Each marker together with its first space (4 characters) is covered by a
                    // centred dot image, grey for checked items and primary colour for unchecked
                    // ones. The remaining padding spaces stay as a gap before the item text.
                    spanChecklist = insertImage(con, spanChecklist, "\u3014v\u3015 ",
                            R.drawable.oval_dot_grey);
                    spanChecklist = insertImage(con, spanChecklist, "\u3014 \u3015 ",
                            R.drawable.oval_dot_primary);

                    spanChecklist.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                            , 0, spanChecklist.length(), 0);

                    // The title is parsed as HTML and placed on its own line above the list. When
                    // a font name is present, the typeface from Utils.getTypeface is applied over
                    // the whole title.
                    if (!TextUtils.isEmpty(title)) {
                        if (!TextUtils.isEmpty(fontName)) {
                            SpannableString output = new SpannableString(fromHtml(con, title));
                            output.setSpan(new MyTypefaceSpan(Utils.getTypeface(fontName))
                                    , 0, output.length(), 0);
                            ssb.append(output).append("\n");
                        } else {
                            ssb.append(fromHtml(con, title)).append("\n");
                        }
                    }
                    ssb.append(spanChecklist);
                    i++;
                }
            }
        }
        return ssb;
    }

    public static SpannableStringBuilder getChecklistFromHtml(Context con, String html) {
        // Renders checklists exactly as getSpanFromHtml does but ignores txt, img and rec blocks,
        // so the result holds only checklists.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            int i = 0;
            for (String item : items) {
                String title ="", checklist;
                String[] index; 
                String fontName = "";
                if (item.startsWith("\u3014che\u3015")) {
                    // A newline is added before every checklist but the first, as in
                    // getSpanFromHtml.
                    if (i > 0) ssb.append("\n");
                    if (item.contains("\u3014\uff04\u3015")) {
                        String checkBoxTemp = item.substring(5);
                        index = checkBoxTemp.split("\u3014\uff04\u3015", -1);
                        String[] titleItems = index[0].split("\u2015", -1);
                        checklist = index[1];
                        title =  titleItems[0];
                        if (titleItems.length > 1){
                            fontName = titleItems[1];
                        }
                    } else {
                        checklist = item.substring(5);
                    }

                    checklist = checklist.replaceAll("\u3014\uff05\u3015", "\n")
                            .replaceAll("\u3014v\u3015 ", "\u3014v\u3015    ")
                            .replaceAll("\u3014 \u3015 ", "\u3014 \u3015    ");
                    SpannableString spanChecklist = new SpannableString(checklist);
                    String[] checkItems = checklist.split("\n");
                    for (String checkItem :checkItems ) {
                        if (checkItem.startsWith("\u3014v\u3015 ")) {
                            int chkPos = checklist.indexOf(checkItem);
                            spanChecklist.setSpan(
                                    new StrikethroughSpan(), chkPos + 6, chkPos + checkItem.length(), 0);
                            spanChecklist.setSpan(new ForegroundColorSpan(
                                            ContextCompat.getColor(con, R.color.black_01_t40))
                                    , chkPos + 6, chkPos + checkItem.length(), 0);
                        }
                    }

                    spanChecklist = insertImage(con, spanChecklist, "\u3014v\u3015 ",
                            R.drawable.oval_dot_grey);
                    spanChecklist = insertImage(con, spanChecklist, "\u3014 \u3015 ",
                            R.drawable.oval_dot_primary);

                    spanChecklist.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                            , 0, spanChecklist.length(), 0);

                    // title line, in its own font when one is given
                    if (!TextUtils.isEmpty(title)) {
                        if (!TextUtils.isEmpty(fontName)) {
                            SpannableString output = new SpannableString(fromHtml(con, title));
                            output.setSpan(new MyTypefaceSpan(Utils.getTypeface(fontName))
                                    , 0, output.length(), 0);
                            ssb.append(output).append("\n");
                        } else {
                            ssb.append(fromHtml(con, title)).append("\n");
                        }
                    }
                    ssb.append(spanChecklist);
                    i++;
                }
            }
        }
        return ssb;
    }

    public static SpannableString insertImage(Context con, SpannableString ss, String imgSpecialString, int idImage) {
        // imgSpecialString is compiled as a regular expression, so it matches literally only while
        // it holds no regex metacharacters. Each match gets its own CenteredImageSpan over the
        // matched characters, and the SpannableString passed in is changed in place and returned.
        Pattern pattern = Pattern.compile(imgSpecialString);
        Matcher matcher = pattern.matcher(ss);
        while (matcher.find()) {
            CenteredImageSpan cis= new CenteredImageSpan(con, idImage);
            ss.setSpan(cis, matcher.start(), matcher.end(), 0);
        }
        return ss;
    }

    public static boolean isEmptyData(Context con, String html) {
        // Content counts as empty when the raw string is empty, or when it yields no text or
        // checklist output and names no photo or audio block. Blank text blocks are already
        // skipped by getSpanFromHtml, so content made only of whitespace text counts as empty.
        // Passing false skips replaceNewLine, because only emptiness is tested.
        return  Utils.isEmpty(html)
                || (Utils.isEmpty(getSpanFromHtml(con, html, false))
                && getPhotoPathFromHtml(html).isEmpty()
                && getAudioPathFromHtml(html).isEmpty());
    }

    public static Spanned fromHtml(Context con, String html){
        // sContext is static, so the context has to be set before every parse. It stays set after
        // the call, and the most recent caller's context applies to later parses.
        Html.sContext = con;
        return Html.fromHtml(html);
    }

    public static boolean isNbspChar(final char ch) {
        // Only U+00A0 matches; an ordinary space does not, and trim relies on that.
        return ch == '\u00a0';
    }

    public static Spanned replaceNewLine(Spanned content) {
        // Works on a copy, so the input's spans are untouched. The text changes only when it ends
        // in a newline: for the first bullet or numbered list followed only by newlines, the last
        // newline becomes a zero-width space and the length stays the same. Example: in a
        // 6-character text, a list ends at 4 and characters 4 and 5 are newlines, so i runs to 6
        // and character 5 is replaced. A list that reaches the end returns the copy unchanged.
        SpannableStringBuilder text = new SpannableStringBuilder(content);
        final int len = text.length();
        if(len <= 0 || text.charAt(len-1) != '\n') {
            return text;
        }
        for (ParagraphStyle p: text.getSpans(0, text.length(), ParagraphStyle.class)) {
            boolean isImportant = p instanceof ListBulletSpan || p instanceof ListNumberSpan;
            if (isImportant) {
                int st = text.getSpanEnd(p);
                if (st >= len) {
                    return text;
                }
                int i = st;
                while(i < len && text.charAt(i) == '\n') {
                    i++;
                }
                if(i == len) { // only newlines follow the list: swap the last one for a zero-width space
                    text.replace(len-1, len, "\u200B");
                }
            }
        }
        return text;
    }

    public static Spanned rtrim(final Spanned content) {
        // Drops trailing characters whose code is at most U+00A0. That range covers spaces,
        // newlines and other control characters, and the non-breaking space. An all-blank input
        // leaves len at 0 and returns an empty subsequence. The cast requires subSequence of the
        // given Spanned to return a Spanned.
        int len = content.length();
        while (len > 0 && content.charAt(len - 1) <= '\u00A0') {
            --len;
        }
        return (Spanned) content.subSequence(0, len);
    }

    public static Spanned ltrim(final Spanned content) {
        // Mirrors rtrim at the start: it skips leading characters up to U+00A0, and an all-blank
        // input gives an empty result.
        int len = content.length();
        int st = 0;
        while (st < len && content.charAt(st) <= '\u00A0') {
            st++;
        }
        return (Spanned) content.subSequence(st, len);
    }


    public static Spanned trim(Spanned content) {
        // Unlike rtrim and ltrim, only non-breaking spaces are removed and ordinary whitespace
        // stays. Null or empty input gives a new empty string, and any exception returns the input
        // unchanged. Example: for "a" followed by two NBSP (len 3), st stays 0 and off falls from
        // 2 to 0, then becomes 1, giving "a".
        try {
            if (content == null || content.length() == 0) {
                return new SpannableString("");
            }

            int len = content.length();
            int st = 0;
            int off = len - 1;

            while (st < len && isNbspChar(content.charAt(st))) {
                st++;
            }

            // off stops at 0 even when character 0 is an NBSP. For an all-NBSP text of length 3,
            // off ends at 1 while st is 3, so the off > st check below is what returns empty.
            while (isNbspChar(content.charAt(off)) && off > 0) {
                off--;
            }
            off++;

            if (off > st) {
                return (Spanned) content.subSequence(st, off);
            }

            return new SpannableString("");
        } catch (Exception e) {
            return content;
        }
    }


    // set thumbnail image for show in list
    public static void setListImageView(String html, RequestManager glide, CardView cvGroup, ImageView group_photo, TextView count) {
        // The tag records which memo this view currently shows. A recycled view gets a new tag,
        // which the download callback compares against.
        group_photo.setTag(R.id.group_photo, html);
        ArrayList<String> photos = HtmlUtils.getPhotoNameFromHtml(html);
        if (!photos.isEmpty()) {
            // Only the first photo is shown, while the count shows how many photos there are in
            // total.
            String photoName = photos.get(0);
            String imagePath = PathUtils.DIRECTORY_PHOTO + photoName;
            // Cleared first, so a recycled row does not keep the previous memo's image while this
            // one loads or downloads.
            Utils.emptyImageView(group_photo);
            // If the file is missing, it is downloaded first; the image is set only when the
            // download succeeded, the task's context is still a valid activity and the view still
            // shows this memo.
            if (PathUtils.fileExists(imagePath)) {
                Utils.setImageGlide(glide, group_photo, imagePath);
            } else {
                // not exist, download and View
                new GoogleDriveUtils.GDriveDownload(group_photo.getContext(), photoName) {
                    @Override
                    protected void onPostExecute(Boolean v) {
                        if (v && Utils.isValidActivity(con) && html.equals(group_photo.getTag(R.id.group_photo))) {
                            Utils.setImageGlide(glide, group_photo, imagePath);
                        }
                    }
                }.execute();
            }

            count.setText(String.valueOf(photos.size()));
            cvGroup.setVisibility(View.VISIBLE);
        } else {
            // Without photos, the audio icon is shown with the number of recordings; with neither,
            // the whole card is hidden.
            ArrayList<String> audios = HtmlUtils.getAudioPathFromHtml(html);
            if (!audios.isEmpty()) {
                glide.load(R.drawable.iv_sound)
                        .apply(new RequestOptions().centerCrop().placeholder(R.drawable.rectangle_trans)
                                .error(R.drawable.rectangle_grey))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(group_photo);

                count.setText(String.valueOf(audios.size()));
                cvGroup.setVisibility(View.VISIBLE);
            } else {
                cvGroup.setVisibility(View.GONE);
            }
        }
    }

    public static String getPhotoJSonFromHtml(String html) {
        // Joins the bare photo names with DELIMITER, placing none before the first name; no photos
        // gives an empty string. Example: img blocks for a.jpg and b.jpg give a.jpg, then
        // DELIMITER, then b.jpg.
        String DELIMITER = "\u3014%\u3015";
        StringBuilder fileList = new StringBuilder();
        if (!Utils.isEmpty(html)) {
            String[] items = html.split("\u3014\u2235\u3015");
            for (String item : items) {
                if (item.startsWith("\u3014img\u3015")) {
                    if (fileList.length() > 0) fileList.append(DELIMITER);
                    fileList.append(item.substring(5));
                }
            }
        }
        return fileList.toString();
    }

}
