/*
 * Calls SharedPreferences.Editor.apply through reflection when the platform has it, and falls back
 * to commit otherwise. The Method is looked up once, when the class loads.
 */
package com.facebook.android;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method sApplyMethod = findApplyMethod();

    public static boolean apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) { 
            try {
                sApplyMethod.invoke(editor);
                // apply returns void, so true is reported without knowing whether the background
                // write later succeeds.
                return true;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        } 

        // Reached when apply is absent or its invocation threw; commit writes synchronously and
        // returns its own success flag.
        return editor.commit();
    }

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }

        return null;
    }
}
