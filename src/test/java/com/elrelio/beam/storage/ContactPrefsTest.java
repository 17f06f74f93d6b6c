/*
 * Checks, on Robolectric's default shared preferences, that ContactPrefs keeps a set of strings
 * under one key through two adds and one remove.
 */
package com.elrelio.beam.storage;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactPrefsTest {

    @Test
    public void hiddenSetKeepsEntriesAcrossAddsAndRemoves() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The blank entry is expected to be dropped, because the final set holds only the two
        // remaining addresses.
        ContactPrefs.addToSet(prefs, ContactPrefs.hideKey, new String[]{"a@x.example", " ", "b@x.example"});
        ContactPrefs.addToSet(prefs, ContactPrefs.hideKey, new String[]{"c@x.example"});
        ContactPrefs.removeFromSet(prefs, ContactPrefs.hideKey, new String[]{"b@x.example"});
        assertEquals(new HashSet<>(Arrays.asList("a@x.example", "c@x.example")),
                ContactPrefs.getSet(prefs, ContactPrefs.hideKey));
        // A key that was never written is expected to read back as an empty set, not null.
        assertEquals(new HashSet<>(), ContactPrefs.getSet(prefs, ContactPrefs.suggestKey));
    }
}
