package com.selrodor.live.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.selrodor.live.fragments.BackPressableFragment

/**
 * Helpers shared by fragments for back handling, transactions, listener lookup, argument lookup,
 * permissions and the action bar.
 */
object SupportFragmentUtils {
    /**
     * Handles the behavior for onBackPressed() from Activity.
     *
     * Visible fragments are checked in order. If the last child fragment of one is a
     * [BackPressableFragment] that handles the back press, the search ends. Otherwise, if its
     * child fragment manager has back stack entries, that back stack is popped immediately.
     *
     * @param fm the fragment manager whose fragments are checked
     *
     * @return true if any child fragment handled onBackPressed()
     */
    @JvmStatic
    fun handleBackPress(fm: FragmentManager): Boolean {
        // Fragments are visited in manager order; the first visible one with a handler or child
        // back stack consumes the press.
        val fragments = fm.fragments
        for (i in fragments.indices) {
            val f = fragments[i]
            if (!f.isVisible) continue
            val childFm: FragmentManager = f.childFragmentManager
            if (childFm.fragments.size > 0) {
                // Only the topmost (last added) child is offered the back press, not every child.
                val childFragment: Fragment = childFm.fragments[childFm.fragments.size - 1]
                if (childFragment is BackPressableFragment) {
                    if (childFragment.onBackPressed()) return true
                }
            }
            // Reached also when a BackPressableFragment declines, so its child back stack is still
            // popped.
            if (childFm.backStackEntryCount > 0) {
                childFm.popBackStackImmediate()
                return true
            }
        }
        return false
    }

    /**
     * Same as [FragmentTransaction.replace] , but with commitAllowingStateLoss.
     */
    @JvmStatic
    fun replaceFragment(
        fm: FragmentManager, containerViewId: Int, fragment: Fragment, tag: String?,
        addToBackStack: Boolean
    ) {
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.replace(containerViewId, fragment, tag)
        // The tag doubles as the back stack entry name, so a null tag gives an unnamed entry.
        if (addToBackStack) ft.addToBackStack(tag)
        // State-loss commit lets this run after onSaveInstanceState without throwing; the change
        // can be lost on restore.
        ft.commitAllowingStateLoss()
    }

    /**
     * Throws if neither the parent fragment nor the activity implements clazz.
     */
    @JvmStatic
    fun <T> getListener(fragment: Fragment, clazz: Class<T>): T {
        val listener = getOptionalListener(fragment, clazz)
        if (listener == null) {
            throw RuntimeException("Activity must implement the interface")
        }
        return listener
    }

    /**
     * The parent fragment wins over the activity. requireActivity throws IllegalStateException
     * when the fragment is detached.
     */
    @JvmStatic
    fun <T> getOptionalListener(fragment: Fragment, clazz: Class<T>): T? {
        return if (fragment.parentFragment != null &&
            clazz.isInstance(fragment.parentFragment)
        ) {
            fragment.parentFragment as T?
        } else if (clazz.isInstance(fragment.requireActivity())) {
            fragment.requireActivity() as T
        } else null
    }

    /**
     * Finds the [android.os.Bundle] object that includes `name`. Otherwise return null
     * if there is no Bundle object that satisfies the condition.
     */
    @JvmStatic
    fun findExtraInBundle(fragment: Fragment, name: String): Bundle? {
        // Search order: own arguments, then each ancestor fragment's arguments (nearest first),
        // then the activity intent extras. The whole bundle is returned, not the value.
        var extras = fragment.arguments
        if (extras != null) {
            if (extras.containsKey(name)) {
                return extras
            }
        }
        // Look in the parent fragment chain
        val parent = fragment.parentFragment
        if (parent != null) {
            extras = findExtraInBundle(parent, name)
            if (extras != null) {
                return extras
            }
        }
        extras = fragment.activity?.intent?.extras
        return if (extras != null && extras.containsKey(name)) extras else null
    }

    /**
     * Returns the permissions that are not granted to the caller.
     *
     * @return An array containing denied permission, null if all is granted.
     */
    @JvmStatic
    fun checkPermissions(context: Context, permissions: Array<String>): Array<String>? {
        // Sized for the worst case where every permission is denied.
        val denied: MutableList<String> = ArrayList(permissions.size)
        for (permission in permissions) {
            // Calling-or-self also counts permissions held by this process.
            if (context.checkCallingOrSelfPermission(permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                denied.add(permission)
            }
        }
        // All granted, including an empty input, yields null rather than an empty array.
        return if (denied.isEmpty()) {
            null
        } else denied.toTypedArray()
    }

    @JvmStatic
    fun getActionBar(fragment: Fragment): ActionBar? {
        // Null when detached. A host activity that is not an AppCompatActivity throws
        // ClassCastException.
        val activity = fragment.activity as AppCompatActivity?
        return activity?.supportActionBar
    }

    fun setActionBarVisible(fragment: Fragment, visible: Boolean) {
        // Skipped when not added, so a detached fragment never touches the activity.
        if (!fragment.isAdded) {
            return
        }
        val activity = fragment.activity as AppCompatActivity?
        if (activity != null) {
            if (activity.supportActionBar != null) {
                if (visible) {
                    activity.supportActionBar!!.show()
                } else {
                    activity.supportActionBar!!.hide()
                }
            }
        }
    }
}
