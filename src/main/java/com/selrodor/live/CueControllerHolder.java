package com.selrodor.live;

/**
 * Implemented by the host activity, which owns the CUE controller. Fragments switch its mode.
 */
public interface CueControllerHolder {
    void setMode(int mode);
}
