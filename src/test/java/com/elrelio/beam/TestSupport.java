package com.elrelio.beam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the job tests and the start: the backend stand-in, started once per JVM, waits that let
 * the app's background work and main looper run, and the screen a person would see.
 */
public final class TestSupport {

    private static BackendServer server;

    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
        return server;
    }

    /**
     * Robolectric gives every test a new Application, but the app's singletons live on in static
     * fields with the last test's context: forget them, as a new process would.
     */
    public static void forgetSingletons() {
        String[][] fields = {{"com.elrelio.beam.ProfileSync", "instance"}, {"com.elrelio.beam.ChatManager", "instance"},
                {"com.elrelio.beam.MqttConnection", "instance"}, {"com.elrelio.beam.data.PrefsCache", "instance"},
                {"com.elrelio.beam.broadcast.OneSignalNotificationHandler", "instance"}, {"app.util.SslFactoryProvider", "instance"},
                {"com.elrelio.beam.NetworkService", "scheduler"}};
        for (String[] f : fields) {
            try {
                java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                Object old = field.get(null);
                if (old instanceof java.util.concurrent.ExecutorService)
                    ((java.util.concurrent.ExecutorService) old).shutdownNow();
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Builds and resumes the activity that the app last started, as Android would. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null)
            return null;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the views shown on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** A read-only test provider: writes are refused. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The phone's media store, as far as the camera needs it: a file handed over as the camera's
     * output (with a target SDK below 30) is scanned into a content Uri for that file.
     */
    public static class MediaStoreProvider extends Provider {
        final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
            return out;
        }

        /** The file behind a scanned (or a plain file) Uri. */
        public File file(Uri uri) {
            return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : new File(files.get(Integer.parseInt(uri.getLastPathSegment())));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
