/*
 * Message record decoded from server JSON: text, a status bit field, beam status, time, date and
 * sender id.
 */
package com.elrelio.beam.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessage {

    public String text;
    public int status;
    public int beamStatus;
    public String time;
    public String date;
    public String senderId;

    /**
     * time and senderId default to the literal string "null", not to null.
     */
    public ServerMessage() {
        time = "null";
        text = null;
        status = 0;
        beamStatus = 0;
        senderId = "null";
    }

    /**
     * Required keys are read in order, and a missing one stops parsing there. For example, a
     * missing "curTime" leaves time as "null" and skips date and senderID.
     */
    public ServerMessage(JSONObject messageJSON) {


        time = "null";
        senderId = "null";

        try {
            text = messageJSON.getString("_string");
            status = messageJSON.getInt("status");
            beamStatus = messageJSON.getInt("beamStatus");
            time = messageJSON.getString("curTime");
            if(messageJSON.has("date"))
                date = messageJSON.getString("date");
            if(messageJSON.has("senderID"))
                senderId = messageJSON.getString("senderID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * status is written in binary, left-padded to 3 digits. Digit 0 is isMine, 1 is isImage and 2
     * is unsent. For example, 5 gives "101": isMine true, isImage false, unsent true. An unknown
     * name compares the whole padded string with "1", which never matches, so it returns false.
     */
    public boolean hasFlag(String flagName) {
        String statusBin = Integer.toBinaryString(status);

        if (statusBin.length() < 3) {
            while (statusBin.length() < 3) {
                statusBin = "0" + statusBin;
            }
        }

        if (flagName.equals("isMine")) {
            statusBin = statusBin.substring(0, 1);
        } else if(flagName.equals("isImage")) {
            statusBin = statusBin.substring(1, 2);
        } else if (flagName.equals("unsent")) {
            statusBin = statusBin.substring(2, 3);
        }

        return statusBin.equals("1");
    }

}
