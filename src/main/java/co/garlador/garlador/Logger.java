/*
 * Thin wrappers over android.util.Log that tag every line "Garlador" and format with Locale.US, so
 * numbers print the same under any device locale.
 */
package co.garlador.garlador;

import android.util.Log;

import java.util.Locale;

class Logger {
    private static final String TAG = "Garlador";

    private static String format(String format, Object... args) {
        // Without arguments the text is logged unchanged, so a stray % in a plain message cannot
        // make formatting throw.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    static void logDuration(String name, long startNanos) {
        // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, truncated.
        Log.d(TAG, name + " took " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    static void warn(Throwable e) {
        Log.w(TAG, e);
    }

    static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    static void exception(Throwable e) {
        Log.e(TAG, stackTrace(e));
    }

    static String stackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
