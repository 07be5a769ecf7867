// Stand-in for the hosted Parse API, which is gone: the app's objects and cloud functions live in
// this process, and a sent push reaches this device when it registered for pushes (as the push
// service would deliver it). Background calls run on one "ParseBackground" thread.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All tables live in memory only, so saved objects are gone when the process ends, unlike the
 * hosted store.
 */
final class ParseBackend {
    interface Call<T> {
        T call() throws ParseException;
    }

    interface Done<T> {
        void done(T result, ParseException e);
    }

    private static volatile String applicationId;
    private static volatile Context context;
    static volatile Class<? extends Activity> defaultPushCallback;
    private static final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();
    private static final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ParseBackground");
        t.setDaemon(true);
        return t;
    });

    static void connect(Context ctx, String appId) {
        context = ctx;
        applicationId = appId;
    }

    private static void checkConnected() {
        if (applicationId == null) {
            throw new IllegalStateException("You must call Parse.initialize before using Parse");
        }
    }

    /**
     * Both the call and its done callback run on the ParseBackground thread, whereas the SDK
     * delivers callbacks on the main thread, so a callback that touches views fails here.
     */
    static <T> void inBackground(final Call<T> call, final Done<T> done) {
        checkConnected();
        background.execute(() -> {
            T result = null;
            ParseException error = null;
            try {
                result = call.call();
            } catch (ParseException e) {
                error = e;
            }
            done.done(result, error);
        });
    }

    private static Map<String, Map<String, Object>> table(String className) throws ParseException {
        checkConnected();
        if (className == null || !className.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new ParseException(ParseException.INVALID_CLASS_NAME, "Invalid class name: " + className);
        }
        Map<String, Map<String, Object>> table = classes.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            classes.put(className, table);
        }
        return table;
    }

    private static Map<String, Object> row(String className, String objectId) throws ParseException {
        if (objectId == null) {
            throw new ParseException(ParseException.MISSING_OBJECT_ID, "Object has no objectId");
        }
        Map<String, Object> row = table(className).get(objectId);
        if (row == null) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found: " + className + " " + objectId);
        }
        return row;
    }

    /** Creates the object when it has no id yet, else updates it; returns its id. */
    static synchronized String save(String className, String objectId, Map<String, Object> data) throws ParseException {
        if (objectId == null) {
            // The id has 10 characters, as Parse ids do, but only hex digits.
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            table(className).put(objectId, new HashMap<String, Object>());
        }
        row(className, objectId).putAll(data);
        return objectId;
    }

    static synchronized Map<String, Object> fetch(String className, String objectId) throws ParseException {
        return new HashMap<>(row(className, objectId));
    }

    static synchronized void delete(String className, String objectId) throws ParseException {
        if (objectId != null) {
            row(className, objectId);
            table(className).remove(objectId);
        }
    }

    static synchronized Map<String, Map<String, Object>> find(String className) throws ParseException {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : table(className).entrySet()) {
            copy.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return copy;
    }

    static synchronized void sendPush(JSONObject data) throws ParseException {
        checkConnected();
        if (data == null) {
            throw new ParseException(ParseException.PUSH_MISCONFIGURED, "Missing the push data.");
        }
        if (defaultPushCallback != null) {
            context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
                    .putExtra("com.parse.Data", data.toString()));
        }
    }

    /** No cloud code is deployed to this backend, so every function is unknown to it. */
    static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        throw new ParseException(ParseException.SCRIPT_ERROR, "Invalid function: \"" + name + "\"");
    }
}
