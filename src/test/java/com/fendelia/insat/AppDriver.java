package com.fendelia.insat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Runs the app as a user does: from the launcher activity, against the stand-in server in stubs/
 * (reached through the http.proxyHost/http.proxyPort setting of the build). Each AsyncTask's
 * background work runs on a worker of its own as soon as the task starts and the UI thread waits
 * for it, as when a device's worker wins the race with the UI thread's next statement; so no run
 * depends on thread timing.
 */
class AppDriver {
    private static final Executor startAtOnce = task -> {
        Thread worker = new Thread(task);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    };
    private static final PausedExecutorService background = new PausedExecutorService();

    /** Starts the stand-in on the proxy port, serving the given folder. */
    static HttpServer serve(File folder) throws IOException {
        return StandInServer.start(Integer.getInteger("http.proxyPort"), folder, new File("stubs/weather.tsv"));
    }

    /** Starts SplashScreen, waits out the splash and starts the activity it hands on to. */
    static MainActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Taps the tab's title and returns the page it shows. */
    static <T extends Fragment> T openTab(MainActivity main, int position, Class<T> page) {
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        strip.getChildAt(position).performClick();
        idle(0);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Pulls the page down as far as refreshing, then runs what that starts to its end. */
    static void pullToRefresh(Fragment page) throws Exception {
        pullToRefresh(page, 0);
    }

    /** The same with background tasks that each take the given time, run one after another. */
    static void pullToRefresh(Fragment page, long millisEach) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(millisEach == 0 ? startAtOnce : background);
        SwipeRefreshLayout layout = page.getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(500);
        do {
            idle(millisEach);
        } while (background.runAll() > 0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The colour at the centre of the image a view shows. */
    static int colourOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /** Runs the action and returns the status it ended the process with, or -1 when it did not. */
    static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return -1;
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof Exit) {
                    return ((Exit) cause).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
