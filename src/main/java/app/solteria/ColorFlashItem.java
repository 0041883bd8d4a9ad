/*
 * Color animation action with type code 7; persistent defaults to false, and both color cases in
 * VisualFlashProcessor use the one-argument form.
 */
package app.solteria;

import app.bralavel.ColorAnimations;

public final class ColorFlashItem extends ActionItem {
    public final ColorAnimations.ColorConfig color;
    public final boolean persistent;

    ColorFlashItem(ColorAnimations.ColorConfig color) {
        this(color, false);
    }

    ColorFlashItem(ColorAnimations.ColorConfig color, boolean persistent) {
        super(7);
        this.color = color;
        this.persistent = persistent;
    }

}
