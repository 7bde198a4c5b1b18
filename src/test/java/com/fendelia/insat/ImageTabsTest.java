/*
 * Drives each image tab's pull-to-refresh against a local HTTP server that serves a temporary
 * folder, then checks the files the app writes to its private directories and the pixels its views
 * show. publish writes single-colour 8x8 images and a version file into a server folder, giving
 * each image its own colour so colourOf can tell which served file a view shows. Before each test
 * a ProxySelector is installed that throws NetworkOnMainThreadException for any request made on
 * the main looper, so downloads must run in background tasks; the selector is restored and the
 * server stopped after each test. refreshDownloadsNewerImages is the shared scenario that most
 * tabs go through.
 */
package com.fendelia.insat;

import static com.fendelia.insat.AppDriver.colourOf;
import static com.fendelia.insat.AppDriver.goOffline;
import static com.fendelia.insat.AppDriver.idle;
import static com.fendelia.insat.AppDriver.launch;
import static com.fendelia.insat.AppDriver.openTab;
import static com.fendelia.insat.AppDriver.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10, 12, 13, 14 and 18: the image tabs' downloads, animation, zoom and offline refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTabsTest {
    /**
     * Centre colour the Visible tab shows before any download has been made.
     */
    private static final int EARTH = 0x1E88E5;
    /** The image tabs by position. */
    private static final Class<?>[] PAGES = {SatelliteImageFragment4.class, SatelliteImageFragment.class, null, null,
            RainfallFragment.class, RainfallMapFragment.class, SatelliteImageFragment3.class,
            SatelliteImageFragment2.class, FogFragment.class, SnowFragment.class, SmokeFragment.class,
            SatelliteImageFragment5.class};

    /**
     * The JVM's default selector, kept so the test selector can delegate to it and stop can put it
     * back; through it requests reach the proxy port the server listens on.
     */
    private static final ProxySelector proxies = ProxySelector.getDefault();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Running colour counter shared by every publish call in a test. Each image adds 0x0D0B07 and
     * only the copy in the array is masked to 24 bits, so the first image of a test gets 0x204060
     * + 0x0D0B07 = 0x2D4B67, the next 0x3A566E, and consecutive images always differ.
     */
    private int lastColour = 0x204060;

    /** Serves the folder; as on a device, a request from the main thread fails. */
    @Before
    public void serve() throws Exception {
        // The temporary folder starts empty, so a tab refreshed before any publish finds nothing
        // on the server.
        server = AppDriver.serve(folder.getRoot());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Throwing from select makes any connection the JDK's URL stack opens on the main
                // looper fail before connecting, as Android's main-thread check would; on other
                // threads the default selector decides.
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
    }

    @After
    public void stop() {
        // The default selector is put back first, so later tests' connections do not meet this
        // test's main-thread check.
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    /** Puts the images on the server, each in a colour of its own, with the version; returns the colours. */
    private int[] publish(String dir, String versionFile, int version, String... names) throws Exception {
        // mkdirs creates the folder on first use and does nothing when it exists, so publishing a
        // later version overwrites same-named images in place and leaves any others there.
        File remote = new File(folder.getRoot(), "INSAT/" + dir);
        remote.mkdirs();
        int[] colours = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            colours[i] = lastColour += 0x0D0B07;
            colours[i] &= 0xFFFFFF;
            // Every one of the 64 pixels gets the same colour, so the centre pixel colourOf reads
            // is that colour whatever scaling the view applies; the file is written as PNG
            // whatever extension its name has.
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int p = 0; p < 64; p++) {
                image.setRGB(p % 8, p / 8, colours[i]);
            }
            ImageIO.write(image, "png", new File(remote, names[i]));
        }
        // Holds only the version number and a newline.
        Files.write(new File(remote, versionFile).toPath(), (version + "\n").getBytes());
        return colours;
    }

    /**
     * Bounds are inclusive: numbered("fog_", 1, 3) gives fog_1.jpg, fog_2.jpg and fog_3.jpg, to -
     * from + 1 names.
     */
    private static String[] numbered(String prefix, int from, int to) {
        String[] names = new String[to - from + 1];
        for (int i = from; i <= to; i++) {
            names[i - from] = prefix + i + ".jpg";
        }
        return names;
    }

    /**
     * getDir creates the directory when it is absent, so list() returns an empty array rather than
     * null before any download.
     */
    private static File appDir(String name) {
        return RuntimeEnvironment.getApplication().getDir(name, Context.MODE_PRIVATE);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String footer(Fragment tab) {
        return ((TextView) tab.getView().findViewById(R.id.footer)).getText().toString();
    }

    /**
     * Refreshes the tab with the server at version 1: the images land in the tab's folder and its
     * views show them, with the footer date; the same version again says there is nothing new;
     * version 2 downloads the new images; a version with its second image missing says the
     * download failed and closes its dialog, and the next refresh downloads it whole.
     */
    private void refreshDownloadsNewerImages(MainActivity main, int position, Class<? extends Fragment> page,
                                             String dir, String versionFile, String localDir, String... names)
            throws Exception {
        Fragment tab = openTab(main, position, page);
        for (int version = 1; version <= 2; version++) {
            int[] colours = publish(dir, versionFile, version, names);
            pullToRefresh(tab);
            // The local folder must hold one file per image plus one more, so three images give
            // four entries; the tab's name labels the failure.
            assertEquals(page.getSimpleName(), names.length + 1, appDir(localDir).list().length);
            // The footer must start with a date shaped dd/dd/dddd and a space; on failure the
            // message shows the footer as it is.
            assertTrue(footer(tab), footer(tab).matches("\\d\\d/\\d\\d/\\d{4} .*"));
            Set<Integer> served = new HashSet<>();
            for (int colour : colours) {
                served.add(colour);
            }
            Set<Integer> shown = new HashSet<>();
            int views = 0;
            // Each view the tab has must show one of this version's colours and no two views the
            // same one, so a view still showing version 1 after version 2, or two views sharing an
            // image, fails; views the layout lacks are skipped.
            for (int id : new int[] {R.id.img, R.id.img2, R.id.img3}) {
                ImageView view = tab.getView().findViewById(id);
                if (view != null) {
                    assertTrue(page.getSimpleName() + " shows a served image", served.contains(colourOf(view)));
                    shown.add(colourOf(view));
                    views++;
                }
            }
            assertEquals(views, shown.size());

            // A second refresh at the same version must report R.string.nn both in the footer and
            // in the latest alert dialog.
            pullToRefresh(tab);
            assertEquals(text(R.string.nn), footer(tab));
            assertEquals(text(R.string.nn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // The second image is removed from the server and version 3 is published with only the
        // first image, recoloured; the third image's file from version 2 stays on the server.
        new File(folder.getRoot(), "INSAT/" + dir + "/" + names[1]).delete();
        publish(dir, versionFile, 3, names[0]);
        pullToRefresh(tab);
        // The failed refresh must show R.string.err in the footer and leave its latest dialog no
        // longer showing.
        assertEquals(page.getSimpleName(), text(R.string.err), footer(tab));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The full set is republished at the same version 3, after which the local folder must
        // again hold every image plus one file.
        publish(dir, versionFile, 3, names);
        pullToRefresh(tab);
        assertEquals(names.length + 1, appDir(localDir).list().length);
    }

    @Test
    public void visibleTabShowsTheIntroOnceThenItsCachedOrDownloadedImages() throws Exception {
        MainActivity main = launch();
        // The first launch shows an intro dialog whose web view loads the bundled intro page.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals("file:///android_asset/intro.html",
                shadowOf((WebView) shadowOf(intro).getView()).getLastLoadedUrl());
        // Before any download the Visible tab shows R.string.swd and an image with EARTH at its
        // centre.
        SatelliteImageFragment4 visible = openTab(main, 0, SatelliteImageFragment4.class);
        assertEquals(text(R.string.swd), footer(visible));
        assertEquals(EARTH, colourOf(visible.getView().findViewById(R.id.img)));

        refreshDownloadsNewerImages(main, 0, SatelliteImageFragment4.class, "LIVEIMD_VSBL",
                "versionsatCurrVsbl.txt", "imdCurrVsbl", numbered("3Dasiasec_vis_", 1, 3));
        int shown = colourOf(visible.getView().findViewById(R.id.img));

        // Dialogs are reset so the second launch can be checked for showing none: the intro
        // appears once, and the new Visible tab must show the image last downloaded, not EARTH.
        ShadowDialog.reset();
        visible = openTab(launch(), 0, SatelliteImageFragment4.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(shown, colourOf(visible.getView().findViewById(R.id.img)));
    }

    @Test
    public void animatedTabDownloadsTheChosenNumberOfFramesAndPlaysThemUntilStopped() throws Exception {
        MainActivity main = launch();
        SatelliteImageFragment animated = openTab(main, 1, SatelliteImageFragment.class);
        // Eighteen names: frames 20 to 28 of SA_3h, then the same frames of SA_3h_date_, so
        // colours[0..8] are the image frames and colours[9..17] the date frames.
        String[] names = new String[18];
        System.arraycopy(numbered("SA_3h", 20, 28), 0, names, 0, 9);
        System.arraycopy(numbered("SA_3h_date_", 20, 28), 0, names, 9, 9);
        int[] colours = null;
        // For each chosen count the local folder must hold exactly count frames of each kind, the
        // newest ones, saved as .png: with 3 these are 26, 27 and 28, since the loop starts at 29
        // - 3 = 26.
        for (int count : new int[] {3, 6, 9}) {
            // commit() writes the preference synchronously, so the refresh that follows reads the
            // new count.
            PreferenceManager.getDefaultSharedPreferences(main).edit()
                    .putString("prefDownloadImages", String.valueOf(count)).commit();
            // The version published is the count itself, so each round is a higher version than
            // the last.
            colours = publish("LIVEIMD", "version.txt", count, names);
            pullToRefresh(animated);
            assertEquals(text(R.string.suc), footer(animated));
            File imd = appDir("imd");
            assertEquals(2 * count, imd.list().length);
            for (int frame = 29 - count; frame <= 28; frame++) {
                assertTrue(new File(imd, "SA_3h_" + frame + ".png").exists());
                assertTrue(new File(imd, "SA_3h_date_" + frame + ".png").exists());
            }
            // After each download the views show the newest frame, 28, which is colours[8] in the
            // image view and colours[17] in the date view.
            assertEquals(colours[8], colourOf(animated.getView().findViewById(R.id.img)));
            assertEquals(colours[17], colourOf(animated.getView().findViewById(R.id.img2)));
        }

        // After the last round all nine frames are on disk. Play must cycle frames 20 to 28 in
        // both views together, each frame shown 900 ms and the last 1800 ms before the cycle
        // starts again; two full rounds are checked.
        animated.playButton.performClick();
        assertEquals(text(R.string.pam), footer(animated));
        assertEquals(View.VISIBLE, animated.stopButton.getVisibility());
        for (int round = 0; round < 2; round++) {
            idle(0);
            for (int frame = 0; frame < 9; frame++) {
                assertEquals(colours[frame], colourOf(animated.getView().findViewById(R.id.img)));
                assertEquals(colours[9 + frame], colourOf(animated.getView().findViewById(R.id.img2)));
                idle(frame < 8 ? 900 : 1800);
            }
        }
        // a refresh while the animation plays, each download taking a while
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("prefDownloadImages", "3").commit();
        publish("LIVEIMD", "version.txt", 10, names);
        // With 3000 ms per task the background tasks go to the paused executor and run one after
        // another, the main looper idling 3000 ms between them, so the animation keeps stepping
        // during the downloads.
        pullToRefresh(animated, 3000);
        assertEquals(text(R.string.suc), footer(animated));
        for (int frame = 26; frame <= 28; frame++) {
            assertTrue(new File(appDir("imd"), "SA_3h_date_" + frame + ".png").exists());
        }
        // After stop, five seconds of idle must leave the shown frame unchanged.
        int shown = colourOf(animated.getView().findViewById(R.id.img));
        animated.stopButton.performClick();
        assertEquals(View.VISIBLE, animated.playButton.getVisibility());
        idle(5000);
        assertEquals(shown, colourOf(animated.getView().findViewById(R.id.img)));
    }

    @Test
    public void rainfallTabsDownloadTheirTwoMaps() throws Exception {
        MainActivity main = launch();
        // Both rainfall tabs use the LIVEIMD_RAIN server folder but each has its own version file
        // and local folder.
        refreshDownloadsNewerImages(main, 4, RainfallFragment.class, "LIVEIMD_RAIN", "versionRFMD.txt",
                "imdRainMapStateD", numbered("S_RAINFALL_MAP_", 1, 2));
        refreshDownloadsNewerImages(main, 5, RainfallMapFragment.class, "LIVEIMD_RAIN", "versionRFM.txt",
                "imdRainMapState", numbered("SUBDIVISION_RAINFALL_MAP_", 1, 2));
    }

    @Test
    public void satelliteTabsDownloadTheirThreeImages() throws Exception {
        MainActivity main = launch();
        refreshDownloadsNewerImages(main, 6, SatelliteImageFragment3.class, "LIVEIMD_TEMP",
                "versionsatCurrTemp.txt", "imdCurrTemp", numbered("3Dasiasec_ir1_temp_", 1, 3));
        refreshDownloadsNewerImages(main, 7, SatelliteImageFragment2.class, "LIVEIMD_COL",
                "versionsatCurrCol.txt", "imdColTemp", numbered("3Dasiasec_dmp_", 1, 3));
        refreshDownloadsNewerImages(main, 8, FogFragment.class, "LIVEIMD_FOG", "versionFog.txt", "imdfog",
                numbered("fog_", 1, 3));
        refreshDownloadsNewerImages(main, 9, SnowFragment.class, "LIVEIMD_SNOW", "versionSnow.txt", "imdsnow",
                numbered("snow_", 1, 3));
        // Smoke's version file is named version.txt like the Animated tab's, but it lies in its
        // own server folder.
        refreshDownloadsNewerImages(main, 10, SmokeFragment.class, "LIVEIMD_SMOKE", "version.txt", "smoke",
                numbered("3D_smoke_", 1, 3));
        refreshDownloadsNewerImages(main, 11, SatelliteImageFragment5.class, "LIVEIMD_WV", "versionsatwv.txt",
                "imdwv", numbered("3Dasiasec_wv_", 1, 3));
    }

    @Test
    public void refreshWithoutNetworkSaysSoAndFetchesNothing() throws Exception {
        MainActivity main = launch();
        publish("LIVEIMD_FOG", "versionFog.txt", 1, numbered("fog_", 1, 3));
        // goOffline clears the active network. The fog images published before it would download
        // if any request got through, so the imdfog folder must still be empty at the end.
        goOffline();
        // Positions 2 and 3 hold null in PAGES and are skipped; every other tab's refresh must
        // toast that there is no connection.
        for (int position = 0; position < PAGES.length; position++) {
            if (PAGES[position] != null) {
                ShadowToast.reset();
                pullToRefresh(openTab(main, position, PAGES[position].asSubclass(Fragment.class)));
                assertEquals("Not connected to Internet", ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(0, appDir("imdfog").list().length);
    }

    @Test
    public void firstRefreshWithNothingOnTheServerSaysTheDownloadFailed() throws Exception {
        MainActivity main = launch();
        // The server folder is empty here, so every image tab's first refresh must end with
        // R.string.err in its footer.
        for (int position = 0; position < PAGES.length; position++) {
            if (PAGES[position] != null) {
                Fragment tab = openTab(main, position, PAGES[position].asSubclass(Fragment.class));
                pullToRefresh(tab);
                assertEquals(PAGES[position].getSimpleName(), text(R.string.err), footer(tab));
            }
        }
    }

    @Test
    public void tappedImageZoomsWithAPinchBetweenOneAndTwoTimesAndPullToRefreshWaitsForRestOrALiftedFinger()
            throws Exception {
        MainActivity main = launch();
        // after a download the Animated tab's fields hold its views the other way round
        publish("LIVEIMD", "version.txt", 1, numbered("SA_3h", 26, 28));
        // Both publishes go to the same folder and version file, so the server holds the three
        // image frames and the three date frames at version 1.
        publish("LIVEIMD", "version.txt", 1, numbered("SA_3h_date_", 26, 28));
        pullToRefresh(openTab(main, 1, SatelliteImageFragment.class));
        for (int position = 0; position < PAGES.length; position++) {
            if (PAGES[position] == null) {
                continue;
            }
            Fragment tab = openTab(main, position, PAGES[position].asSubclass(Fragment.class));
            ImageView image = tab.getView().findViewById(R.id.img);
            SwipeRefreshLayout refresh = tab.getView().findViewById(R.id.activity_main_swipe_refresh_layout);
            // While a finger is down on any other view of the tab the refresh layout must be
            // disabled, and lifting the finger must enable it again; views the layout lacks are
            // skipped.
            for (int id : new int[] {R.id.img2, R.id.img3, R.id.footer}) {
                View other = tab.getView().findViewById(id);
                if (other != null) {
                    long down = SystemClock.uptimeMillis();
                    touch(other, down, MotionEvent.ACTION_DOWN, 1);
                    assertFalse(refresh.isEnabled());
                    touch(other, down, MotionEvent.ACTION_UP, 1);
                    assertTrue(PAGES[position].getSimpleName(), refresh.isEnabled());
                }
            }
            // The tap comes before any pinch; fit is the scale the image has right after it, the
            // base for the zoom checks.
            image.performClick();
            float fit = scaleOf(image);

            // Spreading from 200 to 600 px asks for 3x, but the scale must stop at 2x fit and
            // refresh stays disabled; pinching back from 600 to 200 asks for a third and must stop
            // at fit, the lower bound, with refresh enabled again.
            pinch(image, 200, 600);
            assertEquals(PAGES[position].getSimpleName(), 2 * fit, scaleOf(image), 0.001f);
            assertFalse(refresh.isEnabled());
            pinch(image, 600, 200);
            assertEquals(fit, scaleOf(image), 0.001f);
            assertTrue(refresh.isEnabled());
        }
    }

    /**
     * Reads only MSCALE_X, the matrix's horizontal scale factor.
     */
    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the view, moved from one distance apart to another; then the zoom settles. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // Every event uses the same down time, as the parts of one gesture do.
        long down = SystemClock.uptimeMillis();
        // Both fingers sit symmetrically about the view's horizontal centre, at y 50 as touch sets
        // it, so the pinch focus stays at the centre and only the span changes.
        float centre = view.getWidth() / 2f;
        touch(view, down, MotionEvent.ACTION_DOWN, centre - fromSpan / 2);
        // The second finger's index 1 is shifted into the action's pointer-index bits, marking
        // pointer id 1 as the one added, and later removed at POINTER_UP.
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre - fromSpan / 2, centre + fromSpan / 2);
        for (int step = 1; step <= 10; step++) {
            // Ten equal float steps: from 200 to 600 the spans run 240, 280, up to 600.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            touch(view, down, MotionEvent.ACTION_MOVE, centre - span / 2, centre + span / 2);
        }
        touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre - toSpan / 2, centre + toSpan / 2);
        touch(view, down, MotionEvent.ACTION_UP, centre - toSpan / 2);
        // One second of idle lets any settling of the zoom finish before the scale is read.
        idle(1000);
    }

    private static void touch(View view, long down, int action, float... xs) {
        // One pointer for each x given, with ids 0, 1 and so on matching the array index; each is
        // a finger at y 50 with pressure and size 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Idling 10 ms before each event gives each event a later event time than the one before
        // and runs any work posted in between.
        idle(10);
        // Meta and button state 0, precision 1 on both axes, and device id, edge flags, source and
        // flags all 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // recycle hands the event back to MotionEvent's pool once dispatched, so it must not be
        // used after this.
        event.recycle();
    }
}
