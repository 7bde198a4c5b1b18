/*
 * Checks the app's first screens in Robolectric: the splash and its hand-off, the main screen's
 * fifteen tabs, the double-back exit and the settings menu. Most tests begin with
 * AppDriver.launch, which builds the splash, idles the main looper three seconds and builds
 * MainActivity from the intent the splash started. Time passes only when a test idles the paused
 * main looper, so the three-second splash delay and the two-second back window can be checked to
 * the millisecond.
 */
package com.fendelia.insat;

import static com.fendelia.insat.AppDriver.exitStatus;
import static com.fendelia.insat.AppDriver.idle;
import static com.fendelia.insat.AppDriver.launch;
import static com.fendelia.insat.AppDriver.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: splash, main screen, exit, settings menu. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Expected tab titles, index for index with the tab strip's children; all fifteen are compared
     * in order, so adding, removing or reordering a tab means editing this array.
     */
    static final String[] ENGLISH = {"Visible", "Animated", "Forecast - Rain", "Forecast - Temp.",
            "District Rainfall - Cumulative", "Subdivision Rainfall - Weekly", "Temperature", "Colour Composite",
            "Fog", "Snow", "Smoke", "Water Vapour", "PIN Based", "Map Based", "Information"};

    @Test
    public void splashShowsItsPageAndAnimatedTextsThenHandsOnToMainActivityAfterThreeSeconds() throws Exception {
        // Only create() is run at first, so the texts can be checked before start and resume; the
        // uptime read next is the moment the splash delay is measured from.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
        long created = SystemClock.uptimeMillis();
        SplashScreen splash = controller.get();
        for (int id : new int[] {R.id.mm, R.id.mm2}) {
            TextView text = splash.findViewById(id);
            assertEquals(View.VISIBLE, text.getVisibility());
            assertNotNull(text.getAnimation());
            assertTrue(text.getText().length() > 0);
        }
        // The web view's URL is read only after start, resume and visible; the next check also
        // opens the asset itself, so a renamed or empty index.html fails here.
        controller.start().resume().visible();
        assertEquals("file:///android_asset/index.html",
                shadowOf((WebView) splash.findViewById(R.id.myWebView)).getLastLoadedUrl());
        assertTrue(splash.getAssets().open("index.html").available() > 0);

        // the texts' animations have run their frames meanwhile; the delay counts from the start
        idle(created + 2999 - SystemClock.uptimeMillis());
        // Idling to 2999 ms after creation must not yet start anything; one more millisecond
        // reaches 3000, which pins the delay to exactly three seconds counted from create().
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must also finish itself when it hands on.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenShowsTitleAndFifteenEnglishTabsThatSwitchPages() {
        MainActivity main = launch();
        TextView title = main.findViewById(R.id.actionbar_textview);
        assertEquals("INSAT Satellite Images", title.getText().toString());
        assertTrue(title.isShown());
        assertNotNull(main.findViewById(R.id.adView));

        // The tab strip is the TabLayout's first child, and each of its children is one tab's
        // view, read here as a TextView for its title.
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        assertEquals(15, strip.getChildCount());
        for (int i = 0; i < 15; i++) {
            assertEquals(ENGLISH[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(strip.getChildAt(0).isSelected());

        // openTab clicks tab 8 and idles the looper; both the pager's page and the strip's
        // selection must follow the click.
        openTab(main, 8, FogFragment.class);
        assertEquals(8, main.pager.getCurrentItem());
        assertTrue(strip.getChildAt(8).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // Moving the pager directly must move the strip's selection too; one second of idle lets
        // the page change settle before the selection is read.
        main.pager.setCurrentItem(9);
        idle(1000);
        assertTrue(strip.getChildAt(9).isSelected());
        assertFalse(strip.getChildAt(8).isSelected());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheAppAndOnceOnlyWarns() {
        MainActivity main = launch();
        // exitStatus gives -1 when System.exit was not called, so a single press only shows the
        // warning toast.
        assertEquals(-1, exitStatus(main::onBackPressed));
        assertEquals("click again to exit", ShadowToast.getTextOfLatestToast());

        // A full 2000 ms closes the window, so the next press counts as a first press again and
        // only warns; resetting ShadowToast makes sure the toast read afterwards is a new one.
        idle(2000);
        ShadowToast.reset();
        assertEquals(-1, exitStatus(main::onBackPressed));
        assertEquals("click again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // 1500 ms is inside the two-second window opened by the previous press, so this press ends
        // the process with status 0 and finishes the activity.
        idle(1500);
        assertEquals(0, exitStatus(main::onBackPressed));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        MainActivity main = launch();
        // The item is fired through the toolbar menu with performIdentifierAction, as a tap would
        // do; the intent it starts is then built into a UserSettingActivity to prove that its
        // preference list exists.
        Menu menu = main.toolbar.getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        menu.performIdentifierAction(R.id.action_settings, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserSettingActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(UserSettingActivity.class, next).setup().get().getListView());
    }
}
