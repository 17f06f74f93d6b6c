package com.elrelio.beam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): brings up the backend stand-in, launches the manifest's launcher activity
 * under the app's Application, lets it run, and prints each screen it reaches with its texts.
 * An optional link (-Dstart.link=https://invite.example/add/CODE) is handed to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        if (System.getProperty("start.link") != null)
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.link")));
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        for (int hops = 0; screen != null && hops < 5; hops++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : TestSupport.visibleTexts(screen))
                System.out.println("  " + text);
            screen = TestSupport.startNext();
        }
    }
}
