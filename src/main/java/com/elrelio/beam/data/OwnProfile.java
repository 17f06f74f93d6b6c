/*
 * Wraps the stored "profile" preference entry as the signed-in user's record and adds a set of
 * friend addresses kept beside the stored comma-separated "friends" string. load builds a new
 * instance, and its constructor parses the friends string once; after that hasFriend and
 * getFrdCount read only the set, while addFriend updates both the set and the stored string. The
 * setters only change the in-memory JSON through putValue, and nothing reaches preferences until
 * the inherited save is called. The static field holds the instance most recently created by load.
 */
package com.elrelio.beam.data;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;

public class OwnProfile extends UserRecord {
    private static OwnProfile own;

    /**
     * Entries read from storage are kept exactly as split, without trimming or lower-casing, while
     * entries added through addFriend are trimmed and lower-cased; the own email is removed in
     * both paths.
     */
    HashSet<String> friends = new HashSet<>();

    public static OwnProfile load(SharedPreferences reader) {
        own = new OwnProfile(reader);
        return own;
    }

    private OwnProfile(SharedPreferences reader) {
        super("profile", reader);
        loadFriends();
    }

    /**
     * Reads the stored string rather than the set, so an own email saved in that string still
     * appears here until addFriend rewrites the string from the set.
     */
    public String getFriends() { return readString("friends"); }
    @Override
    public int getFrdCount() { return friends.size(); }

    public void setEdited(String edited) { putValue("edited", edited); }
    public void setHasProfileBackground(boolean has) { putValue("has_profile_background", has); }
    public void setHasProfileAvatar(boolean has) { putValue("has_profile_avatar", has); }
    public void setMsgSent(int sent) { putValue("msg_sent", sent); }
    public void setMsgRev(int rev) { putValue("msg_rev", rev); }
    public void setMsgRetracted(int retracted) { putValue("msg_retracted", retracted); }
    public void setBeamins(int beamins) { putValue("beamins", beamins); }
    public void setPicSent(int picSent) { putValue("pic_sent", picSent); }
    public void setTypingChar(int typingChar) { putValue("typing_char", typingChar); }
    public void setTypingTime(int typingTime) { putValue("typing_time", typingTime); }
    public void setSex(String sex) { putValue("sex", sex); }
    public void setStatus(String status) { putValue("status", status); }
    public void setBday(String bday) { putValue("bday", bday); }
    public void setSchool(String school) { putValue("school", school); }
    public void setFbId(String fbId) { putValue("fb_id", fbId); }
    public void setEnableIncoming(boolean enableIncoming) { putValue("enable_incoming", enableIncoming); }

    /**
     * Example: "a@x,b@y" gives {a@x, b@y}, while a missing or blank string gives an empty set. The
     * own email is removed after splitting.
     */
    private void loadFriends() {
        String friendsCsv = readString("friends");
        friends.clear();
        if (friendsCsv != null && !friendsCsv.trim().equals("")) {
            String[] splits = friendsCsv.split(",");
            Collections.addAll(friends, splits);
        }
        friends.remove(getEmail());
    }

    /**
     * Only the question is normalized, so a stored entry with capitals or spaces does not match
     * its lower-cased form.
     */
    public boolean hasFriend(String question) {
        return friends.contains(question.trim().toLowerCase());
    }
    /**
     * True only when the normalized address was new and not the own email; then "friends" is
     * rebuilt from the set. Example: {a@x, b@y} prints as "[a@x, b@y]" and is stored as "a@x,b@y",
     * in set order rather than insertion order.
     */
    public boolean addFriend(String friend) {
        int before = friends.size();
        friends.add(friend.trim().toLowerCase());
        friends.remove(getEmail());
        int after = friends.size();
        boolean added = false;
        if (before != after) {
            added = true;
            putValue("friends", friends.toString().replace("[", "").replace("]", "").replace(" ", ""));
        }
        return added;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the email when the username is blank, skipping the bot check and the local
        // name that the inherited version applies.
        return (getUsername().trim().length() > 0) ? getUsername() : getEmail();
    }
}
