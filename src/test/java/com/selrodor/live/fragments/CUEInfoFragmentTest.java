package com.selrodor.live.fragments;

import static com.selrodor.live.viewmodel.StandIn.await;
import static com.selrodor.live.viewmodel.StandIn.received;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppExecutors;
import com.selrodor.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CUEInfoFragmentTest {
    @Test
    public void tenQuickTapsOnTheVersionRegisterThePushToken() throws Exception {
        AppExecutors.init();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String deviceId = "info" + System.currentTimeMillis();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CUEInfoFragment.newInstance()).commitNow();
        View version = activity.findViewById(R.id.cueinfo_version);
        String registered = "\"deviceId\":\"" + deviceId + "\"";

        for (int i = 0; i < 9; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        assertFalse(received("tokens").contains(registered));

        version.performClick();
        await(() -> received("tokens").contains(registered));
    }
}
