// Stand-in for the app's backend on this machine: the HTTPS API of the api.* hosts, the file store (storage101.ord1.clouddrive.com), the avatar store (s3.amazonaws.com) and the MQTT broker (Moquette), keeping its data in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server for every host name the app calls (stubs/hosts points them at 127.0.0.1): HTTPS on
 * 127.0.0.1:443 with the key in stubs/server.p12, and the MQTT broker on 127.0.0.1:1883, which
 * get_server names for every region and which takes an account's email and token as user name
 * and password. Run it with main(), or start() and stop() it from a test.
 */
public class BackendServer {

    public static final String KEYSTORE = "stubs/server.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    // Another loopback address (-Dbackend.host, with a hosts file to match) lets two test runs share a machine.
    public static final String HOST = System.getProperty("backend.host", "127.0.0.1");
    public static final int HTTPS_PORT = 443;
    public static final int MQTT_PORT = 1883;
    static final String FILE_STORE = "storage101.ord1.clouddrive.com";
    static final String AVATAR_STORE = "s3.amazonaws.com";
    static final String SMS_SENDER = "Beam Messenger";
    /** Wrong codes allowed for one verification request. */
    static final int MAX_CODE_ATTEMPTS = 3;
    /** Username changes allowed after registration. */
    static final int MAX_USERNAME_CHANGES = 3;
    /** An online user who has not been active for this long counts as offline. */
    static final long ONLINE_WINDOW_MS = 120000;
    /** The tutorial bot, every new account's first friend; it has no password, so nobody logs in as it. */
    static final String BOT_EMAIL = "bot@chat.example";

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> verifications = new HashMap<>();
    private final Set<String> verifiedNumbers = new HashSet<>();
    private final List<Sms> sms = new ArrayList<>();
    private final List<JSONObject> pushes = new ArrayList<>();
    private final List<String> resetEmails = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100001;
    private HttpsServer https;
    private ExecutorService pool;
    private Server broker;

    public BackendServer() throws JSONException {
        Account bot = new Account(nextId++, BOT_EMAIL, null, newToken());
        bot.profile.put("username", "beambot");
        accounts.put(BOT_EMAIL, bot);
    }

    public static void main(String[] args) throws Exception {
        new BackendServer().start();
        System.out.println("backend stand-in up: https://" + HOST + ":" + HTTPS_PORT + ", mqtt tcp://" + HOST + ":" + MQTT_PORT);
        Thread.currentThread().join();
    }

    public synchronized void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool();
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();

        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", String.valueOf(MQTT_PORT));
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("data_path", System.getProperty("java.io.tmpdir") + "/backend-stand-in-mqtt");
        broker = new Server();
        IAuthenticator authenticator = (clientId, user, password) -> user != null && password != null
                && token(user.toLowerCase(Locale.US)) != null
                && token(user.toLowerCase(Locale.US)).equals(new String(password, StandardCharsets.UTF_8));
        // Anyone may publish to a user's topic; only its owner may subscribe to it.
        IAuthorizatorPolicy policy = new IAuthorizatorPolicy() {
            public boolean canWrite(Topic topic, String user, String client) {
                return topic.toString().startsWith("user/");
            }

            public boolean canRead(Topic topic, String user, String client) {
                return user != null && topic.toString().equals("user/" + user.replace("+", "[p]").replace("#", "[h]"));
            }
        };
        broker.startServer(new MemoryConfig(props), null, null, authenticator, policy);
    }

    public synchronized void stop() {
        if (broker != null)
            broker.stopServer();
        if (https != null)
            https.stop(0);
        if (pool != null)
            pool.shutdownNow();
        broker = null;
        https = null;
        pool = null;
    }

    // ---- accessors for tests ----

    /** Registers an account as /register does; returns its token, or the refusal message. */
    public synchronized String createAccount(String email, String password, String username, String countryCode, String number) throws JSONException {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("password", password);
        p.put("username", username);
        p.put("country_code", countryCode);
        p.put("country_iso", "");
        if (number != null && number.length() > 0) {
            p.put("number", number);
            p.put("phone", countryCode + number);
            p.put("full_number", countryCode + number);
        }
        JSONObject reply = register(p);
        return reply.getBoolean("res") ? reply.getString("token") : reply.getString("response");
    }

    /** The token of the account, or null. */
    public synchronized String token(String email) {
        Account a = accounts.get(email);
        return a == null ? null : a.token;
    }

    /** A copy of the stored profile as its owner reads it, or null. */
    public synchronized JSONObject profile(String email) throws JSONException {
        Account a = accounts.get(email);
        return a == null ? null : a.ownView();
    }

    /** Whether the account counts as online now (as getOnline reports it). */
    public synchronized boolean isOnline(String email) {
        Account a = accounts.get(email);
        return a != null && online(a);
    }

    /** The last SMS sent to the number (digits with the country code), or null. */
    public synchronized Sms lastSms(String number) {
        for (int i = sms.size() - 1; i >= 0; i--)
            if (sms.get(i).to.equals(number))
                return sms.get(i);
        return null;
    }

    /** The verification code in the last SMS to the number, or null. */
    public synchronized String lastSmsCode(String number) {
        Sms last = lastSms(number);
        return last == null ? null : last.code;
    }

    /**
     * The pushes asked for, oldest first: {to, aToken, iToken, key:"msg", message}, message being
     * what the app's GCM receiver reads from the "message" extra.
     */
    public synchronized List<JSONObject> pushes() {
        return new ArrayList<>(pushes);
    }

    /** The addresses that asked for a password reset mail. */
    public synchronized List<String> resetEmails() {
        return new ArrayList<>(resetEmails);
    }

    /** A file from the file store ("beamfile" or "beamthumb" container), or null. */
    public synchronized byte[] file(String container, String name) {
        StoredFile f = files.get("/v1/MossoCloudFS_ACCOUNT_ID/" + container + "/" + name);
        return f == null ? null : f.bytes;
    }

    /** The client ids connected to the broker. */
    public List<String> mqttClients() {
        List<String> ids = new ArrayList<>();
        for (io.moquette.broker.ClientDescriptor c : broker.listConnectedClients())
            ids.add(c.getClientID());
        return ids;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if (host.equals(FILE_STORE)) {
                fileStore(ex);
            } else if (host.equals(AVATAR_STORE)) {
                avatarStore(ex);
            } else {
                Map<String, String> params = params(ex);
                JSONObject reply;
                synchronized (this) {
                    reply = api(ex.getRequestURI().getPath(), params);
                }
                if (reply == null)
                    send(ex, 404, "{\"error\":\"no such endpoint\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                else
                    send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            ex.close();
        }
    }

    private JSONObject api(String path, Map<String, String> p) throws JSONException {
        JSONObject q = json(p.get("query"));
        JSONObject content = json(p.get("content"));
        Account me = auth(q);
        switch (path) {
            case "/login":
                return login(lower(p.get("email")), String.valueOf(p.get("password")));
            case "/getArea": {
                Account a = accounts.get(lower(q.optString("email")));
                return new JSONObject().put("response", a == null ? "" : a.profile.optString("country_code", ""));
            }
            case "/get_server":
                return new JSONObject().put("server_NA", HOST + ":" + MQTT_PORT)
                        .put("server_EU", HOST + ":" + MQTT_PORT).put("server_AS", HOST + ":" + MQTT_PORT);
            case "/register":
                return register(p);
            case "/checkPhone": {
                boolean taken = numberTaken(q.optString("full_number", q.optString("phone")));
                return reply(!taken, taken ? "exist" : "ok");
            }
            case "/nexmoRequest":
                return verifyRequest(q.optString("full_number").replaceAll("[^0-9]", ""));
            case "/nexmoCheck":
                return verifyCheck(q.optString("reqID"), q.optString("code"));
            case "/nexmoCancel":
                return verifications.remove(q.optString("reqID")) != null
                        ? new JSONObject().put("status", "0").put("command", "cancel")
                        : new JSONObject().put("status", "6").put("error_text", "The request was not found");
            case "/api/resetpass/resetemail":
                if (!accounts.containsKey(lower(p.get("email"))))
                    return reply(false, "Account doesn't exist");
                resetEmails.add(lower(p.get("email")));
                return reply(true, "Reset email sent");
            case "/api/resetpass/chg_pwd":
                return new JSONObject().put("response", changePassword(me, String.valueOf(p.get("oldpass")), String.valueOf(p.get("newpass"))));
            case "/get": {
                Account a = accounts.get(lower(q.optString("email")));
                if (a == null)
                    return new JSONObject().put("res", false).put("error", "User not found");
                // frd_count: the user's friends other than the bot
                Set<String> friends = a.friends();
                friends.remove(BOT_EMAIL);
                return reply(true, (a == me ? a.ownView() : a.publicView()).put("frd_count", friends.size()));
            }
            case "/update":
                return update(me, content);
            case "/needsUpdate": {
                Account a = accounts.get(lower(q.optString("email")));
                return reply(a != null, a != null && a.profile.optString("edited").equals(content.optString("edited")));
            }
            case "/last_active":
                if (me == null)
                    return reply(false, "invalid token");
                active(me);
                return reply(true, "done");
            case "/updateOnline":
                if (me == null)
                    return reply(false, "invalid token");
                active(me);
                me.online = content.optBoolean("online");
                return reply(true, "done");
            case "/getOnline":
                return reply(true, presence(q.optString("email")));
            case "/updateUsername":
                return new JSONObject().put("response", changeUsername(me, content));
            case "/updateContactFromPhoneListNew":
            case "/updateContactFull": {
                if (me == null)
                    return reply(false, "invalid token");
                if (path.equals("/updateContactFull"))
                    me.contacts.clear();
                for (String n : json(p.get("contacts")).optString("contacts").split(","))
                    if (n.replaceAll("[^0-9]", "").length() > 0)
                        me.contacts.add(n.replaceAll("[^0-9]", ""));
                return reply(true, "done");
            }
            case "/getContactFromPhoneList":
                return me == null ? reply(false, "invalid token") : reply(true, phoneMatches(me));
            case "/getSuggestedFriends":
                return me == null ? reply(false, "invalid token") : reply(true, suggestions(me));
            case "/getEmail":
                for (Account a : accounts.values())
                    if (a.id == q.optInt("id", -1))
                        return reply(true, a.email);
                return new JSONObject().put("res", false).put("error", "User not found");
            case "/addFriend":
                return accounts.containsKey(lower(p.get("query"))) ? reply(true, "added") : reply(false, "User doesn't exist");
            case "/addFrdByUsername":
                for (Account a : accounts.values())
                    if (a.username().equals(lower(p.get("query"))))
                        return reply(true, a.email);
                return reply(false, "User doesn't exist");
            case "/addFrdByFb": {
                Set<String> ids = new HashSet<>();
                for (String id : String.valueOf(p.get("query")).split(","))
                    ids.add(id.trim());
                JSONArray found = new JSONArray();
                for (Account a : accounts.values())
                    if (a.profile.optString("fb_id").length() > 0 && ids.contains(a.profile.optString("fb_id")))
                        found.put(new JSONObject().put("id", a.profile.optString("fb_id")).put("email", a.email));
                return reply(true, found);
            }
            case "/pushNoti":
                return push(lower(p.get("email")), p.get("aToken"), p.get("iToken"), String.valueOf(p.get("msg")));
            case "/pushNotiNew": {
                Account to = accounts.get(lower(p.get("email")));
                if (to == null)
                    return reply(false, "User doesn't exist");
                String message = new JSONObject().put("category", p.get("category"))
                        .put("senderID", p.get("senderID")).put("msg", p.get("msg")).toString();
                return push(to.email, to.profile.optString("gcm_id"), to.profile.optString("apn_token"), message);
            }
            default:
                return null;
        }
    }

    private JSONObject login(String email, String password) throws JSONException {
        Account a = accounts.get(email);
        if (a == null)
            return reply(false, "Account doesn't exist");
        if (!password.equals(a.password))
            return reply(false, "Incorrect password");
        return reply(true, "Logged in").put("token", a.token).put("id", a.id);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String email = lower(p.get("email"));
        String password = String.valueOf(p.get("password"));
        String username = lower(p.get("username"));
        String fullNumber = p.get("full_number") == null ? "" : p.get("full_number").replaceAll("[^0-9]", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return reply(false, "Email must be valid");
        if (!password.matches("[A-Za-z0-9]+"))
            return reply(false, "Password must contain only letters and numbers");
        if (accounts.containsKey(email))
            return reply(false, "Account already registered");
        if (!username.matches("[a-z0-9_]{3,20}"))
            return reply(false, "Username must be 3 to 20 letters, digits or _");
        if (usernameTaken(username, null))
            return reply(false, "Username already taken");
        if (fullNumber.length() > 0 && numberTaken(fullNumber))
            return reply(false, "Phone number already registered");
        Account a = new Account(nextId++, email, password, newToken());
        a.profile.put("username", username).put("friends", BOT_EMAIL).put("country_code", String.valueOf(p.get("country_code")))
                .put("country_iso", String.valueOf(p.get("country_iso")));
        for (String key : new String[]{"phone", "number", "full_number"})
            if (p.get(key) != null && p.get(key).length() > 0)
                a.profile.put(key, p.get(key));
        a.profile.put("verified", fullNumber.length() > 0 && verifiedNumbers.contains(fullNumber));
        accounts.put(email, a);
        return reply(true, "Account created").put("token", a.token).put("id", a.id);
    }

    private JSONObject verifyRequest(String number) throws JSONException {
        if (number.length() == 0)
            return new JSONObject().put("status", "3").put("error_text", "Invalid value of parameter: number");
        // A new request for a number replaces the pending one.
        verifications.values().removeIf(v -> v[0].equals(number));
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        String requestId = newToken();
        verifications.put(requestId, new String[]{number, code, "0"});
        sms.add(new Sms(number, SMS_SENDER, "Your " + SMS_SENDER + " code is " + code, code));
        return new JSONObject().put("status", "0").put("request_id", requestId);
    }

    private JSONObject verifyCheck(String requestId, String code) throws JSONException {
        String[] v = verifications.get(requestId);
        if (v == null)
            return new JSONObject().put("status", "6").put("error_text", "The request was not found");
        if (v[1].equals(code)) {
            verifications.remove(requestId);
            verifiedNumbers.add(v[0]);
            return new JSONObject().put("status", "0").put("request_id", requestId);
        }
        v[2] = String.valueOf(Integer.parseInt(v[2]) + 1);
        if (Integer.parseInt(v[2]) >= MAX_CODE_ATTEMPTS) {
            verifications.remove(requestId);
            return new JSONObject().put("status", "17").put("error_text", "The wrong code was provided too many times");
        }
        return new JSONObject().put("status", "16").put("error_text", "The code provided does not match the expected value");
    }

    private String changePassword(Account me, String oldPassword, String newPassword) {
        if (me == null)
            return "invalid token";
        if (!me.password.equals(oldPassword))
            return "incorrect password";
        if (!newPassword.matches("[A-Za-z0-9]+"))
            return "Password must contain only letters and numbers";
        me.password = newPassword;
        return "done";
    }

    private String changeUsername(Account me, JSONObject content) throws JSONException {
        String username = lower(content.optString("username"));
        if (me == null)
            return "invalid token";
        if (!username.matches("[a-z0-9_]{3,20}"))
            return "Username must be 3 to 20 letters, digits or _";
        if (usernameTaken(username, me))
            return "Username already taken";
        if (username.equals(me.username()))
            return "done";
        if (me.usernameChanges >= MAX_USERNAME_CHANGES)
            return "overlimit";
        me.usernameChanges++;
        me.profile.put("username", username).put("edited", content.optString("edited", String.valueOf(System.currentTimeMillis())));
        return "done";
    }

    /** Stores the uploaded keys; "profile" and "profileBkg" carry the avatar and background as base64 JPEG. */
    private JSONObject update(Account me, JSONObject content) throws JSONException {
        if (me == null)
            return reply(false, "invalid token");
        if (content.has("profile")) {
            storeImage("avatars", me, content.getString("profile"));
            me.profile.put("has_profile_avatar", true);
        }
        if (content.has("profileBkg")) {
            storeImage("profile_backgrounds", me, content.getString("profileBkg"));
            me.profile.put("has_profile_background", true);
        }
        me.merge(content);
        return reply(true, me.ownView());
    }

    private void storeImage(String type, Account a, String base64) {
        int id = a.id;
        String path = String.format(Locale.US, "/chatapp-media/%s/%03d/%03d/%03d/original_%d.jpg",
                type, id / 1000000 % 1000, id / 1000 % 1000, id % 1000, id);
        files.put(path, new StoredFile(Base64.getMimeDecoder().decode(base64), "image/jpeg"));
    }

    private JSONArray presence(String emails) {
        JSONArray list = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String email : emails.split(",")) {
            Account a = accounts.get(lower(email));
            if (a != null)
                list.put(online(a) + ";" + format.format(new Date(a.lastActive)) + ";" + a.id + ";" + a.email);
        }
        return list;
    }

    private JSONArray phoneMatches(Account me) {
        JSONArray list = new JSONArray();
        for (Account a : accounts.values())
            if (a != me && ((a.fullNumber().length() > 0 && me.contacts.contains(a.fullNumber()))
                    || (a.profile.optString("phone").length() > 0 && me.contacts.contains(a.profile.optString("phone")))))
                list.put(a.email);
        return list;
    }

    /** Users who added me, or who have my number in their phone book, that are not my friends yet. */
    private JSONArray suggestions(Account me) {
        JSONArray list = new JSONArray();
        Set<String> friends = me.friends();
        for (Account a : accounts.values())
            if (a != me && !friends.contains(a.email) && (a.friends().contains(me.email)
                    || (me.fullNumber().length() > 0 && a.contacts.contains(me.fullNumber()))))
                list.put(a.email);
        return list;
    }

    private JSONObject push(String to, String aToken, String iToken, String message) throws JSONException {
        pushes.add(new JSONObject().put("to", to).put("aToken", aToken == null ? "" : aToken)
                .put("iToken", iToken == null ? "" : iToken).put("key", "msg").put("message", message));
        return reply(true, "sent");
    }

    /** The file store: PUT, GET, HEAD and DELETE of objects, for a request carrying an account's token. */
    private void fileStore(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        boolean valid = false;
        synchronized (this) {
            for (Account a : accounts.values())
                valid |= a.token.equals(token);
        }
        if (!valid || !path.matches("/v1/MossoCloudFS_ACCOUNT_ID/(beamfile|beamthumb)/[^/]+")) {
            send(ex, valid ? 404 : 401, new byte[0], "text/plain");
        } else if (method.equals("PUT")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            StoredFile f = new StoredFile(read(ex.getRequestBody()), type == null ? "application/octet-stream" : type);
            synchronized (this) {
                files.put(path, f);
            }
            ex.getResponseHeaders().set("ETag", f.etag);
            send(ex, 201, new byte[0], "text/plain");
        } else if (method.equals("DELETE")) {
            boolean removed;
            synchronized (this) {
                removed = files.remove(path) != null;
            }
            send(ex, removed ? 204 : 404, new byte[0], "text/plain");
        } else if (method.equals("GET") || method.equals("HEAD")) {
            serve(ex, path);
        } else {
            send(ex, 405, new byte[0], "text/plain");
        }
    }

    /** The avatar store: GET of the images that /update received, with ETag and Last-Modified validators. */
    private void avatarStore(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD"))
            send(ex, 405, new byte[0], "text/plain");
        else
            serve(ex, ex.getRequestURI().getPath());
    }

    private void serve(HttpExchange ex, String path) throws IOException {
        StoredFile f;
        synchronized (this) {
            f = files.get(path);
        }
        if (f == null) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("ETag", f.etag);
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.modified)));
        String noneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        String modifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        boolean current = noneMatch != null ? noneMatch.equals(f.etag) : false;
        if (noneMatch == null && modifiedSince != null) {
            try {
                current = http.parse(modifiedSince).getTime() >= f.modified;
            } catch (java.text.ParseException e) {
                current = false;
            }
        }
        if (current)
            send(ex, 304, new byte[0], null);
        else if (ex.getRequestMethod().equals("HEAD"))
            send(ex, 200, null, f.type);
        else
            send(ex, 200, f.bytes, f.type);
    }

    // ---- helpers ----

    private Account auth(JSONObject q) {
        Account a = accounts.get(lower(q.optString("email")));
        return a != null && a.token.equals(q.optString("token")) ? a : null;
    }

    private void active(Account a) throws JSONException {
        a.lastActive = System.currentTimeMillis();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        a.profile.put("last_active_time", gmt.format(new Date(a.lastActive)));
    }

    private boolean online(Account a) {
        return a.online && System.currentTimeMillis() - a.lastActive < ONLINE_WINDOW_MS;
    }

    private boolean numberTaken(String number) {
        number = number.replaceAll("[^0-9]", "");
        for (Account a : accounts.values())
            if (number.length() > 0 && (a.fullNumber().equals(number) || a.profile.optString("phone").equals(number)))
                return true;
        return false;
    }

    private boolean usernameTaken(String username, Account except) {
        for (Account a : accounts.values())
            if (a != except && a.username().equals(username))
                return true;
        return false;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JSONObject reply(boolean res, Object response) throws JSONException {
        return new JSONObject().put("res", res).put("response", response);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    private static JSONObject json(String s) {
        try {
            return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || code == 304 || code == 204;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty)
            ex.getResponseBody().write(body);
    }

    /** A stored object with its validators. */
    static class StoredFile {
        final byte[] bytes;
        final String type;
        final String etag;
        final long modified = System.currentTimeMillis() / 1000 * 1000;

        StoredFile(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
            String hash;
            try {
                StringBuilder sb = new StringBuilder("\"");
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                    sb.append(String.format("%02x", b));
                hash = sb.append('"').toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            this.etag = hash;
        }
    }

    /** A text message the verification service sent. */
    public static class Sms {
        public final String to;
        public final String from;
        public final String body;
        public final String code;

        Sms(String to, String from, String body, String code) {
            this.to = to;
            this.from = from;
            this.body = body;
            this.code = code;
        }

        /**
         * The message as a GSM SMS-DELIVER PDU (alphanumeric sender, 7-bit text), as the "pdus"
         * extra of an SMS_RECEIVED broadcast carries it. Only letters, digits, spaces and common
         * punctuation, which share their codes with ASCII in the GSM alphabet, are used.
         */
        public byte[] pdu() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] sender = pack(from);
            out.write(0x00);                       // no service centre address
            out.write(0x04);                       // SMS-DELIVER, no more messages
            out.write((from.length() * 7 + 3) / 4); // sender length in semi-octets
            out.write(0xD0);                       // alphanumeric sender
            out.write(sender, 0, sender.length);
            out.write(0x00);                       // protocol id
            out.write(0x00);                       // 7-bit default alphabet
            SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String stamp = f.format(new Date()) + "00";
            for (int i = 0; i < stamp.length(); i += 2)
                out.write(((stamp.charAt(i + 1) - '0') << 4) | (stamp.charAt(i) - '0'));
            byte[] text = pack(body);
            out.write(body.length());
            out.write(text, 0, text.length);
            return out.toByteArray();
        }

        private static byte[] pack(String s) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int acc = 0;
            int bits = 0;
            for (char c : s.toCharArray()) {
                acc |= (c & 0x7f) << bits;
                bits += 7;
                while (bits >= 8) {
                    out.write(acc & 0xff);
                    acc >>= 8;
                    bits -= 8;
                }
            }
            if (bits > 0)
                out.write(acc & 0xff);
            return out.toByteArray();
        }
    }
}
