/*
 * Robolectric tests of OnboardingActivity's five-page VerticalViewPager: typed page text, swiping
 * up, skipping to the email page, locking swipes while the keyboard is up, and the link that takes
 * a returning user home. The helpers fake real input. swipe dispatches a down, five moves and an
 * up as touch events. settle draws 50 frames 16 ms apart, so the pager's scroll animation runs to
 * rest. keyboard shrinks the display height and fires a global layout pass. page and pageAt search
 * the activity's fragment manager by class or by pageNum, so they work only for pages the pager
 * has built.
 */
package com.elrelio.beam.firstTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.R;
import com.elrelio.beam.TestSupport;
import com.elrelio.beam.VerticalViewPager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The five vertical onboarding pages. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    OnboardingActivity activity;
    VerticalViewPager pager;

    @Before
    public void setUp() {
        TestSupport.forgetSingletons();
        // setup() drives the activity through create, start and resume, so the pager and its first
        // pages exist.
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        pager = activity.findViewById(R.id.pager1);
        // Runs queued main-thread work, so the first page has started typing before a test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesTypeTheirTextSwipeUpAndSkipToTheEmailPage() {
        String full = activity.getString(R.string.ob_0);
        TextView typed = page(TypewriterFragment.class).getView().findViewById(R.id.onboarding_text);
        // The text is typed in over time, so the test waits until the TextView holds the whole
        // string.
        TestSupport.waitFor("page 0 typed", () -> typed.getText().toString().equals(full));

        // A share of -0.6 drags upward over 60% of the pager's height, which must move to the next
        // page.
        swipe(-0.6f);
        assertEquals(1, pager.getCurrentItem());
        View page1 = pageAt(1).getView();
        TestSupport.waitFor("page 1 typed", () -> text(page1, R.id.text3).equals(activity.getString(R.string.ob_1)));
        // The current page's dot has the larger drawable width: dot1 on page 1 and dot2 on page 2.
        assertTrue(dot(page1, R.id.dot1) > dot(page1, R.id.dot2));

        swipe(-0.6f);
        View page2 = pageAt(2).getView();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(dot(page2, R.id.dot2) > dot(page2, R.id.dot1));
        assertEquals(View.GONE, page2.findViewById(R.id.tap_text).getVisibility());
        // ob_2_1 holds two lines separated by "/". The first must show in text1, the second in
        // text3, and ob_2_2 in text2.
        String[] lines = activity.getString(R.string.ob_2_1).split("/");
        String line2 = activity.getString(R.string.ob_2_2);
        TestSupport.waitFor("page 2 typed", () -> text(page2, R.id.text3).equals(lines[1]) && text(page2, R.id.text2).equals(line2));
        assertEquals(lines[0], text(page2, R.id.text1));

        // Skip from page 2 must jump straight to the last page, index 4.
        page2.findViewById(R.id.skip).performClick();
        settle();
        assertEquals(4, pager.getCurrentItem());
        // The email page must also be told it is visible to the user.
        assertTrue(page(EmailFragment.class).getUserVisibleHint());
    }

    @Test
    public void theEmailPageLocksSwipingWhileTheKeyboardIsUp() {
        // This time skip is pressed on page 1, which must likewise land on page 4.
        swipe(-0.6f);
        pageAt(1).getView().findViewById(R.id.skip).performClick();
        settle();
        View policy = page(EmailFragment.class).getView().findViewById(R.id.policy);
        // A 300 px keyboard must hide the policy line and lock the pager.
        keyboard(300);
        assertEquals(View.GONE, policy.getVisibility());
        // A positive share drags downward, back toward page 3, but while the keyboard is up the
        // pager must stay on page 4.
        swipe(0.6f);
        assertEquals(4, pager.getCurrentItem());

        // Restoring the full height lowers the keyboard, which must show the policy line and
        // unlock swiping again.
        keyboard(0);
        assertEquals(View.VISIBLE, policy.getVisibility());
        swipe(0.6f);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void aTypingPageWhoseViewIsDroppedStopsTyping() throws Exception {
        Fragment first = page(TypewriterFragment.class);
        TextView typed = first.getView().findViewById(R.id.onboarding_text);
        // commitNow detaches at once, destroying the first page's view while its typing may still
        // be scheduled.
        activity.getSupportFragmentManager().beginTransaction().detach(first).commitNow();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the pending steps must neither throw nor leave anything in the dropped TextView
        // other than the full ob_0 text.
        assertEquals(activity.getString(R.string.ob_0), typed.getText().toString());
    }

    @Test
    public void aReturningUsersLinkWithoutACodeOpensTheHomeTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // A false first-time flag together with saved login credentials marks a returning user.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first time", false).commit();
        new CredentialStore(app).saveLoginCache("a2@x.example", "secret1");
        // A VIEW link to the /add path that carries no code.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat-service.example/add")).setClass(app, OnboardingActivity.class);
        Robolectric.buildActivity(OnboardingActivity.class, link).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        // Without a code in the link, the home intent must carry no "frdIDCode" extra.
        assertFalse(home.hasExtra("frdIDCode"));
    }

    /**
     * The soft keyboard covering the bottom of the window by the given height: the window's visible
     * frame (the display's, under Robolectric) shrinks while the window keeps its size.
     */
    private void keyboard(int height) {
        View decor = activity.getWindow().getDecorView();
        // The display height becomes the window's height minus the keyboard's, so keyboard(0)
        // restores the full height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - height);
        // The activity reacts only on a global layout pass, which Robolectric does not fire on its
        // own after the display changes.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private Fragment page(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        // Fails the test, naming the page class that was not built.
        throw new AssertionError(type);
    }

    private Fragment pageAt(int pageNum) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof OnboardingPageFragment && ((OnboardingPageFragment) f).pageNum == pageNum)
                return f;
        // Fails the test, naming the page number that was not found.
        throw new AssertionError(pageNum);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int dot(View page, int id) {
        // The dot drawable's intrinsic width tells the selected dot from the unselected one.
        return ((ImageView) page.findViewById(id)).getDrawable().getIntrinsicWidth();
    }

    /** A vertical drag over the pager by the given share of its height (negative: upwards). */
    private void swipe(float share) {
        int x = pager.getWidth() / 2, h = pager.getHeight();
        // An upward drag starts at 80% of the height and a downward one at 20%, so a 0.6 move
        // stays inside the pager. For example, with h = 1000 and share = -0.6 the drag runs from y
        // 800 to y 200.
        float from = share < 0 ? h * 0.8f : h * 0.2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Five moves 10 ms apart, each covering a fifth of the distance, give the pager a steady
        // drag instead of a jump.
        for (int i = 1; i <= 5; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + share * h * i / 5, 0));
        // The up event lands at the final point, 60 ms after the down event.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, from + share * h, 0));
        // The page change animates, so the swipe is only complete after settle.
        settle();
    }

    /** Draws frames for 0.8 s, as the display would, so the pager comes to rest. */
    private void settle() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 16 ms move the clock about 0.8 s. Drawing each frame lets the pager advance
        // its scroll, which only idling would not do.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // Runs whatever the last frame posted, such as page-change callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
