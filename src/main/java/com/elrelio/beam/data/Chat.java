/*
 * Realm-stored conversation with one friend. It holds a title, a last-message preview, an unread
 * count, notification and sound switches, type and state codes, and its ChatMessage list.
 */
package com.elrelio.beam.data;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Chat extends RealmObject {

    private String friendName;
    private String lastMessage;
    private int unreadCount;
    private boolean notifications;
    private boolean sound;
    private int messageType;
    private int state;
    private RealmList<ChatMessage> messages;

    /**
     * Realm needs a no-argument constructor; here every field stays at its default, including a
     * null message list.
     */
    public Chat() {
    }

    /**
     * The title is stored as friendName. A new chat starts with zero unread, notifications and
     * sound on, and an empty message list.
     */
    public Chat(String title) {
        this.friendName = title;
        unreadCount = 0;
        notifications = true;
        sound = true;
        messages = new RealmList<>();
    }

    public String getTitle() {
        return friendName;
    }

    public RealmList<ChatMessage> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
