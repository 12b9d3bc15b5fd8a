/*
 * Checks how MainActivity acts on each feed mode, and how OurNewsActivity shows its picture and
 * closes. One FeedServer serves the whole class. startWithFeed rewrites feedFile per test, so it
 * has to run before the activity is built and requests the feed. runUntil polls in real time for
 * results from background threads, while idleFor only moves the looper's clock for delayed posts.
 * The extras Someui and Someul carry the image URL and the link to the news screen.
 */
package com.melberen.grand_auto_race_game_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;

import feed.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// The feed check and the news screen, with the feed stand-in serving
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedAndNewsTest {
    static final Path STUBS = Paths.get("stubs/feed");
    static final String IMAGE = "http://feed.example/news.png";
    static final String LINK = "http://feed.example/news";
    static Path feedFile;
    static AutoCloseable server;

    @BeforeClass
    public static void serve() throws Exception {
        // The temporary file exists from the start, and startWithFeed deletes it whenever a test
        // wants the feed to answer 404.
        feedFile = Files.createTempFile("feed", ".txt");
        server = FeedServer.serve(feedFile, STUBS);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
        Files.deleteIfExists(feedFile);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about 5 seconds of real time, and each round runs the
        // looper's due tasks so that posted callbacks land. The final assert fails the test if
        // done never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Moves the looper's clock forward and runs what falls due, but no real time passes, so it
        // cannot wait on background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent nextStarted() {
        // Each call consumes one intent, so a later null shows that nothing more was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // Starts the app on a feed of these lines (none: the feed answers 404) and lets it act on the answer
    private static void startWithFeed(String... lines) throws Exception {
        Files.deleteIfExists(feedFile);
        if (lines.length > 0) {
            // Lines are joined with \n and no final newline, so for example mode 1 gives "1", the
            // image URL and the link.
            Files.write(feedFile, String.join("\n", lines).getBytes());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // runUntil asserts this, so even the 404 case needs newsLink to become non-null. The 2 s
        // of looper time then runs any screen start that is posted with a delay.
        runUntil(() -> main.newsLink != null);
        idleFor(2000);
    }

    private static void assertNewsScreen(Intent intent) {
        assertEquals(OurNewsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IMAGE, intent.getStringExtra("Someui"));
        assertEquals(LINK, intent.getStringExtra("Someul"));
    }

    private static void assertCustomTab(Intent intent, String link) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        // The session extra is what marks this view intent as a Custom Tabs one.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void mode1OpensTheNewsScreenNowAndAgainLater() throws Exception {
        startWithFeed("1", IMAGE, LINK);
        assertNewsScreen(nextStarted());
        assertNull(nextStarted());

        // Six minutes of looper time lets a repeat fall due without spending real time.
        idleFor(Duration.ofMinutes(6).toMillis());
        assertNewsScreen(nextStarted());
    }

    @Test
    public void mode2OpensTheNewsLinkInACustomTab() throws Exception {
        startWithFeed("2", IMAGE, LINK);
        assertCustomTab(nextStarted(), LINK);
    }

    @Test
    public void mode3ShowsTheDialogWhoseOkOpensItsLink() throws Exception {
        // For mode 3, the lines are an empty image and link, then the title, the message and the
        // link that OK opens.
        startWithFeed("3", "", "", "Title", "Text", "market://details?id=x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Text", shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) runs tasks that are already due, such as work posted by the click, without
        // moving the clock.
        idleFor(0);
        assertEquals("market://details?id=x", nextStarted().getDataString());
    }

    @Test
    public void aFailedFeedChangesNothing() throws Exception {
        startWithFeed();
        // An hour of looper time covers any later repeat, so nothing may start even then.
        idleFor(Duration.ofHours(1).toMillis());
        assertNull(nextStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Builds the news screen directly, with the extras that MainActivity's intent carries.
     */
    private static OurNewsActivity startNews(String imageUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OurNewsActivity.class)
                .putExtra("Someui", imageUrl).putExtra("Someul", LINK);
        return Robolectric.buildActivity(OurNewsActivity.class, intent).setup().get();
    }

    // The colour of the picture that the news screen shows, once it shows one
    private static int shownColour(OurNewsActivity news) throws InterruptedException {
        ImageButton image = news.findViewById(R.id.imgButtonOurNews);
        runUntil(() -> image.getDrawable() != null);
        // Compares only the top-left pixel, as a fingerprint of which bitmap is shown.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void newsScreenShowsTheImageFromItsUrl() throws Exception {
        int served = BitmapFactory.decodeStream(Files.newInputStream(STUBS.resolve("news.png"))).getPixel(0, 0);
        assertEquals(served, shownColour(startNews(IMAGE)));
    }

    @Test
    public void newsScreenShowsSomenewsWithoutAnImage() throws Exception {
        OurNewsActivity news = startNews("");
        int somenews = BitmapFactory.decodeResource(news.getResources(), R.drawable.somenews).getPixel(0, 0);
        assertEquals(somenews, shownColour(news));
        assertEquals(somenews, shownColour(startNews("http://feed.example/missing.png")));
    }

    @Test
    public void tappingTheNewsOpensItsLinkAndClosesLater() {
        OurNewsActivity news = startNews("");
        news.findViewById(R.id.imgButtonOurNews).performClick();
        assertCustomTab(nextStarted(), LINK);
        assertFalse(news.isFinishing());

        // 5683 ms of looper time is the delay the test expects between the tap and finishing.
        idleFor(5683);
        assertTrue(news.isFinishing());
    }

    @Test
    public void theCrossClosesTheNewsAtOnce() {
        OurNewsActivity news = startNews("");
        news.findViewById(R.id.imgViewOurNewsCross).performClick();
        assertTrue(news.isFinishing());
    }
}
