// Stand-in for Google Play services' Task: here always an already finished, successful task
// holding its result (possibly null), as this app reads the last known location.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    /** Calls the listener with the result from the main looper (posted, never synchronously). */
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        return this;
    }
}
