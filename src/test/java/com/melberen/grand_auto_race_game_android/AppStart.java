package com.melberen.grand_auto_race_game_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import feed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

// The app's start: does its host's part, as Android would, and no more. Run by the README's start command,
// mvn -q test -Dtest=AppStart [-Dfeed=FEED FILE]: with a feed file the feed stand-in serves it, else the feed
// request fails. Launches MainActivity, lets it run, launches each activity it starts meanwhile, and writes
// a picture of the screen in front to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Advances both clocks together in 100 ms steps. The sleep gives background threads, such as
     * network requests, real time to work, and idleFor runs the main-looper tasks that fall due in
     * that span. For example, 3000 gives 30 steps, and a value that is not a multiple of 100
     * rounds up, so 250 gives 3 steps.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long run = 0; run < millis; run += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void start() throws Exception {
        String feedFile = System.getProperty("feed");
        // Serving sets the JVM's proxy properties, so it must come before MainActivity is built
        // and makes its feed request.
        AutoCloseable server = feedFile == null ? null : FeedServer.serve(Paths.get(feedFile), Paths.get("stubs/feed"));

        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(3000);
        Intent started;
        // Each call removes the intent it returns, so the loop also covers activities started by
        // the ones built inside it, and it ends once the queue is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component, such as a view intent for a link, names no class to
            // build, so it is only reported.
            if (started.getComponent() == null) {
                System.out.println("Opened outside the app: " + started.getDataString());
                continue;
            }
            Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with started hands over the intent's extras, so the new activity reads them
            // as it would under Android.
            front = Robolectric.buildActivity(next, started).setup().get();
            runFor(3000);
        }

        // The latest dialog from any activity counts, so the picture is taken from the dialog's
        // window while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogInFront = dialog != null && dialog.isShowing();
        View screen = (dialogInFront ? dialog.getWindow() : front.getWindow()).getDecorView();
        // Width and height come from the decor view's last layout, and the view draws into the
        // bitmap because native graphics mode is on.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen in front: " + front.getClass().getSimpleName() + (dialogInFront ? " with a dialog" : "")
                + "; picture: " + png.getAbsolutePath());
        if (server != null) {
            server.close();
        }
    }
}
