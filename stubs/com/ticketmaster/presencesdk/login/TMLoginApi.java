// Stand-in for the Presence SDK's com.ticketmaster.presencesdk.login.TMLoginApi (only its
// BackendName type is used).
package com.ticketmaster.presencesdk.login;

public class TMLoginApi {
    /** The account backend a login callback is about. */
    public enum BackendName {
        HOST
    }
}
