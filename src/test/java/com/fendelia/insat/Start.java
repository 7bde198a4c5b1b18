package com.fendelia.insat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: launches the app as Android does, beside the stand-in server
 * with the sample store in stubs/, prints the tab titles and draws the main screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = AppDriver.serve(new File("stubs/store"));
        MainActivity main = AppDriver.launch();
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            System.out.println("tab " + i + ": " + ((TextView) strip.getChildAt(i)).getText());
        }
        AppDriver.pullToRefresh(AppDriver.openTab(main, 0, SatelliteImageFragment4.class));
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen drawn to target/main-screen.png");
        server.stop(0);
    }
}
