/*
 * Receives MQTT payloads, turns them into MessagePacket objects, stores them in Realm
 * conversations and passes them to the open chat screen, and also publishes outgoing packets to
 * per-user topics and requests push notifications through an HTTP API. Incoming data flows
 * onMessageArrived → updatePresence → deliver/persistMessage → forwardToUi, and the bot feeds
 * synthetic packets into updatePresence, so bot text follows the same storage and display path.
 * The chat screen registers through IncomingHandler, which sets the static chatMessenger and
 * currentFriendId; those two values decide what is forwarded and what counts as unread. Every send
 * to the screen blocks on waitOrNotify("wait") until the screen's side calls
 * waitOrNotify("notify"). init must run before getInstance returns anything, and switchFriend or
 * BrokerConnectTask sets activeClient, the client that publishToUser writes to.
 */
package com.elrelio.beam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiClient;
import app.util.AppUtils;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.MessagePacket;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.UserRecord;

/**
 * Most state is static and shared by every instance and inner task, while the bot and onboarding
 * flags are per instance on the singleton.
 */
public class ChatManager{
    /**
     * Set by the constructor and used by every inner task for preferences, strings, files and API
     * clients.
     */
    private static Context appContext;

    /**
     * Factory whose switchServer returns the client for a server region; used by switchFriend and
     * BrokerConnectTask.
     */
    static MqttConnection mqttFactory;
    /**
     * Only checked for connection state in routeMessage; publishing goes through activeClient.
     */
    static MqttAsyncClient mqttClient;
    /**
     * Client that publishToUser writes to; while null, publishes are silently dropped.
     */
    static MqttAsyncClient activeClient;
    /**
     * replyTo Messenger of the chat screen, set by IncomingHandler; also the lock object for
     * waitOrNotify, so it must be non-null before any wait or notify.
     */
    static Messenger chatMessenger;
    /**
     * Cleared by routeMessage when mqttClient is null, after which getInstance returns null until
     * init runs again.
     */
    private static ChatManager instance = null;
    
    static String TAG = "Beam_App";
    /**
     * Friend whose chat is open, or null when none is; set by switchFriend and IncomingHandler.
     */
    static String currentFriendId = null;
    
    static String MODE_KEY = "mode";
    static String CHUNK_KEY = "chunk";
    static String NOT_CHUNK_KEY = "notchunk";
    /**
     * Used as the sender field in push payloads.
     */
    static String SENDER_ID_KEY = "senderID";
    /**
     * Key of the action array inside chunked payloads handed to BotScheduler.scheduleActions.
     */
    static String CONTENT_KEY = "content";

    /**
     * Loaded lazily by routeMessage from the first element of the login cache, or set through
     * setServerRegion.
     */
    static String serverRegion = null;
    /**
     * Cleared by restartScheduler in "both" mode whenever talkback is not active.
     */
    private static ArrayList<String> queuedMessages = new ArrayList<>();
    static boolean initialized = false;

    /**
     * When true, routeMessage drops every packet that is not an image or sticker type (1, 3 or 4).
     */
    boolean paused;
    /**
     * Set by BotScheduler.playTutorial, cleared by a "Done" action, switchFriend or
     * restartScheduler; startBot does not start a second tutorial while it is set.
     */
    boolean onboardingActive = false;
    boolean talkbackActive = false;

    /**
     * 0 before onboarding, 1 once playOnboarding starts, 2 after its "Done" action runs.
     */
    int onboardingStep = 0;
    /**
     * Line index and character index of the last character the bot typed, written by
     * BotActionRunnable; both stay -1 until the first character runs, and restartScheduler saves
     * them only when both are set.
     */
    int tutorialSection = -1;
    int tutorialOffset = -1;

    /**
     * Maps each sender id to the millisecond time it entered the chat; mirrored to the "inchat"
     * preference so it survives restarts.
     */
    JSONObject inChatPresence = new JSONObject();

    boolean ready = false;

    boolean bindMessenger;
    CredentialStore areaResolver;
    BotScheduler botScheduler;
    SharedPreferences prefs;
    public Messenger messenger = null;

    boolean resetPending = false;

    /**
     * One "0" token per notify and one removed per wait, so a notify that comes before the
     * matching wait is not lost.
     */
    ArrayList<String> ackQueue = new ArrayList<String>();
    
    /**
     * Assigns the shared statics and restores the presence map; if the stored "inchat" text is not
     * valid JSON the map stays empty.
     */
    private ChatManager(MqttConnection mqttFactory, MqttAsyncClient mqttClient, Context context, boolean bindMessenger){
        ChatManager.mqttFactory = mqttFactory;
        ChatManager.mqttClient = mqttClient;
        appContext = context;
        this.bindMessenger = bindMessenger;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Creates the Messenger that the chat screen sends to before any message can arrive.
        if(this.bindMessenger)
            bindMessenger();
        
        try{
            if(prefs.contains("inchat")){
                inChatPresence = new JSONObject(prefs.getString("inchat", ""));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only the first call builds the instance; later calls replace the factory and client but
     * ignore context and bindMessenger, so the first context stays in use.
     */
    public static ChatManager init(MqttConnection mqttFactory, MqttAsyncClient mqttClient, Context context, boolean bindMessenger){
        if(instance == null)
            instance = new ChatManager(mqttFactory, mqttClient, context, bindMessenger);
        else{
            ChatManager.mqttFactory = mqttFactory;
            ChatManager.mqttClient = mqttClient;
        }
        
        return instance;
    }
    
    public static ChatManager getInstance(){
        return instance;
    }
    
    public static String getCurrentFriendId(){return currentFriendId;}
    
    /**
     * The Messenger is created once; IncomingHandler takes the screen's replyTo from whatever is
     * sent through it.
     */
    public void bindMessenger(){
        try{
            //  check if the receiving Messenger already exists
            if(messenger == null)
                messenger = new Messenger(new IncomingHandler(this));
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Dispatches by packet kind: an image with a ready thumbnail is delivered only after
     * ThumbnailDownloadTask has stored the file; an image without one, or any unchunked packet,
     * goes straight to updatePresence; a chunked packet hands its content array to the bot
     * scheduler. Afterwards, senders without a stored profile are added to the "admirers" list.
     */
    public void onMessageArrived(String topic, MqttMessage message){        
        // Decoded with the platform default charset.
        String payloadString = new String(message.getPayload());
        MessagePacket payloadPacket;
        String senderID = null;
        
        try{
            payloadPacket = new MessagePacket(new JSONObject(payloadString));
            senderID = payloadPacket.getSenderId();

            //  This is an image message
            if(payloadPacket.getType() == 1){

                if(payloadPacket.isImageReady())
                    new ThumbnailDownloadTask().execute(new String[]{payloadString});

                //  image without a ready thumbnail is handled directly
                else{
                    updatePresence(senderID, payloadPacket);
                }
            }

            //  This is not a chunk message
            else if(!payloadPacket.isChunked())
                updatePresence(senderID, payloadPacket);


            else{
                // Parsed again because MessagePacket does not expose the raw content array.
                JSONObject payload = new JSONObject(payloadString);

                if(botScheduler == null)
                    botScheduler = new BotScheduler();

                // Each element needs "action" and "interval"; see scheduleActions for how the
                // delay is applied.
                botScheduler.scheduleActions(payload.getJSONArray(CONTENT_KEY).toString(), senderID);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        // Reloaded because the constructor's prefs may belong to a context that has since been
        // replaced.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        //  update map of admiring new users
        if(!prefs.contains(senderID)){
            ProfileSync.getInstance(appContext).fetchUserProfile(senderID);
            
            if(prefs.contains("admirers")){
                String[] adList = prefs.getString("admirers", "").split(",");

                for(String admirer : adList){
                    // Entries are trimmed before comparing, and a sender already listed ends the
                    // method with nothing written.
                    if(admirer.trim().equals(senderID))
                        return;
                }

                //  append current admirer
                senderID = prefs.getString("admirers", "") + "," + senderID;
            }
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("admirers", senderID);
            editor.apply();
        }
    }
    
    /**
     * Blocking HTTP POST, so it is only called from BrokerConnectTask's background thread. The
     * body is {"query": "{\"email\":friendId}"}. A missing or empty "response" leaves the country
     * code as "none", which is still mapped through AppUtils.getServerRegion; null is returned
     * only when the request itself returns null or the JSON cannot be read.
     */
    String resolveArea(String friendId){
        String serverId = null;
        ApiClient getAreaClient = new ApiClient(appContext);
        HashMap<String, String> query = new HashMap<>();
        JSONObject areaJSON;

        try{
            query.put("query", new JSONObject().put("email", friendId).toString());
        }catch(JSONException e){
            e.printStackTrace();
        }

        String countryCode = "none";

        try{
            //  get the recipient's server region
            areaJSON = getAreaClient.post("https://api.chat-service.example/getArea", query);

            if(areaJSON != null){
                if(!areaJSON.isNull("response") && !areaJSON.getString("response").equals(""))
                    countryCode = areaJSON.getString("response");

                serverId = AppUtils.getServerRegion(appContext, countryCode);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return serverId;
    }
    
    /**
     * Handshake between the thread that sent something to the chat screen and the screen's
     * acknowledgement. "wait" blocks until a token is queued and then consumes one; "notify"
     * queues a token and wakes one waiter. Any other option does nothing.
     */
    public void waitOrNotify(String option){
        if(option.equals("wait")){
            synchronized(chatMessenger){
                try{
                    // Loops rather than waiting once, so a spurious wakeup with no token queued
                    // goes back to waiting.
                    while(ackQueue.isEmpty())
                        chatMessenger.wait();
                }catch(InterruptedException e){
                    // On interrupt the flag is restored and the method returns without consuming a
                    // token, so the token stays for the next waiter.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }

                ackQueue.remove(0);
            }
        }else if(option.equals("notify")){
            synchronized(chatMessenger){
                ackQueue.add("0");
                chatMessenger.notify();
            }
        }
    }
    
    /**
     * Incoming packets are filed under their sender; outgoing ones under the friendId argument,
     * which may therefore be null only for incoming packets.
     */
    void deliver(boolean outbound, MessagePacket mp, String friendId){
        persistMessage(outbound, mp, (!outbound) ? mp.getSenderId() : friendId);
    }
    
    /**
     * Opens the default Realm, and inside one transaction finds or creates the Chat keyed by
     * friendName, applies the packet according to its type and action, and bumps the unread count.
     * It then commits, closes the Realm and broadcasts "connectionEstablished" so listeners
     * reload. A packet type or action not listed below still creates the chat and triggers the
     * broadcast.
     */
    void persistMessage(boolean outgoing, final MessagePacket record, final String contactId){
        io.realm.Realm conversation = io.realm.Realm.getDefaultInstance();
        Chat history = null;
        final boolean viewing;
        
        conversation.beginTransaction();
        try{
            history = conversation.where(Chat.class).equalTo("friendName", contactId).findFirst();
        }catch(ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
            conversation.cancelTransaction();
            conversation.close();

            //  reset the realm and reload
            io.realm.Realm.setDefaultConfiguration(new io.realm.RealmConfiguration.Builder(appContext).schemaVersion(0L).build());
            conversation = io.realm.Realm.getDefaultInstance();
            conversation.beginTransaction();
        }
        
        // The chat is re-queried after copyToRealm so that history refers to the managed object
        // stored in this Realm.
        if(history == null){
            conversation.copyToRealm(new Chat(contactId));
            history = conversation.where(Chat.class).equalTo("friendName", contactId).findFirst();
        }
        
        // Type 1 (image) is stored as a system message; the chain below starts with a separate if,
        // so type 1 matches none of its branches.
        if(record.getType() == 1)
            ChatMessageUtils.addSystemMessage(false, conversation, outgoing, history, record);

        //  delivers sticker
        if(record.getType() == 3 || record.getType() == 4)
            ChatMessageUtils.appendMessage(conversation, outgoing, history, record);


        //  delivers text
        else if(record.getType() == 0){

            //  add incoming message to the conversation
            if(record.getAction().equals("add"))
                ChatMessageUtils.addMessage(false, conversation, outgoing, history, record);

            else if(record.getAction().equals("errorcheck") || record.getAction().equals("resend")){
                // "errorcheck" and "resend" carry a finished text that is merged with the
                // characters already typed under the same message.
                ChatMessageUtils.mergeMessage(false, conversation, outgoing, history, record);

                // Each finished incoming text raises the own profile's message revision by one,
                // for example 41 becoming 42, and stamps the edit time in milliseconds so changed
                // stats are picked up later.
                if(!outgoing && prefs.contains("profile")){
                    OwnProfile profile = OwnProfile.load(prefs);
                    profile.setMsgRev(profile.getMsgRev() + 1);
                    profile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    profile.setStatsModified(true);
                    profile.save(prefs);
                }
            }

            //  removes trailing text
            else if(record.getAction().equals("backspace")){
                try{
                    // The value is the number of trailing characters to remove, as a decimal
                    // string; a non-numeric value is printed and ignored.
                    ChatMessageUtils.removeTrailingText(conversation, history, outgoing, Integer.parseInt(record.getValue()));
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }

            //  deletes a message
            else if(record.getAction().equals("delete"))
                ChatMessageUtils.reconcileMessages(outgoing, conversation, history, record.getSenderId());

            //  retracts a message
            else if(record.getAction().equals("retract"))
                ChatMessageUtils.updateMessageContent(false, conversation, outgoing, history, record);

            else if(record.getAction().equals("read"))
                ChatMessageUtils.markPreviousAsSent(false, conversation, outgoing, history, record);
        }

        else if(record.getType() == 5){
            // Type 5 supports only "add" and "delete"; other actions are ignored.
            if(record.getAction().equals("add"))
                ChatMessageUtils.addMessage(false, conversation, outgoing, history, record);

            else if(record.getAction().equals("delete"))
                ChatMessageUtils.reconcileMessages(outgoing, conversation, history, record.getSenderId());
        }


        //  count as unread unless the conversation is currently open
        viewing = chatMessenger != null && currentFriendId != null && currentFriendId.equals(contactId);

        // Only incoming packets for a chat that is not on screen count, and only finished units: a
        // ready image, a sticker of type 3, or an errorcheck/resend text. A friend typing "hi" and
        // then sending errorcheck adds 1, not 3, because the single-character "add" packets are
        // not counted.
        if(!outgoing && !viewing
                && ((record.getType() == 1 && record.isImageReady()) || record.getType() == 3
                || record.getAction().equals("errorcheck") || record.getAction().equals("resend")))
            history.setUnreadCount(history.getUnreadCount() + 1);

        // Committing before the broadcast means listeners that reload from Realm already see the
        // new data.
        conversation.commitTransaction();
        conversation.close();
        
        // Sent after every call, including outgoing packets and packets that changed nothing.
        Intent refresh = new Intent("connectionEstablished");
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(refresh);
    }
    
    /**
     * Publishes outgoing packets. A not-yet-ready image goes at QoS 0, while a ready image and
     * stickers (3 and 4) go at QoS 1 with a push notification. Any other type is sent only when
     * not paused and mqttClient is connected: errorcheck/resend are forced to QoS 1 with a push,
     * and everything else uses the packet's acknowledged flag. If mqttClient is null the packet is
     * dropped and the singleton reference is cleared.
     */
    public void routeMessage(MessagePacket packet){
        // serverRegion is filled only here or by setServerRegion.
        if(serverRegion == null){
            areaResolver = new CredentialStore(appContext);
            serverRegion = areaResolver.loadLoginCache()[0];
        }

        //  this is an image message
        if(packet.getType() == 1){

            if(!packet.isImageReady())
                publishToUser(packet.getClientTag(), packet.getEnvelope(), false);

            else{
                publishToUser(packet.getClientTag(), packet.getEnvelope(), true);
                new PushNotificationTask().execute(new MessagePacket[]{packet});
            }

        }else if(packet.getType() == 3 || packet.getType() == 4){
            publishToUser(packet.getClientTag(), packet.getEnvelope(), true);
            new PushNotificationTask().execute(new MessagePacket[]{packet});
        }

        else{
            if(!paused){
                if(mqttClient == null)
                    instance = null;

                else if(mqttClient.isConnected()){
                    String action = packet.getAction();
                    boolean useQos1 = packet.isAcknowledged();

                    //  send push notification
                    if(action.equals("errorcheck") || action.equals("resend")){
                        new PushNotificationTask().execute(new MessagePacket[]{packet});
                        useQos1 = true;
                    }

                    publishToUser(packet.getClientTag(), packet.getEnvelope(), useQos1);
                }
            }
        }
    }

    /**
     * The topic is "user/" plus the id with the MQTT wildcard characters replaced, so "a+b#c"
     * becomes "user/a[p]b[h]c". A null or empty id, or no activeClient, means nothing is sent;
     * publish errors are printed and not rethrown.
     */
    public void publishToUser(String userId, JSONObject content, boolean isQos1){
        if(userId == null || userId.length() == 0)
            return;

        int qos = isQos1 ? 1 : 0;
        final String topic = "user/" + userId.replace("+", "[p]").replace("#", "[h]");
        // Encoded with the platform default charset, matching the decoding in onMessageArrived.
        byte[] encodedContent = content.toString().getBytes();            
        MqttMessage msg = new MqttMessage(encodedContent);
        msg.setQos(qos);
        
        if(activeClient != null){
            try{
                activeClient.publish(topic, msg);
            }catch(MqttException e){
                e.printStackTrace();
            }
        }
    }

    //  update last time user is online (chatting)
    public void updatePresence(String senderID, MessagePacket message){
        // A chat enter or exit event updates the presence map and its preference copy, and tells
        // the screen when the event comes from the friend whose chat is open. Presence events are
        // not stored in Realm; every other packet is stored through deliver and then offered to
        // the screen.
        if(message.isChatEvent()){
            try{
                //  'entering' == true means the friend entered the chat
                //  'entering' == false means the friend exited the chat
                boolean entering = message.isEntering();

                // Entering again overwrites the earlier timestamp with the current time in
                // milliseconds.
                if(entering)
                    inChatPresence.put(senderID, Calendar.getInstance().getTimeInMillis());
                else
                    inChatPresence.remove(senderID);

                SharedPreferences.Editor editor = prefs.edit();

                // The key is removed when the map is empty, so the constructor finds no "inchat"
                // value and starts with an empty map.
                if(inChatPresence.length() > 0)
                    editor.putString("inchat", inChatPresence.toString());

                else if(prefs.contains("inchat"))
                    editor.remove("inchat");

                editor.apply();

                //  notify MView user enter/exit chat
                if(chatMessenger != null && currentFriendId != null && currentFriendId.equals(senderID)){
                    // The screen receives only a "presence" boolean: true for enter, false for
                    // exit.
                    Message msg = Message.obtain();
                    Bundle b = new Bundle();

                    b.putBoolean("presence", entering);
                    msg.setData(b);

                    try{
                        chatMessenger.send(msg);
                        // Blocks this thread, which may be the MQTT callback or a bot thread,
                        // until the screen calls waitOrNotify("notify").
                        waitOrNotify("wait");
                    }catch(RemoteException e){
                        e.printStackTrace();
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        //  not a presence event -- store and deliver to MView
        else{
            // Passing null is fine because incoming packets are filed under their own sender id.
            deliver(false, message, null);
            forwardToUi(message);
        }
    }

    //  pass new message to currently active MView
    void forwardToUi(MessagePacket packet){
        // Sent only while a screen is registered and a chat is open, and only when the packet
        // comes from that friend, is an image, or is an errorcheck/resend text from any sender.
        // The packet travels as a JSON string under "content".
        if(chatMessenger != null && currentFriendId != null && (currentFriendId.equals(packet.getSenderId()) || packet.getType() == 1 || packet.getAction().equals("errorcheck") || packet.getAction().equals("resend"))){
            Message msg = Message.obtain();
            Bundle b = new Bundle();

            b.putString("content", packet.toJsonString());
            msg.setData(b);

            try{
                chatMessenger.send(msg);
                // Each forwarded packet waits for the screen's acknowledgement before the next one
                // can be sent.
                waitOrNotify("wait");
            }catch(RemoteException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * When replaying, saved progress is removed first so scheduleTyping starts from the first
     * line. The tutorial is not started a second time while onboardingActive is set.
     */
    public void startBot(boolean playTutorial){

        if(playTutorial){
            //  clear tutorial progress
            SharedPreferences prefsObj = PreferenceManager.getDefaultSharedPreferences(appContext);

            if(prefsObj.contains("tutProgress")){
                SharedPreferences.Editor prefsEditor = prefsObj.edit();
                prefsEditor.remove("tutProgress");
                // commit writes the removal synchronously, before playTutorial reads the same
                // preference.
                prefsEditor.commit();
            }
        }

        if(!onboardingActive){
            if(botScheduler == null)
                botScheduler = new BotScheduler();

            botScheduler.playTutorial();
        }
    }

    /**
     * Reuses any existing scheduler; onboarding ignores saved tutorial progress.
     */
    public void startOnboarding(){
        if(botScheduler == null)
            botScheduler = new BotScheduler();

        botScheduler.playOnboarding();
    }

    public void restartScheduler(String mode, String content, int tag){
        boolean playTutorial = mode.equals("tutorial");

        if(mode.equals("tutorial") && !onboardingActive)
            return;

        else if(mode.equals("talkback") && !talkbackActive)
            return;

        if(onboardingActive && tutorialSection != -1 && tutorialOffset != -1){
            SharedPreferences prefsObj = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor prefsEditor = prefsObj.edit();

            //  log tutorial section and offset
            prefsEditor.putString("tutProgress", tutorialSection + ":" + tutorialOffset);
            prefsEditor.apply();

            // Split on newlines exactly as playTutorial splits the text, so the saved section
            // index points at the same line.
            content = appContext.getString(R.string.beam_bot_new).split("\\n")[tutorialSection].substring(0, tutorialOffset + 1);
            playTutorial = true;
        }

        if(mode.equals("both")){

            //  clear queued talkback
            if(!talkbackActive)
                queuedMessages.clear();

            if(!onboardingActive && !talkbackActive && onboardingStep == 0)
                return;

            if(onboardingActive)
                onboardingActive = false;

            else if(talkbackActive)
                talkbackActive = false;

            //  content is still unavailable
            if(content == null)
                return;
        }

        if(botScheduler != null){
            //  stop scheduler from executing remaining tasks
            botScheduler.scheduler.shutdownNow();
            // The new scheduler starts with onboardingMode false.
            botScheduler = new BotScheduler();

            // scheduleFinish sends the saved prefix as one errorcheck under the caller's tag,
            // followed by "Done".
            if(playTutorial)
                botScheduler.scheduleFinish(tag, content);
        }
    }

    public boolean isOnboarding(){return onboardingActive;}
    public int getOnboardingStep(){return onboardingStep;}
    /**
     * While paused, routeMessage sends only images and stickers.
     */
    public void setPaused(boolean paused){this.paused = paused;}

    /**
     * Resets the bot flags and opens friendId. For a real friend it picks a broker region: from
     * the stored profile's country_code, else from the "admirer_list" map, else "server_NA" while
     * BrokerConnectTask looks the region up. The switch to that server happens at once. For null,
     * the bot or "onboarding", activeClient is left unchanged.
     */
    public void switchFriend(String friendId){
        // resetPending is cleared on every switch.
        resetPending = false;
        currentFriendId = friendId;
        onboardingActive = false;
        talkbackActive = false;

        //  do not switch server for the bot or the onboarding chat
        if(friendId != null && !friendId.equals(AppConstants.BOT_EMAIL) && !friendId.equals("onboarding")){

            // Used when the profile has no country code, the map has no entry, or the API lookup
            // is still running.
            String server = "server_NA";

            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            //  friend's profile is stored, take the server from its country code
            if(prefs.contains(friendId)){
                JSONObject profile;

                try{
                    profile = new JSONObject(prefs.getString(friendId, ""));

                    if(!profile.isNull("country_code"))
                        server = AppUtils.getServerRegion(appContext, profile.getString("country_code"));

                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            
            //  friend's profile is not stored
            else{
                // The profile is fetched now so that the next switch to this friend can use its
                // country code.
                ProfileSync.getInstance(appContext).fetchUserProfile(friendId);

                if(prefs.contains("admirer_list")){
                    JSONObject areaJSON;
                    
                    try{
                        areaJSON = new JSONObject(prefs.getString("admirer_list", ""));
                        
                        // "admirer_list" maps friend ids directly to server ids.
                        if(areaJSON.has(friendId))
                            server = areaJSON.getString(friendId);
                            
                        //  if server ID is still not found locally, consult API
                        else
                            new BrokerConnectTask().execute(new String[]{friendId});
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                //  global area map is not there, consult API
                else
                    new BrokerConnectTask().execute(new String[]{friendId});
            }

            //  switch to appropriate MQTT broker specified by serverID
            activeClient = mqttFactory.switchServer(server);
        }
    }

    public void setActiveClient(MqttAsyncClient client){
        activeClient = client;
    }

    public void setServerRegion(String region){
        serverRegion = region;
    }

    /**
     * Sends an empty packet array, so buildPushPayload addresses currentFriendId and builds a
     * wakeup push with this tag.
     */
    public void sendNotification(int tag){
        new PushNotificationTask(true, tag).execute(new MessagePacket[0]);
    }

    /**
     * Downloads the thumbnail named by the packet's value into the app's external files folder
     * under beam/thumb, registers it with the media scanner and then delivers the packet through
     * updatePresence on the background thread. onPostExecute adds the image name to the per-friend
     * "image catalog". friendId and imageName are written in the background and read afterwards on
     * the UI thread.
     */
    class ThumbnailDownloadTask extends AsyncTask{
        String friendId;
        String imageName;

        @Override
        protected Object doInBackground(Object[] params){
            return downloadThumbnail((String[])params);
        }

        @Override
        protected void onPostExecute(Object result){
            // saveImageCatalog uses only friendId and imageName, which are set once the packet
            // parses; it does not look at the returned path.
            saveImageCatalog((String)result);
        }

        protected String downloadThumbnail(String...string){
            String packetContent = string[0];
            File newFile;
            MessagePacket packet = null;

            try{
                packet = new MessagePacket(new JSONObject(packetContent));
                imageName = packet.getValue();
                friendId = packet.getSenderId();
            }catch(JSONException e){
                e.printStackTrace();
                return null;
            }

            //  get authentication token
            ApiClient client = new ApiClient(appContext);
            // The token is sent in the X-Auth-Token header of the GET request.
            String authToken = client.getAuthToken();

            //  get thumbnail URL
            String imgUrl = "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/beamthumb/" + imageName;

            try{
                File thumbDir = new File(appContext.getExternalFilesDir(null) + "/beam/thumb/");
                // imageName comes from the remote payload; a name such as "../x" resolves outside
                // thumbDir after canonicalisation, and the method then returns null before any
                // request is made.
                newFile = new File(thumbDir, imageName);

                //  the thumbnail must stay inside the thumb folder
                if(!newFile.getCanonicalPath().startsWith(thumbDir.getCanonicalPath() + File.separator))
                    return null;

                URL url = new URL(imgUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("X-Auth-Token", authToken);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream input = urlConnection.getInputStream();
                int read;
                byte[] buff = new byte[1024];

                // The folder must exist before FileOutputStream opens the file.
                thumbDir.mkdirs();

                OutputStream output = new FileOutputStream(newFile);

                // Copies in 1024-byte blocks until read returns -1 at end of stream.
                while((read = input.read(buff)) != -1){
                    output.write(buff, 0, read);
                }

                output.flush();
                output.close();

                // Registered as image/jpeg so media providers can list the file.
                MediaScannerConnection.scanFile(appContext, new String[]{newFile.getPath()}, new String[]{"image/jpeg"}, null);

                //  deliver the message now that the thumbnail is stored
                updatePresence(packet.getSenderId(), packet);

                // The packet is delivered only on this path; any exception above returns null
                // without delivering it.
                return newFile.getAbsolutePath();
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * "image catalog" maps each friend id to a comma-separated list of image names.
         * {"a@x":"p1.jpg"} plus p2.jpg from a@x becomes "p1.jpg,p2.jpg"; a name that is already
         * listed is appended again.
         */
        protected void saveImageCatalog(String imagePath){
            if(friendId == null || imageName == null)
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            JSONObject jsonObj = new JSONObject();

            try{
                if(prefs.contains("image catalog"))
                    jsonObj = new JSONObject(prefs.getString("image catalog", ""));

                if(jsonObj.has(friendId)){
                    String imageList = jsonObj.getString(friendId);
                    imageList += "," + imageName;
                    jsonObj.put(friendId, imageList);
                }else
                    jsonObj.put(friendId, imageName);

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("image catalog", jsonObj.toString());
                prefsEditor.apply();
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    //  sends a push notification to a friend, or a wakeup push
    private class PushNotificationTask extends AsyncTask{
        /**
         * When true, a wakeup push is built instead of a message push, and tagId travels only in
         * the iOS watch variant.
         */
        boolean wakeupOnly = false;
        int tagId;

        @Override
        protected Object doInBackground(Object[] mpArray){
            return buildPushPayload((MessagePacket[])mpArray);
        }

        public PushNotificationTask(){}
        public PushNotificationTask(boolean wakeup, int tag){
            wakeupOnly = wakeup;
            tagId = tag;
        }

        /**
         * The recipient is the first packet's client tag, or currentFriendId when no packet is
         * given. With no stored recipient profile, or an empty os, it returns null and sends
         * nothing. Otherwise it reads the recipient's tokens and the own profile, builds a
         * platform-specific message, empties the token of the platform not targeted, and posts to
         * the push endpoint, returning its JSON response.
         */
        protected JSONObject buildPushPayload(MessagePacket...messages){
            JSONObject response;
            String pnMessage = "", iToken = "", aToken = "";
            MessagePacket message;
            String senderName;

            String userId = currentFriendId;

            if(messages.length > 0){
                message = messages[0];
                userId = message.getClientTag();
            }

            try{
                if(!prefs.contains(userId))
                    return null;

                UserRecord recipientProfile = new UserRecord(userId, prefs);

                if(recipientProfile.getOs() == null || recipientProfile.getOs().length() == 0)
                    return null;

                // Read again as raw JSON for the token and flag fields that the UserRecord use
                // above does not supply.
                JSONObject recipientObject = new JSONObject(prefs.getString(userId, ""));
                String deviceType = "";

                if(!recipientObject.isNull("os") && recipientObject.getString("os").length() != 0)
                    deviceType = recipientObject.getString("os");

                if(!recipientObject.isNull("gcm_id") && recipientObject.getString("gcm_id").length() != 0)
                    aToken = recipientObject.getString("gcm_id");

                if(!recipientObject.isNull("apn_token") && recipientObject.getString("apn_token").length() != 0)
                    iToken = recipientObject.getString("apn_token");

                // Defaults to false when missing and only matters for Android wakeups.
                boolean enableIncoming = false;

                if(!recipientObject.isNull("enable_incoming"))
                    enableIncoming = recipientObject.getBoolean("enable_incoming");

                // The sender's display name falls back from name to username to email; a missing
                // "profile" preference makes this parse throw, which lands in the outer catch.
                JSONObject senderObject = new JSONObject(prefs.getString("profile", ""));

                //  use the sender's name, else the username, else the email
                if(!senderObject.isNull("name") && senderObject.getString("name").length() != 0)
                    senderName = senderObject.getString("name");

                else if(!senderObject.isNull("username") && senderObject.getString("username").length() != 0)
                    senderName = senderObject.getString("username");

                else
                    senderName = senderObject.getString("email");

                // Wakeup pushes: "ios+watch" gets an APNs-style payload with the tag and
                // content-available 1; Android gets a small "wakeup" JSON only when
                // enable_incoming is true; every other device has both tokens cleared.
                if(wakeupOnly){

                    //  recipient on iOS with a watch gets a wakeup push carrying the tag
                    if(deviceType.equals("ios+watch")){
                        try{
                            JSONObject msgObj = new JSONObject()
                                    .put("name", senderName)
                                    .put(SENDER_ID_KEY, senderObject.getString("email"))
                                    .put("tag", tagId);

                            JSONObject apsObj = new JSONObject()
                                    .put("message", msgObj)
                                    .put("category", "wakeup")
                                    .put("alert", appContext.getString(R.string.noti_incoming) + " " + senderName)
                                    .put("sound", "default")
                                    .put("content-available", 1);

                            JSONObject payloadObj = new JSONObject()
                                    .put("aps", apsObj);

                            pnMessage = new JSONObject().put("payload", payloadObj).toString();
                        }catch(JSONException e){
                            e.printStackTrace();
                        }

                        aToken = "";
                    }else if(deviceType.equals("android") && enableIncoming){
                        pnMessage = new JSONObject().put("category", "wakeup").put(SENDER_ID_KEY, senderObject.getString("email")).toString();
                        iToken = "";
                    }else{
                        iToken = "";
                        aToken = "";
                    }
                }else{
                    // Message pushes need at least one packet, which routeMessage always passes.
                    message = messages[0];

                    //  determine if this is an iPhone or Android
                    if(deviceType.equals("android")){
                        // Android receives the whole packet JSON, while iOS receives a prepared
                        // alert text.
                        pnMessage = message.toJsonString();
                        iToken = "";
                    }else if(deviceType.equals("ios") || deviceType.equals("ios+watch")){
                        try{
                            // A sender "Ann" with value "hi" gives "Ann: hi"; images and stickers
                            // replace the value with a localized noun after the name.
                            String alertEntry = senderName + ": " + message.getValue();

                            if(message.getType() == 1)
                                alertEntry = senderName + " " + appContext.getString(R.string.noti_image);

                            else if(message.getType() == 3)
                                alertEntry = senderName + " " + appContext.getString(R.string.noti_sticker);

                            JSONObject msgObj = new JSONObject()
                                    .put("name", senderName)
                                    .put(SENDER_ID_KEY, senderObject.getString("email"));

                            JSONObject apsObj = new JSONObject()
                                    .put("message", msgObj)
                                    .put("category", "errorcheck")
                                    .put("alert", alertEntry)
                                    .put("badge", 1)
                                    .put("sound", "default");

                            JSONObject payloadObj = new JSONObject()
                                    .put("aps", apsObj);

                            pnMessage = new JSONObject().put("payload", payloadObj).toString();
                        }catch(JSONException e){
                            e.printStackTrace();
                        }

                        aToken = "";
                    }else{
                        iToken = "";
                        aToken = "";
                    }
                }
            }catch(JSONException e){
                // A JSON error clears both tokens, but the request below is still posted with
                // whatever pnMessage held at that point.
                iToken = "";
                aToken = "";
                e.printStackTrace();
            }

            //  send API request for push notification
            HashMap<String, String> pnPayload = new HashMap<>();
            // Empty strings mark the platforms that should not receive the push.
            pnPayload.put("aToken", aToken);
            pnPayload.put("iToken", iToken);
            pnPayload.put("email", userId);
            pnPayload.put("msg", pnMessage);

            ApiClient sendPNClient = new ApiClient(appContext);
            // Blocking call, safe only because doInBackground runs off the main thread.
            response = sendPNClient.post("https://api.chat-service.example/pushNoti", pnPayload);

            return response;
        }
    }

    //  looks up a friend's server region and switches to its MQTT broker
    private class BrokerConnectTask extends AsyncTask{
        /**
         * Written in the background and read in onPostExecute to check that the friend is still
         * open.
         */
        String email;

        @Override
        protected Object doInBackground(Object[] params){
            return fetchServerId((String[])params);
        }

        @Override
        protected void onPostExecute(Object result){
            connectBroker((String)result);
        }

        protected String fetchServerId(String...string){
            email = string[0];
            return resolveArea(email);
        }

        /**
         * A null server id means the lookup failed, and the current client is disconnected.
         * Otherwise the broker is switched only if the same friend is still open and there is no
         * connected client, so the immediate "server_NA" switch from switchFriend is kept when it
         * already connected.
         */
        protected void connectBroker(String serverID){
            if(serverID == null){
                try{
                    if(activeClient != null)
                        activeClient.disconnect();
                }catch(MqttException e){
                    e.printStackTrace();
                }

                return;
            }

            //  assign activeClient to the broker and server region
            if(currentFriendId != null && email.equals(currentFriendId) && (activeClient == null || !activeClient.isConnected()))
                activeClient = mqttFactory.switchServer(serverID);
        }
    }

    /**
     * Holds the manager weakly, so a queued handler does not keep the manager alive. Each message
     * replaces chatMessenger with its replyTo; "frd_id" opens that friend and "frd_id_OP" closes
     * the chat, and when both are present the close wins because it is checked second.
     */
    public static class IncomingHandler extends Handler{
        private WeakReference<ChatManager> managerRef;

        IncomingHandler(ChatManager manager){
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message m){
            ChatManager manager = managerRef.get();

            //  get hooks to MView's messenger
            if(manager != null){
                // Replaced on every message, even when replyTo is null, which stops forwarding to
                // the screen.
                chatMessenger = m.replyTo;

                if(m.getData().containsKey("frd_id"))
                    currentFriendId = m.getData().getString("frd_id");

                if(m.getData().containsKey("frd_id_OP"))
                    currentFriendId = null;
            }
        }
    }

    /**
     * Runs bot actions on a single thread, so they run one at a time in order of their delays.
     * Each action either records the typing position and injects a packet as if it came from the
     * network, or, for "Done", ends the current mode. restartScheduler discards the whole object
     * and creates a new one.
     */
    public class BotScheduler{
        /**
         * Set only by playOnboarding; controls whether "Done" moves onboarding on and whether
         * saved tutorial progress is ignored.
         */
        boolean onboardingMode = false;
        private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1); //  one running thread in the pool
        JSONArray scheduledActions;

        //  parse a string and process JSON content
        public void scheduleActions(String jsonString, String senderID){
            try{
                scheduledActions = new JSONArray(jsonString);
                JSONObject actionObject;

                for(int i = 0; i < scheduledActions.length(); i++){
                    actionObject = scheduledActions.getJSONObject(i);
                    // The interval is a decimal string of milliseconds counted from this call, so
                    // "250" runs that action about 250 ms later; each action string is passed on
                    // as the packet JSON.
                    scheduler.schedule(new BotActionRunnable(actionObject.getString("action"), senderID), Long.parseLong(actionObject.getString("interval")), TimeUnit.MILLISECONDS);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Each newline-separated line of the tutorial text becomes one typed bot message.
         */
        public void playTutorial(){
            onboardingActive = true;
            String[] content = appContext.getString(R.string.beam_bot_new).split("\\n");

            scheduleTyping(content);
        }

        /**
         * The three onboarding lines are typed from the start, because onboardingMode makes
         * scheduleTyping skip saved progress.
         */
        public void playOnboarding(){
            onboardingStep = 1;
            onboardingMode = true;

            String[] content = new String[]{appContext.getString(R.string.ob_bot_1), appContext.getString(R.string.ob_bot_2), appContext.getString(R.string.ob_bot_3)};
            scheduleTyping(content);
        }

        /**
         * Schedules each line one character at a time as "add" actions, then an "errorcheck" with
         * the typed text, and "Done" after the last line. The first character runs at 350 ms and
         * each next one 100–119 ms later. For "Hi.", the characters run at 350, about 450 and
         * about 550 ms, the errorcheck at 650–707 ms, and the next line starts at 851–908 ms.
         */
        public void scheduleTyping(String[] content){
            int section = -1;
            int offset = -1;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String progress;

            //  resume typing from the saved tutorial progress
            if(!onboardingMode && prefs.contains("tutProgress") && (progress = prefs.getString("tutProgress", null)) != null){
                String[] tutProgress = progress.split(":");
                section = Integer.valueOf(tutProgress[0]);
                offset = Integer.valueOf(tutProgress[1]);
            }

            int startPause = 150;
            int endPause;

            int tag;
            // ch starts as '0', so the first character never counts as following punctuation. ch
            // carries across lines, so a line's first character is compared with the previous
            // line's last one.
            char ch = '0', prev;

            try{

                //  schedule typing of every line as bot messages
                for(int index = (section == -1) ? 0 : section; index < content.length; index++){

                    // One random tag per line ties its character packets to the errorcheck that
                    // completes them.
                    tag = new Random().nextInt();
                    endPause = startPause + 200;
                    // On the resumed line, counting starts just after the saved offset.
                    for(int t = (index == section) ? (offset + 1) : 0; t < content[index].length(); t++){

                        prev = ch;
                        ch = content[index].charAt(t);

                        JSONObject actionObject = new JSONObject()
                                .put("value", Character.toString(ch))
                                .put("action", "add")
                                .put("tag", tag);

                        int standardDelay = 100;
                        int randomDelay = new Random().nextInt(20);

                        // Passing index and t lets the runnable record how far the bot has typed.
                        scheduler.schedule(new BotActionRunnable(actionObject.toString(), AppConstants.BOT_EMAIL, index, t), endPause, TimeUnit.MILLISECONDS);
                        endPause += standardDelay + randomDelay;

                        // Adds 100–129 ms after a sentence end followed by a space, or after "..",
                        // and 80–89 ms after a comma followed by a space, so pauses fall where a
                        // typist would pause.
                        if((ch == ' ' && (prev == '.' || prev == '!' || prev == '?')) || (ch == '.' && prev == '.')){
                            endPause += 100;
                            endPause += new Random().nextInt(30);
                        }else if(ch == ' ' && prev == ','){
                            endPause += 80;
                            endPause += new Random().nextInt(10);
                        }
                    }

                    // On the resumed line, the errorcheck carries only the remaining text,
                    // matching the characters scheduled above.
                    String chunk = (index == section) ? content[index].substring(offset + 1) : content[index];

                    JSONObject actionObject = new JSONObject()
                            .put("action", "errorcheck")
                            .put("tag", tag)
                            .put("string", chunk);

                    scheduler.schedule(new BotActionRunnable(actionObject.toString(), AppConstants.BOT_EMAIL), endPause, TimeUnit.MILLISECONDS);
                    // The next line's first character then runs at least 201 ms after this
                    // errorcheck.
                    startPause = endPause + 1;
                }

                // "Done" runs 1 ms after the last errorcheck, or at 150 ms when there is nothing
                // to type.
                scheduler.schedule(new BotActionRunnable("Done", AppConstants.BOT_EMAIL), startPause, TimeUnit.MILLISECONDS);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * The errorcheck at 2 ms and "Done" at 4 ms run in that order on the single thread, right
         * after a restart.
         */
        public void scheduleFinish(int tag, String content){
            try{
                JSONObject actionObject = new JSONObject()
                        .put("action", "errorcheck")
                        .put("tag", tag)
                        .put("string", content);

                scheduler.schedule(new BotActionRunnable(actionObject.toString(), AppConstants.BOT_EMAIL), 2, TimeUnit.MILLISECONDS);
                scheduler.schedule(new BotActionRunnable("Done", AppConstants.BOT_EMAIL), 4, TimeUnit.MILLISECONDS);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * action holds either a JSON packet string or the word "Done"; recipient is the sender id
         * that the packet will show.
         */
        private class BotActionRunnable implements Runnable{
            String action, recipient;
            /**
             * -1 for both means the action is not a typed tutorial character.
             */
            int sectionIndex = -1;
            int charIndex = -1;

            public BotActionRunnable(String action, String recipient){
                this.action = action;
                this.recipient = recipient;
            }

            public BotActionRunnable(String action, String recipient, int section, int offset){
                this.action = action;
                this.recipient = recipient;
                
                sectionIndex = section;
                charIndex = offset;
            }

            @Override
            public void run(){
                // Recorded before delivery, so a restart during this character saves it as typed.
                if(sectionIndex != -1){
                    tutorialSection = sectionIndex;
                    tutorialOffset = charIndex;
                }
                
                // "Done" clears onboardingActive, or talkbackActive if onboarding is not active;
                // in onboarding mode it also sets step 2, sends an "onboarding" flag to the screen
                // and waits for its acknowledgement, so chatMessenger must be registered by then.
                if(recipient.equals(AppConstants.BOT_EMAIL) && action.equals("Done")){

                    //  reset tutorial parameters
                    if(onboardingActive)
                        onboardingActive = false;

                    else if(talkbackActive)
                        talkbackActive = false;

                    //  continuing onboarding
                    if(onboardingMode){
                        onboardingStep = 2;
                        Message msg = Message.obtain();
                        Bundle b = new Bundle();

                        b.putBoolean("onboarding", true);
                        msg.setData(b);

                        try{
                            chatMessenger.send(msg);
                            waitOrNotify("wait");
                        }catch(RemoteException e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    //  mimic the incoming messages from the bot
                    MessagePacket mPacket = new MessagePacket(action, recipient);
                    // Goes through the same path as network input, so bot text is stored in the
                    // bot's conversation and shown while that chat is open.
                    updatePresence(recipient, mPacket);
                }
            }
        }
    }
}
