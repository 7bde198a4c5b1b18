/*
 * Robolectric tests drive the settings screen: each test starts from a freshly built
 * UserSettingActivity, taps preferences by key through tap, picks dialog entries through choose,
 * and checks the result. Depending on the test, the check looks at preference summaries, toasts, a
 * newly built MainActivity, cache directories or the page loaded in a dialog. After each click,
 * idle(0) runs pending work so that dialogs and toasts exist before the shadows read the latest
 * one.
 */
package com.fendelia.insat;

import static com.fendelia.insat.AppDriver.exitStatus;
import static com.fendelia.insat.AppDriver.idle;
import static com.fendelia.insat.AppDriver.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 8: language, frames to download, clear data, introduction and terms. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Directory names the clear-data test fills and then inspects; fill gives each one two
     * entries.
     */
    private static final String[] CACHES = {"imdfog", "imd", "imdCurr", "imdDaily", "imdRainMapState",
            "imdRainMapStateD", "imdCurrTemp", "imdCurrVsbl", "imdsnow", "rainestimate", "smoke", "imdColTemp",
            "imdwv", "imdversion"};

    private UserSettingActivity settings;

    @Before
    public void openSettings() {
        // setup() runs the activity through create, start and resume, so the preference screen and
        // its list view exist before any tap.
        settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
    }

    /** Taps the entry of the settings list. */
    private Preference tap(String key) {
        // Positions in the root adapter are used as list view positions, so the matching index i
        // is clicked directly.
        ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (key.equals(((Preference) entries.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle(0);
                return (Preference) entries.getItem(i);
            }
        }
        // Reached when no entry has the key; the key becomes the failure message.
        throw new AssertionError(key);
    }

    /** Taps the entry, then the choice in the list it opens. */
    private Preference choose(String key, int choice) {
        // Resetting first means the toast checked afterwards can only come from this choice.
        ShadowToast.reset();
        Preference preference = tap(key);
        // The latest alert dialog is the list the tap just opened; clickOnItem selects its
        // choice-th entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle(0);
        return preference;
    }

    @Test
    public void chosenLanguageIsShownAndTitlesTheTabsOfTheNextStart() {
        String[] codes = {"en", "hi", "bn", "te", "ta", "mr"};
        String[] names = {"English", "Hindi", "Bengali", "Telugu", "Tamil", "Marathi"};
        String[] temperatureForecast = {"Forecast - Temp.", "\u092a\u0942\u0930\u094d\u0935\u093e\u0928\u0941\u092e\u093e\u0928 - \u0924\u093e\u092a\u092e\u093e\u0928",
                "\u09aa\u09c2\u09b0\u09cd\u09ac\u09be\u09ad\u09be\u09b8 - \u09a4\u09be\u09aa\u09ae\u09be\u09a4\u09cd\u09b0\u09be",
                "\u0c38\u0c42\u0c1a\u0c28 - \u0c09\u0c37\u0c4d\u0c23\u0c4b\u0c17\u0c4d\u0c30\u0c24",
                "\u0bae\u0bc1\u0ba9\u0bcd\u0b85\u0bb1\u0bbf\u0bb5\u0bbf\u0baa\u0bcd\u0baa\u0bc1 - \u0bb5\u0bc6\u0baa\u0bcd\u0baa \u0ba8\u0bbf\u0bb2\u0bc8",
                "\u0905\u0902\u0926\u093e\u091c - \u0924\u093e\u092a\u092e\u093e\u0928"};
        // Runs from index 5 down to 0 so that each pass picks a different language from the one
        // before, ending on English.
        for (int i = 5; i >= 0; i--) {
            Preference language = choose("selectLang", i);
            assertEquals(names[i], language.getSummary().toString());
            assertEquals(settings.getString(R.string.clo), ShadowToast.getTextOfLatestToast());

            // A new MainActivity is built after each choice because the chosen language titles the
            // tabs only when the activity starts.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            CharSequence[][] titles = {main.titlesEnglish, main.titlesHindi, main.titlesBengali, main.titlesTelugu,
                    main.titlesTamil, main.titlesMarathi};
            ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
            // The tab strip and every title array must hold 15 entries; title index 3 is the
            // temperature forecast, checked against temperatureForecast below.
            assertEquals(15, strip.getChildCount());
            assertEquals(15, titles[i].length);
            for (int tab = 0; tab < 15; tab++) {
                assertEquals(titles[i][tab].toString(), ((TextView) strip.getChildAt(tab)).getText().toString());
            }
            assertEquals(temperatureForecast[i], titles[i][3].toString());
            // Both the process default locale and the activity's resource configuration must carry
            // the chosen code.
            assertEquals(codes[i], Locale.getDefault().getLanguage());
            assertEquals(codes[i], main.getBaseContext().getResources().getConfiguration().locale.getLanguage());
        }
    }

    @Test
    public void framesToDownloadAreShownAndReadByTheAnimatedTab() {
        for (int choice = 0; choice < 3; choice++) {
            // Choices 0, 1 and 2 map to 3, 6 and 9 frames; for example, choice 1 must show the
            // summary "6".
            assertEquals(String.valueOf(3 * (choice + 1)), choose("prefDownloadImages", choice).getSummary().toString());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Tab 1 hosts SatelliteImageFragment, whose imageCountSetting must equal the chosen
            // frame count.
            assertEquals(3 * (choice + 1), openTab(main, 1, SatelliteImageFragment.class).imageCountSetting);
        }
    }

    /**
     * Adds one empty file and one empty subdirectory, so list() on the directory returns 2 entries
     * until it is cleared.
     */
    private static File fill(Context context, String cache) throws IOException {
        File dir = context.getDir(cache, Context.MODE_PRIVATE);
        new File(dir, "image.png").createNewFile();
        new File(dir, "older").mkdir();
        return dir;
    }

    @Test
    public void clearDataEmptiesEveryCacheAndEndsTheAppOnYesOnly() throws Exception {
        for (String cache : CACHES) {
            fill(settings, cache);
        }
        tap("exitlink");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.msg1), shadowOf(ask).getMessage().toString());
        // Tapping No is expected to give exit status -1 and to leave every cache with its 2
        // entries.
        assertEquals(-1, exitStatus(() -> {
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(0);
        }));
        for (String cache : CACHES) {
            assertEquals(cache, 2, settings.getDir(cache, Context.MODE_PRIVATE).list().length);
        }

        tap("exitlink");
        AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping Yes is expected to give exit status 0, to empty every cache including its
        // subdirectory, and to show the del toast.
        assertEquals(0, exitStatus(() -> {
            yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }));
        for (String cache : CACHES) {
            assertEquals(cache, 0, settings.getDir(cache, Context.MODE_PRIVATE).list().length);
        }
        assertEquals(settings.getString(R.string.del), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionAndTermsOpenTheirPages() throws Exception {
        String[] keys = {"version", "terms"};
        String[] pages = {"intro.html", "terms.html"};
        for (int i = 0; i < 2; i++) {
            tap(keys[i]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            WebView page = (WebView) shadowOf(dialog).getView();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            // Also checks that the asset file exists and is not empty.
            assertTrue(settings.getAssets().open(pages[i]).available() > 0);
        }
    }
}
