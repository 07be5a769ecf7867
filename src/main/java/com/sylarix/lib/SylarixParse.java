/*
 * Bridges Parse SDK operations to native code: each public method starts a Parse call on an
 * object, a list, a query, a push or a cloud function, and reports the outcome to a native
 * completion method along with the caller's long handle. Blocking variants run the Parse call on
 * the caller's thread and report directly. Background variants wait for the Parse callback and
 * then, through one shared handler per kind of result, usually post the native call to
 * Sylarix.runOnGLThread. Each handler turns a ParseException into its code, or NO_ERROR when there
 * is none, and logs it. The static mIsPaused flag is set by the lifecycle callbacks, and only
 * object operations read it.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.PushService;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;
import com.parse.SendCallback;

import java.util.List;
import java.util.Map;

/**
 * An instance exists only to receive lifecycle events. Those events write the static pause flag,
 * so every operation shares one flag whichever instance received the event.
 */
public class SylarixParse implements LifeCycleActivity.ILifecycleCallbacks {

    private static final String LOG_TAG = "SylarixParse";
    /**
     * Sent to native code when the Parse call throws nothing. A failure sends
     * ParseException.getCode() instead.
     */
    public static final int NO_ERROR = 0;
    private static final int DEFAULT_FIND_TIMEOUT_MS = 30000;
    /**
     * These type codes tell nativeOnObjectOperationCompleted which operation finished.
     * Single-object and list variants send the same code, so deleteObject and deleteAll both
     * report TYPE_DELETE.
     */
    public static final int TYPE_FETCH = 0;
    public static final int TYPE_SAVE = 1;
    public static final int TYPE_REFRESH = 2;
    public static final int TYPE_DELETE = 3;
    /**
     * Written by onActivityPaused, onActivityResumed and onActivityCreated. It is read only in
     * objectOperationHandler, for background results.
     */
    private static boolean mIsPaused = false;

    /**
     * Passes the credentials straight to Parse.initialize; Parse needs this before any other
     * method here can work.
     */
    public static void init(Context ctx, String applicationId, String clientKey) {
        Parse.initialize(ctx, applicationId, clientKey);
    }

    /**
     * Uses the application-wide context from Sylarix. That context must be available before this
     * is called.
     */
    public static void init(String applicationId, String clientKey) {
        init(Sylarix.getContext(), applicationId, clientKey);
    }

    /**
     * Sets the activity class that PushService opens by default when a push arrives.
     */
    public static void initPush(Context ctx, Class<? extends Activity> callback) {
        PushService.setDefaultPushCallback(ctx, callback);
    }

    /**
     * Registers the activity that push notifications open by default, using the Sylarix context.
     */
    public static void initPush(Class<? extends Activity> callback) {
        initPush(Sylarix.getContext(), callback);
    }

    /**
     * SYNC marks a result produced inside a blocking call on the caller's thread. ASYNC marks a
     * result delivered by a Parse background callback.
     */
    private enum SyncType {
        SYNC,
        ASYNC
    }

    /**
     * This is the common exit for save, fetch, refresh and delete, in both single and list form.
     * Examples: ASYNC while resumed posts the native call through runOnGLThread; ASYNC while
     * paused calls native code immediately on the Parse callback thread; SYNC always calls it
     * immediately.
     */
    private static void objectOperationHandler(
            ParseException exception, final long callback, final int type, SyncType syncType) {
        int errorCode = NO_ERROR;
        if (exception != null) {
            errorCode = exception.getCode();
            Log.e(LOG_TAG, exception.toString());
        }
        // A final copy is needed because the anonymous Runnable captures it.
        final int err = errorCode;
        // This condition is true only when the result is asynchronous and no activity pause has
        // been recorded since the last resume or create.
        if (syncType != SyncType.SYNC && !mIsPaused) {
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnObjectOperationCompleted(err, type, callback);
                }
            });
        } else {
            nativeOnObjectOperationCompleted(err, type, callback);
        }
    }

    public static void deleteObject(final ParseObject o, final long callback) {
        o.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                objectOperationHandler(e, callback, TYPE_DELETE, SyncType.ASYNC);
            }
        });
    }

    public static void deleteObjectBlocking(final ParseObject o, final long callback) {
        try {
            // delete() blocks until the server answers. Reaching the next line means success,
            // reported as a null exception and therefore NO_ERROR.
            o.delete();
            objectOperationHandler(null, callback, TYPE_DELETE, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_DELETE, SyncType.SYNC);
        }
    }

    public static void fetchObject(final ParseObject o, final long callback) {
        o.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The fetched object is not forwarded. Native code receives only the error code,
                // TYPE_FETCH and the handle.
                objectOperationHandler(e, callback, TYPE_FETCH, SyncType.ASYNC);
            }
        });
    }

    public static void fetchObjectBlocking(final ParseObject o, final long callback) {
        try {
            o.fetch();
            objectOperationHandler(null, callback, TYPE_FETCH, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_FETCH, SyncType.SYNC);
        }
    }

    public static void refreshObject(final ParseObject o, final long callback) {
        o.refreshInBackground(new RefreshCallback() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The refreshed object passed to this callback is dropped here as well; only the
                // status goes on.
                objectOperationHandler(e, callback, TYPE_REFRESH, SyncType.ASYNC);
            }
        });
    }

    public static void refreshObjectBlocking(final ParseObject o, final long callback) {
        try {
            o.refresh();
            objectOperationHandler(null, callback, TYPE_REFRESH, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_REFRESH, SyncType.SYNC);
        }
    }

    public static void saveObject(final ParseObject o, final long callback) {
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                objectOperationHandler(e, callback, TYPE_SAVE, SyncType.ASYNC);
            }
        });
    }

    public static void saveObjectBlocking(final ParseObject o, final long callback) {
        try {
            o.save();
            objectOperationHandler(null, callback, TYPE_SAVE, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_SAVE, SyncType.SYNC);
        }
    }

    /**
     * One result covers the whole list. Native code learns only whether the batch as a whole
     * failed, not which object failed.
     */
    public static void deleteAll(final List<ParseObject> list, final long callback) {
        ParseObject.deleteAllInBackground(list, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                objectOperationHandler(e, callback, TYPE_DELETE, SyncType.ASYNC);
            }
        });
    }

    public static void deleteAllBlocking(final List<ParseObject> list, final long callback) {
        try {
            ParseObject.deleteAll(list);
            objectOperationHandler(null, callback, TYPE_DELETE, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_DELETE, SyncType.SYNC);
        }
    }

    public static void fetchAll(final List<ParseObject> list, final long callback) {
        // fetchAllInBackground reports through a FindCallback, but its object list is ignored and
        // the result takes the object-operation path, not findHandler.
        ParseObject.fetchAllInBackground(list, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                objectOperationHandler(e, callback, TYPE_FETCH, SyncType.ASYNC);
            }
        });
    }

    public static void fetchAllBlocking(final List<ParseObject> list, final long callback) {
        try {
            ParseObject.fetchAll(list);
            objectOperationHandler(null, callback, TYPE_FETCH, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_FETCH, SyncType.SYNC);
        }
    }

    public static void saveAll(final List<ParseObject> list, final long callback) {
        ParseObject.saveAllInBackground(list, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                objectOperationHandler(e, callback, TYPE_SAVE, SyncType.ASYNC);
            }
        });
    }

    public static void saveAllBlocking(final List<ParseObject> list, final long callback) {
        try {
            ParseObject.saveAll(list);
            objectOperationHandler(null, callback, TYPE_SAVE, SyncType.SYNC);
        } catch (ParseException e) {
            objectOperationHandler(e, callback, TYPE_SAVE, SyncType.SYNC);
        }
    }

    /**
     * Unlike objectOperationHandler, this handler never checks mIsPaused, so asynchronous find
     * results are always posted through runOnGLThread.
     */
    private static void findHandler(
            ParseException exception, final long callback, List<ParseObject> objects, SyncType syncType) {
        int errorCode = NO_ERROR;
        if (exception != null) {
            errorCode = exception.getCode();
            Log.e(LOG_TAG, exception.toString());
        }
        final int err = errorCode;
        // The array stays null on any error or when Parse hands back a null list. An empty result
        // list becomes a zero-length array, and three matches become an Object[3] in query order.
        Object[] objs = null;
        if (exception == null && objects != null) {
            objs = objects.toArray();
        }

        if (syncType == SyncType.SYNC) {
            nativeOnFindCompleted(err, objs, callback);
        } else {
            // This is a second final copy so the Runnable can capture the array chosen above.
            final Object[] os = objs;
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnFindCompleted(err, os, callback);
                }
            });
        }
    }

    // timeoutMs is accepted but not applied to the query
    public static void findObjects(final ParseQuery<ParseObject> query, final long callback, int timeoutMs) {
        // The query runs with whatever limits it already carries.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                findHandler(e, callback, objects, SyncType.ASYNC);
            }
        });
    }

    public static void findObjects(final ParseQuery<ParseObject> query, final long callback) {
        // DEFAULT_FIND_TIMEOUT_MS is 30000, which is 30 seconds.
        findObjects(query, callback, DEFAULT_FIND_TIMEOUT_MS);
    }

    public static void findObjectsBlocking(final ParseQuery<ParseObject> query, final long callback) {
        try {
            // find() blocks the calling thread until the query completes or throws.
            List<ParseObject> objs = query.find();
            findHandler(null, callback, objs, SyncType.SYNC);
        } catch (ParseException e) {
            findHandler(e, callback, null, SyncType.SYNC);
        }
    }

    /**
     * This handler follows the same pattern as findHandler: SYNC calls native code directly and
     * ASYNC always posts it, whatever mIsPaused holds.
     */
    private static void countHandler(ParseException exception, final long callback, final int count, SyncType syncType) {
        int errorCode = NO_ERROR;
        if (exception != null) {
            errorCode = exception.getCode();
            Log.e(LOG_TAG, exception.toString());
        }

        final int err = errorCode;
        if (syncType == SyncType.SYNC) {
            nativeOnCountCompleted(err, count, callback);
        } else {
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnCountCompleted(err, count, callback);
                }
            });
        }
    }

    public static void countObjects(final ParseQuery<ParseObject> query, final long callback) {
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // On failure, count is whatever value Parse passed with the exception, so native
                // code should look at the error code first.
                countHandler(e, callback, count, SyncType.ASYNC);
            }
        });
    }

    public static void countObjectsBlocking(final ParseQuery<ParseObject> query, final long callback) {
        try {
            int count = query.count();
            countHandler(null, callback, count, SyncType.SYNC);
        } catch (ParseException e) {
            // A failed blocking count reports -1 with a non-zero error. A real count is never
            // negative, so either value marks the failure.
            int count = -1;
            countHandler(e, callback, count, SyncType.SYNC);
        }
    }

    /**
     * This is the push-send counterpart of countHandler; it carries only the error code and the
     * handle.
     */
    private static void sendHandler(ParseException exception, final long callback, SyncType syncType) {
        int errorCode = NO_ERROR;
        if (exception != null) {
            errorCode = exception.getCode();
            Log.e(LOG_TAG, exception.toString());
        }

        final int err = errorCode;
        if (syncType == SyncType.SYNC) {
            nativeOnSendPushCompleted(err, callback);
        } else {
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnSendPushCompleted(err, callback);
                }
            });
        }
    }

    public static void sendPush(ParsePush p, final long callback) {
        p.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {
                sendHandler(e, callback, SyncType.ASYNC);
            }
        });
    }

    public static void sendPushBlocking(ParsePush p, final long callback) {
        try {
            // send() blocks until the push request has been accepted or rejected.
            p.send();
            sendHandler(null, callback, SyncType.SYNC);
        } catch (ParseException e) {
            sendHandler(e, callback, SyncType.SYNC);
        }
    }

    /**
     * The thread here is chosen by the caller's flag rather than by SyncType. With
     * callBackOnRenderThread false, native code runs on the Parse callback thread.
     */
    private static void callFunctionHandler(ParseException exception, final long callback, final Object obj,
            boolean callBackOnRenderThread) {
        int errorCode = NO_ERROR;
        if (exception != null) {
            errorCode = exception.getCode();
            Log.e(LOG_TAG, exception.toString());
        }

        final int err = errorCode;
        if (callBackOnRenderThread) {
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnCallFunctionCompleted(err, obj, callback);
                }
            });
        } else {
            nativeOnCallFunctionCompleted(err, obj, callback);
        }
    }

    public static void callFunctionInBackground(
            final String name, Map<String, ?> params, final long callback, final boolean callBackOnRenderThread) {
        // The result map goes to native code as a plain Object with no conversion. This method has
        // no blocking variant.
        ParseCloud.callFunctionInBackground(name, params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> object, ParseException e) {
                callFunctionHandler(e, callback, object, callBackOnRenderThread);
            }
        });
    }

    /**
     * The native methods below are implemented in native code. Each receives the long handle the
     * caller passed in, unchanged, since Java never reads it.
     */
    private static native void nativeOnFindCompleted(int error, Object[] objects, long findCompletedCallback);

    private static native void nativeOnCountCompleted(int error, int count, long countCompletedCallback);

    private static native void nativeOnObjectOperationCompleted(int error, int type, long callback);

    private static native void nativeOnSendPushCompleted(int error, long callback);

    private static native void nativeOnCallFunctionCompleted(int error, Object result, long callback);

    /**
     * A newly created activity is treated as active, so background object results go back to
     * runOnGLThread.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mIsPaused = false;
    }

    /**
     * The interface requires these empty callbacks; stopping, destroying or saving state leaves
     * mIsPaused unchanged.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Resuming clears the flag, so later background object results are posted again.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        mIsPaused = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // While paused, background object-operation results skip runOnGLThread and reach native
        // code on the Parse callback thread. Find, count, push and cloud results are not affected.
        mIsPaused = true;
    }

    /**
     * A new intent has no effect on the pause flag or on any pending operation.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

}
