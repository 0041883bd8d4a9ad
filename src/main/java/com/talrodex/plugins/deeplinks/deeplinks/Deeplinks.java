/*
 * Hands a stored deep link to JavaScript once. setDeeplink writes the link into the private
 * SharedPreferences file "deeplink" under the key "deeplink". The "getDeeplink" action reads that
 * value, wipes the file and returns what it read. A second read before a new write therefore gets
 * the empty-string default.
 */
package com.talrodex.plugins.deeplinks.deeplinks;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Deeplinks extends CordovaPlugin {

	private static final String TAG = "Deeplinks";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(action.equals("getDeeplink")) {
			this.getDeeplink(callbackContext);
			return true;
		}
		return false;
	}

	private void getDeeplink(CallbackContext callbackContext) {
		String deeplink = this.fetchDeeplink();
		this.clearDeeplink();
		PluginResult pr = new PluginResult(PluginResult.Status.OK, deeplink);
		callbackContext.sendPluginResult(pr);
	}

	public void setDeeplink(String deeplink) {
		this.setDeeplinkf(deeplink, this);
	}

	public static void setDeeplinkf(String deeplink, Deeplinks dl) {

		SharedPreferences.Editor editor = Deeplinks.getDeeplinkPrefsEditor(dl);
		boolean split = deeplink.contains("://");
		editor.putString("deeplink", split ? deeplink.split("://", 2)[1] : deeplink);
		editor.commit();
	}

	/**
	 * Clears the whole "deeplink" preferences file, not just the one key.
	 */
	private void clearDeeplink(){

		SharedPreferences.Editor editor = Deeplinks.getDeeplinkPrefsEditor(this);
		editor.clear();
		editor.commit();
	}

	private static SharedPreferences.Editor getDeeplinkPrefsEditor(Deeplinks dl){
		return dl.cordova.getActivity().getApplicationContext().getSharedPreferences("deeplink", Context.MODE_PRIVATE).edit();
	}

	private String fetchDeeplink(){

		return this.cordova.getActivity().getApplicationContext().getSharedPreferences("deeplink", Context.MODE_PRIVATE).getString("deeplink", "");
	}
}
