/*
 * A started and bound Android service that owns one static MqttConnection and keeps it connected
 * with login credentials taken from CredentialStore or, if none are cached, from the starting
 * intent. onStartCommand and initService share a routine: set credentials, then either
 * connect(isRunning) or call handleConnected(true) on an existing connection. Clients reach the
 * service through LocalBinder, which lazily runs initService, reconnects if needed, hands out a
 * ChatManager session, and starts or stops a static 30-second task that marks the user online,
 * fetches friends' online status and uploads changed stats.
 */
package com.elrelio.beam;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.elrelio.beam.data.OwnProfile;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkService extends Service {

    /**
     * Passed to connect(). Set to true when the service is started with an intent but no usable
     * cache, or when the intent has an "isRunning" extra; set to false on a start with no intent
     * and no cache; otherwise it keeps its previous value, false by default.
     */
    boolean isRunning;
    private final IBinder binder = new LocalBinder();//Service Binder
    /**
     * Static, so the service instance and every binder call share one connection object; onCreate
     * and initService each replace it with MqttConnection.getInstance(this, null, null).
     */
    private static MqttConnection syncManager = null;//Service connection
    /**
     * Static and shared; null or shut down means no periodic task is active.
     */
    private static ScheduledExecutorService scheduler;
    String TAG = "Beam_App";

    public class LocalBinder extends Binder {

        /**
         * Creates the connection through initService when absent and reconnects it when
         * disconnected, so callers get a manager that is connected or connecting.
         */
        public MqttConnection getManager() {
            if (syncManager == null)
                initService();

            if(!syncManager.isConnected()){
                syncManager.connect(isRunning);
            }
            return syncManager;
        }

        void startSync(){
            startPeriodicSync();
        }

        void stopSync(){
            stopPeriodicSync();
        }

        /**
         * Reuses the connection's message handler when one exists; otherwise it builds one with
         * ChatManager.init from the connection, its client, the application context and isRunning.
         */
        ChatManager getSession() {
            if (syncManager.getMessageHandler() == null)
                return ChatManager.init(syncManager, syncManager.getClient(), getApplicationContext(), isRunning);
            else
                return syncManager.getMessageHandler();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncManager = MqttConnection.getInstance(this, null, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CredentialStore credentialStore = new CredentialStore(getApplicationContext());
        String[] credentials = credentialStore.loadLoginCache();
        // A cache counts only if it has at least two entries, username at index 0 and password at
        // index 1; a one-entry array is handled as if nothing were cached.
        if (credentials == null || credentials.length <= 1) {//no stored credentials
            if (intent != null) {
                isRunning = true;
                // Both extras must be present; if either is missing, no credentials are set from
                // the intent.
                if (intent.hasExtra("USERNAME") && intent.hasExtra("PASSWORD"))
                    syncManager.setCredentials(intent.getStringExtra("USERNAME"), intent.getStringExtra("PASSWORD"));
            } else {
                isRunning = false;
            }
        } else {
            syncManager.setCredentials(credentials[0], credentials[1]);
        }

        // Only the presence of the extra is checked, so any value forces isRunning to true.
        if (intent != null && intent.hasExtra("isRunning"))
            isRunning = true;

        // An already connected manager is not reconnected; handleConnected(true) is called on it
        // instead.
        if (!syncManager.isConnected()) {
            syncManager.connect(isRunning);
        } else {
            syncManager.handleConnected(true);
        }

        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPeriodicSync();
    }

    /**
     * Unlike onStartCommand, this applies only cached credentials, never intent extras, and
     * connects using the current isRunning.
     */
    public void initService() {
        syncManager = MqttConnection.getInstance(this, null, null);

        CredentialStore credentialStore = new CredentialStore(getApplicationContext());
        if (credentialStore.loadLoginCache() != null && credentialStore.loadLoginCache().length > 1)
            syncManager.setCredentials(credentialStore.loadLoginCache()[0], credentialStore.loadLoginCache()[1]);

        if (!syncManager.isConnected()) {
            syncManager.connect(isRunning);
        } else {
            syncManager.handleConnected(true);
        }

    }

    /**
     * Schedule to repeat fetchOnlineStatus method every 30 seconds
     */
    void startPeriodicSync(){
        // Creates a scheduler only when none is running, so repeated startSync calls do not stack
        // duplicate tasks.
        if(scheduler == null || scheduler.isShutdown()){
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    CredentialStore cs = new CredentialStore(getApplicationContext());
                    String[] credentials = cs.loadLoginCache();
                    // Here the cache must hold exactly two entries. When it is cleared, the task
                    // shuts down its own scheduler and syncing stops until startPeriodicSync is
                    // called again.
                    if(credentials==null || credentials.length!=2) {
                        scheduler.shutdownNow();
                    }else {
                        ProfileSync profileSyncManager = ProfileSync.getInstance(getApplicationContext());
                        profileSyncManager.setOnline(true);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if (sp.contains("profile")) {
                            OwnProfile myProfile = OwnProfile.load(sp);
                            // getFriends() is measured with length(), so status is fetched only
                            // when the friends value is non-empty.
                            if (myProfile.getFriends().length() > 0)
                                profileSyncManager.fetchOnlineStatus(myProfile.getFriends());
                            // The flag is cleared and saved before uploading, so the next tick, 30
                            // seconds later, does not upload the same stats again.
                            if(myProfile.isStatsModified()){
                                myProfile.setStatsModified(false);
                                myProfile.save(sp);
                                profileSyncManager.uploadStats();
                            }
                        }
                        profileSyncManager.setOnline(true);
                    }
                }
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    void stopPeriodicSync(){
        if(scheduler!=null)
            scheduler.shutdownNow();
    }

}
