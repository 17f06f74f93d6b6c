/*
 * Registers an account through ApiClient, then logs in with the same email and password. It checks
 * that the login token equals the one registration returned and that a wrong password is refused.
 * It then fetches the broker address and connects over MQTT. The wrong password is refused with a
 * security exception, while the token as password connects and the server lists the client id.
 */
package backend;

import static org.junit.Assert.*;

import android.app.Application;

import app.util.ApiClient;

import com.elrelio.beam.TestSupport;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One account registered, logged in and connected to the broker through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendServerTest {

    @Test
    public void registerLoginAndConnect() throws Exception {
        BackendServer server = TestSupport.server();
        final ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        HashMap<String, String> form = new HashMap<>();
        form.put("email", "ann@example.com");
        form.put("password", "secret1");
        form.put("username", "ann_1");
        form.put("country_code", "1");
        form.put("country_iso", "CA");
        JSONObject registered = offMainThread(() -> client.post("https://api.beammessenger.com/register", form));
        assertTrue(registered.getBoolean("res"));

        // Login reuses the same form without the username.
        form.remove("username");
        JSONObject login = offMainThread(() -> client.post("https://api.chatapp.example/login", form));
        assertTrue(login.getBoolean("res"));
        String token = login.getString("token");
        assertEquals(registered.getString("token"), token);
        form.put("password", "wrong1");
        // Only the password changed from the successful login, so the refusal is due to it alone.
        assertFalse(offMainThread(() -> client.post("https://api.chatapp.example/login", form)).getBoolean("res"));

        String broker = offMainThread(() -> client.get("https://api.beam.example/get_server", null)).getString("server_NA");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("ann@example.com");
        options.setPassword("not-the-token".toCharArray());
        // The client id is the email, the value later checked in the server's mqttClients.
        MqttClient mqtt = new MqttClient("tcp://" + broker, "ann@example.com", new MemoryPersistence());
        try {
            mqtt.connect(options);
            fail("the broker took a wrong token");
        } catch (MqttSecurityException expected) {
        }
        options.setPassword(token.toCharArray());
        mqtt.connect(options);
        assertTrue(mqtt.isConnected());
        assertTrue(server.mqttClients().contains("ann@example.com"));
        mqtt.disconnect();
        mqtt.close();
    }

    /** ApiClient sends posts made on the main thread in the background and returns null, so the calls run on another thread. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor and blocks on get. A failure inside the
        // call surfaces as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
