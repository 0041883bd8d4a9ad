package triggers;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.selfiecam.SelfieCam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a session's Selfie Cam triggers into a map from Symbols to
 * the Selfie Cam modules that listen for the trigger.
 */
public class SelfieCamTriggerIndex {
        /**
         * Create a Selfie Cam Trigger Map
         * @param data The Session data
         * @return A mapping from symbols to Selfie Cams
         */
        public Map<String, SelfieCam> buildTriggerMap(CUEData data) {
            CUEServices services = data.getServices();
            if (services == null) {
                return null;
            }

            // Returns null rather than an empty map when services or the selfie cam list is
            // absent. An empty list gives an empty map.
            List<SelfieCam> selfieCams = services.getSelfieCams();
            if (selfieCams == null) {
                return null;
            }

            Map<String, SelfieCam> triggers = new HashMap<>();
            // A symbol shared by several Selfie Cams maps to the last one, since put overwrites.
            for (SelfieCam selfieCam: selfieCams) {
                CUETrigger[] selfieCamTriggers = selfieCam.getService().getTriggers();

                for (CUETrigger trigger : selfieCamTriggers) {
                    triggers.put(trigger.getSymbol(), selfieCam);
                }
            }

            return triggers;
        }
}
