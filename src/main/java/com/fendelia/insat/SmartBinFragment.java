package com.fendelia.insat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows a bundled HTML page in a WebView with JavaScript on when the network status is "enabled",
 * and otherwise shows the status text in a toast. Any load error replaces the page with a bundled
 * fallback page.
 */
public class SmartBinFragment extends Fragment {

    String status;
    WebView webView;
    View rootView = null;
    String weatherUrl = "file:///android_asset/weather/example/index.html";
    String noMapUrl = "file:///android_asset/nomap.html";
    private String readStatus() {
        return NetworkUtils.getNetworkStatus(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        rootView = inflater.inflate(
                R.layout.smartbin, container, false);

        webView = (WebView) rootView.findViewById(R.id.smartbin);
        webView.getSettings().setJavaScriptEnabled(true);
        status = readStatus();
        if (status.equals("enabled")) {
            webView.loadUrl(weatherUrl);

        } else {
            Toast.makeText(getActivity(), ""
                    + status, Toast.LENGTH_SHORT).show();
        }
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Clears what was shown before loading the fallback page in the same view.
                        view.clearView();
                        view.loadUrl(noMapUrl);
                    }
                }

        );
        return rootView;

    }
}
