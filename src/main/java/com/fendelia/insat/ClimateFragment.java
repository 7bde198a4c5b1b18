/*
 * Shows a pin-code search screen whose web view first loads a bundled climate page and then a
 * loader page while a search runs. A click hides the keyboard. For non-blank input it reads the
 * network status, then after half a second checks the entered text against a bundled list of pin
 * codes. A listed code is passed to WeatherFetcher, and its HTML, or the error page on "fail",
 * replaces the loader. An unlisted or unreadable code gives a toast and the empty page, as blank
 * input does at once.
 */
package com.fendelia.insat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>
 * Fragment that validates an entered pin code and shows the weather
 * information for it in a webview.
 *</p>
 *
 */
public class ClimateFragment extends Fragment {

	/** Initiating the required parameters for the fragment */
    WebView webView;
    Button searchButton;
    EditText pincodeInput;
    View rootView = null;
    /**
     * Set on each click with non-blank input, before the delayed runnable reads it, and only ever
     * compared with "enabled".
     */
    String status;
    /**
     * Asset URLs for the starting page and for the page shown on load errors or a "fail" fetch
     * result.
     */
    String climateUrl = "file:///android_asset/climate.html";
    String errorUrl = "file:///android_asset/error.html";
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadWeather looks up the web view again through rootView, so this field must be set
        // before any search runs.
        rootView = inflater.inflate(R.layout.cliamte, container, false);

        searchButton = (Button) rootView.findViewById(R.id.cbuton);
        pincodeInput = (EditText) rootView.findViewById(R.id.ctext);
        webView = (WebView) rootView.findViewById(R.id.cview);
        // JavaScript is enabled before any page is loaded, so the bundled, loader and fetched
        // pages all run with it.
        webView.getSettings().setJavaScriptEnabled(true);
        
        /**
         * <p>
         * Touch listener on the webview that disables the scrolling feature of it
         * </p>
         */
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming move events keeps the web view from scrolling, while returning false
                // for downs, ups and other events leaves taps to default handling.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                return false;
            }
        });
        
        /**
         * <p>
         * On Error received in webview it will be redirected to the error.html
         * page.
         * </p>
         */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failing content is cleared before errorUrl is loaded in its place.
                view.clearView();
                view.loadUrl(errorUrl);
            }
        });
        
        // Scroll bars and scroll-container behaviour are turned off as well, matching the touch
        // listener.
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.loadUrl(climateUrl);

        /**
         * <p>
         * On click of search button in this fragment the entered pin code is
         * checked against the pin code list and the weather is loaded.
         * </p>
         */
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the loader page replaces whatever the web view
                // shows.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                webView.loadUrl("file:///android_asset/loader.html");
                // Input that is blank or only whitespace skips the network and list checks and
                // goes straight to the empty page.
                if (!"".equals(pincodeInput.getText().toString().trim())) {
              	  status = checkStatus();
                    // The Handler is created on the UI thread, so the check runs there 500 ms
                    // after the click while the loader page is showing.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						// Only the status "enabled" goes on to validation.
    						if (status.equals("enabled")){
    							// The text is read again at run time and left untrimmed, so it
    							// must equal a list line exactly; for example " 600001" passes the
    							// blank check but does not equal "600001".
    							String pinCode = pincodeInput.getText().toString();
    							String validator="";
    					        BufferedReader reader;
    							try {
    								reader = new BufferedReader(new InputStreamReader(
    										getActivity().getAssets().open("pincodelist.txt")));
    								String line = "";
    							    // Every line is read even after a match, and validator stays
    							    // empty unless some line matches.
    							    while ((line = reader.readLine()) != null) {
    							    	if (line.equals(pinCode)){
    							    		validator = "true";
    							    	}
    							    }
    							} catch (IOException e) {
    								e.printStackTrace();
    								// A read failure counts as an invalid code and gives the same
    								// toast and empty page.
    								validator = "false";
    							}

    					        if ("true".equals(validator)) {
    					            loadWeather();
    					        } else {
    					            Toast.makeText(getActivity(), R.string.inv, Toast.LENGTH_SHORT).show();
    					            webView.loadUrl("file:///android_asset/empty.html");
    					        }
    						}
    					}
    					}, 500);
                }else{
                	webView.loadUrl("file:///android_asset/empty.html");
                	Toast.makeText(getActivity(), R.string.enterpi, Toast.LENGTH_SHORT).show();
                	
                }
            }
        });

        return rootView;
    }

    /**
     * <p>
     * This Method used to load the fetched weather information.
     * </p>
     */
    private void loadWeather() {
        // The fetch below runs on the calling thread, here the UI thread via the delayed runnable,
        // and returns either page HTML or "fail".
        webView = (WebView) rootView.findViewById(R.id.cview);
        String pinCode = pincodeInput.getText().toString();
        WeatherFetcher weatherFetcher = new WeatherFetcher();
        String climateHtml = weatherFetcher.fetchWeatherHtml(pinCode);

        // Check the String value fetched by fetchWeatherHtml() method.
        if ("fail".equals(climateHtml)) {
            webView.loadUrl(errorUrl);
        } else {
            // A null base URL is given; the stylesheet links in the fetched table page use
            // absolute asset URLs.
            webView.loadDataWithBaseURL(null, climateHtml, "text/html", "utf-8",
                    null);
        }
    }
    
    
    private String checkStatus() {
    	// The click handler compares the returned string with "enabled".
    	return NetworkUtils.getNetworkStatus(getActivity());
	}

}
