package app.solteria;

/**
 * An action containing nothing.
 */
public final class ResetAction extends ActionItem {
    /**
     * Type code 5.
     */
    ResetAction() {
        super(5);
    }
}
