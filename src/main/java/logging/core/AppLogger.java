package logging.core;

import android.util.Log;

/**
 * The app's logger, written through android.util.Log.
 */
public final class AppLogger {

    private static final String TAG = "AppLogger";

    private AppLogger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Formats with String.format only when arguments are given.
     */
    public static void debug(String format, Object... args) {
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
