package com.ksu.gameday;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talrodex.plugins.deeplinks.deeplinks.Deeplinks;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: loads the app's page and the plug-ins that res/xml/config.xml registers, and
 * hands the link the app was opened with to the Deeplinks plug-in.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        handleDeeplink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeeplink(intent);
    }

    private void handleDeeplink(Intent intent) {
        Uri link = intent.getData();
        if (link != null) {
            ((Deeplinks) appView.getPluginManager().getPlugin("Deeplinks")).setDeeplink(link.toString());
        }
    }
}
