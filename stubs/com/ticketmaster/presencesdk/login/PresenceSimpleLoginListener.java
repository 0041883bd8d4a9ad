// Stand-in for the Presence SDK's com.ticketmaster.presencesdk.login.PresenceSimpleLoginListener:
// login callbacks with empty defaults that subclasses extend.
package com.ticketmaster.presencesdk.login;

public abstract class PresenceSimpleLoginListener {
    public void onLoginSuccessful(TMLoginApi.BackendName backendName, String accessToken) {
    }

    public void onLoginCancelled(TMLoginApi.BackendName backendName) {
    }

    public void onMemberUpdated(TMLoginApi.BackendName backendName, UserInfoManager.MemberInfo member) {
    }

    public void onLogoutFailed(TMLoginApi.BackendName backendName, String errorMessage) {
    }

    public void onLogoutSuccessful(TMLoginApi.BackendName backendName) {
    }
}
