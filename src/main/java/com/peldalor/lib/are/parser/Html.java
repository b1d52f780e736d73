/*
 * Converts between the editor's spans and HTML. toHtml walks the text one '\n'-separated line at a
 * time and picks the block tag from the list spans. It opens or closes ul/ol only when the list
 * kind changes from one line to the next, and splits each line at every CharacterStyle transition.
 * fromHtml scans tags with the TAG pattern and appends the decoded text between them. It keeps a
 * stack of open elements and a stack of list counters, and records each style as a Mark to be set
 * after all text is in. sContext is the only shared state.
 */
package com.peldalor.lib.are.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.peldalor.lib.are.spans.AreBoldSpan;
import com.peldalor.lib.are.spans.AreFontSizeSpan;
import com.peldalor.lib.are.spans.AreUrlSpan;
import com.peldalor.lib.are.spans.ListBulletSpan;
import com.peldalor.lib.are.spans.ListNumberSpan;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML reader and writer for the editor's spans.
 * <p>
 * toHtml writes every line as its own block: {@code <p>} or, inside a list, {@code <li>} within
 * {@code <ul>} (bullets) or {@code <ol>} (numbers), with {@code style="text-align:..."} for an
 * aligned line. Inside a line: b, i, u, s, a href and span style with color, background-color
 * and font-size (px, read back as sp). Characters outside printable ASCII are written as
 * numeric entities, so the block separators of memo_html never appear in the text.
 * <p>
 * fromHtml reads that back (and common tags like br, div, h1-h6, strong, em, font color): blocks
 * are joined by a line break, and paragraph spans cover the text of their line.
 */
public class Html {
    /**
     * Context used to tell the dark theme, where the default text colour is shown lighter.
     */
    public static Context sContext;

    /**
     * parseColor turns BLACK into BLACK_DARK when the dark theme is on.
     */
    private static final int BLACK = 0xFF333333;
    private static final int BLACK_DARK = 0xFFE2E2E2;

    /**
     * Order of the tags written around a run of text, outermost first.
     */
    private static final String[] TAG_ORDER = {"<a ", "<b>", "<i>", "<u>", "<s>",
            "<span style=\"font-size", "<span style=\"color", "<span style=\"background-color"};

    /**
     * Group 1 is "/" for a closing tag, group 2 the tag name, group 3 the attribute text. Comments
     * match with group 2 null and are dropped. DOTALL lets a comment or a tag run across line
     * breaks.
     */
    private static final Pattern TAG = Pattern.compile(
            "<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", Pattern.DOTALL);
    /**
     * A value is double-quoted (group 2), single-quoted (group 3) or unquoted (group 4).
     */
    private static final Pattern ATTR = Pattern.compile(
            "([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    /**
     * Matches decimal, hexadecimal and named entities.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private Html() {
    }

    // ---------------------------------------------------------------- writing

    /**
     * @param option android.text.Html's TO_HTML_ flag; lines are always written individually
     *               (TO_HTML_PARAGRAPH_LINES_INDIVIDUAL).
     */
    public static String toHtml(Spanned text, int option) {
        StringBuilder out = new StringBuilder();
        String openList = null;
        int len = text.length();
        int start = 0;
        while (true) {
            // Each pass writes one line, from start up to but not including its '\n'. Empty text
            // still gives "<p></p>", and a trailing '\n' gives a final empty <p></p>, which
            // fromHtml reads back as that line break.
            int end = TextUtils.indexOf(text, '\n', start);
            if (end < 0) {
                end = len;
            }
            String list = null;
            // A line with both a bullet and a number span is written as a bullet item.
            if (paragraphSpan(text, start, end, ListBulletSpan.class) != null) {
                list = "ul";
            } else if (paragraphSpan(text, start, end, ListNumberSpan.class) != null) {
                list = "ol";
            }
            // Example: bullet, bullet, plain gives <ul><li>..</li><li>..</li></ul><p>..</p>; the
            // two bullet lines share one ul.
            if (!TextUtils.equals(list, openList)) {
                if (openList != null) {
                    out.append("</").append(openList).append('>');
                }
                if (list != null) {
                    out.append('<').append(list).append('>');
                }
                openList = list;
            }
            String block = list != null ? "li" : "p";
            out.append('<').append(block);
            AlignmentSpan align = paragraphSpan(text, start, end, AlignmentSpan.class);
            if (align != null) {
                out.append(" style=\"text-align:").append(alignName(align.getAlignment())).append(";\"");
            }
            out.append('>');
            withinLine(out, text, start, end);
            out.append("</").append(block).append('>');
            // After the last line the loop stops; otherwise the '\n' itself is skipped, as the
            // block tags stand for it.
            if (end >= len) {
                break;
            }
            start = end + 1;
        }
        if (openList != null) {
            out.append("</").append(openList).append('>');
        }
        return out.toString();
    }

    private static <T> T paragraphSpan(Spanned text, int start, int end, Class<T> kind) {
        // An empty line has no span to find, so it is written without list or alignment.
        if (end <= start) {
            return null;
        }
        for (T span : text.getSpans(start, end, kind)) {
            // getSpans also returns spans that only touch the range, such as the previous line's
            // span ending at the line start; those are excluded here.
            if (text.getSpanStart(span) < end && text.getSpanEnd(span) > start) {
                return span;
            }
        }
        return null;
    }

    private static String alignName(Layout.Alignment alignment) {
        // ALIGN_NORMAL and every other value are written as "start".
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            return "center";
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            return "end";
        }
        return "start";
    }

    private static void withinLine(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            // Runs end at each CharacterStyle start or end, so the set of spans is constant within
            // a run.
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            // Tags go in a fixed order, so the same text always gives the same HTML. Of two spans
            // of one kind the later one, the one drawn on top, is written.
            String[][] open = new String[TAG_ORDER.length][];
            for (CharacterStyle span : text.getSpans(i, next, CharacterStyle.class)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                // Only spans covering the whole run count; spans that merely touch its edges and
                // empty spans are skipped.
                if (spanStart > i || spanEnd < next || spanStart == spanEnd) {
                    continue;
                }
                String[] tags = tagsOf(span);
                if (tags != null) {
                    for (int k = 0; k < TAG_ORDER.length; k++) {
                        // Matched by the prefix of the opening tag, so "<b><i>" takes the bold
                        // slot and a later bold span replaces it.
                        if (tags[0].startsWith(TAG_ORDER[k])) {
                            open[k] = tags;
                            break;
                        }
                    }
                }
            }
            StringBuilder close = new StringBuilder();
            for (String[] tags : open) {
                if (tags != null) {
                    out.append(tags[0]);
                    // Closing tags are prepended, so they come out in reverse order:
                    // <a><b>text</b></a>.
                    close.insert(0, tags[1]);
                }
            }
            // Tags are reopened for every run, so a bold word with a colour change inside it gives
            // two <b> elements.
            escape(out, text, i, next);
            out.append(close);
        }
    }

    /**
     * Opening and closing tag for a span, or null for spans that are not saved.
     */
    private static String[] tagsOf(CharacterStyle span) {
        if (span instanceof URLSpan) {
            StringBuilder href = new StringBuilder();
            String url = ((URLSpan) span).getURL();
            // escape leaves '"' as it is, so quotes are replaced afterwards to keep the attribute
            // closed.
            escape(href, url, 0, url.length());
            return new String[]{"<a href=\"" + href.toString().replace("\"", "&quot;") + "\">", "</a>"};
        } else if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            if (style == Typeface.BOLD) {
                return new String[]{"<b>", "</b>"};
            } else if (style == Typeface.ITALIC) {
                return new String[]{"<i>", "</i>"};
            } else if (style == Typeface.BOLD_ITALIC) {
                return new String[]{"<b><i>", "</i></b>"};
            }
        } else if (span instanceof UnderlineSpan) {
            return new String[]{"<u>", "</u>"};
        } else if (span instanceof StrikethroughSpan) {
            return new String[]{"<s>", "</s>"};
        } else if (span instanceof AbsoluteSizeSpan) {
            return new String[]{"<span style=\"font-size:" + ((AbsoluteSizeSpan) span).getSize() + "px;\">", "</span>"};
        } else if (span instanceof ForegroundColorSpan) {
            // The mask drops alpha, leaving six hex digits: 0xFF1E88E5 is written as #1E88E5.
            int color = ((ForegroundColorSpan) span).getForegroundColor() & 0xFFFFFF;
            return new String[]{String.format(Locale.US, "<span style=\"color:#%06X;\">", color), "</span>"};
        } else if (span instanceof BackgroundColorSpan) {
            int color = ((BackgroundColorSpan) span).getBackgroundColor() & 0xFFFFFF;
            return new String[]{String.format(Locale.US, "<span style=\"background-color:#%06X;\">", color), "</span>"};
        }
        return null;
    }

    private static void escape(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
                out.append("&#").append(Character.toCodePoint(c, text.charAt(i + 1))).append(';');
                i++;
            } else if (c > 0x7E || c < ' ') {
                out.append("&#").append((int) c).append(';');
            } else {
                out.append(c);
            }
        }
    }

    // ---------------------------------------------------------------- reading

    private static class Element {
        final String tag;
        /**
         * Output length when the tag opened; the element's end is the output length when it
         * closes.
         */
        final int start;
        final Map<String, String> attrs;
        /**
         * For li: 0 outside a list, 1 bullet list, 2 numbered list; number is the item's number.
         */
        int listType;
        int number;

        Element(String tag, int start, Map<String, String> attrs) {
            this.tag = tag;
            this.start = start;
            this.attrs = attrs;
        }
    }

    /**
     * A span with its range and flags, kept until all text has been appended.
     */
    private static class Mark {
        final Object span;
        final int start, end, flags;

        Mark(Object span, int start, int end, int flags) {
            this.span = span;
            this.start = start;
            this.end = end;
            this.flags = flags;
        }
    }

    public static Spanned fromHtml(String source) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (source == null) {
            return out;
        }
        List<Element> open = new ArrayList<>();
        // [type, items so far] of each open ul/ol
        List<int[]> lists = new ArrayList<>();
        // Spans are set once all text is in, so appending does not stretch them.
        List<Mark> marks = new ArrayList<>();
        int blocks = 0;
        int lastBlockStart = -1;
        int pos = 0;
        Matcher m = TAG.matcher(source);
        while (m.find()) {
            // Text between tags goes in decoded, with source line breaks removed, so only br and
            // block tags start new lines.
            appendText(out, source.substring(pos, m.start()));
            pos = m.end();
            if (m.group(2) == null) {
                continue;
            }
            String tag = m.group(2).toLowerCase(Locale.US);
            boolean closing = !m.group(1).isEmpty();
            if (tag.equals("br")) {
                out.append('\n');
            } else if (tag.equals("ul") || tag.equals("ol")) {
                // A closing list tag with no list open is ignored.
                if (closing) {
                    if (!lists.isEmpty()) {
                        lists.remove(lists.size() - 1);
                    }
                } else {
                    // The counter starts at 0 and is incremented before use, so the first item
                    // gets number 1.
                    lists.add(new int[]{tag.equals("ol") ? 2 : 1, 0});
                }
            } else if (!closing) {
                if (isBlock(tag)) {
                    // A block nested right at the start of another shares its line.
                    boolean nested = out.length() == lastBlockStart && hasOpenBlock(open);
                    // The first block at the very start of the output gets no leading break:
                    // <p>a</p><p>b</p> gives "a\nb".
                    if ((blocks > 0 || out.length() > 0) && !nested) {
                        out.append('\n');
                    }
                    blocks++;
                    lastBlockStart = out.length();
                }
                // A self-closing tag such as <p/> still counts as a block for line breaks but is
                // never pushed, so it gets no span.
                if (!m.group(3).trim().endsWith("/")) {
                    Element element = new Element(tag, out.length(), parseAttrs(m.group(3)));
                    // An li outside any list keeps listType 0 and gets no list span.
                    if (tag.equals("li") && !lists.isEmpty()) {
                        int[] list = lists.get(lists.size() - 1);
                        element.listType = list[0];
                        // Each open list has its own counter on the stack, so a nested list
                        // numbers from 1 again.
                        element.number = ++list[1];
                    }
                    open.add(element);
                }
            } else {
                // The innermost open element with that name is closed. Elements opened after it
                // stay open, and an unmatched closing tag is ignored.
                for (int i = open.size() - 1; i >= 0; i--) {
                    if (open.get(i).tag.equals(tag)) {
                        close(open.remove(i), out, marks);
                        break;
                    }
                }
            }
        }
        appendText(out, source.substring(pos));
        // Elements left open at the end of input are closed innermost first and reach to the end
        // of the text.
        for (int i = open.size() - 1; i >= 0; i--) {
            close(open.get(i), out, marks);
        }
        // Marks are set in the order their elements were closed.
        for (Mark mark : marks) {
            out.setSpan(mark.span, mark.start, mark.end, mark.flags);
        }
        return out;
    }

    private static boolean hasOpenBlock(List<Element> open) {
        for (Element element : open) {
            if (isBlock(element.tag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlock(String tag) {
        return tag.equals("p") || tag.equals("div") || tag.equals("li") || tag.equals("blockquote")
                || (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6');
    }

    private static void close(Element e, SpannableStringBuilder out, List<Mark> marks) {
        if (e.listType != 0 && out.length() == e.start) {
            // An empty item holds a zero-width space, so its span has a length.
            out.append('\u200B');
        }
        int start = e.start;
        // Spans cover the text appended while the element was open, nested elements included.
        int end = out.length();
        // An empty element gets no span.
        if (end <= start) {
            return;
        }
        // Character styles grow when text is typed at their end but not at their start; paragraph
        // spans grow at both ends.
        int charFlags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
        int paraFlags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        switch (e.tag) {
            case "b":
            case "strong":
                marks.add(new Mark(new AreBoldSpan(), start, end, charFlags));
                break;
            case "i":
            case "em":
                marks.add(new Mark(new StyleSpan(Typeface.ITALIC), start, end, charFlags));
                break;
            case "u":
                marks.add(new Mark(new UnderlineSpan(), start, end, charFlags));
                break;
            case "s":
            case "strike":
            case "del":
                marks.add(new Mark(new StrikethroughSpan(), start, end, charFlags));
                break;
            case "a":
                String href = e.attrs.get("href");
                if (href != null) {
                    // A link does not grow when text is typed at either edge.
                    marks.add(new Mark(new AreUrlSpan(href), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
                }
                break;
            case "font":
                // The font colour goes through parseColor, so the default black is shown lighter
                // in the dark theme; background colours use parseRawColor and are never remapped.
                Integer color = parseColor(e.attrs.get("color"));
                if (color != null) {
                    marks.add(new Mark(new ForegroundColorSpan(color), start, end, charFlags));
                }
                break;
            case "li":
                if (e.listType == 1) {
                    marks.add(new Mark(new ListBulletSpan(), start, end, paraFlags));
                } else if (e.listType == 2) {
                    marks.add(new Mark(new ListNumberSpan(e.number), start, end, paraFlags));
                }
                break;
            default:
                break;
        }
        String style = e.attrs.get("style");
        if (style != null) {
            // Names and values are lowercased, and each recognised declaration adds its own Mark;
            // declarations without ':' are skipped.
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = declaration.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = declaration.substring(colon + 1).trim().toLowerCase(Locale.US);
                Object span = null;
                int flags = charFlags;
                switch (name) {
                    case "color":
                        Integer color = parseColor(value);
                        span = color == null ? null : new ForegroundColorSpan(color);
                        break;
                    case "background-color":
                    case "background":
                        Integer bgColor = parseRawColor(value);
                        span = bgColor == null ? null : new BackgroundColorSpan(bgColor);
                        break;
                    case "font-size":
                        // The two-letter unit is cut off and the number rounded: "14.6px" gives
                        // 15. Other units and bad numbers give no span.
                        if (value.endsWith("px") || value.endsWith("sp")) {
                            try {
                                span = new AreFontSizeSpan(Math.round(Float.parseFloat(
                                        value.substring(0, value.length() - 2).trim())));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "text-decoration":
                        // line-through is tested first, so "underline line-through" gives only a
                        // strike-through.
                        if (value.contains("line-through")) {
                            span = new StrikethroughSpan();
                        } else if (value.contains("underline")) {
                            span = new UnderlineSpan();
                        }
                        break;
                    case "text-align":
                        span = alignmentOf(value);
                        flags = paraFlags;
                        break;
                    default:
                        break;
                }
                if (span != null) {
                    marks.add(new Mark(span, start, end, flags));
                }
            }
        }
        // The align attribute counts only on block tags, and it is added on top of any text-align
        // from the style.
        if (e.attrs.containsKey("align") && isBlock(e.tag)) {
            AlignmentSpan align = alignmentOf(e.attrs.get("align").toLowerCase(Locale.US));
            if (align != null) {
                marks.add(new Mark(align, start, end, paraFlags));
            }
        }
    }

    private static AlignmentSpan alignmentOf(String value) {
        switch (value) {
            case "center":
                return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
            case "end":
            case "right":
                return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
            case "start":
            case "left":
                return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
            // Unknown values give null, and the declaration is then ignored.
            default:
                return null;
        }
    }

    /**
     * The saved default text colour is shown lighter in the dark theme, the reverse of what
     * saving does.
     */
    private static Integer parseColor(String value) {
        if (value == null) {
            return null;
        }
        try {
            int color = Color.parseColor(value.trim());
            // Only the exact BLACK value is remapped, and only when sContext is set.
            if (color == BLACK && sContext != null && Utils.isDarkTheme(sContext)) {
                color = BLACK_DARK;
            }
            return color;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Integer parseRawColor(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> parseAttrs(String text) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            // Exactly one of the three value groups matched; its text is used.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // Names are lowercased and values decoded; when an attribute repeats, the last one
            // wins.
            attrs.put(m.group(1).toLowerCase(Locale.US), decode(value));
        }
        return attrs;
    }

    private static void appendText(SpannableStringBuilder out, String text) {
        if (!text.isEmpty()) {
            // Raw line breaks are removed before decoding, so an encoded line break such as &#10;
            // still yields a '\n'.
            out.append(decode(text.replace("\r", "").replace("\n", "")));
        }
    }

    private static String decode(String text) {
        // Text without '&' is returned as it is.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = ENTITY.matcher(text);
        int pos = 0;
        while (m.find()) {
            sb.append(text, pos, m.start());
            pos = m.end();
            String name = m.group(1);
            String value = null;
            // A number that overflows int throws NumberFormatException, and an invalid code point
            // makes Character.toChars throw IllegalArgumentException. Both are caught, value stays
            // null, and the entity ends up kept as written.
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                }
            } catch (IllegalArgumentException ignored) {
            }
            if (value == null) {
                switch (name) {
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "amp": value = "&"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = "\u00A0"; break;
                    // Unknown named entities and failed numeric ones are copied through unchanged.
                    default: value = m.group(); break;
                }
            }
            sb.append(value);
        }
        // Copies the text after the last entity.
        sb.append(text, pos, text.length());
        return sb.toString();
    }
}
