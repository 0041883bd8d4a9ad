// Stand-in for the Ticketmaster Presence SDK's com.ticketmaster.presencesdk.PresenceSDK (a
// proprietary sign-in service no registry serves): configuration always succeeds and start shows
// a placeholder in the given container.
package com.ticketmaster.presencesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ticketmaster.presencesdk.login.PresenceSdkConfigListener;
import com.ticketmaster.presencesdk.login.PresenceSimpleLoginListener;
import com.ticketmaster.presencesdk.login.TMLoginApi;

import java.util.ArrayList;
import java.util.List;

public class PresenceSDK {
    private static PresenceSDK instance;

    private final List<PresenceSdkConfigListener> configListeners = new ArrayList<>();
    private int brandingColor = Color.BLACK;
    private PresenceSimpleLoginListener loginListener;

    public static synchronized PresenceSDK getPresenceSDK(Context context) {
        if (instance == null) {
            instance = new PresenceSDK();
        }
        return instance;
    }

    public void registerConfigListener(PresenceSdkConfigListener listener) {
        configListeners.add(listener);
    }

    public void unregisterConfigListener(PresenceSdkConfigListener listener) {
        configListeners.remove(listener);
    }

    /** Succeeds for any values; listeners hear it on the main thread after this call returns. */
    public void setConfig(String consumerKey, String teamName, boolean useNewAccountManager) {
        // The SDK can also answer with onPresenceSdkConfigFailed, and this stub never calls it.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (PresenceSdkConfigListener listener : new ArrayList<>(configListeners)) {
                listener.onPresenceSdkConfigSuccessful();
            }
        });
    }

    public void setBrandingColor(int color) {
        brandingColor = color;
    }

    public void start(Activity activity, int containerViewId, PresenceSimpleLoginListener listener) {
        loginListener = listener;
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ticketmaster Presence SDK stand-in: sign-in is not available here.");
        placeholder.setTextColor(brandingColor);
        ViewGroup container = activity.findViewById(containerViewId);
        container.removeAllViews();
        container.addView(placeholder);
    }

    public void logOut() {
        if (loginListener != null) {
            loginListener.onLogoutSuccessful(TMLoginApi.BackendName.HOST);
        }
    }
}
