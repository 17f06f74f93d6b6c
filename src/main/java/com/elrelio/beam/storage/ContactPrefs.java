/*
 * Keeps contact-related data as one JSON object, serialized into a single SharedPreferences string
 * under contactsKey. Each writer parses that string, changes one key and writes the whole object
 * back with apply. Sets are stored as comma-joined strings, plain entries as strings, and the
 * online list as a JSON array. The readers parse these back and return an empty set, an empty map
 * or null when nothing is stored under the key.
 */
package com.elrelio.beam.storage;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPrefs {

    public static String suggestKey = "suggest";
    public static String onlineKey = "online"; // array obj of contact info
    public static String contactsKey = "pref_contacts"; // the only saved preferences key
    public static String muteKey = "mute";
    public static String hideKey = "hide";

    public static void setOnlineContacts (SharedPreferences prefs, JSONArray results) {
        try {
            JSONObject contact;
            if (prefs.contains(contactsKey))
                contact = new JSONObject(prefs.getString(contactsKey, ""));
            else
                contact = new JSONObject();
            // This replaces any previously stored online array as a whole; it does not merge with
            // it.
            contact.put(onlineKey, results);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(contactsKey, contact.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putEntry (SharedPreferences prefs, String key, String value) {
        try {
            JSONObject contact;
            if (prefs.contains(contactsKey))
                contact = new JSONObject(prefs.getString(contactsKey, ""));
            else
                contact = new JSONObject();
            // put overwrites any existing value for the key, including one written by addToSet.
            contact.put(key, value);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(contactsKey, contact.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addToSet (SharedPreferences prefs, String key, String[] entries) {
        try {
            JSONObject contact;
            HashSet<String> set = new HashSet<>();
            if (prefs.contains(contactsKey)) {
                contact = new JSONObject(prefs.getString(contactsKey, ""));
                if (contact.has(key)) {
                    // A stored value "a,b" yields the entries "a" and "b", which are merged with
                    // the new ones.
                    String[] otherEntries = contact.getString(key).split(",");
                    Collections.addAll(set, otherEntries);
                }
            }
            else
                contact = new JSONObject();
            // The HashSet drops duplicates, so adding "a" to "a,b" leaves two entries. The stored
            // order follows hash order, not insertion order.
            Collections.addAll(set, entries);

            // get rid of whitespace entries
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                String s = i.next();
                if (s.trim().length() == 0)
                    i.remove();
            }

            // HashSet.toString gives text like "[a, b]", and stripping the brackets and spaces
            // yields "a,b". Brackets or spaces inside an entry are stripped as well, so "x y" is
            // stored as "xy".
            String entryString = set.toString().replace("[", "");
            entryString = entryString.replace("]", "");
            entryString = entryString.replace(" ", "");
            // An empty set is stored as "", which getSet reads back as an empty set.
            contact.put(key, entryString);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(contactsKey, contact.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeFromSet (SharedPreferences prefs, String key, String[] entries) {
        try {
            JSONObject contact;
            HashSet<String> set = new HashSet<>();
            if (prefs.contains(contactsKey)) {
                contact = new JSONObject(prefs.getString(contactsKey, ""));
                if (contact.has(key)) {
                    String[] otherEntries = contact.getString(key).split(",");
                    Collections.addAll(set, otherEntries);
                }
            }
            else
                contact = new JSONObject();

            // Removal needs an exact, case-sensitive match with a stored entry. Entries that are
            // not present are ignored.
            for (String str : entries)
                set.remove(str);

            // get rid of whitespace entries
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                String s = i.next();
                if (s.trim().length() == 0)
                    i.remove();
            }

            String entryString = set.toString().replace("[","");
            entryString = entryString.replace("]","");
            entryString = entryString.replace(" ", "");
            contact.put(key, entryString);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(contactsKey, contact.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the object, the key or valid JSON is missing. Stored values are returned
     * as text, so under onlineKey this is the array's JSON.
     */
    public static String getEntry (SharedPreferences prefs, String key) {
        try {
            if (prefs.contains(contactsKey)) {
                JSONObject contact = new JSONObject(prefs.getString(contactsKey, ""));
                if (contact.has(key))
                    return contact.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HashSet<String> getSet (SharedPreferences prefs, String key) {
        HashSet<String> set = new HashSet<>();
        try {
            if (prefs.contains(contactsKey)) {
                JSONObject contact = new JSONObject(prefs.getString(contactsKey, ""));
                if (contact.has(key)) {
                    // Splitting "a,b" gives {"a","b"}, and the blank entry left by an emptied set
                    // is removed below.
                    String[] entries = contact.getString(key).split(",");
                    Collections.addAll(set, entries);
                    // An emptied set is stored as "", which splits into one blank entry.
                    set.remove("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return set;
    }

    public static HashMap<String, Long> getLastActiveTimes(SharedPreferences prefs) {
        HashMap<String, Long> map = new HashMap<>();
        try {
            if (prefs.contains(contactsKey)) {
                JSONObject contact = new JSONObject(prefs.getString(contactsKey, ""));
                if (contact.has(onlineKey)) {
                    JSONArray arr = contact.getJSONArray(onlineKey);
                    for (int i = 0; i < arr.length(); i++) {
                        String email = arr.getJSONObject(i).getString("email");
                        // A record without "email" or "lastActiveTime" throws. The exception is
                        // caught outside the loop, so the records after it are skipped and the map
                        // returns with only the earlier entries.
                        Long time = arr.getJSONObject(i).getLong("lastActiveTime");
                        if (email != null)
                            map.put(email, time);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

}
