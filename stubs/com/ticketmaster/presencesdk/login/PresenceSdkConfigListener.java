// Stand-in for the Presence SDK's com.ticketmaster.presencesdk.login.PresenceSdkConfigListener.
package com.ticketmaster.presencesdk.login;

public interface PresenceSdkConfigListener {
    void onPresenceSdkConfigSuccessful();

    void onPresenceSdkConfigFailed(String errorMessage);
}
