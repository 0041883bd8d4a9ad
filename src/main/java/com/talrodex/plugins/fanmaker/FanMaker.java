/*
 * Exposes three Cordova actions backed by FanMakerSDK.Companion. "initialize" sets the push token
 * from args[1] and then initializes with the key in args[0]. "show" applies the location-tracking
 * flag and token before launching FanMakerSDKWebView, and "getUserId" returns the SDK's user ID.
 * Each handled action answers with success once its calls return, and unknown actions yield false.
 */
package com.talrodex.plugins.fanmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fanmaker.sdk.FanMakerSDK;
import com.fanmaker.sdk.FanMakerSDKWebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FanMaker extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// if you need application context
		Context context = this.cordova.getActivity().getApplicationContext();

		if (action.equals("show")) {
			this.show(callbackContext, args);
			return true;
		}else if (action.equals("initialize")){
			this.initialize(callbackContext, args.getString(0), args.getString(1));
			return true;
		}else if (action.equals("getUserId")){
			this.getUserId(callbackContext);
			return true;
		}
		return false;
	}

	public void initialize(CallbackContext callbackContext, String fanMakerKey, String pushNotificationToken) {
		FanMakerSDK.Companion.setPushNotificationToken(pushNotificationToken);
		FanMakerSDK.Companion.initialize(fanMakerKey);
		callbackContext.success();
	}

	/**
	 * args[0] must be a string and args[1] a boolean, or JSONArray throws JSONException, which
	 * propagates out of execute. The push token is set again here, after the one passed to
	 * initialize.
	 */
	public void show(CallbackContext callbackContext, JSONArray args) throws JSONException {
		String token        = args.getString(0);
		boolean shouldTrack = args.getBoolean(1);

		if (shouldTrack) {
			FanMakerSDK.Companion.enableLocationTracking();
		} else {
			FanMakerSDK.Companion.disableLocationTracking();
		}

		FanMakerSDK.Companion.setPushNotificationToken(token);

		Activity activity = this.cordova.getActivity();
		Intent webview = new Intent(activity, FanMakerSDKWebView.class);
		activity.startActivity(webview);

		callbackContext.success();
	}

	public void getUserId(CallbackContext callbackContext) {
		callbackContext.success(FanMakerSDK.Companion.getUserID());
	}
}
