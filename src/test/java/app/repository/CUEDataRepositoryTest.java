/*
 * Robolectric tests of the feed repository and its parser. The first test fetches a key that
 * succeeds, then fetches a failing key and reads the cache through new repository instances, so
 * the cache has to outlast a single instance. It also checks that the failed fetch emits nothing.
 * The second test gives the parser one flash with an unreadable start time and one truncated
 * document, and counts the reports that reach the error callback.
 */
package app.repository;

import static com.selrodor.live.viewmodel.StandIn.await;
import static com.selrodor.live.viewmodel.StandIn.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.Analytics;
import android.app.Application;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.bralavel.Flash;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CUEDataRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** As CUEDataViewModel builds it (Kotlin defaults spelled out). */
    private CUEDataRepository repository() {
        return new CUEDataRepository(app, new LocalDataSource(app), new NetworkDataSource(app),
                new CueDataParser(new Analytics(app)));
    }

    /** Feed from the server stand-in, cached, then read from the cache while the endpoint fails. */
    @Test
    public void feedLoadsFromServerThenFromCacheWithNetworkDown() throws Exception {
        // values collects whatever the LiveData emits; emissions arrive asynchronously, hence the
        // await.
        List<CUEData> fetched = values(repository().fetchCueData("tdata"));
        await(() -> !fetched.isEmpty());
        assertEquals("1.1.9", fetched.get(0).getDemoTriggerBralaVel());

        List<CUEData> offline = values(repository().fetchCueData("fail"));
        List<CUEData> cached = values(repository().getCachedCueData());
        await(() -> !cached.isEmpty());
        CUEServices services = cached.get(0).getServices();
        // Ids 101 to 104, one per service kind, show that each service list survived caching.
        assertEquals(Arrays.asList(101, 102, 103, 104), Arrays.asList(
                services.getLightShows().get(0).getService().getId(),
                services.getSelfieCams().get(0).getService().getId(),
                services.getTriviaGames().get(0).getService().getId(),
                services.getUpns().get(0).getService().getId()));
        // Checked only after the cache wait, which gives the failing fetch time to emit if it were
        // going to.
        assertTrue(offline.isEmpty());
    }

    /** A bad flash is reported and replaced by a default; an unreadable feed gives null. */
    @Test
    public void parserReportsBadFlashAndKeepsTheRest() {
        List<String> errors = new ArrayList<>();
        // The lambda is the error callback: each report appends the JSON it was given.
        CueDataParser parser = new CueDataParser((json, throwable) -> errors.add(json));
        CUEData data = parser.parse("{\"services\":{\"lightShows\":[{\"service\":{\"id\":7,\"triggers\":[]},"
                + "\"sequence\":[{\"startTime\":\"soon\",\"duration\":10},{\"startTime\":5,\"duration\":10}]}]},"
                + "\"title\":\"T\"}");
        List<Flash> sequence = data.getServices().getLightShows().get(0).getSequence();
        // The flash whose startTime is the string soon becomes a default with start and duration
        // 0, so its duration of 10 is lost too. The valid second flash keeps its 5 and 10.
        assertEquals(Arrays.asList(0L, 5L, 0L, 10L), Arrays.asList(sequence.get(0).getStartTime(),
                sequence.get(1).getStartTime(), sequence.get(0).getDuration(), sequence.get(1).getDuration()));
        assertEquals("T", data.getTitle());
        assertEquals(1, errors.size());

        // A truncated document gives null and one more report, so the count goes from 1 to 2.
        assertNull(parser.parse("{\"services\":"));
        assertEquals(2, errors.size());
    }
}
