/*
 * Finds the demo trigger symbol for one of three service types and applies that service's symbols,
 * then posts the symbol to a LiveData. The work runs on the disk executor. getDemoTrigger picks
 * the symbol: the data's own value, or a per-type string resource when that is null.
 * findTriggerable and hasTrigger then find the first service of that type whose triggers contain
 * the symbol. applyDemoTrigger collects that service's symbols and applies them through
 * TriggerUtils. AppExecutors.init must already have run, or getInstance throws before any work
 * starts.
 */
package app.bralavel.scheduling;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.bralavel.BralaVel;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;

import app.bralavel.TriggerUtils;
import app.livedata.EmptyLiveData;
import app.util.AppExecutors;

import java.util.List;
import java.util.Set;

public class DemoTriggerLoader {
    /**
     * Application context taken from the constructor's argument; used for string resources and
     * passed to TriggerUtils from the worker thread.
     */
    private final Context appContext;

    /**
     * Bundles the data with a type code; only 2, 3 and 4 are handled, and any other value makes
     * the LiveData receive null.
     */
    public static class DemoTriggerRequest {
        private final CUEData data;
        private final int type;

        public DemoTriggerRequest(CUEData data, int type) {
            this.data = data;
            this.type = type;
        }
    }

    public DemoTriggerLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * This method will
     * 1. Search CUEService in CUEData by demo trigger
     * 2. Apply its symbols
     * 3. Return back first trigger to play in demo
     *
     * @param request: The request of demo trigger
     */
    public LiveData<String> loadDemoTrigger(DemoTriggerRequest request) {
        CUEData data = request.data;
        int type = request.type;
        // Returned to the caller at once; its single value arrives later through postValue from
        // the executor thread.
        EmptyLiveData<String> liveData = new EmptyLiveData<>();

        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Null here only for an unknown type, because each known type falls back to a
                // resource string when the data has no demo trigger.
                String demoTrigger = getDemoTrigger(data, type);
                if (demoTrigger == null) {
                    liveData.postValue(null);
                    return;
                }

                // The posted trigger is the one whose symbols are applied: the data's own, or the
                // per-type resource trigger when the data carries none.
                applyDemoTrigger(data, type, demoTrigger);
                // Posted even when no service owned the symbol and applyDemoTrigger therefore
                // applied nothing.
                liveData.postValue(demoTrigger);
            }
        });

        return liveData;
    }

    /**
     * When no service matches, findTriggerable returns null, every instanceof check fails and the
     * method returns without applying any symbols.
     */
    private void applyDemoTrigger(CUEData data, int type, String demoTrigger) {
        CUETriggerable triggerable = findTriggerable(data, type, demoTrigger);

        Set<String> symbols;

        if (triggerable instanceof BralaVel) {
            symbols = TriggerUtils.collectSymbols(appContext, triggerable);
        } else if (triggerable instanceof SelfieCam) {
            symbols = TriggerUtils.collectSymbols(appContext, triggerable);
        } else if (triggerable instanceof TriviaGame) {
            symbols = TriggerUtils.collectSymbols(appContext, triggerable);
        } else {
            return;
        }

        TriggerUtils.applySymbols(appContext, symbols);
    }

    /**
     * Example: type 3 with a null SelfieCam demo trigger returns the selfie-cam resource string;
     * type 5 matches no case and falls through to null.
     */
    private String getDemoTrigger(CUEData data, int type) {
        switch (type) {
            case 2: {
                String trigger = data.getDemoTriggerBralaVel();
                if (trigger != null) {
                    return trigger;
                }
                return appContext.getString(R.string.cue_demo_ls_trigger_03);
            }
            case 3: {
                String trigger = data.getDemoTriggerSelfieCam();
                if (trigger != null) {
                    return trigger;
                }
                return appContext.getString(R.string.cue_demo_sc_trigger_03);
            }
            case 4: {
                String trigger = data.getDemoTriggerTrivia();
                if (trigger != null) {
                    return trigger;
                }
                return appContext.getString(R.string.cue_demo_trivia_trigger_03);
            }
        }

        return null;
    }

    /**
     * Scans the list for the type in order and returns the first entry whose service lists the
     * symbol. Returns null when services, the list, or a match is missing, or the type is unknown.
     */
    @Nullable
    private CUETriggerable findTriggerable(CUEData data, int type, String symbol) {
        CUEServices services = data.getServices();
        if (services == null) {
            return null;
        }

        List<? extends CUETriggerable> triggerables;
        switch (type) {
            // Type 2 reads the light show list here, matching the BralaVel demo trigger that
            // getDemoTrigger uses for the same code.
            case 2:
                triggerables = services.getLightShows();
                break;
            case 3:
                triggerables = services.getSelfieCams();
                break;
            case 4:
                triggerables = services.getTriviaGames();
                break;
            default:
                return null;
        }

        if (triggerables == null) {
            return null;
        }

        CUETriggerable foundTriggerable = null;
        for (CUETriggerable triggerable : triggerables) {
            CUEService service = triggerable.getService();
            if (hasTrigger(service, symbol)) {
                foundTriggerable = triggerable;
                break;
            }
        }

        return foundTriggerable;
    }

    /**
     * Compares each trigger symbol with exact, case-sensitive equals and stops at the first hit;
     * the service, its trigger array and each symbol must be non-null.
     */
    private boolean hasTrigger(CUEService service, String searchItem) {
        CUETrigger[] triggers = service.getTriggers();
        for (CUETrigger trigger : triggers) {
            if (trigger.getSymbol().equals(searchItem)) {
                return true;
            }
        }
        return false;
    }
}
