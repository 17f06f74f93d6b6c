/*
 * Parses a four-part, semicolon-separated presence string into an email, an online flag and a
 * last-active time in milliseconds, and can emit the email and time as JSON. toJson carries
 * meaningful values only after parseStatus has succeeded.
 */
package com.elrelio.beam.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceStatus {
    boolean online;
    String email;
    long lastActiveMillis;

    final int flagIndex = 0;
    final int timeIndex = 1;
    final int unusedIndex = 2;
    final int emailIndex = 3;

    /**
     * Returns true only when there are exactly four parts and the first part is not "false"; any
     * other flag text counts as online. The email is stored even when the user is offline.
     */
    public boolean parseStatus(String status) {
        String[] parts = status.split(";");

        if (parts.length == 4) {
            email = parts[emailIndex];
            if (parts[flagIndex].equals("false")) return false;

            online = true;
            lastActiveMillis = parseTimestamp(parts[timeIndex]);
            return true;
        }
        return false;
    }

    /**
     * Expects a date, a time of day and a zone name. Empty, null or unparsable text gives 0.
     */
    private long parseTimestamp(String time) {
        if (time != null && time.length() > 0) {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parser.parse(time));
                return calendar.getTimeInMillis();
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * The online flag is left out, so an offline parse shows here only as a time of 0.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("lastActiveTime", lastActiveMillis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
