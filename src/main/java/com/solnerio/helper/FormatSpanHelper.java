package com.solnerio.helper;

import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

/**
 * Removes the rich text formats of the signature editor (bold and italic StyleSpans,
 * UnderlineSpans, URLSpans) from a range of an Editable. A span reaching outside the range is
 * cut: the parts before and after the range keep the format.
 */
public class FormatSpanHelper {

    /**
     * Removes the style bits (Typeface.BOLD, ITALIC) from the StyleSpans in the range; other bits
     * of a span stay, e.g. removing bold from bold-italic leaves italic.
     */
    public void RemoveStyle(Editable text, int start, int end, int style) {
        StyleSpan[] spans = text.getSpans(start, end, StyleSpan.class);
        for (StyleSpan span : spans) {
            int spanStyle = span.getStyle();
            if ((spanStyle & style) == 0) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            cut(text, start, end, span);
            int restStyle = spanStyle & ~style;
            if (restStyle != 0) {
                text.setSpan(new StyleSpan(restStyle), Math.max(spanStart, start), Math.min(spanEnd, end), flags);
            }
        }
    }

    /**
     * Removes the spans of the given class from the range.
     */
    public void RemoveOne(Editable text, int start, int end, Class<?> spanClass) {
        Object[] spans = text.getSpans(start, end, spanClass);
        for (Object span : spans) {
            cut(text, start, end, span);
        }
    }

    /**
     * Removes every format from the range, including empty spans left at its edges.
     */
    public void RemoveAll(Editable text, int start, int end) {
        RemoveOne(text, start, end, StyleSpan.class);
        RemoveOne(text, start, end, UnderlineSpan.class);
        RemoveOne(text, start, end, URLSpan.class);
    }

    /**
     * Takes the span off the range: the span keeps the part before it, a copy the part after it.
     */
    private void cut(Editable text, int start, int end, Object span) {
        int spanStart = text.getSpanStart(span);
        int spanEnd = text.getSpanEnd(span);
        int flags = text.getSpanFlags(span);
        text.removeSpan(span);
        if (spanStart < start) {
            text.setSpan(span, spanStart, start, flags);
        }
        if (spanEnd > end) {
            text.setSpan(copy(span), end, spanEnd, flags);
        }
    }

    private Object copy(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof URLSpan) {
            return new URLSpan(((URLSpan) span).getURL());
        }
        // the only other format kind
        return new UnderlineSpan();
    }
}
