/*
 * Plays fade and slide animations on a WebView and two text views, loads a bundled HTML page into
 * that transparent WebView with JavaScript on, and opens MainActivity after SPLASH_DELAY. The
 * splash then finishes so it leaves the back stack.
 */
package com.fendelia.insat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;

public class SplashScreen extends Activity {
    /**
     * Milliseconds between onCreate and the switch to MainActivity.
     */
    private static int SPLASH_DELAY = 3000;

    /**
     * Each view has any running animation cleared before its freshly reset one starts: the alpha
     * animation on the WebView and mm2, and the translate animation on mm.
     */
    private void startAnimations() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.alpha);
        a.reset();
        WebView v = (WebView) findViewById(R.id.myWebView);
        v.clearAnimation();
        v.startAnimation(a);

        a = AnimationUtils.loadAnimation(this, R.anim.translate);
        a.reset();
        TextView tv = (TextView) findViewById(R.id.mm);
        tv.setVisibility(View.VISIBLE);
        tv.clearAnimation();
        tv.startAnimation(a);

        a = AnimationUtils.loadAnimation(this, R.anim.alpha);
        a.reset();
        TextView tv1 = (TextView) findViewById(R.id.mm2);
        tv1.setVisibility(View.VISIBLE);
        tv1.clearAnimation();
        tv1.startAnimation(a);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);

        // The animations start before the page is loaded into the same WebView.
        startAnimations();
        WebView v = (WebView) findViewById(R.id.myWebView);

        // The layout behind shows through the page.
        v.setBackgroundColor(Color.TRANSPARENT);
        v.getSettings().setJavaScriptEnabled(true);
        v.loadUrl("file:///android_asset/index.html");
        // Posted to the main thread, so the launch runs there once the delay has passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back on the splash has already finished it, so the app stays closed.
                if (SplashScreen.this.isFinishing()) {
                    return;
                }
                Intent intent = new Intent(SplashScreen.this,
                        MainActivity.class);
                SplashScreen.this.startActivity(intent);
                // Finishing removes the splash, so back from MainActivity does not return to it.
                SplashScreen.this.finish();
            }
        }, SPLASH_DELAY);
    }
}
