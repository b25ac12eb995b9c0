/*
 * Checks that LoadingIndicator runs its callback on the main looper once every 500 ms after
 * start(), that a second start() does not add a second schedule, and that stop() halts the
 * callback until the next start(). Robolectric's ShadowLooper moves virtual time forward, so each
 * tick can be counted to the millisecond.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The blink: every half second on the main looper from start until stop; a second start adds nothing. */
@RunWith(RobolectricTestRunner.class)
public class LoadingIndicatorTest {
    private int runs = 0;

    @Test
    public void runsEveryHalfSecondUntilStopped() {
        LoadingIndicator indicator = new LoadingIndicator(() -> {
            // A wrong thread makes this assertion throw inside idleFor, which fails the test.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            runs++;
        });
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        indicator.start();
        // A second schedule here would give 2 runs at 500 ms and 6 by 1500 ms instead of 1 and 3.
        indicator.start();
        // 499 ms leaves no run, so the first run comes after a full 500 ms delay and not at once.
        looper.idleFor(Duration.ofMillis(499));
        assertEquals(0, runs);
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, runs);
        // Ticks fall at 1000 and 1500 ms, so the count goes from 1 to 3.
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(3, runs);

        indicator.stop();
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(3, runs);

        // After a restart the schedule begins again with a fresh 500 ms delay, so one more run
        // brings the count to 4.
        indicator.start();
        looper.idleFor(Duration.ofMillis(500));
        assertEquals(4, runs);
    }
}
