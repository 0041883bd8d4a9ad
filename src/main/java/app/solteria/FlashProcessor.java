/*
 * Base for converting a Flash into ActionItems: subclasses implement toItems, and processFlash
 * sends each resulting item to the sink in array order, doing nothing when toItems returns null.
 */
package app.solteria;

import com.selrodor.live.model.bralavel.Flash;

abstract class FlashProcessor {
    protected abstract ActionItem[] toItems(Flash flash);

    private String url = null;
    private final FlashDispatcher.ItemListener sink;

    FlashProcessor(FlashDispatcher.ItemListener sink) {
        this.sink = sink;
    }

    void emitAll(ActionItem[] items) {
        for(ActionItem item: items) sink.onItem(item);
    }

    void processFlash(Flash flash) {
        ActionItem[] items = toItems(flash);
        if (items != null)
            emitAll(items);
    }

    /**
     * Factory used by FlashDispatcher; type 2 gives the visual processor, 5 the effect mapper, and
     * any other type throws IllegalArgumentException.
     */
    static FlashProcessor create(int type, FlashDispatcher.ItemListener sink) {
        switch (type) {
            case 2: return new VisualFlashProcessor(sink);
            case 5: return new FlashEffectMapper(sink);
            default:
                throw new IllegalArgumentException("Fail to create processor for type " + type);
        }
    }
}
