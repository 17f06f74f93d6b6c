/*
 * Realm-stored chat message holding direction, sender, read flag, text or media URL, type, date,
 * beam status and sequence number.
 */
package com.elrelio.beam.data;

import io.realm.RealmObject;

import java.util.Date;

public class ChatMessage extends RealmObject {

    private boolean outgoing;
    private String senderId;
    private boolean read;

    private String text;
    private String mediaUrl;
    private int type;
    private Date date;
    private int beamStatus;
    private int sequence;

    public ChatMessage() {}

    /**
     * type starts at 0. date, read and sequence keep their defaults until their setters are
     * called.
     */
    public ChatMessage(boolean outgoing, String text, String mediaUrl, int beamStatus, String senderId) {
        this.outgoing = outgoing;
        this.text = text;
        this.mediaUrl = mediaUrl;
        this.beamStatus = beamStatus;
        this.senderId = senderId;
        type = 0;
    }

    public String getText() {
        return text;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * The stored type is returned only when beamStatus is 0 or 10, otherwise -1. For example,
     * beamStatus 3 gives -1 whatever the type is.
     */
    public int getDisplayType() {
        return (beamStatus == 0 || beamStatus == 10) ? type : -1;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getBeamStatus() {
        return beamStatus;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setBeamStatus(int beamStatus) {
        this.beamStatus = beamStatus;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
