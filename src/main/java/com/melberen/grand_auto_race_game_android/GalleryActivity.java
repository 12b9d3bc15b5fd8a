/*
 * Shows the images in the assets folder maingallery as full-screen pages that the user swipes
 * through, starting at the page whose index arrives as a string extra. onCreate lists the folder
 * once into galleryFiles and galleryFileCount. It then hands them to the inner
 * GalleryImageAdapter, which reads both fields whenever the ViewPager asks for the page count or a
 * page. Pages are inflated and decoded from assets only when the pager needs them, and removed
 * when the pager drops them.
 */
package com.melberen.grand_auto_race_game_android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GalleryActivity extends Activity {
    /**
     * Asset file names in the order the listing returned them; the page position indexes straight
     * into this array.
     */
    String[] galleryFiles;
    ViewPager viewPager;

    // integer that will contain the
    // total number of elements of the list
    int galleryFileCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // The index arrives as text from the caller; for example, a tap on the third grid
        // thumbnail sends "2" and the pager opens on page 2.
        int posValue = Integer.parseInt(getIntent().getStringExtra("Somepos"));

        galleryFileCount = 0;

        AssetManager am = getResources().getAssets();

        try {
            galleryFiles = am.list("maingallery");
        } catch (IOException e) {
            e.printStackTrace();
        }



        // If the listing failed, the array stays null, the count stays 0 and the pager shows no
        // pages.
        if(galleryFiles != null) {
            galleryFileCount = galleryFiles.length;
        }



        // Initialize ViewPager and its adapter
        viewPager = findViewById(R.id.SomeViewPagerGal);
        viewPager.setAdapter(new GalleryImageAdapter());
        // Set current position of ViewPager
        viewPager.setCurrentItem(posValue);
    }

    // Pager adapter showing the gallery images from the assets
    class GalleryImageAdapter extends PagerAdapter {

        LayoutInflater inflater;

        GalleryImageAdapter() {
            // Layout inflater to fill the page layout
            inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

        }
        // Returns the total number of items in the data set
        @Override
        public int getCount() {
            return galleryFileCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so a view and a key
            // match only when they are the same instance.
            return view == object;
        }
        // method called when we need to create the view
        // at that position. Here the view is created using
        // layout inflater and is added to the ViewPager
        @Override
        public View instantiateItem(ViewGroup container,
                                      int position) {
            View imageLayout = inflater.inflate(
                    R.layout.maingallery_pager, container, false);
            ImageView imageView = imageLayout
                    .findViewById(R.id.imgViewInPager);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(6,6,6,6);
            imageView.setBackgroundColor(Color.parseColor("#dedede"));

            try {
                // The asset path is the folder name plus the listed file name; an IOException here
                // leaves the grey background and padding with no image.
                InputStream ims = getAssets().open("maingallery/"+galleryFiles[position]);
                Drawable mypic = Drawable.createFromStream(ims, null);
                imageView.setImageDrawable(mypic);
                ims.close();

            } catch (IOException e) {

            }

            // Add the page to the ViewPager
            container.addView(imageLayout);
            return imageLayout;
        }
        // Removes the page from the container for the
        // given position.
        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The key object is the view added in instantiateItem, so the cast holds.
            container.removeView((View) object);
        }
    }
}
