/*
 * An action item holding one integer count, passing 11 to ActionItem.
 */
package app.solteria;

public final class IntAction extends ActionItem {
    public final int count;

    IntAction(int count) {
        super(11);
        this.count = count;
    }
}
