/*
 * Robolectric tests for the phone-contacts picker (PhoneContactPage) and the hidden-contacts
 * settings page (SettingsDetailContacts). They seed contacts through FriendsTest.PhoneBook, create
 * accounts with HomeTabsTest.account, start the pages, and read rows back through rows(). Each
 * check on asynchronously loaded data is wrapped in TestSupport.waitFor with a condition rather
 * than asserted at once. Hiding is driven from the roster's long-press dialog, and unhiding from
 * the settings page's contextual bar, with ContactPrefs' hide set as the shared state both sides
 * read.
 */
package com.elrelio.beam;

import static com.elrelio.beam.HomeTabsTest.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelio.beam.storage.ContactPrefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone contacts page and the hidden contacts page. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so none of them sees accounts, preferences or contacts left by
        // another.
        HomeTabsTest.newProcess();
    }

    /** The names shown on the page's rows (binding each row, as the list does when it draws). */
    static String rows(ListView list) {
        // Passing null as the convert view makes the adapter inflate and bind a fresh row each
        // time, and each name is followed by ';', so a row with empty name text still contributes
        // ";".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText()).append(';');
        return names.toString();
    }

    @Test
    public void phoneBookOpensChatForAppUserAndInvitesOthersBySms() throws Exception {
        String number = HomeTabsTest.number();
        String sam = account("sam", number);
        FriendsTest.PhoneBook.add("Sam", "+1 " + number, false);
        FriendsTest.PhoneBook.add("Bob", "555-0101", true);
        FriendsTest.PhoneBook.add("Carl", "555-0102", false);
        HomeTabsTest.signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The page is opened only after this preference holds sam's id, so the later tap on Sam's
        // row is checked once matching has finished.
        TestSupport.waitFor("app users in the phone book", () -> prefs.getString("phone beam contact", "").contains(sam));
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        FriendsTest.page(home, RosterFragment.class).getView().findViewById(R.id.start_chat).performClick();
        Activity page = TestSupport.startNext();
        assertTrue(page instanceof PhoneContactPage);
        ListView list = page.findViewById(R.id.frdlist);
        // Three contacts give four rows because the starred Bob is listed twice, as the expected
        // "Bob;Bob;Carl;Sam;" shows.
        TestSupport.waitFor("contacts loaded", () -> list.getAdapter().getCount() == 4);
        assertEquals("Bob;Bob;Carl;Sam;", rows(list));
        // Position 3 is Sam, the only contact with an account, so the tap opens a chat carrying
        // his id in FRD_ID instead of selecting him.
        list.performItemClick(null, 3, 3);
        assertEquals(sam, shadowOf(app).getNextStartedActivity().getStringExtra("FRD_ID"));
        // Positions 0 and 2 are Bob and Carl, who have no account; tapping them selects them for
        // the invite, which the button label counts as "(2)".
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        TextView invite = page.findViewById(R.id.invite);
        assertEquals(page.getString(R.string.in_invite) + " (2)", invite.getText().toString());
        invite.performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto", sms.getData().getScheme());
        // The numbers in the smsto URI are split on ';' and compared as a set, so their order is
        // not asserted.
        assertEquals(new HashSet<>(Arrays.asList("555-0101", "555-0102")),
                new HashSet<>(Arrays.asList(sms.getData().getSchemeSpecificPart().split(";"))));
        assertEquals(page.getString(R.string.general_invite) + " - " + AppConstants.WEBSITE_URL + "/inviteSMSa", sms.getStringExtra("sms_body"));
        // search by name
        ((EditText) page.findViewById(R.id.search)).setText("Ca");
        // Filtering is awaited through Sam's row vanishing, since "Ca" keeps only Carl.
        TestSupport.waitFor("search", () -> !rows(list).contains("Sam"));
        assertTrue(rows(list).contains("Carl"));
    }

    @Test
    public void phoneBookListsAStarredContactWithoutAName() throws Exception {
        // A one-space name on a starred contact still yields two rows, both with empty name text.
        FriendsTest.PhoneBook.add(" ", "555-0103", true);
        Activity page = Robolectric.buildActivity(PhoneContactPage.class).setup().get();
        ListView list = page.findViewById(R.id.frdlist);
        TestSupport.waitFor("contacts loaded", () -> list.getAdapter().getCount() == 2);
        assertEquals(";;", rows(list));
    }

    @Test
    public void hiddenContactWithoutStoredProfileGetsTheIncognitoIcon() throws Exception {
        // The hidden address has no account or stored profile, which is the case that should fall
        // back to the incognito image.
        ContactPrefs.addToSet(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()),
                ContactPrefs.hideKey, new String[]{"gone@t8.example"});
        ListView list = Robolectric.buildActivity(SettingsDetailContacts.class).setup().get().getListView();
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        TestSupport.waitFor("the incognito icon", () -> icon.getDrawable() != null);
    }

    /**
     * Ann has a stored name and hb does not; both are the user's friends, so the roster starts
     * with two rows.
     */
    @Test
    public void friendsHiddenFromRosterAreListedAndUnhidden() throws Exception {
        String a = account("ha", null);
        String b = account("hb", null);
        String me = account("me", null);
        HomeTabsTest.backendUpdate(a, new JSONObject().put("name", "Ann"));
        HomeTabsTest.backendUpdate(me, new JSONObject().put("friends", a + "," + b));
        HomeTabsTest.signInAs(me);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        RosterFragment roster = FriendsTest.page(home, RosterFragment.class);
        TestSupport.waitFor("roster", () -> roster.getListAdapter() != null && roster.getListAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // The list is fetched again on each pass, and row 0 is pressed both times: once the
            // first friend is hidden, the other one moves to the top.
            ListView list = roster.getListView();
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), ContactPrefs.getSet(prefs, ContactPrefs.hideKey));
        ((ListView) home.findViewById(R.id.settings_list)).performItemClick(null, 4, 4);
        SettingsDetailContacts hidden = (SettingsDetailContacts) TestSupport.startNext();
        assertEquals("Hidden contacts", ((TextView) hidden.findViewById(R.id.ab_title)).getText().toString());
        ListView list = hidden.getListView();
        assertTrue(rows(list).contains("Ann;"));
        // The order of the two hidden rows is not fixed, so Ann's position is worked out from the
        // bound names.
        int annRow = rows(list).startsWith("Ann;") ? 0 : 1;
        list.performItemClick(null, annRow, annRow);
        // the contextual bar's unhide item
        hidden.actionMode.getMenu().performIdentifierAction(R.id.action_unhide, 0);
        // Only Ann is unhidden; hb stays in the set and the page's list drops to one row.
        assertEquals(Collections.singleton(b), ContactPrefs.getSet(prefs, ContactPrefs.hideKey));
        assertEquals(1, list.getAdapter().getCount());
    }
}
