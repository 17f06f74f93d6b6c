/*
 * Gives a key-value view of a profile stored as JSON in shared preferences, where each getter
 * reads directly from the parsed JSONObject instead of from cached fields. Construction reads the
 * main entry under the given key and, optionally, this key's part of the shared "local user data"
 * object. The read helpers turn missing, JSON-null or unreadable values into 0, false or "".
 * Changes go into memory through putValue and putLocalValue, and save writes both objects back
 * under the original key.
 */
package com.elrelio.beam.data;

import android.content.SharedPreferences;

import com.elrelio.beam.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecord {
    private JSONObject data;
    private JSONObject localData;

    /**
     * Used both to load the record and as the key that save writes to.
     */
    private String profileKey;
    /**
     * Preference key of a JSON object that maps each profile key to that profile's local data.
     */
    final String localDataKey = "local user data";
    /**
     * A missing main entry leaves data null. The read* getters and save cope with that, while
     * getValue and putValue use data directly.
     */
    public UserRecord(String prefsKey, SharedPreferences reader) {
        try {
            profileKey = prefsKey;
            if (reader.contains(profileKey)) {
                data = new JSONObject(reader.getString(profileKey, ""));
            }
            if (reader.contains(localDataKey)) {
                JSONObject localStore = new JSONObject(reader.getString(localDataKey, ""));
                if (localStore.has(profileKey)) {
                    localData = localStore.getJSONObject(profileKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the two-argument constructor, except that with includeLocal false localData stays
     * null, so the local getters return defaults and save writes no local entry until
     * putLocalValue creates one.
     */
    public UserRecord(String prefsKey, SharedPreferences reader, boolean includeLocal) {
        try {
            profileKey = prefsKey;
            if (reader.contains(profileKey)) {
                data = new JSONObject(reader.getString(profileKey, ""));
            }
            if (includeLocal && reader.contains(localDataKey)) {
                JSONObject localStore = new JSONObject(reader.getString(localDataKey, ""));
                if (localStore.has(profileKey)) {
                    localData = localStore.getJSONObject(profileKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() { return readInt("id"); }
    public String getEmail() { return readString("email"); }
    public String getEdited() { return readString("edited"); }
    public String getLastActiveTime() { return readString("last_active_time"); }
    public boolean hasProfileBackground() { return readBoolean("has_profile_background"); }
    public boolean hasProfileAvatar() { return readBoolean("has_profile_avatar"); }
    public String getUsername() { return readString("username"); }
    public String getNumber() { return readString("number"); }
    public String getCountryCode() { return readString("country_code"); }
    public String getCountryIso() { return readString("country_iso"); }
    public String getOs() { return readString("os"); }
    public int getFrdCount() { return readInt("frd_count"); }
    public int getMsgSent() { return readInt("msg_sent"); }
    public int getMsgRev() { return readInt("msg_rev"); }
    public int getBeamins() { return readInt("beamins"); }
    public int getMsgRetracted() { return readInt("msg_retracted"); }
    public int getPicSent() { return readInt("pic_sent"); }
    public int getTypingChar() { return readInt("typing_char"); }
    public int getTypingTime() { return readInt("typing_time"); }
    public String getName() { return readString("name"); }
    public String getSex() { return readString("sex"); }
    public String getStatus() { return readString("status"); }
    public String getBday() { return readString("bday"); }
    public String getSchool() { return readString("school"); }
    public String getFbId() { return readString("fb_id"); }
    public boolean isEnableIncoming() { return readBoolean("enable_incoming"); }

    public String getLocalName() {
        return readLocalString("local_name");
    }
    public boolean isStatsModified() {
        return readLocalBoolean("statsModified");
    }
    public void setStatsModified(boolean statsModified) {
        putLocalValue("statsModified", statsModified);
    }

    /**
     * Returns the raw JSON value, so the caller sees its stored type; a missing key is logged and
     * gives null.
     */
    public Object getValue(String key) {
        Object value = null;
        try {
            value = data.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A value that cannot be read as an int is logged and gives 0, the same default as a missing
     * key.
     */
    int readInt(String key) {
        int value = 0;
        try {
            if (data != null && !data.isNull(key)) {
                value = data.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The read helpers share one pattern: a null object or a missing or JSON-null key gives the
     * default without an exception, and a type mismatch is logged and also gives the default.
     */
    boolean readBoolean(String key) {
        Boolean value = false;
        try {
            if (data != null && !data.isNull(key)) {
                value = data.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    String readString(String key) {
        String value = "";
        try {
            if (data != null && !data.isNull(key)) {
                value = data.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    boolean readLocalBoolean(String key) {
        Boolean value = false;
        try {
            if (localData != null && !localData.isNull(key)) {
                value = localData.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    String readLocalString(String key) {
        String value = "";
        try {
            if (localData != null && !localData.isNull(key)) {
                value = localData.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    void putValue(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the local object lazily, so local values can be saved even when none were stored
     * before.
     */
    void putLocalValue(String key, Object value) {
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
     * Uses the same order as the UserProfile version. Because getEmail and getUsername return ""
     * rather than null, the blank checks are enough and the bot check cannot throw.
     */
    public String getDisplayName() {
        if (getEmail().equals(AppConstants.BOT_EMAIL)) return AppConstants.SID_LABEL;
        if (getLocalName().trim().length() > 0) {
            return  getLocalName();
        }
        return (getUsername().trim().length() > 0) ? getUsername() : getEmail();
    }

    /**
     * Writes under the key it was loaded from, merging into the shared local store so other
     * profiles' entries are kept. Without a main entry only the local data is written.
     */
    public void save(SharedPreferences prefsWriter) {
        SharedPreferences.Editor editor = prefsWriter.edit();
        if (data != null)
            editor.putString(profileKey, data.toString());
        if (localData != null) {
            try {
                JSONObject localStore = new JSONObject();
                if (prefsWriter.contains(localDataKey)) {
                    localStore = new JSONObject(prefsWriter.getString(localDataKey, ""));
                }
                localStore.put(profileKey, localData);
                editor.putString(localDataKey, localStore.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.apply();
    }
}
