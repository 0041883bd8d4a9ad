/*
 * An action item holding one text label, passing 4 to ActionItem.
 */
package app.solteria;

public final class LabelAction extends ActionItem {

    public final String label;

    LabelAction(String label) {
        super(4);
        this.label = label;
    }

}
