package com.caldalix.ncstrapmusicstreaming;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the app under Robolectric, the host here: opens each launcher screen as the device would,
 * runs every service intent that the screens send, and prints the titles that each lists. An
 * example, not a test: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Device device = new Device();
        for (Class<? extends Activity> screen : Arrays.asList(Audio371446.class, Audio371968.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ListView trackList = activity.findViewById(R.id.track_list);
            device.runUntil(() -> trackList.getCount() > 0);
            System.out.println(screen.getSimpleName() + " lists:");
            for (int i = 0; i < trackList.getCount(); i++)
                System.out.println("  " + trackList.getItemAtPosition(i));
        }
    }
}
