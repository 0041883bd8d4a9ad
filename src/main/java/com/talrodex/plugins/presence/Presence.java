/*
 * Handles the single Cordova action "launchTM" by copying the first five string arguments into
 * extras arg0 to arg4 and starting PresenceSdkHostActivity, which reads them back under the same
 * keys.
 */
package com.talrodex.plugins.presence;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Presence extends CordovaPlugin {

	private final static String TAG = "TmTestApp";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if ("launchTM" .equals(action)) {
			Context context = this.cordova.getActivity().getApplicationContext();

			// With fewer than five arguments, getString throws JSONException before the activity
			// starts or success is sent.
			Intent intent = new Intent(context, PresenceSdkHostActivity.class);
			intent.putExtra("arg0", args.getString(0));
			intent.putExtra("arg1", args.getString(1));
			intent.putExtra("arg2", args.getString(2));
			intent.putExtra("arg3", args.getString(3));
			intent.putExtra("arg4", args.getString(4));

			Log.d("???",args.getString(4) );
			this.cordova.getActivity().startActivity(intent);

			callbackContext.success();

			return true;
		}

		return false;
	}
}
