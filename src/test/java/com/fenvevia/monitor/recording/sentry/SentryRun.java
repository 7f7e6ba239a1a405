package com.fenvevia.monitor.recording.sentry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import R.RecordingPrefs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The sentry from the launcher until the recording service holds it: -Dstart=...SentryRun starts the
 * recorder on the main thread, as the service will; `call ...SentryRun pref KEY VALUE` sets a
 * recording_prefs value (true/false or text); `call ...SentryRun stop` stops it and lists the clips.
 */
public final class SentryRun {
    static SentryRecorder recorder;

    public static void main(String[] args) {
        Context app = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> {
            recorder = new SentryRecorder(app);
            System.out.println("sentry start: " + recorder.start());
        });
    }

    public static void pref(String key, String value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).edit();
        if (value.equals("true") || value.equals("false")) e.putBoolean(key, Boolean.parseBoolean(value));
        else e.putString(key, value);
        e.commit();
    }

    public static String stop() {
        recorder.stop();
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(new RecordingPrefs(app).getRecordingDir(app), "sentry");
        File[] clips = dir.listFiles();
        StringBuilder sb = new StringBuilder(dir.getPath());
        if (clips != null) Arrays.sort(clips);
        for (File f : clips == null ? new File[0] : clips) sb.append("\n  ").append(f.getName()).append(' ').append(f.length()).append(" bytes");
        return sb.toString();
    }
}
