/*
 * Carries an alpha animation, whether it fades in, and an optional url; its type code 8 puts it
 * among the kinds FlashDispatcher holds back until a timing event.
 */
package app.solteria;

import android.view.animation.Animation;

public final class AnimationItem extends ActionItem {
    public final Animation animation;
    public final boolean fadeIn;
    public final String url;

    AnimationItem(String url, Animation animation, boolean fadeIn) {
        super(8);
        this.url = url;
        this.animation = animation;
        this.fadeIn = fadeIn;
    }
}
