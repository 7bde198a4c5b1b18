/*
 * Shows a bundled rainfall map page in a WebView with JavaScript on and pinch zoom without
 * on-screen buttons. A load error switches it to the bundled no-map page.
 */
package com.fendelia.insat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RainFragment extends Fragment{
	
	View rootView = null;
	String rainUrl ="file:///android_asset/WebRain/index.html";
	String errorUrl ="file:///android_asset/nomap.html";
	WebView webView;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
        // Inflates the same smartbin layout as MaxTempFragment; only the page URL differs.
        rootView = inflater.inflate(R.layout.smartbin,container,false);
		
		webView = (WebView) rootView.findViewById(R.id.smartbin);
		
		webView.getSettings().setJavaScriptEnabled(true); 
		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		 
		webView.loadUrl(rainUrl);
		 
		WebViewClient webViewClient = new WebViewClient(){
		 
		
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		        // Show the local fallback page instead
		        view.clearView();
		        // Clears the failed content and shows the local no-map page in its place.
		        view.loadUrl(errorUrl);
		    }
		    
		};
		 
		webView.setWebViewClient(webViewClient);

        return rootView;
	}
	
}
