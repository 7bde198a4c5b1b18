/*
 * Shows a bundled maximum temperature map page in a WebView with JavaScript enabled. Pinch zoom is
 * on while the on-screen zoom buttons are hidden. If loading fails, a bundled no-map page is shown
 * instead.
 */
package com.fendelia.insat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MaxTempFragment extends Fragment{
	
	View rootView = null;
	String maxTempUrl ="file:///android_asset/WebMaxTemp/index.html";
	String errorUrl ="file:///android_asset/nomap.html";
	WebView webView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the same smartbin layout and view id as RainFragment.
		rootView = inflater.inflate(R.layout.smartbin,container,false);		
		
		webView = (WebView) rootView.findViewById(R.id.smartbin);
		
		webView.getSettings().setJavaScriptEnabled(true); 
		
		//set zoom
		
		webView.getSettings().setBuiltInZoomControls(true);
		// Keeps pinch zoom from the line above but hides the zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		 
		 webView.loadUrl(maxTempUrl);
		 
		 WebViewClient webViewClient = new WebViewClient(){
          		 
				@Override
			    public void onReceivedError(WebView view, int errorCode,
			            String description, String failingUrl) {
				        // Show the local fallback page instead
				        view.clearView();
				        // Clears the failed content and falls back to the local no-map page.
				        view.loadUrl(errorUrl);
			    }
          };
		 
		 webView.setWebViewClient(webViewClient);

		return rootView;
	}
	
}
