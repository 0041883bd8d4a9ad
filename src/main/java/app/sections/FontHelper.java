/*
 * Maps small integer font ids to font asset paths held in string resources, loads each one as a
 * Typeface from the app assets, and applies it to text views or menu item titles. Views inflated
 * from layouts go through applyAttributes, which reads the id from the typeface_type attribute and
 * passes it to applyFont. Menu items use applyMenuFont, which wraps the title in a TypefaceSpan.
 * Each path ends in loadTypeface, which fills a static cache keyed by id, so the asset for a given
 * id is read at most once per process. Id 0 means no custom font and leaves the view or title
 * untouched.
 */
package app.sections;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

import com.selrodor.live.R;

public class FontHelper {
    private static final int prefFontKey = R.string.cue_font_pref;
    private static final int scoreboardFontKey = R.string.cue_font_scoreboardFont;
    private static final int listeningLabelFontKey = R.string.cue_font_prefListeningLabelFont;
    private static final int directionsLabelFontKey = R.string.cue_font_directionsLabelFont;
    /**
     * Ids 2 and 5 both resolve through this key.
     */
    private static final int defaultFontKey = scoreboardFontKey;

    private static final int infoBoldFontKey = R.string.cue_font_infoFontBold;
    private static final int infoRegularFontKey = R.string.cue_font_infoFontReg;
    private static final int infoItalicFontKey = R.string.cue_font_infoFontItalics;
    private static final int triviaScoreFontKey = R.string.cue_font_triviaScore;
    /**
     * Shared by all callers and keyed by font id rather than by resource, so ids 2 and 5 each get
     * their own entry even though they load the same asset.
     */
    private static final SparseArrayCompat<Typeface> typefaceCache
            = new SparseArrayCompat<Typeface>();


    // Typeface type (0 means no custom font) to the string resource holding the font asset path
    private static final SparseArrayCompat<Integer> fontResIds = new SparseArrayCompat<Integer>();
    static {
        fontResIds.put(1, prefFontKey);
        fontResIds.put(2, defaultFontKey);
        fontResIds.put(3, listeningLabelFontKey);
        fontResIds.put(4, directionsLabelFontKey);
        fontResIds.put(5, defaultFontKey);
        fontResIds.put(6, infoBoldFontKey);
        fontResIds.put(7, infoRegularFontKey);
        fontResIds.put(8, infoItalicFontKey);
        fontResIds.put(9, triviaScoreFontKey);
    }

    /**
     * Reads the `typeface_type` attribute from the xml attributes and
     * applies the matching font to the text view.
     * @param view The text view
     * @param attributeSet the xml based attributes
     */
    public static void applyAttributes(TextView view, AttributeSet attributeSet) {
        TypedArray arr = view.getContext().obtainStyledAttributes(attributeSet,
                R.styleable.TextTypefaceStyle);

        // A view whose attributes omit typeface_type gets id 1, the preference font, rather than
        // no font; only an explicit 0 skips styling.
        int customFontId = arr.getInteger(R.styleable.TextTypefaceStyle_typeface_type, 1);
        // The TypedArray has to be recycled once the value is read; it is released before
        // applyFont, so it is not held during the asset load.
        arr.recycle();

        applyFont(view, customFontId);
    }

    public static void applyFont(TextView view, int fontId) {
        // Layout previews skip asset loading, so the editor renders the default font.
        if (view.isInEditMode()) {
            return;
        }

        if (fontId == 0) {
            return;
        }

        Typeface typeface = loadTypeface(view.getContext(), fontId);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static void applyMenuFont(Context context, MenuItem menu, int menuFont) {
        if (menuFont == 0) {
            return;
        }

        Typeface typeface = loadTypeface(context, menuFont);
        if (typeface != null) {
            // The span covers the whole title, and INCLUSIVE_INCLUSIVE extends it to text inserted
            // later at either end.
            SpannableString string = new SpannableString(menu.getTitle());
            string.setSpan(new TypefaceSpan(typeface), 0, string.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            menu.setTitle(string);
        }
    }

    public static Typeface loadTypeface(Context context, int typeface) {
        if (typeface == 0) {
            return null;
        }

        // On a cache hit the stored Typeface is returned. On a miss the id is looked up in
        // fontResIds, the asset path is read from that string resource, and the created Typeface
        // is stored for later calls.
        Typeface out = typefaceCache.get(typeface);
        if (out == null) {
            int resId = fontResIds.get(typeface);
            String font = context.getString(resId);
            out = Typeface.createFromAsset(context.getAssets(), font);

            typefaceCache.put(typeface, out);
        }

        return out;
    }

}
