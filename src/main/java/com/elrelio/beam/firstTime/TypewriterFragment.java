/*
 * Shows the onboarding intro text one character at a time. onCreateView starts a Typewriter, which
 * schedules one task per character on its own single-thread executor. Each task appends to
 * typedText and posts the text to the TextView on the UI thread. Losing visibility or destroying
 * the view calls stopTyping, which shuts the executor down and shows the whole text at once.
 */
package com.elrelio.beam.firstTime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrelio.beam.R;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TypewriterFragment extends Fragment {
    String logTag = "Beam_App";
    ActionMode actionMode;
    TextView textView;
    Typewriter typewriter;
    boolean isVisibleToUser;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        if (!isVisibleToUser) {
            stopTyping();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.onboarding_firstpage, container, false);
        textView = (TextView) view.findViewById(R.id.onboarding_text);
        typewriter = new Typewriter();
        // Typing starts as soon as the view is built; with the pager's offscreen limit this can
        // happen before the page is visible.
        typewriter.startTyping();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The executor types into this view only, so it ends with it.
        stopTyping();
    }

    public class Typewriter {
        String typedText = "";
        /**
         * One thread runs the tasks in delay order, and each delay is larger than the last, so
         * characters arrive in text order despite the jitter.
         */
        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        public void startTyping() {
            // get each character from the string
            String text = getActivity().getString(R.string.ob_0);

            int delay = 100; // first character after 0.1 s
            for (int i = 0; i < text.length(); i++) {
                // Every character is scheduled up front, e.g. a three-character text gets delays
                // of 100, 200 to 219 and 300 to 338 ms.
                executor.schedule(new CharAppender(true, text.charAt(i), 0), delay, TimeUnit.MILLISECONDS);
                delay += 100; // about 0.1 s between characters, plus a small random jitter
                delay += new Random().nextInt(20);
            }
        }

        // Display the new character on screen and append it to the total result
        private class CharAppender implements Runnable {
            boolean first;
            char character;
            int index;

            // Constructor
            public CharAppender(boolean first, char character, int index) {
                super();
                this.first = first;
                this.character = character;
                this.index = index;
            }

            @Override
            public void run() {
                // Appends on the executor thread and hands only the display update to the UI
                // thread.
                typedText += character; // append the new character
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A character posted before stopTyping must not cover the full text.
                        if (!executor.isShutdown()) textView.setText(typedText);
                    }
                });
            }
        }
    }

    /**
     * Can run more than once: shutdownNow cancels pending characters, the null typewriter makes
     * later calls skip the executor, and the text view, if built, gets the full text.
     */
    void stopTyping() {
        if (typewriter != null) {
            typewriter.executor.shutdownNow();
        }
        typewriter = null;
        if (textView != null) {
            textView.setText(R.string.ob_0);
        }
    }
}
