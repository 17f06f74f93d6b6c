// Stand-in for the app's backend (see BackendServer): one user account as the stand-in keeps it in memory.
package backend;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** An account: login data, the stored profile JSON, uploaded phone contacts and presence. */
class Account {
    final int id;
    final String email;
    String password;
    final String token;
    /** The profile as the app reads it: id, email, username, edited, friends, phone fields, ... */
    final JSONObject profile = new JSONObject();
    /** Digits of the phone numbers uploaded from the user's phone book. */
    final Set<String> contacts = new HashSet<>();
    boolean online;
    long lastActive;
    int usernameChanges;

    Account(int id, String email, String password, String token) throws JSONException {
        this.id = id;
        this.email = email;
        this.password = password;
        this.token = token;
        profile.put("id", id).put("email", email).put("friends", "")
                .put("has_profile_avatar", false).put("has_profile_background", false)
                .put("edited", String.valueOf(System.currentTimeMillis()));
    }

    String username() {
        return profile.optString("username", "");
    }

    String fullNumber() {
        return profile.optString("full_number", "");
    }

    Set<String> friends() {
        Set<String> set = new HashSet<>();
        for (String f : Arrays.asList(profile.optString("friends", "").split(",")))
            if (f.trim().length() > 0)
                set.add(f.trim().toLowerCase());
        return set;
    }

    /** The profile as its owner sees it (with the token). */
    JSONObject ownView() throws JSONException {
        return new JSONObject(profile.toString()).put("token", token);
    }

    /** The profile as other users see it: no token and no friend list. */
    JSONObject publicView() throws JSONException {
        JSONObject view = new JSONObject(profile.toString());
        view.remove("friends");
        return view;
    }

    /** Copies the uploaded keys into the profile, except the ones only the server sets. */
    void merge(JSONObject content) throws JSONException {
        for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!Arrays.asList("id", "email", "token", "password", "username", "_id", "friends_contacts",
                    "profile", "profileBkg").contains(key))
                profile.put(key, content.get(key));
        }
        if (!content.has("edited"))
            profile.put("edited", String.valueOf(System.currentTimeMillis()));
    }
}
