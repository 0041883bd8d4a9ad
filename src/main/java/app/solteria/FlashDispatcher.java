/*
 * Routes flashes to per-type FlashProcessors and decides when their ActionItems reach the
 * listener. process converts a flash and emits its items immediately. dispatch, used for flashes
 * that ended before playback caught up, converts only type 2 flashes and keeps the latest item of
 * each held type in pending until flushPending emits them. All three entry points synchronize on
 * the dispatcher, so pending does not change during a flush.
 */
package app.solteria;

import android.util.SparseArray;

import com.selrodor.live.model.bralavel.Flash;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class FlashDispatcher {
    // Types that get a flash processor
    private static final int[] processorTypes = {
            2,
            5
    };

    // Action types that are kept back until the show's timing event; type 10 is sent at once
    private static final Set<Integer> finishTypes;
    static {
        Set<Integer> types = new HashSet<>();
        types.add(7);
        types.add(8);
        types.add(10);
        types.add(9);
        finishTypes = Collections.unmodifiableSet(types);
    }

    public interface ItemListener {
        void onItem(ActionItem item);
    }

    /**
     * Keyed by item type, so a later item of the same type replaces an earlier one: three catch-up
     * color flashes leave only the last.
     */
    private SparseArray<ActionItem> pending = new SparseArray<>();
    private final ItemListener listener;
    private final SparseArray<FlashProcessor> processors = new SparseArray<>();

    FlashDispatcher(ItemListener listener) {
        this.listener = listener;
        // create throws for types it does not know, so processorTypes can list only 2 and 5.
        for (int type: processorTypes) {
            processors.put(type, FlashProcessor.create(type, listener));
        }
    }

    synchronized void flushPending() {
        // Items go out in the iteration order of the HashSet, which is not the order the types
        // were added.
        for(int type: finishTypes) {
            ActionItem item = pending.get(type);
            if (item != null) {
                listener.onItem(item);
            }
        }

        pending.clear();
    }

    synchronized void dispatch(int type, Flash flash) {
        if (type != 2) {
            return;
        }

        FlashProcessor processor = processors.get(type);
        if (processor == null) {
            return;
        }

        ActionItem[] items = processor.toItems(flash);
        if (items == null) {
            return;
        }

        for (ActionItem item: items) {
            // Items of other types, such as toggles or resets, are dropped during catch-up.
            if (finishTypes.contains(item.type)) {
                switch(item.type) {
                    case 10:
                        listener.onItem(item);
                        break;
                    default:
                        pending.put(item.type, item);
                }

            }
        }
    }

    synchronized void process(int type, Flash flash) {
        FlashProcessor processor = processors.get(type);
        if (processor == null) {
            return;
        }

        processor.processFlash(flash);
    }
}
