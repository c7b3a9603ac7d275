/*
 * Shared helpers for the fragment tests. open builds a FragmentScreenActivity from the same extras
 * a screen is launched with. until steps a paused main looper in 10 ms clock slices while real
 * background threads run, polling a condition against a ten-second wall-clock limit.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.draviria.remote.ui.FragmentScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens a hosted screen the way its callers do, and waits for background work. */
final class Screens {
    private Screens() { }

    static FragmentScreenActivity open(String name, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class)
                .putExtra("extra_fragment", name);
        // Args are optional; with null the args extra is left out of the intent.
        if (args != null) {
            intent.putExtra("extra_fragment_args", args);
        }
        return Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
    }

    /** Runs the main looper and its clock until the condition holds (at most 10 s). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the looper's clock is simulated and advances
        // only when idleFor is called.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each step moves the simulated clock 10 ms and runs whatever becomes due in that
            // slice, so delayed posts fire as simulated time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a success on the final pass still
            // counts.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives real threads, such as network work, time to make progress between slices.
            Thread.sleep(20);
        }
    }
}
