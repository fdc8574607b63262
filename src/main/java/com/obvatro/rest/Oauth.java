/*
 * Builds Signpost OAuth objects for the app's requests. getConsumer pairs the consumer key and
 * secret from string resources with the access token and secret saved in private shared
 * preferences. getProvider builds a provider from three endpoint URLs held in string resources.
 * Each call returns a new object, and the class keeps no state of its own.
 */
package com.obvatro.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvifen.android.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class Oauth {
		public static final String PREFS_NAME = "com.obvatro.settings";
		public static final String REQUEST_TOKEN = "request_token";
		public static final String REQUEST_TOKEN_SECRET = "request_token_secret";
	    public static final String OAUTH_TOKEN = "oauth_token";
	    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	    public static final String OAUTH_VERIFIER = "oauth_verifier";
	    public static final String OAUTH_CALLBACK_URL = "http://localhost";
	  
	    
	    
	    public static OAuthConsumer getConsumer(Context context){
	    	final SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// An absent token or secret defaults to an empty string, so a consumer is still
			// returned before any token has been saved.
			final String token = mPrefs.getString(OAUTH_TOKEN, "");
			final String secret = mPrefs.getString(OAUTH_TOKEN_SECRET, "");
			
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
					context.getString(R.string.oauth_consumer_key),
					context.getString(R.string.oauth_consumer_secret)
					);
						
			consumer.setTokenWithSecret(token, secret);
			
	    	return consumer;
	    }
	    
	    public static OAuthProvider getProvider(Context context){
	    	return new CommonsHttpOAuthProvider(
	    			context.getString(R.string.oauth_request_url),
	    			context.getString(R.string.oauth_access_url),
	    			context.getString(R.string.oauth_authorize_url)
	    			);
	    }
}
