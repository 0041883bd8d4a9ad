/*
 * Base for the items FlashDispatcher emits; each subclass fixes its integer type code.
 */
package app.solteria;

public abstract class ActionItem {
    public final int type;

    public ActionItem(int type) {
        this.type = type;
    }
}
