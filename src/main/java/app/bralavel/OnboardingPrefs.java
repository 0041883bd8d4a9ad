/*
 * Works out which runtime permissions still need asking and how to group them into screens, and
 * keeps related state in the "settings" shared preferences. Resource flags read once in the
 * constructor decide whether the "event" screen and the microphone request appear; they fill the
 * permission list, the ordered section groups and the permissionEnabled map. Names passed to
 * setSkippedPermissions are saved as a string set and filtered out by getUnskippedPermissions,
 * whose result hasMissingPermissions passes to SupportFragmentUtils.checkPermissions, treating a
 * non-null result as missing. getPermissionGroups maps a requested list onto the section groups.
 */
package app.bralavel;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;

import app.util.ValueUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnboardingPrefs {

    /**
     * Inner (non-static) so its constructor can read the outer instance's permissionEnabled map.
     * granted is true when any name in the group maps to TRUE there, not a check of the system
     * grant; a RECORD_AUDIO group is false when the microphone flag is off.
     */
    public class PermissionGroup {

        public final boolean granted;
        public final String[] permissions;

        private PermissionGroup(String[] permissions) {
            this.granted = anyEnabled(permissions);
            this.permissions = permissions;
        }
    }

    /**
     * Names whose section group is added on every call to getPermissionGroups, whatever was
     * requested; "event" is not an Android permission.
     */
    public static final HashSet<String> alwaysShownSections = new HashSet<>(1);

    static {
        alwaysShownSections.add("event");
    }

    private final Context context;
    private final String[] permissions;
    private final List<String[]> sectionGroups;
    private final Map<String, Boolean> permissionEnabled = new HashMap<>();
    private final SharedPreferences prefs;

    private OnboardingPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        Resources res = context.getResources();
        boolean isMicEnabled = res.getBoolean(R.bool.cue_show_microphone_screen);
        boolean isEventScreenVisible = res.getBoolean(R.bool.cue_show_onboarding_event_screen);

        // The "event" entry shares this map with real permission names so PermissionGroup can
        // judge both the same way.
        permissionEnabled.put("event", isEventScreenVisible);
        permissionEnabled.put(Manifest.permission.RECORD_AUDIO, isMicEnabled);
        permissionEnabled.put(Manifest.permission.CAMERA, true);
        permissionEnabled.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        List<String> permissionList = new ArrayList<>();
        // RECORD_AUDIO is requested only with the microphone flag set; CAMERA and
        // WRITE_EXTERNAL_STORAGE always are.
        if (isMicEnabled) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions = new String[permissionList.size()];
        permissionList.toArray(permissions);

        sectionGroups = new ArrayList<>();
        // This order is the order of groups from getPermissionGroups: event, microphone, then
        // camera with storage together.
        if (isEventScreenVisible) {
            sectionGroups.add(new String[] { "event" });
        }
        if (isMicEnabled) {
            sectionGroups
                .add(new String[] { Manifest.permission.RECORD_AUDIO });
        }
        sectionGroups.add(
            new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        );
    }

    /**
     * With no skipped names the internal array itself is returned, so callers must not change it.
     */
    public String[] getUnskippedPermissions(Context context) {
        String[] permissions = this.permissions;
        Set<String> skippedPermissions = getSkippedPermissions();
        if (skippedPermissions.isEmpty()) {
            return permissions;
        }

        // Keeps the list's order; with the microphone on, skipping CAMERA leaves RECORD_AUDIO then
        // WRITE_EXTERNAL_STORAGE.
        List<String> list = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (!skippedPermissions.contains(permission)) {
                list.add(permission);
            }
        }
        String[] unskippedPermissions = new String[list.size()];
        list.toArray(unskippedPermissions);
        return unskippedPermissions;
    }

    public boolean hasMissingPermissions() {
        String[] permissions = getUnskippedPermissions(context);
        return SupportFragmentUtils.checkPermissions(context, permissions) != null;
    }

    public boolean hasAcceptedTerms() {
        // False until some other code stores true under "pref:terms"; this class never writes that
        // key.
        return prefs.getBoolean("pref:terms", false);
    }

    public static OnboardingPrefs create(Context context) {
        return new OnboardingPrefs(context);
    }

    private boolean anyEnabled(String[] permissions) {
        for (String permission : permissions) {
            // The reference comparison holds because put autoboxes through the cached
            // Boolean.TRUE; a name missing from the map gives null and counts as disabled.
            if (permissionEnabled.get(permission) == Boolean.TRUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes the provided permission names.
     */
    public void setSkippedPermissions(String[] permissions) {
        // Replaces the whole stored set instead of adding to it, so an empty array clears every
        // skip.
        prefs
            .edit()
            .putStringSet(
                "pref:skipped_permissions",
                new HashSet<>(Arrays.asList(permissions))
            )
            .apply();
    }

    /**
     * Saves the pending section with the current timestamp, or clears it when empty.
     * @param section section name
     */
    public void setSection(String section) {
        // A null or empty name removes both the section and its timestamp.
        if (TextUtils.isEmpty(section)) {
            prefs
                .edit()
                .remove("pref:section")
                .remove("pref:section_timestamp")
                .apply();
        } else {
            prefs
                .edit()
                .putString("pref:section", section)
                .putLong(
                    "pref:section_timestamp",
                    System.currentTimeMillis()
                )
                .apply();
        }
    }

    public String getSection() {
        // Returns null when no section is saved; the saved timestamp is not read here.
        return prefs.getString("pref:section", null);
    }

    /**
     * Walks the section groups in order and adds a group when any of its names was requested,
     * removing each name so leftovers can be found. An empty or null request returns no groups,
     * not even "event".
     */
    public PermissionGroup[] getPermissionGroups(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return new PermissionGroup[0];
        }
        Set<String> permissionSet = new HashSet<>(Arrays.asList(permissions));
        List<PermissionGroup> groups = new ArrayList<>(sectionGroups.size());
        for (String[] section : sectionGroups) {
            boolean isMatched = false;
            for (String permissionName : section) {
                // An always-shown name adds its group on every pass and is never removed from
                // permissionSet.
                if (alwaysShownSections.contains(permissionName)) {
                    groups.add(new PermissionGroup(section));
                } else {
                    // isMatched keeps a two-name group from being added twice; requesting CAMERA
                    // and WRITE_EXTERNAL_STORAGE yields the camera-storage group once.
                    if (!isMatched && permissionSet.contains(permissionName)) {
                        isMatched = true;
                        groups.add(new PermissionGroup(section));
                    }
                    permissionSet.remove(permissionName);
                }
            }
        }
        if (!permissionSet.isEmpty()) {
            // Merge the leftover permissions into the last group
            PermissionGroup last = groups.remove(groups.size() - 1);
            String[] leftPermissions = new String[permissionSet.size()];
            permissionSet.toArray(leftPermissions);
            String[] union = ValueUtils.concatArrays(
                last.permissions,
                leftPermissions
            );
            groups.add(new PermissionGroup(union));
        }
        PermissionGroup[] result = new PermissionGroup[groups.size()];
        groups.toArray(result);
        return result;
    }

    private Set<String> getSkippedPermissions() {
        // Sets returned by SharedPreferences must not be modified; this class only reads it.
        return prefs.getStringSet(
            "pref:skipped_permissions",
            Collections.emptySet()
        );
    }
}
