/*
 * Each constructor calls the matching AppCompatTextView constructor and then passes its XML
 * attributes to FontHelper; the code-only constructor passes null, which skips FontHelper, so
 * views built in code keep the default typeface.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.sections.FontHelper;

/**
 * Text view that lets FontHelper apply the typeface given in its XML attributes.
 */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        super(context);
        applyTypeface(null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null)
            FontHelper.applyAttributes(this, attrs);
    }
}
