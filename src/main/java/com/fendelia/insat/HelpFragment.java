/*
 * Shows a remote help page in a WebView and replaces it with a bundled error page when loading
 * fails. Pull-to-refresh checks the connection through NetworkUtils and, after a 500 ms delay,
 * reloads the page with loadHelpPage or shows the status text in a toast. onCreateView does the
 * first load with the same steps as loadHelpPage.
 */
package com.fendelia.insat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class HelpFragment extends Fragment{
	
	
	View rootView = null;
	/**
	 * Remote help page, loaded on create and on each refresh.
	 */
	String helpUrl ="http://203.0.113.10/INSAT/help.html";
	String errorUrl ="file:///android_asset/error.html";	

	WebView helpView;

	private SwipeRefreshLayout swipeRefresh;
	String userStatus;
			
	
	/**
	 * Looks up the view again, enables JavaScript, reloads the help URL and installs a fresh
	 * client that replaces the previous one. It must run after onCreateView because it uses
	 * rootView.
	 */
	private void loadHelpPage() {			
			
				helpView = (WebView) rootView.findViewById(R.id.helpview);
				
				helpView.getSettings().setJavaScriptEnabled(true);		

				helpView.loadUrl(helpUrl);			
					WebViewClient webViewClient = new WebViewClient() {
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							// Show the local fallback page instead
							view.clearView();
							// Blanks whatever partial content was shown, then loads the local
							// error page, so a failed load never leaves an empty screen.
							view.loadUrl(errorUrl);
						}
					};
					
					helpView.setWebViewClient(webViewClient);
				}

	private String getConnectionStatus() {
		return NetworkUtils.getNetworkStatus(getActivity());
       }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		rootView = inflater.inflate(R.layout.help,container,false);						
		
		helpView = (WebView) rootView.findViewById(R.id.helpview);
		
		helpView.getSettings().setJavaScriptEnabled(true);		

		helpView.loadUrl(helpUrl);			
			WebViewClient webViewClient = new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Show the local fallback page instead
					view.clearView();
					view.loadUrl(errorUrl);
				}
			};
			
			helpView.setWebViewClient(webViewClient);
		
        
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
		
		 swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		        	        
		        @Override
		        public void onRefresh() {
		        	
		        	// Read on the swipe and checked 500 ms later; only the exact string "enabled"
		        	// triggers a reload.
		        	userStatus = getConnectionStatus();
		        	new Handler().postDelayed(new Runnable() {
		                @Override
		                public void run() {		                	
		                	
		                	if (userStatus.equals("enabled")) {
		                		loadHelpPage();		                		
		                		swipeRefresh.setRefreshing(false);
		                	} else {
		                		Toast.makeText(getActivity(), ""+userStatus, Toast.LENGTH_SHORT).show();
		                		swipeRefresh.setRefreshing(false);

		                	}
		                	
		                }
		            }, 500);		        									
		        }
		    });
				 	 
       return rootView;
	}				
			
}
