/*
 * Cordova plugin entry that maps JavaScript action names to native screens. execute compares the
 * action against fixed strings. Each open action reads a theme, initializes the SDK singleton with
 * it, asks the navigation singleton to show one screen on the Cordova activity, and then reports
 * success. "initialize" only reports success, and any other action returns false. The plugin keeps
 * no fields of its own between calls.
 */
package com.talrodex.plugins.cynetor;

import android.app.Activity;
import android.util.Log;

import com.cynetor.vnwebsdk.VNNavigationController;
import com.cynetor.vnwebsdk.CyneTorWeb;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that opens CyneTor screens. Every open action reads its theme string from the
 * first argument.
 */
public class Cynetor extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Sends success without calling the SDK; the SDK is initialized on each open call instead.
        if ("initialize".equals(action)) {
            callbackContext.success();
            return true;
        }
        if ("openFood".equals(action)) {
            // getString(0) throws JSONException when the array has no first element. The exception
            // leaves execute through its throws clause before any SDK call, so no screen opens and
            // success is never sent.
            String theme = args.getString(0);
            Log.println(Log.INFO,"VN","VN native init with theme "+theme);
            // Runs on every open call, before the show call, so the SDK receives this call's theme
            // before the screen is requested.
            CyneTorWeb.INSTANCE.initialize(theme);
            Activity activity = this.cordova.getActivity();
            VNNavigationController.INSTANCE.showFnB(activity);
            // Success carries no data and is sent right after the show call returns.
            callbackContext.success();
            return true;
        }
        if ("openMerchandise".equals(action)) {
            String theme = args.getString(0);
            Log.println(Log.INFO,"VN","VN native init with theme "+theme);
            CyneTorWeb.INSTANCE.initialize(theme);
            Activity activity = this.cordova.getActivity();
            VNNavigationController.INSTANCE.showMerchandise(activity);
            callbackContext.success();
            return true;
        }
        if ("openExperiences".equals(action)) {
            String theme = args.getString(0);
            Log.println(Log.INFO,"VN","VN native init with theme "+theme);
            CyneTorWeb.INSTANCE.initialize(theme);
            Activity activity = this.cordova.getActivity();
            VNNavigationController.INSTANCE.showExperiences(activity);
            callbackContext.success();
            return true;
        }
        if ("openOrderHistory".equals(action)) {
            String theme = args.getString(0);
            Log.println(Log.INFO,"VN","VN native init with theme "+theme);
            CyneTorWeb.INSTANCE.initialize(theme);
            Activity activity = this.cordova.getActivity();
            VNNavigationController.INSTANCE.showOrderHistory(activity);
            callbackContext.success();
            return true;
        }
        if ("openWallet".equals(action)) {
            String theme = args.getString(0);
            Log.println(Log.INFO,"VN","VN native init with theme "+theme);
            CyneTorWeb.INSTANCE.initialize(theme);
            Activity activity = this.cordova.getActivity();
            VNNavigationController.INSTANCE.showWallet(activity);
            callbackContext.success();
            return true;
        }
        // Returning false tells Cordova the action is not handled, so the JavaScript caller
        // receives an invalid-action error.
        return false;
    }
}
