/*
 * Translates one Flash into the ActionItems the UI acts on, chosen by the flash's numeric type.
 * Most types yield one item built from the flash's duration, url, colors or extension value. A few
 * yield two items that are emitted in array order, such as a reset followed by a toggle. Types
 * whose needed data is absent, and unknown types, yield null, which callers treat as nothing to
 * emit. Some types return shared constant items from ToggleAction and PeriodAction instead of new
 * objects.
 */
package app.solteria;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;

import com.selrodor.live.model.bralavel.Flash;

import app.bralavel.ColorAnimations;
import app.bralavel.BralaVelUtils;

class VisualFlashProcessor extends FlashProcessor {
    VisualFlashProcessor(FlashDispatcher.ItemListener listener) {
        super(listener);
    }

    /**
     * Converts a flash into the action items for its flash type.
     * @return the items, or null if the type is unknown or its data is missing
     */
    @Override
    public ActionItem[] toItems(Flash flash) {
        short type = flash.getType();
        String url = flash.getUrl();
        long duration = flash.getDuration();

        switch (type) {
            case 0:
                return new ActionItem[] { new ToggleAction(true, duration) };
            case 1:
                return new ActionItem[]{ new PeriodAction(true, duration) };
            case 3:
                return new ActionItem[] { new ResetAction() };
            case 4:
                // The reset comes first in the array, so it is emitted before the new toggle.
                return new ActionItem[] { new ResetAction(), new ToggleAction(true, duration) };
            case 5:
                int[] colors = flash.getColors();
                // A null colors array drops the flash before pickWeighted is reached.
                if (colors == null) {
                    return null;
                }

                int color = BralaVelUtils.pickWeighted(colors, flash.getProbabilities());
                return new ActionItem[] {
                        new ColorFlashItem(new ColorAnimations.ColorConfig(null, color, duration)) };
            case 6:
                return fallbackColors(duration, flash);
            case 12:
            case 13:
            case 31:
                if (TextUtils.isEmpty(url)) {
                    return null;
                }

                // Fades from transparent to opaque over the flash duration; setFillAfter keeps the
                // end state once the animation finishes.
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(duration);
                animation.setFillAfter(true);
                return new ActionItem[]{ new AnimationItem(url, animation, true) };
            case 16:
            case 17:
            case 43:
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                return new ActionItem[] { new TextAction(url) };
            case 40:
                if (!TextUtils.isEmpty(url)) {
                    // Types 40 and 42 differ only in the boolean passed to UriAction.
                    return new ActionItem[] { new UriAction(Uri.parse(url), false) };
                }

                return null;
            case 42:
                if (!TextUtils.isEmpty(url)) {
                    return new ActionItem[] { new UriAction(Uri.parse(url), true) };
                }

                return null;
            case 44:
                if (!TextUtils.isEmpty(url)) {
                    // Two items come from one url: the text, and a TimedValue carrying the flash
                    // volume.
                    return new ActionItem[] { new TextAction(url), new TimedValue(url, flash.getVolume()) };
                } else {
                    return null;
                }
            case 7:
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(duration);
                fadeIn.setFillAfter(true);
                return new ActionItem[] { new AnimationItem(null, fadeIn, true) };
            case 8:
                // Mirror of type 7: fades from opaque to transparent, and fadeIn false marks the
                // direction for receivers.
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);
                fadeOut.setDuration(duration);
                fadeOut.setFillAfter(true);
                return new ActionItem[] { new AnimationItem(null, fadeOut, false) };
            case 35:
                // Shared constant instances, so repeated flashes of types 35 to 38 hand out the
                // same objects.
                return new ActionItem[] { ToggleAction.turnOn };
            case 36:
                return new ActionItem[] { ToggleAction.turnOff };
            case 37:
                return new ActionItem[] { PeriodAction.defaultPattern };
            case 38:
                return new ActionItem[] { PeriodAction.off };
            case 32:
                // Types 32, 33 and 45 all read the integer extension; 33 passes it on as decimal
                // text, so 7 becomes "7".
                Integer levelData = flash.getExtension();
                if (levelData != null) {
                    return new ActionItem[] { new LevelAction(levelData) };
                }
                return null;
            case 33:
                Integer levelDataText = flash.getExtension();
                if (levelDataText != null) {
                    return new ActionItem[] { new LabelAction(Integer.toString(levelDataText)) };
                }

                return null;
            case 45:
                Integer extension = flash.getExtension();
                if (extension != null) {
                    return new ActionItem[] { new IntAction(extension) };
                }
                return null;
            case 50:
                // Clears the periodic pattern first, then sets the toggle; 51 does the same with
                // the toggle off.
                return new ActionItem[] { PeriodAction.off, ToggleAction.turnOn };
            case 51:
                return new ActionItem[] { PeriodAction.off, ToggleAction.turnOff };
            case 52:
                return new ActionItem[] { PeriodAction.on };
            default:
                break;
        }

        return null;
    }

    /**
     * Builds a two-color animation from the first two colors and falls back to Color.RED and
     * Color.BLUE for any missing entry. An array holding only GREEN gives GREEN to BLUE, an empty
     * array gives RED to BLUE, and a null array gives no item. The other config values 50, 0 and
     * true are fixed, and flashDuration is not used.
     */
    private ActionItem[] fallbackColors(long flashDuration, Flash flash) {
        int[] colors = flash.getColors();
        if (colors == null) {
            return null;
        }

        int startColor = Color.RED;
        int endColor = Color.BLUE;

        if (colors.length > 0) {
            startColor = colors[0];
        }

        if (colors.length > 1) {
            endColor = colors[1];
        }

        return new ActionItem[]{ new ColorFlashItem(
                new ColorAnimations.ColorConfig(startColor, endColor, 50, 0, true))};
    }
}
