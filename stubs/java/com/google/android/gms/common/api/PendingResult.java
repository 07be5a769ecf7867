// Stand-in (Play services): a call's result, handed to the callback on the main looper.
package com.google.android.gms.common.api;

import com.google.android.gms.common.PlayServices;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        PlayServices.post(() -> callback.onResult(result));
    }
}
