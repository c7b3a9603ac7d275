package com.draviria.remote.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundTaskTest {

    /** The receiver's busy flag and delayed INFO key rely on a second task running while the first still waits. */
    @Test
    public void executorRunsTwoTasksAtOnce() throws Exception {
        final CountDownLatch secondRan = new CountDownLatch(1);
        final CountDownLatch firstSawSecond = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (secondRan.await(5, TimeUnit.SECONDS)) {
                        firstSawSecond.countDown();
                    }
                } catch (InterruptedException ignore) {
                }
                return null;
            }
        }.executeOnExecutor(BackgroundTask.EXECUTOR);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                secondRan.countDown();
                return null;
            }
        }.executeOnExecutor(BackgroundTask.EXECUTOR);
        assertTrue(firstSawSecond.await(6, TimeUnit.SECONDS));
    }
}
