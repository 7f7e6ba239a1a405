/*
 * Groups static helpers used across the listeners: preference writes that apply asynchronously,
 * and an exception formatter that feeds AppLog.
 */
package R;

import android.content.SharedPreferences;

/**
 * Small shared helpers: clamped and plain pref writes, and failure messages into AppLog.
 */
public final class ErrorLogger {

    /**
     * Clamps value into min..max before storing; e.g. max 60, value 90, min 1 stores 60, and value
     * -5 stores 1.
     */
    public static void putClampedInt(int max, int value, int min, SharedPreferences.Editor editor, String key) {
        editor.putInt(key, Math.max(min, Math.min(max, value))).apply();
    }

    /**
     * Uses apply, so the write lands in memory at once and reaches disk asynchronously.
     */
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Appends the exception's simple class name and message to the caller's builder, mutating it,
     * so a null message prints as "null".
     */
    public static void log(Throwable t, StringBuilder message) {
        AppLog.log(message.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).toString());
    }
}
