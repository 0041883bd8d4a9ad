package com.selrodor.live.fragments;

/**
 * A fragment that is offered the back press before its back stack is popped.
 */
public interface BackPressableFragment {
    /**
     * @return true when the back press was handled, false to let the back stack pop.
     */
    boolean onBackPressed();
}
