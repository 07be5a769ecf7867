// Stand-in for the Parse SDK's cloud code calls, run by the in-process ParseBackend.
package com.parse;

import java.util.Map;

public class ParseCloud {
    public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params,
            final FunctionCallback<T> callback) {
        ParseBackend.inBackground(() -> ParseBackend.<T>callFunction(name, params), callback::done);
    }
}
