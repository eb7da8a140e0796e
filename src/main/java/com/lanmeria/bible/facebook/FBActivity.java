/*
 * Runs one of two Facebook flows chosen from the launching intent: a login that fetches the user's
 * profile and returns it as an activity result, or a share of a text message, optionally with a
 * shortened verse link. Both flows register their callbacks on the one callbackManager, which
 * onActivityResult feeds so SDK results reach them. Login goes from onCreateLogin through the
 * LoginManager callback to getEmail, then setResult and finish. Sharing goes from onCreateShare,
 * which parses the message, either straight to showShareDialog or through the ShortenUrl
 * background task, whose URL is then passed to showShareDialog.
 */
package com.lanmeria.bible.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBActivity extends Activity implements HasAnalytics {

	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs;
	 * FireBaseEvents reads it through HasAnalytics.
	 */
	private static FirebaseAnalytics analytics;
	@Override
	public FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	CallbackManager callbackManager;  // shared by login and share calls

	// Share
	ShareDialog shareDialog;
	String message;
	String imageId;
	String verseRef;
	String verseVolumes;

	// Login
	AccessToken accessToken = null;
	
	/**
	 * Requests name, email and token_for_business for the user of accessToken, which the login
	 * callback sets just before calling this. The response callback either returns the profile to
	 * the caller or shows a dialog that finishes the activity.
	 */
	private void getEmail()
	{

		Bundle params = new Bundle();
		String t = "first_name,last_name,email,token_for_business";
		params.putString("fields", t);
		GraphRequest request = new GraphRequest();
		request.setAccessToken(accessToken);
		request.setGraphPath("me");
		request.setParameters(params);
		request.setHttpMethod(HttpMethod.GET);
		request.setCallback(response -> {
      // A Graph error is only logged; this path neither sets a result nor finishes.
      if(response.getError()!=null) {
        Log.e("BibleReader", "Error from facebook - " + response.getError());
      } else {
        String email = null;
        String externalId = null;
        String firstName = null;
        String lastName = null;
        JSONObject obj=response.getJSONObject();

        // getString throws when email or token_for_business is absent, while the names are checked
        // with has and may stay null.
        try {
          email = obj.getString("email");
          String facebookId = obj.getString("token_for_business");
          externalId = "fb-" + facebookId;
          if(obj.has("first_name")) {
            firstName = obj.getString("first_name");
          }
          if(obj.has("last_name")) {
            lastName = obj.getString("last_name");
          }
        } catch (JSONException e) {
          Log.e("BibleReader", "JSON error - " + e.getMessage());
          // incomplete profile data counts as a failed login
          email = null;
        }
        // A null or empty email, including after a JSON error, shows a dialog whose OK button
        // dismisses it and finishes the activity.
        if(!(email != null && email.length()>0)){
          AppSingleton.showMsgDialog(this,
              "Login error",
              "Email is required for login :(",
              new String[] { getString(R.string.ok) },
              new LanmeriaDialogOnClickListener[] {
                  dialog -> {dialog.dismiss(); finish();}
            });
        } else {
          Intent intent = new Intent();
          intent.putExtra("email", email);
          intent.putExtra("first", firstName);
          intent.putExtra("last", lastName);
          intent.putExtra("externalId", externalId);
          // The caller gets result code 150 with email, first, last and externalId extras; first
          // and last may be null.
          setResult(150, intent);
          finish();
        }
      }
    });
		// Request: executed off of the Main thread
		new GraphRequestAsyncTask(request).execute();
	}
	
	/**
	 * Registers the login callback on callbackManager and starts a login asking only for email;
	 * cancel and error finish the activity without calling setResult.
	 */
	private void onCreateLogin() {
		setContentView(R.layout.facebook_login);
		List<String> permissionNeeds = new ArrayList<String>();
		permissionNeeds.add("email");

		LoginManager.getInstance().registerCallback(
				callbackManager, 
				new FacebookCallback<LoginResult>() 
				{

					@Override
					public void onSuccess(final LoginResult newToken) 
					{
						accessToken = newToken.getAccessToken();
						getEmail();
					}

					@Override
					public void onCancel() 
					{
						FBActivity.this.finish();
					}

					@Override
					public void onError(FacebookException exception) {
						FBActivity.this.finish();
					}
				});
		LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
	}

	private void onCreateShare()
	{
		setContentView(R.layout.facebook_blank);
		verseRef = null;
		message = getIntent().getStringExtra("facebookMessage");

		if (message.startsWith("verseref~"))
		{
			// For verseref~R~V~Hello~5 the parts give verseRef R, verseVolumes V, message Hello
			// and imageId 5. With only verseref~R~V the message keeps the whole original string,
			// and with fewer than three parts verseRef stays null.
			String[] bbb = message.split("~");
			if (bbb.length > 2)
			{
				verseRef = bbb[1];
				verseVolumes = bbb[2];
				if (bbb.length > 3)
				{
					message = bbb[3];
					if (bbb.length > 4) imageId = bbb[4];
				}
			}
		}

		// A verse reference sends the link through ShortenUrl on the shared executor; without one
		// the dialog opens at once with no URL.
		if (verseRef != null)
		{
			if (imageId != null)
				new ShortenUrl(verseRef, verseVolumes, imageId).executeOnExecutor(AppSingleton.getExecutor());
			else
				new ShortenUrl(verseRef, verseVolumes).executeOnExecutor(AppSingleton.getExecutor());
		}
		else showShareDialog(null);
	}

	/**
	 * Without a verse reference or a short URL the content uses a fixed default link. A null
	 * message shows nothing, and so does a false canShow.
	 */
	private void showShareDialog(String url) {
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			if ((verseRef == null) || (url == null)) url = "https://verse-share.example";

      if (message !=null) {
        // limit the length of the post message
        if (message.length() > 50000) message = message.substring(0, 50000);
        ShareLinkContent content =
            new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setQuote(message).build();
        shareDialog.registerCallback(callbackManager,
            new FacebookCallback<Sharer.Result>() {
              @Override
              public void onSuccess(Sharer.Result result) {
                FBActivity.this.finish();
              }

              @Override
              public void onCancel() {
                FBActivity.this.finish();
              }

              @Override
              public void onError(FacebookException e) {
                // An error whose message is exactly null or Invalid long: "null" retries the same
                // content in web mode and keeps the activity open; other errors are logged and
                // finish it.
                if (e != null && ("null".equals(e.getMessage()) || "Invalid long: \"null\""
                    .equals(e.getMessage()))) {
                  shareDialog.show(content, ShareDialog.Mode.WEB);
                } else {
                  Log.d("FB Share error", "onError " + e);
                  FBActivity.this.finish();
                }
              }
            });

        shareDialog.show(content);
      }
		}
	}


	/**
	 * Every result is forwarded to callbackManager; without this neither the login nor the share
	 * callbacks would fire.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Prefs.boolGet("night_mode"))
			setTheme(R.style.FlatLanmeriaDialogNightMode);
		super.onCreate(null);
		AppSingleton.setStatusBarColor(getWindow());
		analytics = AppSingleton.init(this);
		callbackManager = CallbackManager.Factory.create();

		// Any non-null login extra selects login; otherwise the share dialog is created first
		// because showShareDialog uses it.
		if(getIntent().getStringExtra("login")!= null) {
			onCreateLogin();
		} else {
			shareDialog = new ShareDialog(this);
			onCreateShare();
		}
	}
	
	@Override
	public void onDestroy() 
	{
		AppSingleton.finis();
		super.onDestroy();
	}
	
	class ShortenUrl extends AsyncTask<Void, Void, String>
	{
		String ref;
		String volumes;
		String image;

		public ShortenUrl(String ref, String volumes)
		{
			this.ref = ref;
			this.volumes = volumes;
		}

		public ShortenUrl(String ref, String volumes, String image)
		{
			this.ref = ref;
			this.volumes = volumes;
			this.image = image;
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			String ans=null;
			if (image!=null)
			{
				// A leading minus is stripped, so an image id of -12 is sent as 12.
				if (image.startsWith("-")) image = image.substring(1);
				ans=AppSingleton.getShortUrl(ref, volumes, image);
			}
			else 
			{
				ans=AppSingleton.getShortUrl(ref, volumes);
			}
			return ans;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			showShareDialog(result);
		}
	
	}
}
