/*
 * Edits a chat's message list while a beam selection is active, keeping the lists beamIds and
 * counts in the shared BeamState in step with the messages. Positions, levels and beam ids are
 * 1-based message indices, so each lookup subtracts one before indexing the RealmList. The editing
 * methods remove, merge or truncate messages, shift the caller's indices to match, and return
 * those indices as an int array. removeTrailingSegment and deleteSelectedText then call
 * applyFormatting, which restamps display types over the affected range. updateSelectionState
 * seeds BeamState when its state field is 2 and records the text length of a given row.
 */
package com.elrelio.beam;

import com.elrelio.beam.data.BeamState;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;

import io.realm.RealmList;

public class RichTextEditor {
    static String TAG = "Beam_App";

    /**
     * Drops the message at level and sets the outgoing flag of the message at the new last beam id
     * to !side, returning {position, that beam id, beamLevel}. If the only beam id equals
     * position, nothing changes and the inputs come back as they were. Example: beamIds [3,5],
     * level 5, beamLevel 6, position 6 gives beamIds [3], message 5 removed, message 3 flipped,
     * beamLevel 5, position 5, and the result {5,3,5}.
     */
    public static int[] removeTrailingSegment(boolean side, BeamState state, Chat chat, int position, int level, int beamLevel) {
        int noOfBeams = state.beamIds.size();

        if (noOfBeams == 1 && state.beamIds.get(0) == position) {
            return new int[]{position, level, beamLevel};
        } else {
            // When level is itself the last beam id, that id and its count go first, so the flip
            // below lands on the previous beam.
            if (level == state.beamIds.get(noOfBeams - 1)) {
                state.beamIds.remove(noOfBeams - 1);
                state.counts.remove(noOfBeams - 1);
                noOfBeams = noOfBeams - 1;
            }
            // Remove last segment
            chat.getMessages().remove(level - 1);
            // Flip the side of the previous segment
            int beamId = state.beamIds.get(noOfBeams - 1);
            // Sets the flag from the side passed in rather than toggling the stored one, so the
            // result depends only on the caller's side.
            chat.getMessages().get(beamId - 1).setOutgoing(!side);
            // One message is gone, so beamLevel drops by one and a position past the new end is
            // pulled back by one.
            beamLevel = beamLevel - 1;
            if (position > beamLevel) {
                position = position-1;
            }
            state.mutual = true;
            RichTextEditor.applyFormatting(state, chat, beamLevel);
            return new int[]{position, beamId, beamLevel};
        }
    }

    /**
     * Joins the messages on either side of level: the text of message level+1 is appended to
     * message level-1, which gets type 0, and message level+1 is removed. Needs level >= 2 and
     * beamLevel > level; otherwise, or when either neighbour's outgoing flag equals side, the
     * inputs come back unchanged.
     */
    public static int[] mergeSegments(boolean side, BeamState state, Chat chat, int position, int level, int beamLevel, String text) {
        // merge segments
        if (beamLevel > level && level>=2) {
            if (chat.getMessages().get(level-2).isOutgoing() == side
                    || chat.getMessages().get(level).isOutgoing() == side) {
                return new int[]{position, level, beamLevel};
            }
            // merge
            String concat = chat.getMessages().get(level-2).getMediaUrl()
                    + chat.getMessages().get(level).getMediaUrl();
            chat.getMessages().get(level-2).setMediaUrl(concat);
            chat.getMessages().get(level-2).setType(0);

            // Deal with state - delete level - 1
            if (state.beamIds.size() != 1) {
                // Finds the beam entry of the left neighbour. If it is the last entry it is
                // dropped; otherwise its count becomes the merged text length and the entry after
                // it is dropped.
                int index = state.indexOfBeam(level-1);
                if (index+1==state.beamIds.size()) {
                    state.beamIds.remove(index);
                    state.counts.remove(index);
                } else {
                    state.counts.set(index, chat.getMessages().get(level-2).getMediaUrl().length());
                    state.beamIds.remove(index+1);
                    state.counts.remove(index+1);
                }
            }
            chat.getMessages().remove(level);
            beamLevel = beamLevel-1;

            // Handle position
            if (position == (level+1)) {
                position = position-2;
            } else{
                position = position-1;
            }
        }
        return new int[]{position, level, beamLevel};
    }

    /**
     * Removes length characters from the end of the beam by walking back through beamIds and
     * adding each beam message's text length until the total reaches length. Messages wholly
     * inside that span are removed; one that straddles the boundary is cut at the start of the
     * word holding the cut, and the part of that word before the cut becomes the new text of the
     * message at the adjusted beamLevel. Returns {beamLevel, oldBeamLevel, position}, each lowered
     * by the number of removed messages.
     */
    public static int[] deleteSelectedText(boolean side, int length, BeamState state,
                                            Chat chat, int beamLevel, int oldBeamLevel, int position) {
        String replace = new String();
        // A special display type at position starts the total at 0 and keeps the last beam entry
        // out of the removal loop below.
        boolean emotionAtEnd = isSpecialStyle(chat.getMessages().get(position-1).getDisplayType());

        int last = 0;
        if (!emotionAtEnd) {
            // Otherwise the text of the message at beamLevel counts toward length first.
            last = chat.getMessages().get(beamLevel - 1).getMediaUrl().length(); // last message length
        }
        // Case shift-fwd as last character and then delete
        int splitAt = 0;
        int lastPos = state.beamIds.size();
        // If the last beam id is position itself, that entry is dropped before the walk.
        if (state.beamIds.get(lastPos-1)==position) {
            state.beamIds.remove(lastPos-1);
            state.counts.remove(lastPos-1);
            lastPos = lastPos - 1;
        }
        while (last < length) {
            lastPos = lastPos - 1;
            last = last
                    + chat.getMessages().get(state.beamIds.get(lastPos)-1).getMediaUrl().length();

            if (last > length) {
                int from = 0;
                String content = chat.getMessages().get(state.beamIds.get(lastPos)-1).getMediaUrl();
                // Deal with last word
                from = last - length;
                // Backs up to the start of the cut word. Example: content "hello world", last 20,
                // length 12 puts the cut at 8; from backs up to 6, so replace is "wo" and splitAt
                // is 6.
                while (from > 0 && content.charAt(from - 1) != ' ') {
                    from = from - 1;
                }
                replace = content.substring(from, last - length);

                splitAt = from;
            }
        }
        // Edit first
        if (splitAt > 0) {
            // The kept count is the text before the cut word.
            state.counts.set(lastPos, splitAt);
            // remove later part of string
            int splitBeamId = state.beamIds.get(lastPos);
            String firstPart = chat.getMessages().get(splitBeamId-1).getMediaUrl().substring(0,splitAt);

            chat.getMessages().get(splitBeamId-1).setMediaUrl(firstPart);
        }

        // remove all except last
        int count = 0;
        int maxCount;
        // With a special display type at the end, the final beam entry is excluded from removal.
        if (emotionAtEnd) maxCount = state.beamIds.size()-1;
        else maxCount= state.beamIds.size();
        // Removes every beam message after the straddling one, counting each removal.
        for (int i=maxCount-1; i>lastPos; i--) {
            // remove from the end back to current, so each removal leaves the rows still to go in place
            chat.getMessages().remove(state.beamIds.get(i) - 1);
            state.beamIds.remove(i);
            state.counts.remove(i);
            count++;
        }
        if (splitAt == 0) {
            chat.getMessages().remove(state.beamIds.get(lastPos)-1);
            state.beamIds.remove(lastPos);
            state.counts.remove(lastPos);
            count++;
        }
        // If the last remaining beam id equals the incoming beamLevel, its entry is dropped as
        // well.
        if (!state.beamIds.isEmpty() && state.beamIds.get(state.beamIds.size()-1) == beamLevel) {
            state.beamIds.remove(state.beamIds.size()-1);
            state.counts.remove(state.counts.size()-1);
        }
        // Every removed message sits at or before these indices, so each shifts back by count.
        position = position-count;
        beamLevel = beamLevel-count;
        oldBeamLevel = oldBeamLevel-count;
        // Last level message we need to update with the change in string
        chat.getMessages().get(beamLevel-1).setMediaUrl(replace);
        state.putCount(beamLevel, replace.length()); // store updated length
        // Formatting is reapplied up to the adjusted position.
        RichTextEditor.applyFormatting(state, chat, position);
        return new int[]{beamLevel, oldBeamLevel, position};
    }

    /**
     * Restamps display types on messages from state.level up to count, choosing by the number of
     * beam ids and by whether the message at count has its outgoing flag equal to state.direct. If
     * the sole beam id equals both count and state.level, the beam is finished instead. Messages
     * from state.level up to the first beam id get type 8 first.
     */
    public static void applyFormatting(BeamState state, Chat chat, int count) {
        if (!state.beamIds.isEmpty()) {
            if (state.beamIds.size()==1 && state.beamIds.get(0)==count && state.level==state.beamIds.get(0)) {
                state.finishBeam();
            } else{
                RealmList<ChatMessage> messages = chat.getMessages();
                // do fading
                int firstBeam = state.beamIds.get(0);

                // If state level is before start level, then set faded
                if (state.level < firstBeam) {
                    for (int i=state.level; i<firstBeam; i++) {
                        messages.get(i-1).setType(8);
                    }
                }

                boolean mySide = messages.get(count-1).isOutgoing() == state.direct;
                if (state.beamIds.size() == 1) {
                    // With one beam id: count on the beam gives type 0, count right after it gives
                    // 1 and 7, and a longer span is stamped by side.
                    if (count == firstBeam) { // only 1 message
                        messages.get(firstBeam-1).setType(0);
                    } else if (count==(firstBeam+1)) { // set this and level specified
                        messages.get(firstBeam-1).setType(1);
                        messages.get(count-1).setType(7);
                    } else {
                        if (mySide) {
                            // beginning(start)/ending(pos) mark
                            messages.get(firstBeam-1).setType(1);
                            messages.get(firstBeam).setType(7);
                            // On my side the beam and the message after it get 1 and 7, and
                            // everything from firstBeam+2 to count gets 8.
                            if ((firstBeam+2)<=count) {
                                for (int i=(firstBeam+2); i<=count; i++) {
                                    messages.get(i-1).setType(8);
                                }
                            }
                        } else {
                            // beginning/ending
                            messages.get(firstBeam-1).setType(2);
                            // Set all in between but not message selected
                            for (int i=(firstBeam+1); i<count; i++) {
                                messages.get(i-1).setType(6);
                            }
                            // set this ending
                            messages.get(count-1).setType(4);
                        }
                    }
                } else {
                    // With several beam ids, the first gets 2, later beam ids before count get 3,
                    // and plain messages between get 6.
                    messages.get(firstBeam-1).setType(2);
                    // Set all in between, marking those in beam-ids separately
                    for (int j = (firstBeam+1); j<count; j++) {
                        if (state.beamIds.contains(j)) {
                            messages.get(j-1).setType(3);
                        } else {
                            messages.get(j-1).setType(6);
                        }
                    }
                    // set this ending
                    if (mySide) {
                        messages.get(count-1).setType(7); // my side
                    } else {
                        messages.get(count-1).setType(4); // person side
                    }

                    // Deal with count-1 for 2 empty lines case
                    if (messages.get((count-1)-1).getDisplayType() == 3) {
                        if (messages.get(count-1).getDisplayType() == 7) {
                            messages.get((count-1)-1).setType(10);
                            messages.get(count-1).setType(11);
                        }
                    }

                    // If subsequent truncated
                    int last = state.beamIds.get(state.beamIds.size()-1);
                    // On my side with a gap of more than one after the last beam id, last and
                    // last+1 get 10 and 11 and the rest up to count get 8. Example: last 4, count
                    // 7 gives 10 and 11 on messages 4 and 5, and 8 on messages 6 and 7.
                    if (mySide) {
                        // Must be greater than 1 gap
                        if ((count-last)>1) {
                            // set beginning
                            messages.get(last-1).setType(10);
                            messages.get(last).setType(11);
                            // fade the rest
                            for (int i=(last+2); i<=count; i++) {
                                messages.get(i-1).setType(8);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When state.state is 2, resets BeamState for a selection starting at action: clears both
     * finished flags, stores flag and direct, and copies the text of messages action and action+1
     * into starterId and beamId. Separately, when action is length-1, the text length of message
     * action is stored and mutual records whether that text ends with a space.
     */
    public static void updateSelectionState(boolean fwd, boolean direction, int action, BeamState state, Chat chat, int length) {
        if (state.state==2) {
            state.flag= fwd;
            state.setFinished('A', false);
            state.setFinished('B', false);
            state.level = action; // store starting index
            state.direct = direction;
            state.starterId = chat.getMessages().get(state.level-1).getText();
            // get(state.level) reads message action+1, so a message must exist after action.
            state.beamId = chat.getMessages().get(state.level).getText();
        }
        if (action==(length-1)) {
            // Store record of text length
            String text = chat.getMessages().get(action-1).getMediaUrl();
            state.putCount(action, text.length());
            // Remember whether the text ends with a space
            state.mutual = text.endsWith(" ");
        }
    }

    /**
     * True for display types 6, 7, 8 and 11, the types deleteSelectedText checks at position.
     */
    static boolean isSpecialStyle(int displayType) {
        return displayType==6||displayType==7||displayType==11||displayType==8;
    }
}
