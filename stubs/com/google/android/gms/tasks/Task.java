// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task), which cannot be had here.
// The stand-ins finish their work at once; listeners are called on the main looper one simulated round trip
// (ROUND_TRIP_MS on the looper's clock) later, as by the real Task: never within the turn of the call that started it.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The simulated network round trip before a listener hears the result. */
    public static final long ROUND_TRIP_MS = 50;

    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        // Waits ROUND_TRIP_MS even when the task is already finished; the real Task calls a
        // listener on a finished task with no added delay.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        }, ROUND_TRIP_MS);
        return this;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            }, ROUND_TRIP_MS);
        }
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (!isSuccessful()) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            }, ROUND_TRIP_MS);
        }
        return this;
    }
}
