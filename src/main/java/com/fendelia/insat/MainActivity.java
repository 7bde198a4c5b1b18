/*
 * Shows a tabbed screen of satellite image pages under a toolbar, with a banner ad and a custom
 * title view. In onCreate the integer preference selectLang picks both the array of tab titles
 * given to TabPagerAdapter and a language code, which applyLanguage then saves to the CommonPrefs
 * file and pushes into the base context's resources. The locale field holds the last applied
 * language so onConfigurationChanged can reapply it. onStart and onStop bracket an App Indexing
 * view action on the GoogleApiClient, which is connected first and disconnected last. A back press
 * exits only if it repeats within two seconds.
 */
package com.fendelia.insat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private AdView adView;
    /**
     * True only during the two seconds after a first back press; onBackPressed reads it to decide
     * whether to exit.
     */
    private boolean backPressedOnce = false;

    /**
     * Stays null until applyLanguage receives a non-empty code, so onConfigurationChanged does
     * nothing before then.
     */
    private Locale locale;

    Toolbar toolbar;
    ViewPager pager;
    TabPagerAdapter adapter;
    SlidingTabLayout tabLayout;

    private GoogleApiClient client;

    /**
     * Entry i is the title of tab i; this array has 15 entries, matching itemCount.
     */
    CharSequence titlesEnglish[] = {"Visible", "Animated", "Forecast - Rain", "Forecast - Temp.", "District Rainfall - Cumulative", "Subdivision Rainfall - Weekly", "Temperature", "Colour Composite", "Fog", "Snow", "Smoke", "Water Vapour", "PIN Based", "Map Based", "Information"};
    /**
     * Like titlesEnglish, each of these arrays is handed whole to TabPagerAdapter in onCreate when
     * its langID is chosen.
     */
    CharSequence titlesTelugu[] = {"\u0c2a\u0c4d\u0c30\u0c38\u0c4d\u0c24\u0c41\u0c24\u0c02 ",
            "\u0c2f\u0c3e\u0c28\u0c3f\u0c2e\u0c47\u0c1f\u0c46\u0c21\u0c4d ",
            "\u0c38\u0c42\u0c1a\u0c28 - \u0c35\u0c30\u0c4d\u0c37\u0c02",
            "\u0c38\u0c42\u0c1a\u0c28 - \u0c09\u0c37\u0c4d\u0c23\u0c4b\u0c17\u0c4d\u0c30\u0c24",
            "\u0c1c\u0c3f\u0c32\u0c4d\u0c32\u0c3e \u0c35\u0c30\u0c4d\u0c37\u0c2a\u0c3e\u0c24\u0c02 - \u0c38\u0c02\u0c1a\u0c3f\u0c24 ",
            "\u0c38\u0c2c\u0c4d\u0c21\u0c3f\u0c35\u0c3f\u0c1c\u0c28\u0c4d \u0c35\u0c30\u0c4d\u0c37\u0c2a\u0c3e\u0c24\u0c02 - \u0c35\u0c40\u0c15\u0c4d\u0c32\u0c40",
            "\u0c09\u0c37\u0c4d\u0c23\u0c4b\u0c17\u0c4d\u0c30\u0c24 ", "\u0c15\u0c32\u0c30\u0c4d ",
            "\u0c2a\u0c4a\u0c17\u0c2e\u0c02\u0c1a\u0c41 ", "\u0c2e\u0c02\u0c1a\u0c41 ",
            "\u0c38\u0c4d\u0c2e\u0c4b\u0c15\u0c4d ",
            "\u0c28\u0c40\u0c30\u0c41 \u0c2c\u0c3e\u0c37\u0c4d\u0c2a\u0c40\u0c2d\u0c35\u0c28 ",
            "\u0c2a\u0c3f\u0c28\u0c4d \u0c15\u0c4b\u0c21\u0c4d", "\u0c2a\u0c1f\u0c02 ",
            "\u0c38\u0c2e\u0c3e\u0c1a\u0c3e\u0c30\u0c02"};
    CharSequence titlesBengali[] = {"\u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8", "\u09b8\u0981\u099c\u09c0\u09ac\u09bf\u09a4",
            "\u09aa\u09c2\u09b0\u09cd\u09ac\u09be\u09ad\u09be\u09b8 - \u09ac\u09c3\u09b7\u09cd\u099f\u09bf",
            "\u09aa\u09c2\u09b0\u09cd\u09ac\u09be\u09ad\u09be\u09b8 - \u09a4\u09be\u09aa\u09ae\u09be\u09a4\u09cd\u09b0\u09be",
            "\u099c\u09c7\u09b2\u09be \u09ac\u09c3\u09b7\u09cd\u099f\u09bf\u09aa\u09be\u09a4 - \u0995\u09cd\u09b0\u09ae\u09af\u09cb\u099c\u09bf\u09a4",
            "\u09ae\u09b9\u0995\u09c1\u09ae\u09be \u09ac\u09c3\u09b7\u09cd\u099f\u09bf\u09aa\u09be\u09a4 - \u09b8\u09be\u09aa\u09cd\u09a4\u09be\u09b9\u09bf\u0995",
            "\u09a4\u09be\u09aa\u09ae\u09be\u09a4\u09cd\u09b0\u09be",
            "\u09b0\u0999\u09bf\u09a8 \u0995\u09ae\u09cd\u09aa\u09cb\u099c\u09bf\u099f",
            "\u0995\u09c1\u09df\u09be\u09b6\u09be", "\u09ac\u09b0\u09ab", "\u09b0\u09cc\u09a6\u09cd\u09b0",
            "\u099c\u09b2\u09c0\u09af\u09bc \u09ac\u09be\u09b7\u09cd\u09aa", "\u09aa\u09bf\u09a8\u0995\u09cb\u09a1",
            "\u09ae\u09be\u09a8\u099a\u09bf\u09a4\u09cd\u09b0", "\u09a4\u09a5\u09cd\u09af"};
    CharSequence titlesHindi[] = {"\u0935\u0930\u094d\u0924\u092e\u093e\u0928",
            "\u090f\u0928\u093f\u092e\u0947\u091f\u0947\u0921 ",
            "\u092a\u0942\u0930\u094d\u0935\u093e\u0928\u0941\u092e\u093e\u0928 - \u0935\u0930\u094d\u0937\u093e",
            "\u092a\u0942\u0930\u094d\u0935\u093e\u0928\u0941\u092e\u093e\u0928 - \u0924\u093e\u092a\u092e\u093e\u0928",
            "\u091c\u093f\u0932\u093e \u0935\u0930\u094d\u0937\u093e - \u0938\u0902\u091a\u092f\u0940 ",
            "\u0909\u092a\u0916\u0902\u0921 \u0935\u0930\u094d\u0937\u093e - \u0938\u093e\u092a\u094d\u0924\u093e\u0939\u093f\u0915 ",
            "\u0924\u093e\u092a\u092e\u093e\u0928", "\u0930\u0902\u0917", "\u0915\u094b\u0939\u0930\u093e ",
            "\u0939\u093f\u092e\u092a\u093e\u0924", "\u0927\u0941\u0906\u0901 ",
            "\u091c\u0932\u0935\u093e\u0937\u094d\u092a", "\u092a\u093f\u0928 \u0915\u094b\u0921",
            "\u0928\u0915\u094d\u0936\u093e", "\u091c\u093e\u0928\u0915\u093e\u0930\u0940"};
    CharSequence titlesTamil[] = {"\u0ba4\u0bb1\u0bcd\u0baa\u0bc7\u0bbe\u0ba4\u0bc1",
            " \u0b85\u0ba9\u0bbf\u0bae\u0bc7\u0bb7\u0ba9\u0bcd ",
            "\u0bae\u0bc1\u0ba9\u0bcd\u0b85\u0bb1\u0bbf\u0bb5\u0bbf\u0baa\u0bcd\u0baa\u0bc1 - \u0bae\u0bb4\u0bc8",
            "\u0bae\u0bc1\u0ba9\u0bcd\u0b85\u0bb1\u0bbf\u0bb5\u0bbf\u0baa\u0bcd\u0baa\u0bc1 - \u0bb5\u0bc6\u0baa\u0bcd\u0baa \u0ba8\u0bbf\u0bb2\u0bc8",
            "\u0bae\u0bbe\u0bb5\u0b9f\u0bcd\u0b9f \u0bae\u0bb4\u0bc8\u0bb5\u0bc0\u0bb4\u0bcd\u0b9a\u0bcd\u0b9a\u0bbf - \u0b92\u0b9f\u0bcd\u0b9f\u0bc1\u0bae\u0bc6\u0bbe\u0ba4\u0bcd\u0ba4 ",
            " \u0b89\u0b9f\u0bcd\u0baa\u0bbf\u0bb0\u0bbf\u0bb5\u0bc1 \u0bae\u0bb4\u0bc8 - \u0bb5\u0bc0\u0b95\u0bcd\u0bb2\u0bbf",
            "\u0bb5\u0bc6\u0baa\u0bcd\u0baa \u0ba8\u0bbf\u0bb2\u0bc8", "\u0ba8\u0bbf\u0bb1\u0bae\u0bcd",
            " \u0bae\u0bc2\u0b9f\u0bc1\u0baa\u0ba9\u0bbf ", "\u0baa\u0ba9\u0bbf", " \u0baa\u0bc1\u0b95\u0bc8 ",
            "\u0ba8\u0bc0\u0bb0\u0bbe\u0bb5\u0bbf",
            "\u0b85\u0b9e\u0bcd\u0b9a\u0bb2\u0bcd \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bc1",
            "\u0bae\u0bc7\u0baa\u0bcd", " \u0ba4\u0b95\u0bb5\u0bb2\u0bcd "};
    CharSequence titlesMarathi[] = {" \u0926\u0943\u0936\u094d\u092f\u092e\u093e\u0928 ", " \u0938\u091c\u0940\u0935 ",
            "\u0905\u0902\u0926\u093e\u091c - \u092a\u093e\u090a\u0938",
            "\u0905\u0902\u0926\u093e\u091c - \u0924\u093e\u092a\u092e\u093e\u0928",
            " \u091c\u093f\u0932\u094d\u0939\u093e \u092a\u093e\u090a\u0938 - \u090f\u0915\u0942\u0923 ",
            " \u0909\u092a\u0935\u093f\u092d\u093e\u0917 \u092a\u093e\u090a\u0938 - \u0938\u093e\u092a\u094d\u0924\u093e\u0939\u093f\u0915 ",
            " \u0924\u093e\u092a\u092e\u093e\u0928 ", " \u0930\u0902\u0917 \u0938\u0902\u092e\u093f\u0936\u094d\u0930 ",
            " \u0927\u0941\u0915\u0947 ", "\u092a\u093e\u090a\u0938 ", " \u0927\u0942\u0930 ",
            " \u092a\u093e\u0923\u0940 \u0935\u093e\u092b ",
            " \u092a\u093f\u0928 \u0906\u0927\u093e\u0930\u093f\u0924 ",
            " \u0928\u0915\u093e\u0936\u093e \u0906\u0927\u093e\u0930\u093f\u0924 ",
            " \u092e\u093e\u0939\u093f\u0924\u0940"};
    /**
     * Page count passed to TabPagerAdapter together with whichever title array langID selects.
     */
    int itemCount = 15;

    /**
     * Stores the code under the key Language in the private CommonPrefs file; commit writes
     * synchronously and its boolean result is ignored.
     */
    public void saveLanguage(String lang)
    {
        SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("Language",lang);
        editor.commit();
    }

    /**
     * Does nothing for an empty code. Otherwise it builds a Locale from the code, for example
     * "hi", persists it, makes it the JVM default and the base context's locale, then calls
     * onLanguageChanged.
     */
    public void applyLanguage(String language)
    {
        if(!language.equalsIgnoreCase(""))
        {
            locale = new Locale(language);
            saveLanguage(language);
            locale.setDefault(locale);
            // A fresh Configuration carries only the chosen locale into updateConfiguration.
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
            // The hook is empty in this class, so this call has no effect here.
            onLanguageChanged();
        }
    }

    /**
     * Reapplies the code saved in CommonPrefs; the default empty string on first run makes
     * applyLanguage a no-op.
     */
    public void loadLanguage()
    {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String language = prefs.getString("Language","");
        applyLanguage(language);
    }

    public void onLanguageChanged()
    {

    }

    @Override
    public void onBackPressed()
    {
        if (backPressedOnce) {
            super.onBackPressed();
            // System.exit ends the whole process right after the activity has handled the back
            // press.
            System.exit(0);
        }

        this.backPressedOnce = true;
        Toast.makeText(this,"click again to exit", Toast.LENGTH_SHORT).show();

        // The Handler posts to the main thread, so the reset runs there. Example: presses at 0 s
        // and 1.5 s exit the app; a second press at 2.5 s only shows the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }


    // keep the chosen locale when the configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Replaces the locale in the incoming configuration so a system change cannot undo the
        // app's chosen language.
        if (locale != null)
        {
            newConfig.locale = locale;
            locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Requests a banner ad with a default request as soon as the layout is set.
        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // selectLang is read from the default preferences, while the applied language lives in the
        // separate CommonPrefs file.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        int langID;

        // The value is stored as a string; the default "1" selects English, and a non-numeric
        // value makes parseInt throw NumberFormatException.
        langID = Integer.parseInt(sharedPref.getString("selectLang", "1"));

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // For SDK levels above 9 the thread policy permits every operation, so disk and network
        // access on the main thread are not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // custom title view in the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View v = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);

        // The custom title view wraps its content in width, fills the bar's height and is centred.
        ActionBar.LayoutParams myLp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView)v.findViewById(R.id.actionbar_textview)).setText("INSAT Satellite Images");
        actionBar.setCustomView(v, myLp);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // langID picks the title array; 1 to 6 each assign an adapter here.
        if (langID == 1) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesEnglish, itemCount);
        } else if (langID == 2) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesHindi, itemCount);
        } else if (langID == 3) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesBengali, itemCount);
        } else if (langID == 4) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesTelugu, itemCount);
        } else if (langID == 5) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesTamil, itemCount);
        } else if (langID == 6) {
            adapter = new TabPagerAdapter(getSupportFragmentManager(), titlesMarathi, itemCount);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before tabLayout.setViewPager, because populateTabs reads its
        // page count and titles.
        pager.setAdapter(adapter); // set adapter to view pager


        // Assiging the Sliding Tab Layout View
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        // This must come before setViewPager: populateTabs reads the flag while it builds each
        // tab, giving each one width 0 and weight 1.
        tabLayout.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same colour is returned for every position, so all tabs share one indicator
                // colour.
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabLayout.setViewPager(pager);

        // App Indexing client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();


        // save app wide language preferences
        loadLanguage();
        // "en" is also the result for any langID outside 1 to 6, because the switch has no default
        // branch.
        String language = "en";
        switch (langID)
        {
            case 1:
                language = "en";
                break;
            case 2:
                language = "hi";
                break;
            case 3:
                language = "bn";
                break;
            case 4:
                language = "te";
                break;
            case 5:
                language = "ta";
                break;
            case 6:
                language = "mr";
                break;
        }
        // Runs after loadLanguage, so the code derived from selectLang replaces whatever was
        // stored and is saved in its place. Example: langID 3 gives "bn".
        applyLanguage(language);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), UserSettingActivity.class);
            // Opens the settings screen for a result under request code 1 and marks the item as
            // handled.
            startActivityForResult(i, 1);
            consumed = true;
        }
        else
        {
            // Other items are left to the superclass, whose return value is passed on.
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view action starts; the same action is ended in
        // onStop.
        client.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.fendelia.insat/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // This must match the action given to start in onStart, so both are built with identical
        // arguments.
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.fendelia.insat/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        // Disconnects only after the view action has ended.
        client.disconnect();
    }
}
