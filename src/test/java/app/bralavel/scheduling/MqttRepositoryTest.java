package app.bralavel.scheduling;

import static com.selrodor.live.viewmodel.StandIn.await;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MqttRepositoryTest {
    /** A topic subscribed while the connection is lost hears its messages once it is back. */
    @Test
    public void subscribeWhileDisconnectedHearsAfterReconnect() throws Exception {
        MqttRepository repository = new MqttRepository(RuntimeEnvironment.getApplication());
        MqttAsyncClient client = ReflectionHelpers.getField(ReflectionHelpers.getField(repository, "client"), "client");
        await(client::isConnected);
        // A second connection under the same client id makes the broker drop the first.
        MqttClient other = new MqttClient("tcp://localhost:1883", client.getClientId(), new MemoryPersistence());
        other.connect();
        await(() -> !client.isConnected());
        String topic = "test/mqtt-repository/" + client.getClientId();
        List<String> heard = new ArrayList<>();
        repository.subscribe(topic, (t, payload) -> heard.add(payload));
        other.disconnect();
        await(client::isConnected);
        await(() -> {
            // Sent again until the subscription is in place.
            repository.publish(topic, "hello");
            Thread.sleep(200);
            return !heard.isEmpty();
        });
        other.close();
    }
}
