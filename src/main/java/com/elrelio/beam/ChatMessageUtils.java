package com.elrelio.beam;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmList;

import com.elrelio.beam.data.BeamState;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;
import com.elrelio.beam.data.MessagePacket;

/**
 * Stores sent and received packets in a chat. Every call runs inside the caller's open Realm
 * transaction.
 *
 * A row's mediaUrl holds the content (text, image "path:name" or name, sticker name), its text
 * the author's id and its senderId the packet tag. Each side has one current row, a 1-based
 * index into the messages: messageType for our own rows, with notifications true once that row
 * is finished; state for the friend's rows, with sound true once that row is finished. A row
 * started while the other side's unfinished row is the last one starts a beam, kept as BeamState
 * JSON in lastMessage; it ends when both authors have finished.
 *
 * The first flag, quiet, stores the rows only and leaves the chat's current rows and beam alone.
 */
public class ChatMessageUtils {

    /** Type 1: an image row, added when first announced and marked ready (read) later. */
    public static void addSystemMessage(boolean quiet, Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        String value = packet.getValue();
        String name = value.substring(value.lastIndexOf(':') + 1);
        RealmList<ChatMessage> rows = chat.getMessages();
        BeamState beam = new BeamState(chat.getLastMessage());
        int index = -1;
        for (int i = rows.size() - 1; i >= 0 && index == -1; i--) {
            ChatMessage m = rows.get(i);
            if (m.isOutgoing() == outgoing && m.getBeamStatus() == 1 && m.getMediaUrl() != null
                    && (m.getMediaUrl().equals(name) || m.getMediaUrl().endsWith(":" + name)))
                index = i;
        }
        ChatMessage row;
        if (index == -1) {
            row = addRow(realm, chat, beam, outgoing, packet, value, 1, quiet);
            index = rows.size() - 1;
        } else {
            row = rows.get(index);
            // The local copy keeps its "path:name"; a later bare name only updates the state.
            if (value.indexOf(':') != -1)
                row.setMediaUrl(value);
        }
        row.setRead(row.isRead() || packet.isImageReady());
        if (!quiet && outgoing)
            chat.setMessageType(index + 1);
        finish(quiet, chat, beam);
    }

    /** Types 3 and 4: a bot or smiley sticker row whose content is the sticker's name. */
    public static void appendMessage(Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        BeamState beam = new BeamState(chat.getLastMessage());
        addRow(realm, chat, beam, outgoing, packet, packet.getValue(), packet.getType(), false);
        if (outgoing)
            chat.setMessageType(chat.getMessages().size());
        finish(false, chat, beam);
    }

    /**
     * "add": appends the value to the sender's row for this tag, or starts that row. The packet's
     * seq is the length the text had before this add, so a repeated or re-sent add lands in the
     * same place; seq 0 (a first add, or the bot's adds) appends.
     */
    public static void addMessage(boolean quiet, Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        RealmList<ChatMessage> rows = chat.getMessages();
        BeamState beam = new BeamState(chat.getLastMessage());
        int index = findTextRow(rows, outgoing, packet.getTag());
        if (index == -1) {
            int other = current(chat, !outgoing);
            // The other side is still typing its last row: this row beams into it.
            if (!quiet && beam.state == 2 && other == rows.size() && other > 0 && !isFinished(chat, !outgoing))
                try {
                    rows.add(realm.copyToRealm(newRow(outgoing, packet, packet.getValue(), 0)));
                    RichTextEditor.updateSelectionState(outgoing, outgoing, other, beam, chat, rows.size());
                    RichTextEditor.applyFormatting(beam, chat, rows.size());
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    beam.finishBeam();
                }
            else
                addRow(realm, chat, beam, outgoing, packet, packet.getValue(), 0, quiet);
            index = rows.size() - 1;
        } else {
            ChatMessage row = rows.get(index);
            String text = row.getMediaUrl() == null ? "" : row.getMediaUrl();
            int seq = packet.getSeq();
            row.setMediaUrl((seq > 0 && seq <= text.length() ? text.substring(0, seq) : text) + packet.getValue());
        }
        if (!quiet)
            setCurrent(chat, outgoing, index + 1, false);
        finish(quiet, chat, beam);
    }

    /**
     * "errorcheck" and "resend": the value is the whole text, which replaces what was streamed for
     * the tag (or becomes a new row if none arrived) and finishes that row.
     */
    public static void mergeMessage(boolean quiet, Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        RealmList<ChatMessage> rows = chat.getMessages();
        BeamState beam = new BeamState(chat.getLastMessage());
        int index = findTextRow(rows, outgoing, packet.getTag());
        ChatMessage row;
        if (index == -1) {
            row = addRow(realm, chat, beam, outgoing, packet, packet.getValue(), 0, quiet);
            index = rows.size() - 1;
        } else {
            row = rows.get(index);
            row.setMediaUrl(packet.getValue());
            row.setDate(dateOf(packet));
        }
        if (!quiet) {
            setCurrent(chat, outgoing, index + 1, true);
            if (beam.state != 2 && row.getText() != null) {
                if (row.getText().equals(beam.starterId))
                    beam.setFinished('A', true);
                else if (row.getText().equals(beam.beamId))
                    beam.setFinished('B', true);
            }
        }
        finish(quiet, chat, beam);
    }

    /** "backspace": cuts count characters from the end of the side's current text row. */
    public static void removeTrailingText(Realm realm, Chat chat, boolean outgoing, int count) {
        RealmList<ChatMessage> rows = chat.getMessages();
        int index = current(chat, outgoing) - 1;
        if (index < 0 || index >= rows.size() || rows.get(index).getBeamStatus() != 0
                || rows.get(index).isOutgoing() != outgoing)
            index = findTextRow(rows, outgoing, null);
        if (index == -1)
            return;
        ChatMessage row = rows.get(index);
        String text = row.getMediaUrl() == null ? "" : row.getMediaUrl();
        row.setMediaUrl(text.substring(0, Math.max(0, text.length() - count)));
    }

    /**
     * "delete": the sender cleared the input, so the row it was still typing is dropped. The
     * other side's current row moves up with the rows after it, and a running beam ends.
     */
    public static void reconcileMessages(boolean outgoing, Realm realm, Chat chat, String senderId) {
        RealmList<ChatMessage> rows = chat.getMessages();
        int position = current(chat, outgoing);
        if (position < 1 || position > rows.size() || isFinished(chat, outgoing))
            return;
        ChatMessage row = rows.get(position - 1);
        if (row.getBeamStatus() != 0 || row.isOutgoing() != outgoing || !senderId.equals(row.getText()))
            return;
        row.deleteFromRealm();
        int other = current(chat, !outgoing);
        if (other > position)
            setCurrent(chat, !outgoing, other - 1, isFinished(chat, !outgoing));
        setCurrent(chat, outgoing, rows.size(), true);

        BeamState beam = new BeamState(chat.getLastMessage());
        if (beam.state != 2) {
            for (int i = Math.max(0, beam.level - 1); i < rows.size(); i++)
                rows.get(i).setType(0);
            beam.finishBeam();
        }
        finish(false, chat, beam);
    }

    /** "retract": the sender's text rows for the tag show the value instead of their content. */
    public static void updateMessageContent(boolean quiet, Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        String tag = String.valueOf(packet.getTag());
        for (ChatMessage row : chat.getMessages()) {
            if (row.isOutgoing() == outgoing && tag.equals(row.getSenderId())
                    && (row.getBeamStatus() == 0 || row.getBeamStatus() == 10)) {
                row.setBeamStatus(0);
                row.setMediaUrl(packet.getValue());
            }
        }
    }

    /**
     * "read": a receipt for the row with the packet's tag (or, failing that, sent up to the
     * packet's time). From the friend it marks our delivered rows up to that one as seen (4); our
     * own marks the friend's rows as answered with a receipt (5).
     */
    public static void markPreviousAsSent(boolean quiet, Realm realm, boolean outgoing, Chat chat, MessagePacket packet) {
        RealmList<ChatMessage> rows = chat.getMessages();
        boolean mine = !outgoing;
        String tag = String.valueOf(packet.getTag());
        long sent = packet.getSent() * 1000L;
        int index = -1;
        for (int i = rows.size() - 1; i >= 0 && index == -1; i--)
            if (rows.get(i).isOutgoing() == mine && tag.equals(rows.get(i).getSenderId()))
                index = i;
        for (int i = rows.size() - 1; i >= 0 && index == -1; i--)
            if (rows.get(i).isOutgoing() == mine && rows.get(i).getDate() != null && rows.get(i).getDate().getTime() <= sent)
                index = i;
        for (int i = index; i >= 0; i--) {
            ChatMessage row = rows.get(i);
            if (row.isOutgoing() != mine)
                continue;
            if (mine && (row.getSequence() == 2 || row.getSequence() == 3))
                row.setSequence(4);
            else if (!mine && row.getSequence() < 5)
                row.setSequence(5);
        }
    }

    /** Index of the side's last text row, of the given tag unless that is null; -1 if none. */
    private static int findTextRow(RealmList<ChatMessage> rows, boolean outgoing, Integer tag) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            ChatMessage m = rows.get(i);
            if (m.isOutgoing() == outgoing && m.getBeamStatus() == 0
                    && (tag == null || String.valueOf(tag).equals(m.getSenderId())))
                return i;
        }
        return -1;
    }

    private static ChatMessage newRow(boolean outgoing, MessagePacket packet, String content, int beamStatus) {
        ChatMessage row = new ChatMessage(outgoing, packet.getSenderId(), content, beamStatus, String.valueOf(packet.getTag()));
        row.setDate(dateOf(packet));
        return row;
    }

    /** Appends a row; during a beam it joins the beam's formatting. */
    private static ChatMessage addRow(Realm realm, Chat chat, BeamState beam, boolean outgoing, MessagePacket packet,
                                      String content, int beamStatus, boolean quiet) {
        ChatMessage row = realm.copyToRealm(newRow(outgoing, packet, content, beamStatus));
        chat.getMessages().add(row);
        if (!quiet && beam.state != 2) {
            try {
                RichTextEditor.applyFormatting(beam, chat, chat.getMessages().size());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                beam.finishBeam();
            }
        }
        return row;
    }

    /** The packet's send time (seconds), or now when it has none. */
    private static Date dateOf(MessagePacket packet) {
        return packet.getSent() > 0 ? new Date(packet.getSent() * 1000L) : new Date();
    }

    private static int current(Chat chat, boolean outgoing) {
        return outgoing ? chat.getMessageType() : chat.getState();
    }

    private static boolean isFinished(Chat chat, boolean outgoing) {
        return outgoing ? chat.isNotifications() : chat.isSound();
    }

    private static void setCurrent(Chat chat, boolean outgoing, int position, boolean finished) {
        if (outgoing) {
            chat.setMessageType(position);
            chat.setNotifications(finished);
        } else {
            chat.setState(position);
            chat.setSound(finished);
        }
    }

    private static void finish(boolean quiet, Chat chat, BeamState beam) {
        if (!quiet)
            chat.setLastMessage(beam.toJson());
    }
}
