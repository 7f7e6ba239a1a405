package C;

import android.content.Context;
import android.content.Intent;

/** The foreground-service start of API 26 and later (the caller checks the version). */
public final class ForegroundCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
