package com.elrelio.beam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.SslFactoryProvider;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttConnection implements MqttCallback {

    static Context context;
    static String appName = "Beam_App";
    /**
     * Created once by getInstance; later calls return it and ignore their user and password
     * arguments.
     */
    private static MqttConnection instance = null;
    private static ChatManager messageHandler;
    private static MqttAsyncClient client = null;
    private static MqttAsyncClient backupClient = null;
    /**
     * Server address used when switchServer is asked for the region "old".
     */
    private static String oldServer = "tcp://203.0.113.72:1883";
    /**
     * QoS 1 is MQTT at-least-once delivery, so handlers may see a message twice.
     */
    private static int qos = 1;
    private String serverUri = null, backupUri = null;
    /**
     * With clean session false the broker keeps this client's subscriptions and queued QoS 1
     * messages across reconnects.
     */
    private boolean cSession = false;
    private int keepAliveInterval = 60;
    private MqttConnectOptions conOpt, backupOptions;
    CredentialStore localStore;
    String country = null, currentServer = null;
    /**
     * usingPrimary decides which client isActiveConnected checks; serverFound is false when the
     * last connect had no cached list or no country; isGettingServerList stops connect from
     * starting a second loader while one runs.
     */
    boolean usingPrimary = true, serverFound = true, isGettingServerList = false;
    MqttCallback callback = null;
    private String userName = null, password = null;
    private boolean isInForeground;

    MqttConnection(Context context, String user, String pass) {
        MqttConnection.context = context;
        userName = user;
        password = pass;
        localStore = new CredentialStore(context);
        conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(cSession);
        if (this.password != null)
            conOpt.setPassword(this.password.toCharArray());
        if (this.userName != null)
            conOpt.setUserName(this.userName);
        conOpt.setKeepAliveInterval(keepAliveInterval);
        callback = this;
        // The server list fetch starts immediately, so a later connect can usually find
        // "server_list" already cached.
        new ServerListLoader().execute();
        // Initialize ssl socket factory provider with context
        SslFactoryProvider.init(context);
    }

    /**
     * Returns null if no instance exists yet and ctx is null. Credentials apply only at first
     * creation; setCredentials changes them afterwards.
     */
    public static MqttConnection getInstance(Context ctx, String user, String pass) {
        if (instance == null && ctx != null) {
            instance = new MqttConnection(ctx, user, pass);
        }
        return instance;
    }

    public void reconnect() {
        connect(isInForeground);
    }

    public void connect(boolean foreground) {
        isInForeground = foreground;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reset on every call so a removed preference cannot leave a stale region. "my_country"
        // takes precedence over the profile's country_code; a profile with a null code falls back
        // to "server_NA", and with neither preference country stays null.
        country = null;
        try {
            if (sharedPreferences.contains("my_country"))
                country = AppUtils.getServerRegion(context, sharedPreferences.getString("my_country", ""));
            else if (sharedPreferences.contains("profile")) {
                JSONObject profile = new JSONObject(sharedPreferences.getString("profile", ""));
                if (!profile.isNull("country_code"))
                    country = AppUtils.getServerRegion(context, profile.getString("country_code"));
                else {
                    country = "server_NA";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!sharedPreferences.contains("server_list") && !isGettingServerList)
            new ServerListLoader().execute();

        if (sharedPreferences.contains("server_list") && country != null) {
            try {
                JSONObject serverList = new JSONObject(sharedPreferences.getString("server_list", ""));
                String server = serverList.getString(country);
                serverUri = (server.endsWith(":443") ? "ssl://" : "tcp://") + server;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            serverFound = true;
        } else serverFound = false;

        // serverUri may still hold a value from an earlier call or from ServerListLoader, so a
        // connect can proceed even when this call found no server.
        if (serverUri != null) {

            String tmpDir = System.getProperty("java.io.tmpdir");
            MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);

            try {
                conOpt.setCleanSession(cSession);
                // The stored "token" preference is sent as the MQTT password, leaving the login
                // password for the login cache. An empty token flags "first time" and returns.
                String token = getStoredToken();
                if (token == null || token.equals("")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("first time", true);
                    editor.apply();
                    return;
                } else conOpt.setPassword(token.toCharArray());
                if (conOpt != null && userName != null && !userName.equals(""))
                    conOpt.setUserName(userName);
                // The client is built once and reused by later calls, and built again when
                // serverUri has changed since.
                if ((client == null || !serverUri.equals(client.getServerURI())) && userName != null)
                    client = new MqttAsyncClient(serverUri, userName, dataStore);
                else if (userName == null) return;
            } catch (MqttException e) {
                e.printStackTrace();
                if (e.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) return;
                return;
            }

            try {
                client.setCallback(null);
                client.setCallback(callback);
                // Port 443 brokers need the TLS socket factory built from the bundled key
                // resource.
                if (serverUri.endsWith(":443"))
                    conOpt.setSocketFactory(SslFactoryProvider.getInstance().createSocketFactory(R.raw.raw_key_file, "KEYSTORE_PASSWORD"));
                // Connecting is asynchronous: on success the client subscribes to "user/<name>",
                // sets up the ChatManager through handleConnected, and broadcasts connected; on
                // failure it broadcasts disconnected.
                client.connect(conOpt, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        if (userName != null && userName.length() != 0)
                            try {
                                subscribe("user/" + userName);
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        handleConnected(isInForeground);
                        broadcastNetworkState(context, true);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        broadcastNetworkState(context, false);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When connected, clears the "first time" flag and builds a ChatManager bound to the current
     * client; otherwise shows a toast. The login cache is saved in both cases.
     */
    public void handleConnected(boolean foreground) {
        isInForeground = foreground;
        if (client.isConnected()) {

            client.setCallback(null);
            client.setCallback(this);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first time", false);
            editor.apply();
            setMessageHandler(ChatManager.init(instance, client, context, isInForeground));

        } else {
            Toast toast = Toast.makeText(context, R.string.cm_no_conn, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.show();
        }
        localStore.saveLoginCache(userName, password);
    }

    /**
     * MQTT treats "+" and "#" as wildcards, so they are swapped for literal markers; "user/a+b"
     * subscribes to "user/a[p]b" rather than matching many topics.
     */
    public void subscribe(String topic) throws MqttException {

        topic = topic.replace("+", "[p]");
        topic = topic.replace("#", "[h]");

        client.subscribe(topic, qos);
    }

    public void setCredentials(String user, String password) {
        this.userName = user;
        this.password = password;
    }

    public boolean isConnected() {
        return client == null ? false : client.isConnected();
    }

    /**
     * Reports the connection that switchServer last made active: the primary client when
     * usingPrimary, otherwise the backup.
     */
    public boolean isActiveConnected() {
        return usingPrimary ? client != null && client.isConnected() : backupClient != null && backupClient.isConnected();
    }

    /**
     * Creates the ChatManager on demand when a message arrives before handleConnected. The payload
     * is decoded with the default charset, and only payloads starting with "{" or "[" are
     * forwarded; all others are dropped.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {

        if (messageHandler == null)
            setMessageHandler(ChatManager.init(instance, client, context, isInForeground));
        String message_str = new String(message.getPayload());
        if (message_str.startsWith("{") || message_str.startsWith("["))
            messageHandler.onMessageArrived(topic, message);

    }

    @Override
    public void connectionLost(Throwable cause) {
        // Each loss builds a new ReconnectManager, whose constructor starts its retry thread at
        // once.
        cause.printStackTrace();
        instance.new ReconnectManager();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Returns the trimmed "token" preference, or an empty string when it is absent.
     */
    private String getStoredToken() {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sprefs == null ? "" : sprefs.getString("token", "").trim();
    }

    /**
     * Clears the region and server state so the next connect resolves everything again. The client
     * is nulled before ChatManager.init, so a handler created here receives a null client; the
     * handler is then dropped so handleConnected or messageArrived builds a fresh one.
     */
    public void disconnect() {
        country = currentServer = serverUri = backupUri = null;
        serverFound = true;
        isGettingServerList = false;
        try {
            if (client != null) {
                client.disconnect();
                client = null;
            } else client = null;
            if (messageHandler == null) {
                messageHandler = ChatManager.init(instance, client, context, isInForeground);
                messageHandler.setServerRegion(null);
            } else messageHandler.setServerRegion(null);
            messageHandler = null;
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the primary client when the region is the user's own. Otherwise it points the backup
     * client at that region's server. A null region, or no cached server list, disconnects the
     * backup and returns it. A region missing from the list, with no earlier backup address,
     * returns the backup as it is.
     */
    public MqttAsyncClient switchServer(String serverRegion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (serverRegion == null || !prefs.contains("server_list")) {
            try {
                if (backupClient != null)
                    backupClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            return backupClient;
        }
        if (serverRegion.equals(country)) {
            usingPrimary = true;
            currentServer = serverRegion;
            return client;
        } else usingPrimary = false;
        // The backup is rebuilt only when the region changed or the backup is missing or
        // disconnected; otherwise the existing connected backup is returned.
        if (!serverRegion.equals(currentServer) || backupClient == null || !backupClient.isConnected()) {
            currentServer = serverRegion;
            if (currentServer.equals("old")) backupUri = oldServer;
            else {
                try {
                    if (prefs.contains("server_list")) {
                        JSONObject serverList = new JSONObject(prefs.getString("server_list", ""));
                        String server = serverList.getString(currentServer);
                        backupUri = (server.endsWith(":443") ? "ssl://" : "tcp://") + server;
                    } else new ServerListLoader().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A region whose server equals the primary's URI reuses the primary client instead of
            // opening a second connection.
            if (serverUri != null && serverUri.equals(backupUri)) {
                usingPrimary = true;
                return client;
            }

            String tmpDir = System.getProperty("java.io.tmpdir");
            MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);

            try {
                // backupUri is null when the region was never resolved, so the current backup,
                // possibly null, is returned unconnected.
                if (backupUri != null)
                    backupClient = new MqttAsyncClient(backupUri, userName, dataStore);
                else {
                    return backupClient;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }

            backupOptions = new MqttConnectOptions();
            // The backup uses a clean session, so the broker keeps no subscriptions for it between
            // connections. Its password is the stored token, as for the primary.
            backupOptions.setCleanSession(true);
            if (password != null) backupOptions.setPassword(getStoredToken().toCharArray());
            if (userName != null) backupOptions.setUserName(userName);
            if (backupUri.startsWith("ssl"))
                backupOptions.setSocketFactory(SslFactoryProvider.getInstance().createSocketFactory(R.raw.raw_key_file, "KEYSTORE_PASSWORD"));
            backupOptions.setKeepAliveInterval(keepAliveInterval);
            try {
                // The listeners do nothing, so the returned client may still be connecting and
                // callers learn nothing of failure.
                backupClient.connect(backupOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {

                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }

        }
        return backupClient;
    }

    /**
     * Acts only while the backup is active; clearing backupUri means the next switchServer must
     * look the region up again.
     */
    public void disconnectBackup() {
        if (!usingPrimary) {
            try {
                if (backupClient != null) {
                    backupUri = null;
                    backupClient.disconnect();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public MqttAsyncClient getClient() {
        return client;
    }

    public ChatManager getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(ChatManager chatManager) {
        messageHandler = chatManager;
    }

    /**
     * Sends a local broadcast with action "network" and a boolean "network" extra telling whether
     * the connection is up.
     */
    void broadcastNetworkState(Context context, boolean isConnected) {
        Intent intent = new Intent("network");
        intent.putExtra("network", isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, where the list
     * is cached and connections are redirected.
     */
    private class ServerListLoader extends AsyncTask<Void, Void, JSONObject> {

        protected JSONObject doInBackground(Void... params) {

            isGettingServerList = true;
            ApiClient client = new ApiClient(context);
            return client.get("https://api.beam.example/get_server", null);
        }

        protected void onPostExecute(JSONObject serverList) {

            // A failed fetch also ends the run, so the next connect() starts another.
            isGettingServerList = false;
            if (serverList != null) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("server_list", serverList.toString());
                editor.apply();

                try {
                    // Reconnects the primary when no server was found earlier, no URI is set, or
                    // the current URI no longer ends with the listed host for the user's country.
                    if ((!serverFound && country != null) || serverUri == null || !serverUri.endsWith(serverList.getString(country))) {
                        String server = serverList.getString(country);
                        serverUri = (server.endsWith(":443") ? "ssl://" : "tcp://") + server;
                        connect(isInForeground);
                    }
                    // When the backup still points at the listed host for its region, switchServer
                    // is re-run and the backup is made the ChatManager's active client.
                    if (backupClient != null && backupUri != null && currentServer != null && backupUri.endsWith(serverList.getString(currentServer))) {
                        switchServer(currentServer);
                        if (messageHandler == null)
                            setMessageHandler(ChatManager.init(instance, client, context, isInForeground));
                        messageHandler.setActiveClient(backupClient);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Retry delays in seconds: attempts 1 to 7 wait 5, attempts 8 to 13 wait 30 (5 × 6), and from
     * attempt 14 on 150 (5 × 6 × 5). Retries stop once the client connects, becomes null, or
     * stopReconnect is set.
     */
    public class ReconnectManager {

        private Thread reconnectThread;
        private int initialRetryDelay = 5;
        boolean stopReconnect = false;

        ReconnectManager() {

            startReconnect();
        }

        /**
         * A null client, as after disconnect, ends retrying.
         */
        private boolean isReconnectNeeded() {
            return client == null ? false : (!stopReconnect && !client.isConnected());
        }

        protected synchronized void startReconnect() {
            if (!isReconnectNeeded()) return;
            // The alive check covers only this manager's own thread.
            if (reconnectThread == null || !reconnectThread.isAlive()) {

                reconnectThread = new Thread() {
                    private int retryDelay = initialRetryDelay;
                    private int numRetries = 0;

                    private int getNextDelay() {
                        numRetries++;
                        if (numRetries > 7 && numRetries <= 13) {
                            retryDelay = initialRetryDelay * 6;
                        } else if (numRetries > 13) {
                            retryDelay = initialRetryDelay * 6 * 5;
                        }
                        return retryDelay;
                    }

                    @Override
                    public void run() {

                        while (isReconnectNeeded()) {
                            int delay = getNextDelay();
                            // Sleeping one second at a time lets a connection made elsewhere end
                            // the wait within a second. An interrupt skips the decrement, so that
                            // second is waited again.
                            while (isReconnectNeeded() && delay > 0) {
                                try {
                                    Thread.sleep(1000);
                                    delay--;
                                } catch (InterruptedException e) {
                                }
                            }
                            // Attempts are made only while the app is in the foreground; in the
                            // background the loop keeps counting delays without connecting.
                            if (isReconnectNeeded() && InitApplication.isInForeground())

                                try {
                                    client.setCallback(null);
                                    client.setCallback(callback);
                                    if (serverUri.endsWith(":443"))
                                        conOpt.setSocketFactory(SslFactoryProvider.getInstance().createSocketFactory(R.raw.raw_key_file, "KEYSTORE_PASSWORD"));
                                    client.connect(conOpt, null, new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken iMqttToken) {
                                            if (userName != null && userName.length() != 0)
                                                try {
                                                    subscribe("user/" + userName);
                                                } catch (MqttException e) {
                                                    e.printStackTrace();
                                                }
                                            handleConnected(isInForeground);
                                            broadcastNetworkState(context, true);
                                        }

                                        @Override
                                        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                            broadcastNetworkState(context, false);
                                        }
                                    });
                                } catch (MqttSecurityException e) {
                                    e.printStackTrace();
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                };
                reconnectThread.setName("Mqtt Reconnection Manager");
                // As a daemon the thread does not keep the process alive on its own.
                reconnectThread.setDaemon(true);
                reconnectThread.start();
            }
        }
    }
}
