package triggers;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a mapping from trigger symbols to UPN containers
 */
public class UpnTriggerIndex {
    /**
     * Map all the UPN triggers of a session to their containers
     * @param data The Session Data
     * @return A mapping from symbols to UPN containers, or null if the session has none
     */
    public Map<String, CUEUpnContainer> buildTriggerMap(CUEData data) {
        CUEServices services = data.getServices();
        if (services == null) {
            return null;
        }

        List<CUEUpnContainer> upns = services.getUpns();
        if (upns == null) {
            return null;
        }

        // A symbol used by more than one container maps to the last one in list order, because
        // later puts overwrite earlier ones.
        Map<String, CUEUpnContainer> triggers = new HashMap<>();
        for (CUEUpnContainer upn: upns) {
            // Each container needs a service with a non-null trigger array, or this loop throws.
            CUETrigger[] upnTriggers = upn.getService().getTriggers();

            for (CUETrigger trigger: upnTriggers) {
                triggers.put(trigger.getSymbol(), upn);
            }
        }

        return triggers;
    }
}
