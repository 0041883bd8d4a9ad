/*
 * Replaces every URLSpan in a TextView's text with a subclass that draws the link without an
 * underline, keeping each span's URL and range.
 */
package app.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class LinkUtils {
    private static class NoUnderlineUrlSpan extends URLSpan {
        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        /**
         * super applies the usual link colour and underline first, and only the underline is then
         * switched off.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
        }
    }

    public static void disableUrlUnderlines(TextView view) {
        Spannable text = new SpannableString(view.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            // The replacement is attached with flags 0 rather than the original span's flags;
            // click handling is inherited from URLSpan.
            text.setSpan(span, start, end, 0);
        }
        view.setText(text);
    }
}
