/*
 * An action item holding one integer value, passing 3 to ActionItem.
 */
package app.solteria;

public final class LevelAction extends ActionItem {

    public final int value;

    LevelAction(int value) {
        super(3);
        this.value = value;
    }

}
