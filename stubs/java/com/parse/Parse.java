// Stand-in for the Parse SDK entry point: the hosted API is gone, so it connects to the
// in-process ParseBackend.
package com.parse;

import android.content.Context;

public class Parse {
    public static void initialize(Context context, String applicationId, String clientKey) {
        ParseBackend.connect(context.getApplicationContext(), applicationId);
    }
}
