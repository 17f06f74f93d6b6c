/*
 * Starts NetworkService with credential extras, as a started service, and checks what it did
 * through the MqttConnection singleton, SharedPreferences and the test backend. Every test clears
 * singletons and ends any MQTT session from SignedIn, both before and after, so a previous client
 * cannot leak into the next test. Covered are the connect to the region's broker named in the
 * fetched server list and the reconnect after a drop. Also covered are the sync started through
 * LocalBinder that uploads presence and stats, retry of a failed list fetch, a stale cached host,
 * switchServer, a missing token and a missing login cache.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;

import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.storage.ContactPrefs;

import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** NetworkService as Login and Splash start it: the MQTT connection, its reconnect and the 30-second sync. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.forgetSingletons();
        // Ending the MQTT session here too keeps a client left by another test class from taking
        // this user's session.
        SignedIn.endMqtt();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endMqtt();
    }

    private ServiceController<NetworkService> start(String email) {
        Intent intent = new Intent(app, NetworkService.class).putExtra("USERNAME", email)
                .putExtra("PASSWORD", SignedIn.password(email)).putExtra("isRunning", true);
        // The start id is 1. Tests that restart the service call startCommand again with id 2.
        return Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void connectsToTheRegionsBrokerReconnectsAndSyncsEveryTick() throws Exception {
        String online = SignedIn.newAccount(server, "44", null);
        String offline = SignedIn.newAccount(server, "44", null);
        // Only one friend is marked online on the backend, so the sync must report presence for
        // that friend alone.
        SignedIn.post(app, server, "/updateOnline", online, "content", "{\"online\":true}");
        String me = SignedIn.newAccount(server, "44", null);
        SignedIn.signIn(app, server, me);
        SignedIn.startProfileSync(app);
        // The own profile gains two friends and 7 sent messages, flagged as modified, so the sync
        // has stats to upload.
        OwnProfile own = OwnProfile.load(prefs);
        own.addFriend(online);
        own.addFriend(offline);
        own.setMsgSent(7);
        own.setStatsModified(true);
        own.save(prefs);

        // A one-element array lets the anonymous receiver count. Only "network" broadcasts whose
        // extra is true are counted, so disconnect notices do not raise it.
        final int[] connected = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] += intent.getBooleanExtra("network", false) ? 1 : 0;
            }
        }, new IntentFilter("network"));
        ServiceController<NetworkService> service = start(me);
        // Null arguments are passed, and the test relies on the instance the service has already
        // built.
        MqttConnection connection = MqttConnection.getInstance(null, null, null);
        TestSupport.waitFor("the broker connection", () -> connected[0] == 1);
        assertEquals("tcp://" + BackendServer.HOST + ":" + BackendServer.MQTT_PORT, connection.getClient().getServerURI());
        // The fetched server list is cached in preferences, and for this account it must contain
        // the server_EU key.
        assertTrue(new JSONObject(prefs.getString("server_list", "{}")).has("server_EU"));

        // The binder's startSync is what a bound screen would call to begin the periodic sync.
        NetworkService.LocalBinder binder = (NetworkService.LocalBinder) service.get().onBind(new Intent(app, NetworkService.class));
        binder.startSync();
        TestSupport.waitFor("own presence", () -> server.isOnline(me));
        TestSupport.waitFor("friends' presence", () -> ContactPrefs.getLastActiveTimes(prefs).containsKey(online));
        // The offline friend gets no last-active entry, so only backend-reported presence is
        // stored.
        assertFalse(ContactPrefs.getLastActiveTimes(prefs).containsKey(offline));
        TestSupport.waitFor("stats upload", SignedIn.check(() -> server.profile(me).optInt("msg_sent") == 7));
        // The modified flag is cleared once the stats reach the server.
        assertFalse(OwnProfile.load(prefs).isStatsModified());

        // The broker may already have dropped the client (a second connect of the same user takes
        // its session over): then the drop this step makes has happened already.
        int before = connected[0];
        // A refused disconnect means the client is already down. The test then only needs the
        // reconnect that follows.
        try {
            connection.getClient().disconnect().waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException alreadyDropped) {
        }
        // The reconnect must reuse the same MqttConnection the binder hands out, not a new one.
        assertSame(connection, binder.getManager());
        TestSupport.waitFor("the reconnect", () -> connected[0] > before);
    }

    @Test
    public void aFailedServerListFetchIsTriedAgainOnTheNextStart() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        // No network for HTTPS: a context that trusts no server.
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // Empty trust managers make every TLS handshake fail, so the server-list fetch fails.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        ServiceController<NetworkService> service;
        final boolean[] fetched = {false};
        try {
            service = start(me);
            // AsyncTasks run one after another: once this one is done, so are the fetches before it.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... v) {
                    return null;
                }

                protected void onPostExecute(Void v) {
                    fetched[0] = true;
                }
            }.execute();
            TestSupport.waitFor("the failed fetch", () -> fetched[0]);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
        // A failed fetch stores no list, which leaves the next start free to fetch again.
        assertFalse(prefs.contains("server_list"));
        // The second start, now with working HTTPS, must fetch the list and connect.
        service.startCommand(0, 2);
        MqttConnection connection = MqttConnection.getInstance(null, null, null);
        TestSupport.waitFor("the broker connection", connection::isConnected);
    }

    @Test
    public void aNewHostInTheFetchedServerListMovesThePrimaryClient() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        // The list cached by an earlier run names a host the region's broker has since left.
        prefs.edit().putString("server_list", "{\"server_NA\":\"" + BackendServer.HOST + ":1884\"}").commit();
        start(me);
        MqttConnection connection = MqttConnection.getInstance(null, null, null);
        TestSupport.waitFor("the broker connection", connection::isConnected);
        assertEquals("tcp://" + BackendServer.HOST + ":" + BackendServer.MQTT_PORT, connection.getClient().getServerURI());
    }

    @Test
    public void switchingToAnotherRegionWithoutItsServerOrAfterDisconnect() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        start(me);
        MqttConnection connection = MqttConnection.getInstance(null, null, null);
        TestSupport.waitFor("the broker connection", connection::isConnected);
        // A region the server list does not name, with no backup yet: no backup client.
        assertNull(connection.switchServer("server_SA"));
        assertTrue(connection.isConnected());
        connection.disconnect();
        // After the primary is disconnected, switching to server_EU gives a backup client at the
        // broker's address.
        MqttAsyncClient backup = connection.switchServer("server_EU");
        assertEquals("tcp://" + BackendServer.HOST + ":" + BackendServer.MQTT_PORT, backup.getServerURI());
        // Closes the backup, which the tearDown session cleanup does not cover.
        connection.disconnectBackup();
    }

    @Test
    public void withoutTokenNothingConnectsAndTheFirstRunFlagIsSet() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        // The login cache remains, but the token is gone. Without the token the service must not
        // connect and must flag the first run again.
        prefs.edit().remove("token").commit();
        start(me);
        TestSupport.waitFor("the first-run flag", () -> prefs.getBoolean("first time", false));
        assertFalse(MqttConnection.getInstance(null, null, null).isConnected());
    }

    @Test
    public void aTickWithoutLoginCacheStopsTheSync() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        new CredentialStore(app).clearLoginCache();
        // The service is created but not started, so only the sync tick runs.
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        ((NetworkService.LocalBinder) service.onBind(new Intent())).startSync();
        // The static scheduler field is read by reflection. A tick that finds no login cache shuts
        // the scheduler down.
        ExecutorService scheduler = ReflectionHelpers.getStaticField(NetworkService.class, "scheduler");
        TestSupport.waitFor("the sync to stop", scheduler::isShutdown);
        // The stopped sync never reports this user online.
        assertFalse(server.isOnline(me));
    }
}
