package com.selrodor.live.fragments;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import broadcast.ToneListener;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void explore() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tscreens-device");
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        System.out.println("XX real " + System.currentTimeMillis() + " uptime " + SystemClock.uptimeMillis());
        CUEActivity a = Robolectric.buildActivity(CUEActivity.class, new Intent(app, CUEActivity.class).putExtra("arg:api_key", "tscreens")).setup().get();
        CUEDataViewModel data = new ViewModelProvider(a).get(CUEDataViewModel.class);
        for (int i = 0; i < 100 && data.getCueData().getValue() == null; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("XX data " + data.getCueData().getValue());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, "1.1.1"));
        long t0 = System.currentTimeMillis();
        shadowOf(getMainLooper()).idle();
        View color = a.findViewById(R.id.light_show_color_background);
        View image = a.findViewById(R.id.light_show_image_foreground);
        for (int i = 0; i < 50; i++) {
            System.out.println("XX t=" + i * 100 + " real+" + (System.currentTimeMillis() - t0) + " color " + color.getVisibility() + " "
                + (color.getBackground() instanceof ColorDrawable ? Integer.toHexString(((ColorDrawable) color.getBackground()).getColor()) : color.getBackground())
                + " image " + image.getVisibility());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
