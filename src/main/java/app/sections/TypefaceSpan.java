package app.sections;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Changes the font of text and turns on subpixel text rendering.
 */
class TypefaceSpan extends MetricAffectingSpan {
    private Typeface typeface;

    /**
     * the Span font type face
     * @param type the font
     */
    TypefaceSpan(Typeface type) {
        typeface = type;
    }

    /**
     * See {@link MetricAffectingSpan#updateDrawState(TextPaint)}
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // The same typeface and flags are set for drawing and for measuring, so text is measured
        // with the font it is drawn in.
        ds.setTypeface(typeface);
        // Adds subpixel rendering while keeping the paint's existing flags.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * See {@link MetricAffectingSpan#updateMeasureState(TextPaint)}
     */
    @Override public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
