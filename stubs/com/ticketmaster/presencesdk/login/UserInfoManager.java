// Stand-in for the Presence SDK's com.ticketmaster.presencesdk.login.UserInfoManager (only its
// MemberInfo type is used).
package com.ticketmaster.presencesdk.login;

public class UserInfoManager {
    /** A signed-in member; the stand-in never signs anyone in. */
    public static class MemberInfo {
    }
}
