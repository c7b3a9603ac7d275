// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api.PendingResult), which cannot
// be had here. The in-process data layer finishes every call at once, so await() hands back the result it holds.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Never blocks, unlike the real await().
     */
    public R await() {
        return result;
    }
}
