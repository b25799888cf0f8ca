package com.lorridor.muzuc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches Audioplayer under Robolectric as Android would, runs the services it
 * starts, and prints the track titles its screen shows. Run with mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.cacheService();
        for (String title : AudioplayerTest.shownTitles(AudioplayerTest.launch(host))) {
            System.out.println(title);
        }
        host.close();
    }
}
