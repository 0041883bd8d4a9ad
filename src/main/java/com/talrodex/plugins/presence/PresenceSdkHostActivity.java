/*
 * Hosts the Presence SDK's screens inside an app-bar activity configured from launch extras arg0
 * to arg4: consumer key, team name, title, hex colour and account-manager flag. onCreate styles
 * the action bar, inflates the layout and calls configurePresenceSDK, which registers this
 * activity as config listener and passes the settings to the shared PresenceSDK instance. On
 * success the SDK starts into the presenceSDK view with a login listener that only logs, and on
 * failure the message is shown as a toast. Back, up and sign-out all finish the activity.
 */
package com.talrodex.plugins.presence;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ksu.gameday.R;
import com.ticketmaster.presencesdk.PresenceSDK;
import com.ticketmaster.presencesdk.login.PresenceSdkConfigListener;
import com.ticketmaster.presencesdk.login.PresenceSimpleLoginListener;
import com.ticketmaster.presencesdk.login.TMLoginApi;
import com.ticketmaster.presencesdk.login.UserInfoManager;

public class PresenceSdkHostActivity  extends AppCompatActivity implements PresenceSdkConfigListener {

	private String consumerKey;
	private String teamName;
	private String menuItemLabel;
	private String primaryColor;
	/**
	 * True only when extra arg4 is exactly "true". The match is case-sensitive, so "True" gives
	 * false.
	 */
	private Boolean accountManager;
	private String TAG = "PRESENCE SDK";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		consumerKey = getIntent().getStringExtra("arg0");
		teamName = getIntent().getStringExtra("arg1");
		menuItemLabel = getIntent().getStringExtra("arg2");
		primaryColor = getIntent().getStringExtra("arg3");
		accountManager = getIntent().getStringExtra("arg4").equals("true");

		super.onCreate(savedInstanceState);
		setTitle(menuItemLabel);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// primaryColor is expected as hex without the leading '#', so "A31F34" becomes "#A31F34".
		// A malformed value makes Color.parseColor throw IllegalArgumentException.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + primaryColor)));

		// The layout must be set before configurePresenceSDK, because a successful config starts
		// the SDK into the R.id.presenceSDK container from this layout.
		setContentView(R.layout.activity_psdk_host);

		Log.i(TAG, teamName + ", " + primaryColor + ", " + accountManager.toString());

		configurePresenceSDK();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tm_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_signout:
				Log.i(TAG, "Log out");
				PresenceSDK.getPresenceSDK(getApplicationContext()).logOut();

				finish();
				return true;
			default:
				return false;
		}
	}

	/**
	 * The listener is registered before setConfig so it is in place whenever the config result is
	 * reported. The same colour string used for the action bar also brands the SDK screens.
	 */
	private void configurePresenceSDK(){
		//Register for callback related to config import
		PresenceSDK.getPresenceSDK(getApplicationContext()).registerConfigListener(this);

		//Setup up main TM Account Management Section
		PresenceSDK.getPresenceSDK(getApplicationContext()).setConfig(consumerKey, teamName, accountManager);
		PresenceSDK.getPresenceSDK(getApplicationContext()).setBrandingColor(Color.parseColor("#" + primaryColor));
	}

	@Override
	public void onPresenceSdkConfigSuccessful() {

		//Start Ticketmaster + with a simplified login callback
		PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);
		// Unregistering first stops later config results from reaching this activity. start needs
		// this activity and the container id from the inflated layout.
		PresenceSDK.getPresenceSDK(getApplicationContext()).start(this, R.id.presenceSDK, mSimpleLoginListener);
	}

	@Override
	public void onPresenceSdkConfigFailed(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each callback defers to the base listener and then only writes a debug log. No result is
	 * passed back to JavaScript.
	 */
	private final PresenceSimpleLoginListener mSimpleLoginListener = new PresenceSimpleLoginListener() {

		@Override
		public void onLoginSuccessful(TMLoginApi.BackendName backendName, String accessToken) {
			super.onLoginSuccessful(backendName, accessToken);

			Log.d(TAG, "onLoginSuccessful() called with: backendName = [" + backendName + "]");
		}

		@Override
		public void onLoginCancelled(TMLoginApi.BackendName backendName) {
			super.onLoginCancelled(backendName);

			Log.d(TAG, "onLoginCancelled() called with: backendName = [" + backendName + "]");
		}

		@Override
		public void onMemberUpdated(TMLoginApi.BackendName backendName, UserInfoManager.MemberInfo member) {
			super.onMemberUpdated(backendName, member);

			Log.d(TAG, "onMemberUpdated() called with: backendName = [" + backendName + "], member = [" + member + "]");
		}

		@Override
		public void onLogoutFailed(TMLoginApi.BackendName backendName, String errorMessage) {
			super.onLogoutFailed(backendName, errorMessage);

			Log.d(TAG, "onLogoutFailed() called with: backendName = [" + backendName + "], errorMessage = [" +
					  errorMessage + "]");
		}

		@Override
		public void onLogoutSuccessful(TMLoginApi.BackendName backendName) {
			super.onLogoutSuccessful(backendName);

			Log.d(TAG, "onLogoutSuccessful() called with: backendName = [" + backendName + "]");
		}
	};
}
