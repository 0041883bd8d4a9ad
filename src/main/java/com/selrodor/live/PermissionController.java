package com.selrodor.live;

/**
 * Implemented by the host activity. Fragments hand it the permissions they are missing, and it
 * asks the user for them.
 */
public interface PermissionController {
    void requestPermissions(String[] permissions);
}
