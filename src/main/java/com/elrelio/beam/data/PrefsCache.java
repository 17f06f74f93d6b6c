/*
 * Caches the muted and hidden contact id sets and the last-active times, read through ContactPrefs
 * from the default shared preferences, so that lookups do not reparse stored data. Values are read
 * once at construction and again only when the matching reload method is called. Each read is
 * skipped unless the contacts key exists, which leaves the previous values, or the initial empty
 * ones, in place.
 */
package com.elrelio.beam.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrelio.beam.storage.ContactPrefs;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class PrefsCache {

  private static PrefsCache instance;
  private HashSet<String> mutedIds = new HashSet<>();
  private HashSet<String> hiddenIds = new HashSet<>();
  private HashMap<String, Long> seenTimes = new HashMap<>();

  SharedPreferences prefs;

  public PrefsCache(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs.contains(ContactPrefs.contactsKey)) {
      mutedIds = ContactPrefs.getSet(prefs, ContactPrefs.muteKey);
      hiddenIds = ContactPrefs.getSet(prefs, ContactPrefs.hideKey);
      seenTimes = ContactPrefs.getLastActiveTimes(prefs);
    }
  }

  /**
   * Only the context from the first call is used; later calls return the existing instance and
   * ignore their argument.
   */
  public static PrefsCache getInstance(Context context) {
    if (instance == null) {
      instance = new PrefsCache(context);
    }
    return instance;
  }

  public void reloadMutedIds() {
    if (prefs.contains(ContactPrefs.contactsKey)) {
      mutedIds = ContactPrefs.getSet(prefs, ContactPrefs.muteKey);
    }
  }

  public void reloadHiddenIds() {
    if (prefs.contains(ContactPrefs.contactsKey)) {
      hiddenIds = ContactPrefs.getSet(prefs, ContactPrefs.hideKey);
    }
  }

  public void reloadSeenTimes() {
    if (prefs.contains(ContactPrefs.contactsKey)) {
      seenTimes = ContactPrefs.getLastActiveTimes(prefs);
    }
  }

  public boolean isMuted(String id) {
    return mutedIds.contains(id);
  }

  public boolean isHidden(String id) {
    return hiddenIds.contains(id);
  }

  public boolean isRecentlySeen(String id) {
    boolean recentlySeen = false;
    if (seenTimes.containsKey(id)) {
      long lastActiveTime = seenTimes.get(id);
      // Recent means within 90000 ms of now. Seen 60000 ms ago gives true and 120000 ms ago gives
      // false, and a time in the future also counts because the difference is negative.
      recentlySeen = Calendar.getInstance().getTimeInMillis() - lastActiveTime <= 90000;
    }
    return recentlySeen;
  }
}
