/*
 * Shows a promoted news image that opens a link, using the image URL and link passed as the extras
 * Someui and Someul. displayOurNews wires a tap on the image to open the link in a Custom Tab and
 * then close this screen, and a tap on the cross to close it at once. The image is downloaded on a
 * background thread and set on the main thread through runOnUiThread. Any failure, a non-200
 * reply, or a URL not starting with http shows the bundled somenews drawable instead.
 */
package com.melberen.grand_auto_race_game_android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OurNewsActivity extends Activity {
    String imageUrl;
    String link;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ournews);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        displayOurNews();
    }

    /**
     * Must run after setContentView, because it looks up both views in the activity_ournews
     * layout.
     */
    public void displayOurNews() {
        imageUrl = getIntent().getStringExtra("Someui");
        link = getIntent().getStringExtra("Someul");

        ImageButton newsImage = findViewById(R.id.imgButtonOurNews);
        ImageView crossImage = findViewById(R.id.imgViewOurNewsCross);
        newsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CustomTabsIntent.Builder myTabBuilder = new CustomTabsIntent.Builder();
                    myTabBuilder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    myTabBuilder.setShowTitle(false);
                    myTabBuilder.enableUrlBarHiding();
                    final CustomTabsIntent customTabsIntent = myTabBuilder.build();
                    // If the Custom Tab launch throws, the link is tried with a plain ACTION_VIEW;
                    // if that throws too, the activity finishes right away.
                    customTabsIntent.launchUrl(OurNewsActivity.this, Uri.parse(link));
                } catch (Exception anfe) {
                    try {
                        Uri newsUri = Uri.parse(link);
                        Intent newsIntent = new Intent(Intent.ACTION_VIEW, newsUri);
                        startActivity(newsIntent);
                    } catch (Exception ur) {
                        OurNewsActivity.this.finish();
                    }
                }

                // After every tap the activity schedules its own finish, so it closes after a
                // delay whichever path opened the link.
                Handler splashHandler = new Handler();
                splashHandler.postDelayed(new Runnable() {

                    public void run() {
                        OurNewsActivity.this.finish();
                    }
                }, 5683);


            }
        });
        // The cross hides itself and finishes the activity with no delay.
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crossImage.setVisibility(View.INVISIBLE);
                OurNewsActivity.this.finish();}
        });

        // Only a URL starting with http is fetched; anything else, including an empty string,
        // shows the bundled drawable without a network call.
        if (imageUrl.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(imageUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        try {
                            urlConnection.connect();

                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                final Bitmap bitmap;
                                InputStream in = null;
                                try {
                                    in = new BufferedInputStream(urlConnection.getInputStream());
                                    // The bitmap is decoded on the background thread, and only the
                                    // view update is handed to the main thread.
                                    bitmap = BitmapFactory.decodeStream(in);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            newsImage.setImageBitmap(bitmap);
                                        }
                                    });
                                } finally {
                                    // The stream and connection are closed in finally, whether
                                    // decoding succeeded or threw; a throw then reaches the catch
                                    // below and shows the bundled drawable.
                                    if (in != null) {
                                        in.close();
                                    }
                                    urlConnection.disconnect();
                                }
                            } else {
                                // A reply other than 200 gets the bundled drawable instead of a
                                // download.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newsImage.setImageDrawable(getResources().getDrawable(R.drawable.somenews));
                                    }
                                });
                            }
                        } catch (Exception ec) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newsImage.setImageDrawable(getResources().getDrawable(R.drawable.somenews));
                                }
                            });
                        }

                    } catch (Exception m) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                newsImage.setImageDrawable(getResources().getDrawable(R.drawable.somenews));
                            }
                        });
                    }
                }
            }).start();

        } else {

            newsImage.setImageDrawable(getResources().getDrawable(R.drawable.somenews));
        }
    }
}
