/*
 * Tests the static RichTextEditor edits directly against a Realm-managed Chat and a BeamState.
 * Each test runs inside one transaction, opened in setUp and committed in tearDown, so helpers and
 * editor calls can change managed objects freely. chat() builds segments with ids s1, s2 and so
 * on. state() fills the level, the direct flag and the id and count pairs. The assertions then
 * compare the returned int arrays, the segment texts, the display types and the state's ids and
 * counts.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrelio.beam.data.BeamState;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RichTextEditor's edits of a beam, the segments of a stored chat together with its BeamState. */
@RunWith(RobolectricTestRunner.class)
public class RichTextEditorTest {

    private Realm realm;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
    }

    @After
    public void tearDown() {
        realm.commitTransaction();
        realm.close();
    }

    /** A stored chat whose segments alternate "me:" and "friend:" texts, level 1 first. */
    private Chat chat(String... segments) {
        // nanoTime makes the friend name unique, so every test gets a chat of its own.
        Chat chat = realm.copyToRealm(new Chat("friend" + System.nanoTime() + "@bg.example"));
        for (int i = 0; i < segments.length; i++) {
            // The limit of 2 lets the text contain ':'. The "me" segments are outgoing, and the id
            // is "s" plus the one-based index.
            String[] s = segments[i].split(":", 2);
            chat.getMessages().add(new ChatMessage(s[0].equals("me"), "s" + (i + 1), s[1], 0, s[0]));
        }
        return chat;
    }

    private static BeamState state(int level, boolean direct, Integer... idsAndCounts) {
        BeamState state = new BeamState();
        state.level = level;
        state.direct = direct;
        // Arguments are read in id and count pairs, so state(1, false, 1, 3, 3, 3) gives ids 1 and
        // 3 a count of 3 each.
        for (int i = 0; i < idsAndCounts.length; i += 2)
            state.putCount(idsAndCounts[i], idsAndCounts[i + 1]);
        return state;
    }

    private static List<String> texts(Chat chat) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : chat.getMessages())
            texts.add(m.getMediaUrl());
        return texts;
    }

    private static List<Integer> types(Chat chat) {
        List<Integer> types = new ArrayList<>();
        for (ChatMessage m : chat.getMessages())
            types.add(m.getDisplayType());
        return types;
    }

    @Test
    public void selectionStartsAtTheChosenLevelAndFadesWhatCameBefore() {
        Chat chat = chat("me:Hi ", "friend:yo", "me:abc ");
        BeamState state = new BeamState();
        // Choosing position 1 makes s1 the starter and s2 the beam. A second call at position 3
        // records id 3 with a count of 4 and marks the state mutual.
        RichTextEditor.updateSelectionState(true, true, 1, state, chat, 4);
        assertEquals(0, state.state);
        assertEquals(1, state.level);
        assertEquals("s1", state.starterId);
        assertEquals("s2", state.beamId);
        RichTextEditor.updateSelectionState(true, true, 3, state, chat, 4);
        assertEquals(Arrays.asList(3), state.beamIds);
        assertEquals(Arrays.asList(4), state.counts);
        assertTrue(state.mutual);

        RichTextEditor.applyFormatting(state, chat, 3);
        assertEquals(Arrays.asList(8, 8, 0), types(chat));
    }

    @Test
    public void removingTheTrailingSegmentStepsBackAndRestyles() {
        Chat chat = chat("me:Hi ", "friend:yo ", "me:abc");
        // Ids 1 and 3 each count 3, matching "Hi " and "abc".
        BeamState state = state(1, false, 1, 3, 3, 3);
        assertArrayEquals(new int[]{2, 1, 2}, RichTextEditor.removeTrailingSegment(true, state, chat, 3, 3, 3));
        assertEquals(Arrays.asList("Hi ", "yo "), texts(chat));
        assertFalse(chat.getMessages().get(0).isOutgoing());
        assertEquals(Arrays.asList(1), state.beamIds);
        assertTrue(state.mutual);
        assertEquals(Arrays.asList(1, 7), types(chat));
    }

    @Test
    public void mergeJoinsTheSegmentsAroundAReplyOnlyWhenNeitherIsOnThatSide() {
        Chat chat = chat("me:Hi ", "friend:x", "me:there");
        BeamState state = state(1, true, 1, 3, 3, 5);
        // With true, nothing is joined and the texts stay the same.
        assertArrayEquals(new int[]{3, 2, 3}, RichTextEditor.mergeSegments(true, state, chat, 3, 2, 3, null));
        assertEquals(Arrays.asList("Hi ", "x", "there"), texts(chat));

        // With false, "Hi " and "there" are joined across the reply "x", and their counts add up
        // to 3 + 5 = 8, the length of "Hi there".
        assertArrayEquals(new int[]{1, 2, 2}, RichTextEditor.mergeSegments(false, state, chat, 3, 2, 3, null));
        assertEquals(Arrays.asList("Hi there", "x"), texts(chat));
        assertEquals(Arrays.asList(1), state.beamIds);
        assertEquals(Arrays.asList(8), state.counts);
    }

    @Test
    public void deletingAcrossSegmentsDropsWholeOnesAndCarriesThePartialWordToTheCursor() {
        Chat chat = chat("me:hello world", "friend:foo", "me:ba", "me:xy");
        // Ids 1, 2 and 3 count 11, 3 and 2. Afterwards "hello " and "wor" count 6 and 3.
        BeamState state = state(1, true, 1, 11, 2, 3, 3, 2);
        // 9 characters: "xy", "ba", "foo" and the "ld" of "world", whose "wor" moves to the cursor
        assertArrayEquals(new int[]{2, 2, 2}, RichTextEditor.deleteSelectedText(true, 9, state, chat, 4, 4, 4));
        assertEquals(Arrays.asList("hello ", "wor"), texts(chat));
        assertEquals(Arrays.asList(1, 2), state.beamIds);
        assertEquals(Arrays.asList(6, 3), state.counts);
        assertEquals(Arrays.asList(2, 7), types(chat));
    }
}
