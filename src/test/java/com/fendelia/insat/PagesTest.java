/*
 * Checks the tabs that show web pages. The two forecast tabs and the map tab load bundled asset
 * pages and switch to nomap.html when a load fails; the PIN-code tab asks a weather service and
 * renders the answer as an HTML table; the information tab loads a help page from the server and
 * reloads it on refresh. Each test runs the local server on stubs/store and stops it afterwards.
 * shown reads a web view's last URL and, for asset URLs, also proves the app bundles that file,
 * and failLoading simulates an error by calling the view's WebViewClient directly.
 */
package com.fendelia.insat;

import static com.fendelia.insat.AppDriver.goOffline;
import static com.fendelia.insat.AppDriver.idle;
import static com.fendelia.insat.AppDriver.launch;
import static com.fendelia.insat.AppDriver.openTab;
import static com.fendelia.insat.AppDriver.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 15, 16 and 17: the bundled pages, the PIN-code weather and the information page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * URL prefix that WebView maps to the app's assets folder; shown strips it to open the same
     * file through AssetManager.
     */
    private static final String ASSETS = "file:///android_asset/";
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // AppDriver.serve also passes stubs/weather.tsv to the server it starts.
        server = AppDriver.serve(new File("stubs/store"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The page the view shows last, after checking that the app bundles it. */
    private static String shown(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        // Only asset URLs are checked against the bundle; a server URL, or null when nothing was
        // loaded, is returned unchecked.
        if (url != null && url.startsWith(ASSETS)) {
            assertTrue(url, RuntimeEnvironment.getApplication().getAssets()
                    .open(url.substring(ASSETS.length())).available() > 0);
        }
        return url;
    }

    private static void failLoading(WebView view) {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, in keeping with its description; the failing URL
        // given is the one last loaded.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host not found", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void forecastTabsShowTheirBundledPagesAndTheNoMapPageOnALoadError() throws Exception {
        MainActivity main = launch();
        // Tabs 2 and 3 in order, with the asset page each must load first.
        Class<?>[] pages = {RainFragment.class, MaxTempFragment.class};
        String[] urls = {"WebRain/index.html", "WebMaxTemp/index.html"};
        for (int i = 0; i < 2; i++) {
            Fragment tab = openTab(main, 2 + i, pages[i].asSubclass(Fragment.class));
            WebView view = tab.getView().findViewById(R.id.smartbin);
            assertEquals(ASSETS + urls[i], shown(view));
            failLoading(view);
            assertEquals(ASSETS + "nomap.html", shown(view));
        }
    }

    private static WebView askWeather(ClimateFragment tab, String pinCode) {
        // Toasts are reset so the caller reads only this request's toast; loader.html must appear
        // at once on the click, and 500 ms of idle follows before the result is read.
        ShadowToast.reset();
        ((EditText) tab.getView().findViewById(R.id.ctext)).setText(pinCode);
        tab.getView().findViewById(R.id.cbuton).performClick();
        WebView view = tab.getView().findViewById(R.id.cview);
        assertEquals(ASSETS + "loader.html", shadowOf(view).getLastLoadedUrl());
        idle(500);
        return view;
    }

    @Test
    public void pinCodeTabShowsAWeatherTableFromTheServiceAnswer() throws Exception {
        ClimateFragment tab = openTab(launch(), 12, ClimateFragment.class);
        assertEquals(ASSETS + "climate.html", shown(tab.getView().findViewById(R.id.cview)));

        // The table arrives as HTML passed to loadDataWithBaseURL. Each label and value must come
        // after the previous match, since indexOf resumes from it: Cloud, then haze, then
        // Temperature and so on.
        String page = shadowOf(askWeather(tab, "110001")).getLastLoadDataWithBaseURL().data;
        String[] rows = {"Cloud", "haze", "Temperature", "31.4 Celsius", "Pressure", "1008 hPa", "Humidity", "52 %",
                "Min. Temp.", "29 Celsius", "Max. Temp.", "33 Celsius", "Cloudiness", "20 %", "Wind Speed", "3.1 meter/sec"};
        int at = 0;
        for (String cell : rows) {
            at = page.indexOf("&nbsp;" + cell, at);
            assertTrue(cell + " in order", at >= 0);
        }
        // The page must link both stylesheets and use the tablec class, and both stylesheets must
        // be bundled assets with content.
        assertTrue(page.contains("animate.css") && page.contains("climate.css") && page.contains("class=\"tablec\""));
        for (String sheet : new String[] {"animate.css", "climate.css"}) {
            assertTrue(RuntimeEnvironment.getApplication().getAssets().open(sheet).available() > 0);
        }
    }

    @Test
    public void pinCodeNotInTheListOrEmptyIsRefusedAndAnUnreachableServiceShowsTheErrorPage() throws Exception {
        ClimateFragment tab = openTab(launch(), 12, ClimateFragment.class);
        // 999999 is not in the list, so the tab must toast R.string.inv and show empty.html.
        WebView view = askWeather(tab, "999999");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inv), ShadowToast.getTextOfLatestToast());
        assertEquals(ASSETS + "empty.html", shown(view));

        // Empty and whitespace-only input must toast R.string.enterpi instead of searching,
        // leaving empty.html in the view.
        for (String blank : new String[] {"", "   "}) {
            ShadowToast.reset();
            ((EditText) tab.getView().findViewById(R.id.ctext)).setText(blank);
            tab.getView().findViewById(R.id.cbuton).performClick();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enterpi),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(ASSETS + "empty.html", shown(view));
        }

        // With the server stopped the request cannot connect, so a valid code now has to end in
        // error.html.
        server.stop(0);
        assertEquals(ASSETS + "error.html", shown(askWeather(tab, "560001")));
    }

    @Test
    public void mapWeatherTabShowsItsPageWhenConnectedAndTheNetworkStatusWhenNot() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An explicitly connected Wi-Fi network, so the map tab loads its page.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SmartBinFragment tab = openTab(launch(), 13, SmartBinFragment.class);
        WebView view = tab.getView().findViewById(R.id.smartbin);
        assertEquals(ASSETS + "weather/example/index.html", shown(view));
        failLoading(view);
        assertEquals(ASSETS + "nomap.html", shown(view));

        // After goOffline a fresh launch's map tab must toast and load nothing, its last URL
        // staying null.
        goOffline();
        ShadowToast.reset();
        tab = openTab(launch(), 13, SmartBinFragment.class);
        assertEquals("Not connected to Internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) tab.getView().findViewById(R.id.smartbin)).getLastLoadedUrl());
    }

    @Test
    public void informationTabLoadsTheServersHelpPageAndReloadsItOnRefresh() throws Exception {
        HelpFragment tab = openTab(launch(), 14, HelpFragment.class);
        WebView view = tab.getView().findViewById(R.id.helpview);
        // helpUrl comes from the tab itself; only its path ending is fixed here.
        assertTrue(tab.helpUrl.endsWith("/INSAT/help.html"));
        assertEquals(tab.helpUrl, shown(view));
        failLoading(view);
        // A failed help load shows error.html, unlike the forecast and map tabs, which show
        // nomap.html.
        assertEquals(ASSETS + "error.html", shown(view));

        pullToRefresh(tab);
        // The view is fetched again from the tab's layout before the reloaded URL is checked.
        view = tab.getView().findViewById(R.id.helpview);
        assertEquals(tab.helpUrl, shown(view));

        goOffline();
        // Offline, refresh must only toast: the error page loaded by hand must still be the last
        // URL, so nothing else was loaded.
        view.loadUrl(ASSETS + "error.html");
        pullToRefresh(tab);
        assertEquals("Not connected to Internet", ShadowToast.getTextOfLatestToast());
        assertEquals(ASSETS + "error.html", shown(view));
    }
}
