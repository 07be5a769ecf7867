// Stand-in for the Parse SDK's push service: registers this device for the pushes ParseBackend delivers.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        ParseBackend.defaultPushCallback = cls;
    }
}
