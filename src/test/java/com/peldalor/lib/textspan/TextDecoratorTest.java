package com.peldalor.lib.textspan;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextDecoratorTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    /** "start-end" of each colour span, in order, checking each has its size span too. */
    private static List<String> hits(TextView view, String text, String search) {
        TextDecorator.decorate(view, text).setSearchTextSpan(R.color.colorAccent, search, 1.2f).build();
        Spanned s = (Spanned) view.getText();
        List<String> hits = new ArrayList<>();
        int color = ContextCompat.getColor(view.getContext(), R.color.colorAccent);
        for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            assertEquals(color, span.getForegroundColor());
            hits.add(s.getSpanStart(span) + "-" + s.getSpanEnd(span));
        }
        assertEquals(hits.size(), s.getSpans(0, s.length(), RelativeSizeSpan.class).length);
        hits.sort(null);
        return hits;
    }

    @Test
    public void searchMarksEveryHitWhateverItsCase() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        assertEquals(List.of("0-5", "14-19", "25-30"), hits(view, "Apple pie and apple jam, APPLE", "apple"));
        assertEquals(List.of("0-2", "2-4"), hits(view, "aaaaa", "aa"));
        assertEquals(List.of(), hits(view, "nothing here", "apple"));
        assertEquals("nothing here", view.getText().toString());
    }
}
