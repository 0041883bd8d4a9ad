package com.selrodor.live;

import android.net.Uri;

import com.selrodor.live.model.CUETone;

/**
 * Implemented by the host activity to follow the selfie cam.
 */
public interface SelfieCamListener {
    void onSelfieCamStarted(CUETone tone);

    /**
     * The picture was shared; result is the shared file.
     */
    void onSelfieCamResult(Uri result);
}
