package com.brabevik.lagunaziamarwiana;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen as a user would, and prints what it shows: each row's text. Run it
 * with `mvn -q test -Dtest=PlayerLauncher`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Bound before the activity starts, so its bind reaches this service.
        host.bindCacheService();
        Audioplayer_1585722286_df302cf077 screen =
                Robolectric.buildActivity(Audioplayer_1585722286_df302cf077.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        // Rows appear only after loading, which waitFor drives by running the host.
        host.waitFor(() -> list.getChildCount() > 0);
        System.out.println("Player screen, " + list.getChildCount() + " tracks:");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView. A row of another type throws ClassCastException.
            System.out.println("  " + ((android.widget.TextView) list.getChildAt(i)).getText());
        }
    }
}
