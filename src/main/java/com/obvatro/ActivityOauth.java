package com.obvatro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.Oauth;
import com.obvatro.rest.SyncService;
import com.dalvifen.android.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

public class ActivityOauth extends Activity{

	WebView webview;
	boolean firstTime;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);
        
        // Lets the token exchange run only for the first callback URL seen.
        firstTime = true;

        webview = (WebView) findViewById(R.id.webview_oauth);
        // JavaScript is turned on so the provider's authorization page can run its scripts.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVisibility(View.VISIBLE);
        
        String authorizationUrl = null;
        
        try
        {
            OAuthConsumer consumer = Oauth.getConsumer(this);
            OAuthProvider provider = Oauth.getProvider(this);
            
            // The consumer keeps the request token after this call. The callback given here is
            // what onPageStarted later matches by "localhost".
            authorizationUrl = provider.retrieveRequestToken(consumer, "http://localhost");
            
            // Mode 0 is private to this app; the saved pair is read back when the callback
            // arrives.
            SharedPreferences settings = getSharedPreferences("com.obvatro.settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("request_token", consumer.getToken());
            editor.putString("request_token_secret", consumer.getTokenSecret());
            editor.commit();        	
        	
        } catch (Exception e) {
        	// On failure the activity is marked finishing and the error text is shown as a toast.
        	finish();
        	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

		webview.setWebViewClient(new OauthWebViewClient());
		
        webview.loadUrl(authorizationUrl);
        
    }
    
    /**
     * Tracks whether the latest event was a page start or a redirect, and owns the loading dialog.
     */
    private class OauthWebViewClient extends WebViewClient {
    	
    	ProgressDialog dialog;
        private int webViewPreviousState;
        
        private final int PAGE_STARTED = 0x1;
        private final int PAGE_REDIRECTED = 0x2;

        /**
         * Loads every navigation inside this WebView instead of handing it to another app, and
         * marks the state as redirected.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webViewPreviousState = PAGE_REDIRECTED;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;
    		// A new dialog is shown only when none is already on screen; cancelling it only
    		// dismisses it.
    		if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(ActivityOauth.this, "", "Loading, please wait...", true, true, 
                 new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                     }
                 });
    		}
    		
    		// Matched anywhere in the URL string, so the callback URL with its query parameters is
    		// caught as its page starts loading.
    		if (url.contains("localhost")){
    			
    			if (firstTime == true){
        			Uri uri = Uri.parse(url);
        			String oauth_verifier = uri.getQueryParameter("oauth_verifier");
        			
        			SharedPreferences settings = getSharedPreferences("com.obvatro.settings", 0);
        			
        			// A fresh consumer has no token, so the saved request token and secret are set
        			// on it before the exchange.
        			OAuthConsumer consumer = Oauth.getConsumer(view.getContext());
        			
        			String request_token = settings.getString("request_token", null);
        			String request_token_secret = settings.getString("request_token_secret", null);
        			
        			consumer.setTokenWithSecret(request_token, request_token_secret);
        			
        			OAuthProvider provider = Oauth.getProvider(view.getContext());
        			// In 1.0a mode the verifier taken from the callback is sent with the access
        			// token request.
        			provider.setOAuth10a(true);

        			try {
        				provider.retrieveAccessToken(consumer, oauth_verifier);
        				
        				SharedPreferences.Editor editor = settings.edit();
        				editor.putString("oauth_token", consumer.getToken());
        				editor.putString("oauth_token_secret", consumer.getTokenSecret());
        				editor.commit();

        			} catch (Exception e) {
                    	// Without an access token nothing is synced: the activity closes, as when the
                    	// request token fails.
                    	finish();
                    	Toast.makeText(view.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                    	// Returning here skips setting firstTime to false, so a later localhost
                    	// page would attempt the exchange again.
                    	return;
                    }
                    
                    // Hides the WebView so the callback page is not left on screen.
                    view.setVisibility(View.INVISIBLE);

                    Intent ApiIntent = new Intent(view.getContext(), SyncService.class);
                    ApiIntent.putExtra("METHOD", SyncService.GET);
                    ApiIntent.putExtra("URL", "account/user/");
                    // FEATURE tags each request with the provider constant for the data it
                    // fetches.
                    ApiIntent.putExtra("FEATURE", ClassifiedsProvider.CURRENTUSER);
                    startService(ApiIntent);
                    
                    Intent CategoryIntent = new Intent(view.getContext(), SyncService.class);
                    CategoryIntent.putExtra("METHOD", SyncService.GET);
                    CategoryIntent.putExtra("URL", "categories/");
                    CategoryIntent.putExtra("FEATURE", ClassifiedsProvider.CATEGORIES);
                    startService(CategoryIntent);
                    
                    Intent dashboardIntent = new Intent(view.getContext(), ActivityDashBoard.class);
        	        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	        startActivity(dashboardIntent);
        		
    			}
    			firstTime = false;
    		}
        }

        /**
         * The dialog is dismissed only when the last event was a page start; after a redirect it
         * stays up until the next page start and finish.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	if (webViewPreviousState == PAGE_STARTED) {
        		if (dialog != null && dialog.isShowing()) {
        			dialog.dismiss();
        			dialog = null;
        		}
            }
        }
    }

}
