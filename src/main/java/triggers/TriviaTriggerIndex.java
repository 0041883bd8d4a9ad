package triggers;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a session's trivia triggers into a map from Symbols to
 * the Trivia games that listen for the trigger.
 */
public class TriviaTriggerIndex {
    /**
     * Create a trivia Trigger Map
     * @param data The Session data
     * @return A mapping from symbols to Trivia Games
     */
    public Map<String, TriviaGame> buildTriggerMap(CUEData data) {
        CUEServices services = data.getServices();
        if (services == null) {
            return null;
        }

        List<TriviaGame> triviaGames = services.getTriviaGames();
        if (triviaGames == null) {
            return null;
        }

        // If two games listen for the same symbol, only the game later in the list stays in the
        // map.
        Map<String, TriviaGame> triggers = new HashMap<>();
        for (TriviaGame triviaGame: triviaGames) {
            // The service and the array must be non-null.
            CUETrigger[] gameTriggers = triviaGame.getService().getTriggers();

            for (CUETrigger trigger : gameTriggers) {
                triggers.put(trigger.getSymbol(), triviaGame);
            }
        }

        return triggers;
    }
}
