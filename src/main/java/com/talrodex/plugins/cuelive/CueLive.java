/*
 * Bridges two Cordova actions to the imported SDK: "initialize" passes the API key in args[0] to
 * CueInitializer, and "show" fetches the theme for that key and opens CUEActivity with the key as
 * an extra. Each handled action reports success right after issuing its SDK calls, and any other
 * action returns false so Cordova treats it as unknown.
 */
package com.talrodex.plugins.cuelive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEController;
import com.selrodor.live.CueInitializer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CueLive extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // if you need application context
    Context context = this.cordova.getActivity().getApplicationContext();

    if (action.equals("show")) {
      show(callbackContext, args.getString(0));
      return true;
	} else if (action.equals("initialize")){
      initialize(callbackContext, args.getString(0));
      return true;
	}
    return false;
  }

  /**
   * The theme fetch, the extra and the activity start all run in one Runnable on the UI thread.
   * Success is sent once startActivity has been issued, not when that screen closes.
   */
  private void show(final CallbackContext callbackContext, final String apiKey) {
    final Activity activity = this.cordova.getActivity();
    final Intent intent = new Intent(activity, CUEActivity.class);
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          CUEController.fetchCueTheme(activity, apiKey);
          intent.putExtra("arg:api_key", apiKey);
          activity.startActivity(intent);
          callbackContext.success(); // Thread-safe.
        }
      });
  }

  private void initialize(CallbackContext callbackContext, String cueApiKey) {
    CueInitializer.initialize2(this.cordova.getActivity(), cueApiKey);
    callbackContext.success();
  }

}
