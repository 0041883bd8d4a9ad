/*
 * An action item holding one text string, passing 10 to ActionItem.
 */
package app.solteria;

public final class TextAction extends ActionItem {

    public final String text;

    TextAction(String text) {
        super(10);
        this.text = text;
    }
}
