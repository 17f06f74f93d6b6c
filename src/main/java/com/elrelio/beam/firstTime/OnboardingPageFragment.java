/*
 * One page of the onboarding pager, chosen by the pageNum argument (1 to 3), showing an image,
 * page dots and up to three chat-style text lines. The first time the activity reports the page as
 * not yet shown, a TypingAnimator schedules one CharTask per keystroke on a single background
 * thread. Each task edits the shared lines list and posts refreshLines to the UI thread. Hiding,
 * pausing, touching or reshowing the page calls resetAndType, which stops the animator and puts
 * the finished text into lines at once.
 */
package com.elrelio.beam.firstTime;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelio.beam.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OnboardingPageFragment extends Fragment {

    String logTag = "Beam_App";

    /**
     * Implemented by the hosting activity; the skip label casts getActivity() to it and jumps to
     * page 4.
     */
    public interface OnboardingNavigator {
        public void goToPage(int pageNum);
    }

    TypingAnimator typer;
    /**
     * The text of each shown line, top line first; CharTask writes it on the executor thread,
     * resetAndType replaces its contents, and refreshLines reads it on the UI thread.
     */
    ArrayList<String> lines;

    TextView line1View, line2View, line3View;

    int pageNum;

    boolean visible;
    ActionMode actionMode;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        visible = isVisibleToUser;

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.finish();
        }
        // The activity records which pages have been shown, so the typing plays only once per
        // page; every later appearance gets the finished text directly.
        if (isVisibleToUser && getActivity() != null) {
            if (!((OnboardingActivity)getActivity()).isShown(pageNum)) {
                ((OnboardingActivity)getActivity()).markShown(pageNum); //this is the first time
                if (typer == null) typer = new TypingAnimator();
                typer.startTyping();
            }
            else {
                resetAndType();
            }
        }
        else if (!isVisibleToUser) { resetAndType(); }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops any pending keystrokes and shows the finished text.
        resetAndType();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Pages 1 to 3 are handled below; the default 0 gets no image change, no dots and no text.
        pageNum = args.getInt("pageNum", 0);
        lines = new ArrayList<>();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onboarding_secondpage, container, false);

        ImageView img = (ImageView)v.findViewById(R.id.onboarding_img);
        if (pageNum == 2) img.setImageResource(R.drawable.intro_bot_feature2);
        else if (pageNum == 3) img.setImageResource(R.drawable.intro_bot_feature3);

        line1View = (TextView) v.findViewById(R.id.text1);
        line2View = (TextView) v.findViewById(R.id.text2);
        line3View = (TextView) v.findViewById(R.id.text3);

        //remove tap info if necessary
        if (pageNum == 2 || pageNum == 3) {
            ImageView handView = (ImageView)v.findViewById(R.id.tap_icon);
            TextView tapView = (TextView)v.findViewById(R.id.tap_text);
            handView.setVisibility(View.GONE);
            tapView.setVisibility(View.GONE);
        }

        ImageView dot1 = (ImageView)v.findViewById(R.id.dot1);
        ImageView dot2 = (ImageView)v.findViewById(R.id.dot2);
        ImageView dot3 = (ImageView)v.findViewById(R.id.dot3);
        // The dot for the current page is 5dp across and the other two are 2dp.
        int dotBig = AppUtils.dpToPx(getActivity(), 5);
        int dotSmall = AppUtils.dpToPx(getActivity(), 2);
        if (pageNum == 1) {
            dot1.setImageDrawable(createDotDrawable(dotBig));
            dot2.setImageDrawable(createDotDrawable(dotSmall));
            dot3.setImageDrawable(createDotDrawable(dotSmall));
        }
        else if (pageNum == 2) {
            dot1.setImageDrawable(createDotDrawable(dotSmall));
            dot2.setImageDrawable(createDotDrawable(dotBig));
            dot3.setImageDrawable(createDotDrawable(dotSmall));
        }
        else if (pageNum == 3) {
            dot1.setImageDrawable(createDotDrawable(dotSmall));
            dot2.setImageDrawable(createDotDrawable(dotSmall));
            dot3.setImageDrawable(createDotDrawable(dotBig));
        }

        TextView skip = (TextView)v.findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnboardingNavigator)getActivity()).goToPage(4);
            }
        });

        RelativeLayout parent = (RelativeLayout)v.findViewById(R.id.parent);
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch finishes the typing at once; returning false leaves the event to other
                // handlers.
                resetAndType();
                return false;
            }
        });

        return v;
    }

    private ShapeDrawable createDotDrawable(int size) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(size);
        circle.setIntrinsicWidth(size);
        circle.getPaint().setColor(getResources().getColor(R.color.beam_blue));
        return circle;
    }

    /**
     * shutdownNow drops the keystrokes not yet run, and typer is cleared, so typing again needs a
     * new animator. lines then gets the page's final text: one line for pages 1 and 3. For page 2
     * it gets the two halves of ob_2_1 around its "/" with ob_2_2 between them, so that string
     * needs a "/" here.
     */
    void resetAndType() {
        if (typer != null) typer.executor.shutdownNow();
        typer = null;
        if (lines == null) lines = new ArrayList<>();
        if (pageNum == 1) {
            String text = getActivity().getString(R.string.ob_1);
            lines.clear();
            lines.add(text);
        }
        else if (pageNum == 2) {
            String text = getActivity().getString(R.string.ob_2_1);
            String[] vals = text.split("/");
            lines.clear();
            lines.add(vals[0]); lines.add(getActivity().getString(R.string.ob_2_2)); lines.add(vals[1]);
        }
        else if (pageNum == 3) {
            String end = getActivity().getString(R.string.ob_3_2);
            lines.clear(); lines.add(end);
        }

        // Posting runs the redraw on the UI thread; with no activity attached nothing is redrawn.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLines();
                }
            });
        }
    }

    /**
     * Chooses the layout by list size. One line uses only the bottom view, two use the bottom
     * pair, and three use all three, each with its own background and text colour. A null list, an
     * empty one or any other size leaves the views untouched.
     */
    void refreshLines() {
        if (lines == null) { return; }
        if (lines.size() == 0) { return; }
        if (lines.size() == 1) {
            line3View.setText(lines.get(0));
            line3View.setBackgroundResource(R.drawable.l_reg);
            line1View.setVisibility(View.GONE); line2View.setVisibility(View.GONE);
            line3View.setVisibility(View.VISIBLE);
        }
        else if (lines.size() == 2) {
            line2View.setText(lines.get(0)); line3View.setText(lines.get(1));
            line2View.setBackgroundResource(R.drawable.l_atop1); line3View.setBackgroundResource(R.drawable.l_bbot);
            line2View.setTextColor(getResources().getColor(R.color.rd_dark_gray));
            line3View.setTextColor(Color.WHITE);
            line1View.setVisibility(View.GONE); line2View.setVisibility(View.VISIBLE); line3View.setVisibility(View.VISIBLE);
        }
        else if (lines.size() == 3) {
            line1View.setText(lines.get(0)); line2View.setText(lines.get(1)); line3View.setText(lines.get(2));
            line1View.setBackgroundResource(R.drawable.l_atop2); line2View.setBackgroundResource(R.drawable.l_bmid);
            line3View.setBackgroundResource(R.drawable.l_abot);
            line1View.setTextColor(getResources().getColor(R.color.rd_dark_gray));
            line2View.setTextColor(Color.WHITE);
            line3View.setTextColor(getResources().getColor(R.color.rd_dark_gray));
            line1View.setVisibility(View.VISIBLE); line2View.setVisibility(View.VISIBLE); line3View.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each instance owns its own single-thread scheduler; resetAndType shuts it down and then
     * drops the instance.
     */
    public class TypingAnimator {

        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        public TypingAnimator() {
        }

        /**
         * Clears lines and schedules every keystroke at an absolute delay from now. The first
         * comes at 80 ms and each next one 70 to 89 ms later, since nextInt(20) adds 0 to 19. E.g.
         * two characters land at 80 ms and at 150 to 169 ms.
         */
        public void startTyping() {
            int initialOffset = 80;
            lines = new ArrayList<>();
            if (pageNum == 1) {
                String text = OnboardingPageFragment.this.getActivity().getString(R.string.ob_1);
                int totalDelay = initialOffset;
                for (int c = 0; c < text.length(); c++) {
                    executor.schedule(new CharTask(true, text.charAt(c), 0), totalDelay, TimeUnit.MILLISECONDS);
                    totalDelay += 70 + (new Random().nextInt(20));
                }
            }
            else if (pageNum == 2) {
                String text = OnboardingPageFragment.this.getActivity().getString(R.string.ob_2_1);
                String[] vals = text.split("/");
                int totalDelay = initialOffset;
                for (int c = 0; c < vals[0].length(); c++) {
                    executor.schedule(new CharTask(true, vals[0].charAt(c), 0), totalDelay, TimeUnit.MILLISECONDS);
                    totalDelay += 70 + (new Random().nextInt(20));
                }
                String line2Text = OnboardingPageFragment.this.getActivity().getString(R.string.ob_2_2);
                // the second line starts where the first ends, the third is timed from the first as well
                int line2Delay = totalDelay;
                for (int c = 0; c < line2Text.length(); c++) {
                    executor.schedule(new CharTask(true, line2Text.charAt(c), 1), line2Delay, TimeUnit.MILLISECONDS);
                    line2Delay += 70 + (new Random().nextInt(20));
                }
                // The third line is typed only when ob_2_1 splits in two; it starts 140 ms after
                // the first line ends, so it types alongside the second.
                if (vals.length == 2) {
                    totalDelay += 140;
                    for (int c = 0; c < vals[1].length(); c++) {
                        executor.schedule(new CharTask(true, vals[1].charAt(c), 2), totalDelay, TimeUnit.MILLISECONDS);
                        totalDelay += 70 + (new Random().nextInt(20));
                    }
                }
            }
            else if (pageNum == 3) {
                String text = getActivity().getString(R.string.ob_3_1);
                String[] vals = text.split("#");
                int totalDelay = initialOffset;
                for (int n = 0; n < vals.length; n++) {
                    for (int c = 0; c < vals[n].length(); c++) {
                        executor.schedule(new CharTask(true, vals[n].charAt(c), 0), totalDelay, TimeUnit.MILLISECONDS);
                        totalDelay += 70 + (new Random().nextInt(20));
                    }
                    if (n == 1) { //erase the term just typed
                        for (int c = 0; c < vals[n].length(); c++) {
                            executor.schedule(new CharTask(false, '0', 0), totalDelay, TimeUnit.MILLISECONDS);
                            totalDelay += 80;
                        }
                    }
                }
                totalDelay += 100;
                for (int i = 0; i < (vals[0].length() + vals[2].length()); i++) {
                    executor.schedule(new CharTask(false, '0', 0), totalDelay, TimeUnit.MILLISECONDS);
                    totalDelay += 40;
                }
                String end = getActivity().getString(R.string.ob_3_2);
                for (int c = 0; c < end.length(); c++) {
                    executor.schedule(new CharTask(true, end.charAt(c), 0), totalDelay, TimeUnit.MILLISECONDS);
                    totalDelay += 70 + (new Random().nextInt(20));
                }
            }
        }

        /**
         * One keystroke on one line: either append a character or delete the last one; the
         * character is ignored when deleting.
         */
        private class CharTask implements Runnable {

            boolean adding = true;
            char character;
            int index = 0;

            public CharTask(boolean add, char c, int line) {
                adding = add;
                character = c;
                index = line;
            }

            @Override
            public void run() {
                if (index >= lines.size()) {
                    for (int i = lines.size(); i <= index; i++) lines.add("");
                }
                if (adding) lines.set(index, lines.get(index) + character);
                else {
                    // Deleting from an empty line does nothing.
                    if (lines.get(index).length() > 0) {
                        lines.set(index, lines.get(index).substring(0, (lines.get(index).length()-1)));
                    }
                }

                // Each keystroke redraws on the UI thread, since this task runs on the executor
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLines();
                    }
                });
            }
        }
    }
}
