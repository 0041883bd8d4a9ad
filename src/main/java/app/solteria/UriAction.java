/*
 * An action item holding a Uri and a repeat flag, passing 6 to ActionItem.
 */
package app.solteria;

import android.net.Uri;

public final class UriAction extends ActionItem {

    public final boolean repeat;
    public final Uri uri;

    UriAction(Uri uri, boolean repeat) {
        super(6);
        this.uri = uri;
        this.repeat = repeat;
    }
}
