package triggers;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.bralavel.BralaVel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a mapping from Trigger symbols to Lightshows
 */
public class BralaVelTriggerIndex {
    /**
     * Map all the bralavel triggers of a session to their lightshows
     * @param data The Session Data
     * @return A mapping from symbols to Lightshows, or null if the session has none
     */
    public Map<String, BralaVel> buildTriggerMap(CUEData data) {
        CUEServices services = data.getServices();
        if (services == null) {
            return null;
        }

        List<BralaVel> lightshows = services.getLightShows();
        if (lightshows == null) {
            return null;
        }

        // When two light shows share a symbol, the show later in the list wins, because put
        // overwrites.
        Map<String, BralaVel> triggers = new HashMap<>();
        for (BralaVel bralavel: lightshows) {
            // getService() and its trigger array must both be non-null for every light show in the
            // list.
            CUETrigger[] showTriggers = bralavel.getService().getTriggers();

            for (CUETrigger trigger: showTriggers) {
                triggers.put(trigger.getSymbol(), bralavel);
            }
        }

        return triggers;
    }
}
