/*
 * Holds one user profile as a JSONObject together with typed fields copied from it, plus a
 * separate local-only object for the display name, the stats flag and the avatar and background
 * cache validators. Each constructor sets data, and possibly localData, and then calls loadFields
 * to copy the values into fields. The setters update both the field and the matching JSON object,
 * so toJsonString and save pick up the change. save stores the main JSON under "profile" for the
 * local user, or under the email otherwise, and merges the local object into a shared "local user
 * data" entry under that same key.
 */
package com.elrelio.beam.data;

import android.content.SharedPreferences;

import com.elrelio.beam.AppConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * When true, the record is stored under "profile", and loadFields also reads the token and
     * friends.
     */
    public boolean local;

    private JSONObject data;
    /**
     * Null until it is read from storage or first written through putLocalValue; save writes the
     * local store only when this is non-null.
     */
    private JSONObject localData = null;
    /**
     * Preference key of one JSON object that maps each profile key to that profile's local data.
     */
    final String localDataKey = "local user data";

    private int id;
    private String email;
    private String edited;
    private boolean hasProfileBackground = false;
    private boolean hasProfileAvatar = false;
    private String username = null;
    private String number = null;
    private String countryCode = null;
    private String countryIso = null;
    private String version = null;
    private String os = null;
    private String gcmId = null;
    private String apnToken = null;
    private String lastActiveTime = null;
    private boolean enableIncoming;
    private int frdCount;

    private int msgSent;
    private int msgRev;
    private int beamins;
    private int msgRetracted;
    private int typingChar;
    private int typingTime;
    private int picSent;

    private String name = null;
    private String location = null;
    private String sex = null;
    private String status = null;
    private String bday = null;
    private String school = null;
    private String fbId = null;
    private String instaId = null;

    private String localName = null;
    private boolean statsModified = false;

    private String avatarEtag = null;
    private String avatarLastModified = null;
    private String bkgEtag = null;
    private String bkgLastModified = null;

    private String authToken;
    private String friendsCsv;

    /**
     * A malformed string leaves data null, so loadFields installs an empty object and every field
     * keeps its default.
     */
    public UserProfile(boolean personal, String jsonStr) {
        try {
            local = personal;
            data = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadFields();
    }

    public UserProfile(boolean permanent, String prefsKey, SharedPreferences reader) {
        local = permanent;
        if (local) {
            // For the local user the caller's key is replaced, so loading and save both use the
            // "profile" entry.
            prefsKey = "profile";
        }
        try {
            local = permanent;
            // A missing entry leaves data null, and loadFields then installs an empty object. If
            // the local store fails to parse, the already parsed data is kept and localData stays
            // null.
            if (reader.contains(prefsKey)) {
                data = new JSONObject(reader.getString(prefsKey, ""));
            }
            if (reader.contains(localDataKey)) {
                JSONObject localStore = new JSONObject(reader.getString(localDataKey, ""));
                if (localStore.has(prefsKey)) {
                    localData = localStore.getJSONObject(prefsKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadFields();
    }

    /**
     * The caller's object is used as is, so later setters write into that same object.
     */
    public UserProfile(boolean permanent, JSONObject jsonObj) {
        local = permanent;
        data = jsonObj;
        loadFields();
    }

    /**
     * The required id, email and edited values are read first with plain getters, so a missing one
     * throws and ends the copy, leaving every later field, including the local ones, at its
     * default. Optional keys are copied only when they are present and not JSON null.
     */
    private void loadFields() {
        if (data == null) {
            data = new JSONObject();
            // Returning here also skips localData, so with no main entry the local values such as
            // localName are not copied even if they were read from storage.
            return;
        }
        try {
            id = data.getInt("id");
            email = data.getString("email");
            edited = data.getString("edited");
            if (!data.isNull("has_profile_background")) {
                hasProfileBackground = data.getBoolean("has_profile_background");
            }
            if (!data.isNull("has_profile_avatar")) {
                hasProfileAvatar = data.getBoolean("has_profile_avatar");
            }
            if (!data.isNull("username")) {
                username = data.getString("username");
            }
            if (!data.isNull("number")){
                number = data.getString("number");
            }
            if (!data.isNull("country_code")){
                countryCode = data.getString("country_code");
            }
            if (!data.isNull("country_iso")){
                countryIso = data.getString("country_iso");
            }
            if (!data.isNull("version")){
                version = data.getString("version");
            }
            if (!data.isNull("os")){
                os = data.getString("os");
            }
            if (!data.isNull("gcm_id")){
                gcmId = data.getString("gcm_id");
            }
            if (!data.isNull("apn_token")){
                apnToken = data.getString("apn_token");
            }
            if (!data.isNull("last_active_time")) {
                lastActiveTime = data.getString("last_active_time");
            }
            if (!data.isNull("enable_incoming")) {
                enableIncoming = data.getBoolean("enable_incoming");
            }
            if (!data.isNull("frd_count")) {
                frdCount = data.getInt("frd_count");
            }
            if (!data.isNull("msg_sent")) {
                msgSent = data.getInt("msg_sent");
            }
            if (!data.isNull("msg_rev")) {
                msgRev = data.getInt("msg_rev");
            }
            if (!data.isNull("beamins")) {
                beamins = data.getInt("beamins");
            }
            if (!data.isNull("msg_retracted")) {
                msgRetracted = data.getInt("msg_retracted");
            }
            if (!data.isNull("pic_sent")) {
                picSent = data.getInt("pic_sent");
            }
            if (!data.isNull("typing_char")) {
                typingChar = data.getInt("typing_char");
            }
            if (!data.isNull("typing_time")) {
                typingTime = data.getInt("typing_time");
            }
            if (!data.isNull("name")) {
                name = data.getString("name");
            }
            if (!data.isNull("location")) {
                location = data.getString("location");
            }
            if (!data.isNull("sex")) {
                sex = data.getString("sex");
            }
            if (!data.isNull("status")) {
                status= data.getString("status");
            }
            if (!data.isNull("bday")) {
                bday = data.getString("bday");
            }
            if (!data.isNull("school")) {
                school= data.getString("school");
            }
            if (!data.isNull("fb_id")) {
                fbId = data.getString("fb_id");
            }
            if (!data.isNull("insta_id")) {
                instaId = data.getString("insta_id");
            }
            // The token and friends string are copied only for the local user.
            if (local) {
                if (!data.isNull("token")) {
                    authToken = data.getString("token");
                }
                if (!data.isNull("friends")) {
                    friendsCsv= data.getString("friends");
                }
            }

            // Local values are read last, inside the same try, so a failure on any server field
            // above skips them as well.
            if (localData != null) {
                if (!localData.isNull("local_name")) {
                    localName = localData.getString("local_name");
                }
                if (!localData.isNull("statsModified")) {
                    statsModified = localData.getBoolean("statsModified");
                }
                if (!localData.isNull("avatarEtag")) {
                    avatarEtag = localData.getString("avatarEtag");
                }
                if (!localData.isNull("avatarLastModified")) {
                    avatarLastModified = localData.getString("avatarLastModified");
                }
                if (!localData.isNull("bkgEtag")) {
                    bkgEtag = localData.getString("bkgEtag");
                }
                if (!localData.isNull("bkgLastModified")) {
                    bkgLastModified = localData.getString("bkgLastModified");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * data is never null after construction, because loadFields installs an empty object when
     * needed.
     */
    public String toJsonString() { return data.toString(); }
    public int getId() { return id; }
    public String getEmail() { return email; }
    public String getEdited() { return edited; }
    public void setEdited(String edited) {
        this.edited = edited;
        try {
            data.put("edited", this.edited);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getLastActiveTime() { return lastActiveTime; }

    public boolean hasProfileBackground() { return hasProfileBackground; }
    public boolean hasProfileAvatar() { return hasProfileAvatar; }

    /**
     * These getters turn a missing value into an empty string.
     */
    public String getUsername() { return username == null ? "" : username; }
    public String getNumber() { return number == null ? "" : number; }
    public String getCountryCode() { return countryCode == null ? "" : countryCode; }
    public String getCountryIso() { return countryIso == null ? "" : countryIso; }
    public String getVersion() { return version == null ? "" : version; }
    public void setVersion(String version) {
        this.version = version;
        try {
            data.put("version", this.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getOs() { return os == null ? "" : os; }
    public void setOs(String os) {
        this.os = os;
        try {
            data.put("os", this.os);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setMsgSent(int msgSent) {
        this.msgSent = msgSent;
        putJsonValue("msg_sent", this.msgSent);
    }
    public int getTypingChar() { return typingChar; }
    public int getTypingTime() { return typingTime; }
    public String getName() { return name == null ? "" : name; }
    public String getStatus() { return status == null ? "" : status; }
    public void setFbId(String fbId) {
        this.fbId = fbId;
        try {
            data.put("fb_id", this.fbId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLocalName() {
        return localName == null ? "" : localName;
    }
    public void setLocalName(String localName) {
        this.localName = localName;
        putLocalValue("local_name", this.localName);
    }
    public boolean isStatsModified() { return statsModified; }
    public void setStatsModified(boolean statsModified) {
        this.statsModified = statsModified;
        putLocalValue("statsModified", this.statsModified);
    }
    /**
     * dir must equal one of the two directory constants, and any other value returns null. A null
     * dir throws, because equals is called on it.
     */
    public String getAvatarEtag(String dir) {
        if (dir.equals(AppConstants.AVATARS_DIR)) {
            return avatarEtag;
        } else if (dir.equals(AppConstants.PROFILE_BACKGROUNDS_DIR)) {
            return bkgEtag;
        }
        return null;
    }
    public String getAvatarLastModified(String dir) {
        if (dir.equals(AppConstants.AVATARS_DIR)) {
            return avatarLastModified;
        } else if (dir.equals(AppConstants.PROFILE_BACKGROUNDS_DIR)) {
            return bkgLastModified;
        }
        return null;
    }
    /**
     * An unknown dir changes nothing, and neither does setLastModified with one.
     */
    public void setEtag(String dir, String etag) {
        if (dir.equals(AppConstants.AVATARS_DIR)) {
            avatarEtag = etag;
            putLocalValue("avatarEtag", avatarEtag);
        } else if (dir.equals(AppConstants.PROFILE_BACKGROUNDS_DIR)) {
            bkgEtag = etag;
            putLocalValue("bkgEtag", bkgEtag);
        }
    }
    public void setLastModified(String dir, String lastModified) {
        if (dir.equals(AppConstants.AVATARS_DIR)) {
            avatarLastModified = lastModified;
            putLocalValue("avatarLastModified", avatarLastModified);
        } else if (dir.equals(AppConstants.PROFILE_BACKGROUNDS_DIR)) {
            bkgLastModified = lastModified;
            putLocalValue("bkgLastModified", bkgLastModified);
        }
    }

    public String getFriends() {
        return friendsCsv == null ? "" : friendsCsv;
    }

    private void putJsonValue(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the local object on first write, so save includes it even when nothing local was
     * stored before.
     */
    private void putLocalValue(String key, Object value) {
        try {
            if (localData == null) {
                localData = new JSONObject();
            }
            localData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in order: the bot email gives its fixed label, then a non-blank local name, then a
     * non-blank username, and finally the email. Throws if no email was loaded, because equals is
     * called on it.
     */
    public String getDisplayName() {
        if (email.equals(AppConstants.BOT_EMAIL)) return AppConstants.SID_LABEL;
        if (localName != null && localName.trim().length() > 0) {
            return  localName;
        }
        return (username == null || username.trim().length() <= 0) ? email : username;
    }
    /**
     * Both sides are lower-cased with a fixed locale, but only the stored entries are trimmed.
     * With "a@x, B@y", the question "b@y" gives true, while " b@y" gives false.
     */
    public boolean hasFriend(String question) {
        if (friendsCsv == null || friendsCsv.trim().equals("")) return false;
        String[] friends = friendsCsv.split(",");
        boolean hasFriend = false;
        for (String friend : friends) {
            if (friend.trim().toLowerCase(Locale.CANADA).equals(question.toLowerCase(Locale.CANADA))) {
                hasFriend = true;
                break;
            }
        }
        return hasFriend;
    }

    public void save(SharedPreferences prefsWriter) {
        // A non-local profile is written under its email, whatever key it was loaded from.
        String key = local ? "profile" : email;
        SharedPreferences.Editor editor = prefsWriter.edit();
        editor.putString(key, data.toString());
        if (localData != null) {
            try {
                JSONObject localStore = new JSONObject();
                // The store is reread at save time, so other profiles' entries written since
                // loading are kept and only this key's entry is replaced. If it fails to parse,
                // only the local write is skipped, and the main entry is still applied.
                if (prefsWriter.contains(localDataKey)) {
                    localStore = new JSONObject(prefsWriter.getString(localDataKey, ""));
                }
                localStore.put(key, localData);
                editor.putString(localDataKey, localStore.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.apply();
    }
}
