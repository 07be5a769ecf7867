package com.sylarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the engine stand-in: the calls it logs (tag "Engine").
 */
public final class EngineLog {

    /** The calls logged so far that start with prefix, oldest first. */
    public static List<String> calls(String prefix) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            if (item.msg.startsWith(prefix)) calls.add(item.msg);
        }
        return calls;
    }

    /** Runs the UI looper until the engine has logged count calls starting with prefix; returns the last. */
    public static String awaitEngine(String prefix, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> calls = calls(prefix);
            if (calls.size() >= count) return calls.get(count - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("engine never got " + count + " x " + prefix + "; it got " + ShadowLog.getLogsForTag("Engine"));
    }

    /** Waits for each call in turn. */
    public static void awaitEngine(String... calls) throws InterruptedException {
        for (String call : calls) awaitEngine(call, 1);
    }
}
