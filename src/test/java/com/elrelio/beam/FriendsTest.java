/*
 * Robolectric tests for the Discover and Friends tabs of InAppActivity, run as a signed-in user.
 * PhoneBook stands in for the contacts provider: add() writes rows into an in-memory SQLite table
 * held in a static field, and query() answers filter, phone-lookup and plain contact queries from
 * that table. The static helpers page(), item() and addFromDiscover() find a tab's fragment, read
 * a roster row's id, and drive Discover's add box; ContactsTest also uses page() and PhoneBook.
 * The tests check roster order, taps and long presses, adding friends from Discover, every refusal
 * toast, and the share and QR actions.
 */
package com.elrelio.beam;

import static com.elrelio.beam.HomeTabsTest.account;
import static com.elrelio.beam.HomeTabsTest.backendProfile;
import static com.elrelio.beam.HomeTabsTest.lastPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elrelio.beam.data.KeyValuePair;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Discover and the Friends tab, as a signed-in user uses them. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * The phone's contacts provider (com.android.contacts) for the tests: contacts with one phone
     * each in an SQLite table, answering the contact, phone and phone-lookup URIs.
     */
    public static class PhoneBook extends TestSupport.Provider {
        /**
         * Static so that add() writes into the same database the registered provider reads; each
         * onCreate replaces it with a new empty one.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that disappears with the provider.
            db = SQLiteDatabase.create(null);
            // Columns use the contacts provider's own column names, and data1 holds the contact's
            // single phone number.
            db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
                    + " photo_thumb_uri TEXT, sort_key TEXT, starred INTEGER, in_visible_group INTEGER, has_phone_number INTEGER, data1 TEXT)");
            return true;
        }

        /** Registers the provider (once per test) and adds a contact; returns its id. */
        static String add(String name, String phone, boolean starred) {
            // A null client means no provider is registered yet for the authority, so the first
            // add() in a test registers PhoneBook, which runs onCreate and creates the table
            // before the insert below.
            if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null)
                Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            v.put("sort_key", name);
            v.put("starred", starred ? 1 : 0);
            v.put("in_visible_group", 1);
            v.put("has_phone_number", 1);
            v.put("data1", phone);
            long id = db.insert("book", null, v);
            // contact_id and lookup are set to the new row id, so all three ids agree; for
            // example, the first contact gets _id 1, contact_id 1 and lookup "1".
            db.execSQL("UPDATE book SET contact_id = _id, lookup = _id WHERE _id = " + id);
            return String.valueOf(id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/filter/")) {
                // The last path segment is matched as a name prefix, with single quotes doubled to
                // keep the SQL literal intact; a filter of "Ca" adds display_name LIKE 'Ca%'.
                selection = selection + " AND display_name LIKE '" + uri.getLastPathSegment().replace("'", "''") + "%'";
            } else if (path.startsWith("/phone_lookup/")) {
                // Lookup strips everything but digits from both sides and matches when either
                // digit string ends with the other, so "+1 555-0101" (digits 15550101) matches a
                // lookup of 5550101.
                String wanted = uri.getLastPathSegment().replaceAll("[^0-9]", "");
                MatrixCursor found = new MatrixCursor(projection);
                Cursor all = db.query("book", new String[]{"_id", "data1", "display_name"}, null, null, null, null, null);
                while (all.moveToNext()) {
                    String digits = all.getString(1).replaceAll("[^0-9]", "");
                    // An empty lookup matches nothing; otherwise every number would match, since
                    // any string ends with "".
                    if (wanted.length() > 0 && (digits.endsWith(wanted) || wanted.endsWith(digits)))
                        found.addRow(new Object[]{all.getLong(0), all.getString(1), all.getString(2)});
                }
                all.close();
                return found;
            }
            // Every other URI, contact and phone queries included, is answered from the table with
            // the caller's projection, selection and sort order, and the URI path is ignored.
            return db.query("book", projection, selection, args, null, null, sortOrder);
        }

    }

    @Before
    public void setUp() throws Exception {
        HomeTabsTest.newProcess();
    }

    /**
     * Returns the first fragment of the given type in the activity's support fragment manager, and
     * fails the test when there is none.
     */
    static <T extends Fragment> T page(FragmentActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String item(ListView list, int position) {
        // Roster rows are KeyValuePairs whose value is the account id, which is what the tests
        // compare against.
        return ((KeyValuePair) list.getAdapter().getItem(position)).value;
    }

    @Test
    public void friendsAndPhoneBookSuggestionSortedWithBadgeAndActions() throws Exception {
        String number = HomeTabsTest.number();
        String suggested = account("s", number);
        String later = account("zf", null);
        String earlier = account("af", null);
        String me = account("me", null);
        HomeTabsTest.backendUpdate(me, new JSONObject().put("friends", later + "," + earlier));
        // The number is written with a country code and dashes, so finding Sam relies on matching
        // by digits only.
        PhoneBook.add("Sam", "+1 " + number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6), false);
        HomeTabsTest.signInAs(me);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        Application app = RuntimeEnvironment.getApplication();
        RosterFragment roster = page(home, RosterFragment.class);
        // Three rows: the phone-book suggestion first, then the two friends ordered so that "af"
        // comes before "zf", the reverse of the friends string.
        TestSupport.waitFor("roster", () -> roster.getListAdapter() != null && roster.getListAdapter().getCount() == 3);
        ListView list = roster.getListView();
        assertEquals(suggested, item(list, 0));
        assertEquals(earlier, item(list, 1));
        assertEquals(later, item(list, 2));
        assertTrue(roster.suggestionTooltip.isShown());
        // tap: the profile, in suggested mode for a suggestion
        list.performItemClick(null, 1, 1);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileOthersActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(earlier, profile.getStringExtra("frdId"));
        assertFalse(profile.hasExtra("suggested"));
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("suggested"));
        // long press: Chat
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(later, chat.getStringExtra("FRD_ID"));
        // add the suggestion
        list.getAdapter().getView(0, null, list).findViewById(R.id.suggest_add).performClick();
        assertTrue(HomeTabsTest.ownProfile().getString("friends").contains(suggested));
        TestSupport.waitFor("friends uploaded", () -> backendProfile(me).optString("friends").contains(suggested));
        TestSupport.waitFor("friend notified", () -> lastPush(suggested).contains("addfriend"));
        assertFalse(roster.suggestionTooltip.isShown());
    }

    /** Types the query into the Discover search field, taps add and waits for the answer's toast. */
    static void addFromDiscover(DiscoverFragment discover, String query) {
        // The toast count is recorded first so the wait ends on the answer to this tap, not an
        // earlier toast; callers then read the latest toast as the outcome.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) discover.getView().findViewById(R.id.search)).setText(query);
        discover.getView().findViewById(R.id.add).performClick();
        TestSupport.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void discoverAddLeavesTheScreenFreeUntilTheServerAnswers() throws Exception {
        String friend = account("w", null);
        HomeTabsTest.signIn(null);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        DiscoverFragment discover = page(home, DiscoverFragment.class);
        CountDownLatch answer = new CountDownLatch(1);
        // background work waits until the test lets it run
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                answer.await();
                task.run();
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown unchecked on that background thread,
                // since Runnable cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }).start());
        int toasts = ShadowToast.shownToastCount();
        ((EditText) discover.getView().findViewById(R.id.search)).setText(friend);
        discover.getView().findViewById(R.id.add).performClick();
        // the tap returned at once: no "timeout" toast after a frozen screen
        assertEquals(toasts, ShadowToast.shownToastCount());
        answer.countDown();
        TestSupport.waitFor("added", () -> home.getString(R.string.nf_added).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the override puts back the default executor for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void discoverAddsFriendsByEmailAndByUsername() throws Exception {
        String byEmail = account("e", null);
        String byName = account("n", null);
        String me = HomeTabsTest.signIn(null);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        DiscoverFragment discover = page(home, DiscoverFragment.class);
        // Surrounding spaces and upper case in the address must still find the account.
        addFromDiscover(discover, " " + byEmail.toUpperCase() + " ");
        assertEquals(home.getString(R.string.nf_added), ShadowToast.getTextOfLatestToast());
        // The part before '@' is accepted as a username.
        addFromDiscover(discover, byName.substring(0, byName.indexOf('@')));
        assertEquals(home.getString(R.string.nf_added), ShadowToast.getTextOfLatestToast());
        String friends = HomeTabsTest.ownProfile().getString("friends");
        assertTrue(friends.contains(byEmail) && friends.contains(byName));
        TestSupport.waitFor("friends uploaded", () -> backendProfile(me).optString("friends").contains(byName));
        // Both new friends must receive an addfriend push.
        TestSupport.waitFor("both notified", () -> lastPush(byEmail).contains("addfriend") && lastPush(byName).contains("addfriend"));
    }

    @Test
    public void discoverRefusesSelfExistingFriendsAndUnknownUsers() throws Exception {
        String friend = account("ex", null);
        String me = account("me", null);
        HomeTabsTest.backendUpdate(me, new JSONObject().put("friends", friend));
        HomeTabsTest.signInAs(me);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        DiscoverFragment discover = page(home, DiscoverFragment.class);
        // Each refusal shows its own toast; for an existing friend the toast repeats the query as
        // typed, address or username.
        addFromDiscover(discover, me);
        assertEquals(home.getString(R.string.nf_connot_add_self), ShadowToast.getTextOfLatestToast());
        addFromDiscover(discover, friend);
        assertEquals(friend + " " + home.getString(R.string.nf_frd_already), ShadowToast.getTextOfLatestToast());
        String username = friend.substring(0, friend.indexOf('@'));
        addFromDiscover(discover, username);
        assertEquals(username + " " + home.getString(R.string.nf_frd_already), ShadowToast.getTextOfLatestToast());
        addFromDiscover(discover, "nobody_" + username);
        assertEquals(home.getString(R.string.nf_no_user), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may change the friend list, which still holds only the
        // first friend.
        assertEquals(friend, HomeTabsTest.ownProfile().getString("friends"));
    }

    @Test
    public void discoverFacebookSignedOutSharesAndOpensQr() throws Exception {
        HomeTabsTest.signIn(null);
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        Application app = RuntimeEnvironment.getApplication();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        DiscoverFragment discover = page(home, DiscoverFragment.class);
        View root = discover.getView();
        root.findViewById(R.id.discover_fb_layout).performClick();
        root.findViewById(R.id.fb_login).performClick();
        // Idling the main looper runs work posted by the login tap before checking that the login
        // button is still shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.findViewById(R.id.fb_login).isShown());
        root.findViewById(R.id.discover_more_layout).performClick();
        root.findViewById(R.id.share_clipboard).performClick();
        // The invite text is the general invite string, a dash and the site address; the clipboard
        // and the share chooser must both carry exactly this text.
        String invite = home.getString(R.string.general_invite) + " - " + AppConstants.WEBSITE_URL + "/";
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(invite, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(invite, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        root.findViewById(R.id.share_twitter).performClick();
        // The Twitter button opens the tweet compose address with the text as a query parameter.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://mobile.twitter.com/compose/tweet?text="));
        // The toolbar's QR item must open the QR viewer.
        shadowOf(home).clickMenuItem(R.id.action_qr);
        assertEquals(ViewQRActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
