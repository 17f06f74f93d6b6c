package com.elrelio.beam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import app.util.ApiClient;
import backend.BackendServer;

import java.util.HashMap;
import java.util.concurrent.FutureTask;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Accounts on the backend stand-in for the background-job tests, and the state a login leaves. */
public final class SignedIn {

    private static int seq;

    /** A new account (unique email and username); its password is password(email). */
    public static synchronized String newAccount(BackendServer server, String countryCode, String number) throws Exception {
        String name = "bg" + Long.toString(System.nanoTime() % 1000000000L, 36) + seq++;
        String email = name + "@bg.example";
        String token = server.createAccount(email, password(email), name, countryCode, number);
        if (server.token(email) == null)
            throw new AssertionError(token);
        return email;
    }

    public static String password(String email) {
        return "pw" + email.substring(0, email.indexOf('@'));
    }

    /** What Login and the first sync leave: the login cache, the token and the stored own profile. */
    public static void signIn(Context context, BackendServer server, String email) throws Exception {
        new CredentialStore(context).saveLoginCache(email, password(email));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", server.token(email))
                .putString("profile", server.profile(email).toString()).commit();
    }

    /** A POST by another user's device: query is that user's auth, plus the given form fields. */
    public static JSONObject post(Context context, BackendServer server, String path, String email, String... fields) throws Exception {
        final HashMap<String, String> params = new HashMap<>();
        params.put("query", new JSONObject().put("email", email).put("token", server.token(email)).toString());
        for (int i = 0; i < fields.length; i += 2)
            params.put(fields[i], fields[i + 1]);
        final ApiClient client = new ApiClient(context);
        FutureTask<JSONObject> call = new FutureTask<>(() -> client.post("https://api.chatapp.example" + path, params));
        new Thread(call).start();
        return call.get();
    }

    /**
     * ProfileSync as its first caller gets it, once its startup sync (ProfileSyncTask) has ended. An
     * instance that background work of an earlier test made (with that test's context) is dropped.
     */
    public static ProfileSync startProfileSync(Context context) {
        ReflectionHelpers.setStaticField(ProfileSync.class, "instance", null);
        final boolean[] done = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("connectionEstablished"));
        ProfileSync sync = ProfileSync.getInstance(context);
        TestSupport.waitFor("the startup profile sync", () -> done[0]);
        return sync;
    }

    /** The broker connection outlives the test's Application in a static field: end it, as a new process would. */
    public static void endMqtt() throws Exception {
        MqttAsyncClient client = ReflectionHelpers.getStaticField(MqttConnection.class, "client");
        if (client != null && client.isConnected())
            client.disconnectForcibly(1000);
        ReflectionHelpers.setStaticField(MqttConnection.class, "client", null);
    }

    /** Lets bindService hand out NetworkService's binder, as Android does; Robolectric hands out none by itself. */
    public static void bindableNetworkService(Context context) {
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        Shadows.shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, NetworkService.class), service.onBind(new Intent(context, NetworkService.class)));
    }

    /** A condition that may throw, for TestSupport.waitFor. */
    public interface Check {
        boolean holds() throws Exception;
    }

    public static java.util.function.BooleanSupplier check(Check check) {
        return () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }
}
