/*
 * Saves an Editor's pending changes through Editor.apply, found once by reflection when the class
 * loads, and falls back to the blocking commit where that method is missing or the reflective call
 * throws.
 */
package com.sylarix.lib;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            return null;
        }
    }

    public static boolean apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                // apply reports no outcome, so success is assumed here.
                return true;
            } catch (InvocationTargetException unused) {
            } catch (IllegalAccessException unused) {
            }
        }
        return editor.commit();
    }
}
