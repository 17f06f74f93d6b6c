/*
 * Wraps a JSON envelope of senderID, mode, seq, content and an optional type. The envelope is
 * either built for sending or parsed from a received object. Getters read the JSON on each call
 * and return "", 0 or false when a key is missing or a JSONException occurs. type, chatEvent,
 * entering and imageReady are computed by the constructors; clientTag and acknowledged live only
 * on this object and are never serialized.
 */
package com.elrelio.beam.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePacket {

    /**
     * content is nested inside envelope as the same object, so later puts to content also show up
     * in toJsonString.
     */
    private JSONObject envelope;
    private JSONObject content;
    /**
     * Stays 0 unless a constructor sets it. Parsed image packets map to 1.
     */
    private int type = 0;
    private boolean chatEvent = false;
    private boolean entering;
    private boolean imageReady = false;
    private String clientTag;
    private boolean acknowledged = false;

    /**
     * Regular message constructor
     */
    public MessagePacket(int mType, String senderID, String action, String value, long sent, int tag, String clientTag) {

        // Outgoing regular packets always start with mode "notchunk" and seq 0; resetSeq can
        // change the seq later.
        try {

            content = new JSONObject();
            content.put("action", action);
            content.put("value", value);
            content.put("sent", sent);
            content.put("tag", tag);

            envelope = new JSONObject();
            envelope.put("senderID", senderID);
            envelope.put("mode", "notchunk");
            envelope.put("seq", 0);
            envelope.put("content", content);

            // When mType is 0 the "type" key is left out, and the parsing constructor then leaves
            // type at 0.
            if (mType != 0) {
                type = mType;
                envelope.put("type", mType);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.clientTag = clientTag;

    }

    /**
     * The given JSON becomes the content object as is. type stays 0 and clientTag stays null.
     */
    public MessagePacket(String imagePacketJSON, String senderID) {
        try {
            content = new JSONObject(imagePacketJSON);
            envelope = new JSONObject();
            envelope.put("senderID", senderID);
            envelope.put("mode", "notchunk");
            envelope.put("seq", 0);
            envelope.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Chat event constructor
     */
    public MessagePacket(String senderID, boolean enter, String clientTag) {
        // Chat-event envelopes carry no "seq" key, so getSeq returns 0 for them.
        try {
            content = new JSONObject();

            if (enter)
                content.put("action", "enterchat");
            else
                content.put("action", "leavechat");

            envelope = new JSONObject();
            envelope.put("senderID", senderID);
            envelope.put("mode", "notchunk");
            envelope.put("content", content);

            chatEvent = true;
            entering = enter;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.clientTag = clientTag;
    }

    /**
     * Keeps the received object itself as the envelope and derives the flags from it.
     */
    public MessagePacket(JSONObject chunk) {

        envelope = chunk;

        try {

            // Without content, any type gives type 1, and a string "image_ready" also sets
            // imageReady. With content, 0 maps to 1, 1 maps to 1 plus imageReady, and other values
            // are kept. If getInt fails on a non-numeric type, the exception skips the content
            // step, so content stays null.
            if (chunk.has("type")) {
                if (!chunk.has("content")) {
                    type = 1;
                    if (chunk.getString("type").equals("image_ready")) {
                        imageReady = true;
                    }
                } else {

                    int checkedType = chunk.getInt("type");
                    if (checkedType == 0) {
                        type = 1;
                    } else if (checkedType == 1) {
                        type = 1;
                        imageReady = true;
                    } else {
                        type = checkedType;
                    }
                }
            }

            if (chunk.has("content")) {
                content = chunk.getJSONObject("content");

                String action = "";

                if (content.has("action"))
                    action = content.getString("action");

                // Only these two actions mark a chat event; entering is true for "enterchat".
                if (action.equals("enterchat") || action.equals("leavechat")) {
                    chatEvent = true;
                    entering = action.equals("enterchat");
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void resetSeq(int seq) {
        try {
            envelope.put("seq", seq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the flag also writes type 0 into the envelope; setting it changes only the local
     * flag.
     */
    public void setImageReady(boolean ready) {
        imageReady = ready;
        if (!ready) {
            try {
                envelope.put("type", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String toJsonString() {
        return envelope.toString();
    }

    public JSONObject getEnvelope() {
        return envelope;
    }

    public int getType() {
        return type;
    }

    public String getSenderId() {
        String senderId = "";

        try {
            senderId = envelope.getString("senderID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return senderId;
    }

    public String getClientTag() {
        return clientTag;
    }

    /**
     * True only when "mode" is present and differs from "notchunk"; a missing mode gives false.
     */
    public boolean isChunked() {
        boolean result = false;
        try {
            if (envelope.has("mode") && !envelope.getString("mode").equals("notchunk")) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isChatEvent() {
        return chatEvent;
    }

    public boolean isEntering() {
        return entering;
    }

    public boolean isImageReady() {
        return imageReady;
    }

    public String getAction() {
        String action = "";

        try {
            if (content != null && content.has("action"))
                action = content.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return action;
    }

    /**
     * For type 1, the envelope's "fileName" wins, then content "value". Other types try content
     * "value", then "string". For example, type 1 with fileName "a.jpg" returns "a.jpg". Type 1
     * with no fileName and no value logs the exception and returns "".
     */
    public String getValue() {
        String value = "";

        try {
            if (type == 1) {
                if (envelope.has("fileName")) {
                    value = envelope.getString("fileName");
                } else if (content != null){
                    value = content.getString("value");
                }
            } else if (content != null){
                if (content.has("value")) {
                    value = content.getString("value");
                } else if (content.has("string")) {
                    value = content.getString("string");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public int getTag() {
        int tag = 0;

        try {
            if (content != null && content.has("tag"))
                tag = content.getInt("tag");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tag;
    }

    /**
     * Read as a long; 0 when content or the key is missing.
     */
    public long getSent() {
        long sent = 0;

        try {
            if (content != null && content.has("sent"))
                sent = content.getLong("sent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sent;
    }

    public int getSeq() {
        int seq = 0;

        try {
            if (envelope.has("seq"))
                seq = envelope.getInt("seq");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return seq;
    }

    /**
     * A local flag only; it is not part of the JSON.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
