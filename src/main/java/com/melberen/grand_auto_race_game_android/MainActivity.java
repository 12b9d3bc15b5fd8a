/*
 * Shows a grid of thumbnails that open the gallery, and on start asks a remote feed what to show
 * on top of it. With an active network, a background thread sends the app id, language and screen
 * size, reads a short line-based reply, and passes the values in a Bundle to messageHandler on the
 * main thread. handleMessage stores them in the fields and, by the reply's mode number, schedules
 * a Custom Tab for the news link, a dialog leading to the dialog link, or OurNewsActivity.
 * onDestroy clears whatever is still queued on messageHandler.
 */
package com.melberen.grand_auto_race_game_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * These fields are written only in handleMessage on the main thread, and read by the Runnables
     * built in onCreate, which later run on that same thread.
     */
    String newsImageUrl;
    String newsLink;

    String dialogTitle;
    String dialogText;
    String dialogLink;

    Handler messageHandler;

    /**
     * Passes the tapped grid position as a string, which GalleryActivity parses back into the
     * pager page to open.
     */
    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView parent, View v, int position, long id){

            Intent galleryIntent = new Intent(MainActivity.this, GalleryActivity.class);
            galleryIntent.putExtra("Somepos", String.valueOf(position));

            startActivity(galleryIntent);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final GridView gridView = findViewById(R.id.gridViewBig);
        gridView.setAdapter(new SomeImgAdapter(this));
        gridView.setOnItemClickListener(gridItemClickListener);

        final Runnable dialogRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder;
                    // From Lollipop on, the dialog uses the platform Material alert theme; older
                    // versions use the default theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(MainActivity.this);
                    }
                    // The dialog can't be dismissed by back or by an outside tap; its only button
                    // opens dialogLink with ACTION_VIEW, and a failure to start that activity is
                    // ignored.
                    builder.setCancelable(false);
                    builder.setTitle(dialogTitle)
                            .setMessage(dialogText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri marketUri = Uri.parse(dialogLink);
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    try {
                                        startActivity(marketIntent);
                                    } catch (Exception ue) {

                                    }
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception ex) {

                }
            }
        };

        final Runnable openNewsInBrowser = new Runnable() {
            public void run() {
                try {
                    final CustomTabsIntent.Builder myTabBuilder = new CustomTabsIntent.Builder();
                    myTabBuilder.setShowTitle(false);
                    myTabBuilder.enableUrlBarHiding();
                    myTabBuilder.setToolbarColor(Color.parseColor("#FFFFFF"));

                    final CustomTabsIntent customTabsIntent = myTabBuilder.build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(newsLink));
                } catch (ActivityNotFoundException anfe) {
                    // Reached only when no activity handles the Custom Tab launch; the link is
                    // then opened with a plain ACTION_VIEW, and any further error is ignored.
                    try {
                        Uri newsUri = Uri.parse(newsLink);
                        Intent newsIntent = new Intent(Intent.ACTION_VIEW, newsUri);
                        startActivity(newsIntent);
                    } catch (Exception ur) {

                    }
                }
            }
        };

        final Runnable openNewsActivity = new Runnable() {
            @Override
            public void run() {

                Intent newsIntent = new Intent(MainActivity.this, OurNewsActivity.class);

                // OurNewsActivity reads the image URL and the link back under these same keys.
                newsIntent.putExtra("Someui", newsImageUrl);
                newsIntent.putExtra("Someul", newsLink);

                startActivity(newsIntent);

            }
        };

        // Posted after a fixed delay once a network is found, so the grid appears whether or not
        // the feed has answered by then.
        final Runnable showAllElements = new Runnable() {
            @Override
            public void run() {
                gridView.setVisibility(View.VISIBLE);
            }
        };

        // Created on the main thread in onCreate, so messages sent from the fetch thread are
        // handled on the main thread, where views and dialogs may be touched.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               Bundle messageBundle = msg.getData();

               dialogTitle = messageBundle.getString("Somedt");
               dialogText = messageBundle.getString("Somedx");
               dialogLink = messageBundle.getString("Somedl");


               int onlineMode = messageBundle.getInt("Someonmode");
               newsImageUrl = messageBundle.getString("Someui");
               newsLink = messageBundle.getString("Someul");

                // Mode 2 opens the news link in a Custom Tab after a short delay, but only when
                // the link starts with http; for example, mode 2 with an empty link does nothing
                // here.
                if((onlineMode == 2) & newsLink.startsWith("http")) {
                    Handler splashHandler = new Handler();
                    splashHandler.postDelayed(openNewsInBrowser, 88L);
                }

                // Mode 3 shows the dialog only when the dialog link starts with "mark"; any other
                // value on that line is ignored.
                if((onlineMode == 3) & dialogLink.startsWith("mark")) {
                    Handler splashHandler = new Handler();
                    splashHandler.postDelayed(dialogRunnable, 288L);
                }

                boolean opensNewsActivity = false;
                if((onlineMode == 1) || (onlineMode == 4)) {
                    opensNewsActivity = true;
                }

                // Modes 1 and 4 both need a news link starting with http. With mode 0, or after a
                // failed fetch where every string is empty, nothing is scheduled.
                if(newsLink.startsWith("http") & (opensNewsActivity)) {

                    // On messageHandler, so that onDestroy drops the news screens still to come
                    messageHandler.postDelayed(openNewsActivity, 275L);

                    // Mode 1 shows the news screen again later on
                    if(onlineMode == 1) {
                        messageHandler.postDelayed(openNewsActivity, 312083L);
                        messageHandler.postDelayed(openNewsActivity, 1221472L);
                        messageHandler.postDelayed(openNewsActivity, 1927395L);
                    }

                }
            }
        };

        final Runnable fetchFeed = new Runnable() {

            @Override
            public void run() {
                // These locals shadow the same-named fields, so the fetch thread writes only its
                // own copies and the values reach the fields only through the message. They stay 0
                // and empty when the request or the parsing fails, which makes handleMessage
                // schedule nothing.
                int onlineMode = 0;
                String newsImageUrl = "";
                String newsLink = "";
                String dialogTitle = "";
                String dialogText = "";
                String dialogLink = "";

                final String appI = getString(R.string.appi);
                // The message is obtained from messageHandler, so the sendMessage at the end
                // delivers it to handleMessage.
                Message msg=messageHandler.obtainMessage();
                Bundle b=new Bundle();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;
                String systemLang = Locale.getDefault().getLanguage();


                try {

                    // The request carries the app id string resource, the default language code,
                    // and the display height and width in pixels as query parameters.
                    String url = "https://feed.example/api/?i="+appI+"&l="+systemLang+"&h="+screenHeight+"&w="+screenWidth;


                    URL feedUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) feedUrl.openConnection();

                    try {
                        urlConnection.connect();
                        int httpCode = urlConnection.getResponseCode();

                        if(httpCode == HttpURLConnection.HTTP_OK) {
                            // Ten slots preset to empty: a reply shorter than ten lines leaves the
                            // remaining slots empty, and lines past the tenth are never read.
                            String[] myLines = {"", "", "", "", "", "", "", "", "", ""};
                            int iTxt = 0;

                                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                                String line = reader.readLine();
                                while(((iTxt < 10) & (line != null))) {
                                myLines[iTxt] = line;

                                iTxt++;
                                line = reader.readLine();

                            }
                            reader.close();

                            // Lines: mode, image URL, news link, dialog title, dialog text, dialog link
                            onlineMode = Integer.parseInt(myLines[0]);

                            // Only the first six lines are used. A first line that isn't an
                            // integer throws before this point, so the catch below leaves the mode
                            // 0 and every string empty; a mode of 0 also leaves them empty.
                            if(onlineMode != 0) {
                                dialogTitle = myLines[3];
                                dialogText = myLines[4];
                                dialogLink = myLines[5];

                                newsImageUrl = myLines[1];
                                newsLink = myLines[2];
                            }
                        }

                    } catch (Exception ec) {

                    } finally {
                        try {
                            // Disconnect runs whether reading succeeded or failed, and its own
                            // errors are ignored.
                            urlConnection.disconnect();
                        } catch (Exception ecc) {

                        }
                    }
                } catch (Exception x) {
                }



                // The message is sent on every path, including failures, carrying the default mode
                // 0 and empty strings in that case.
                b.putInt("Someonmode", onlineMode);
                b.putString("Someui", newsImageUrl);
                b.putString("Someul", newsLink);

                b.putString("Somedt", dialogTitle);
                b.putString("Somedx", dialogText);
                b.putString("Somedl", dialogLink);


                msg.setData(b);

                messageHandler.sendMessage(msg);
            }

        };



        // With an active network, the grid is shown after a delay and the feed is fetched on a new
        // thread, because Android rejects network access on the main thread. Without one, nothing
        // is fetched and the grid is shown at once.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null) {

            Handler splashHandler = new Handler();
            splashHandler.postDelayed(showAllElements, 1579L);



            Thread myThread = new Thread(fetchFeed);
            myThread.start();
        } else {
            gridView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every callback and message still queued on messageHandler,
        // including the delayed news screens and a feed reply not yet handled.
        messageHandler.removeCallbacksAndMessages(null);
    }
}
