/*
 * Checks the thumbnail grid on MainActivity and the gallery that a tap opens. Each test builds a
 * fresh MainActivity. Network state must be set on the shadow ConnectivityManager before that
 * build, because the test expects the grid's visibility to be decided at start.
 */
package com.melberen.grand_auto_race_game_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private static GridView startGrid() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gridViewBig);
    }

    @Test
    public void withoutNetworkTheGridShowsTwentyThumbnailsAtOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network reports no connection, while the test below relies on the default,
        // connected state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GridView grid = startGrid();

        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(20, grid.getAdapter().getCount());
        ImageView last = (ImageView) grid.getAdapter().getView(19, null, grid);
        // Position 19 maps to g0019 and, in the last test, position 7 to g0007, so grid positions
        // and resource names run in step.
        assertEquals(R.drawable.g0019, shadowOf(last.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withNetworkTheGridShowsAfterItsDelay() {
        GridView grid = startGrid();
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // 1579 ms of looper time is the delay the test expects before the grid shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1579));
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingThumbnailOpensTheGalleryOnItsPicture() {
        GridView grid = startGrid();
        // Clicks position 7 with id 7, and the gallery receives the position as the string "7".
        grid.performItemClick(null, 7, 7);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("Somepos"));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        ViewPager pager = gallery.findViewById(R.id.SomeViewPagerGal);
        assertEquals(20, pager.getAdapter().getCount());
        assertEquals(7, pager.getCurrentItem());

        int thumbnailColour = BitmapFactory.decodeResource(gallery.getResources(), R.drawable.g0007).getPixel(0, 0);
        // The ViewPager also keeps neighbouring pages as children, so the page in view is the one
        // whose left edge equals the pager's scroll.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                ImageView picture = page.findViewById(R.id.imgViewInPager);
                assertEquals(thumbnailColour, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
                return;
            }
        }
        throw new AssertionError("no page in view");
    }
}
