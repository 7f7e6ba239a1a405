package com.fenvevia.monitor;

import R.RecordingPrefs;

import android.app.Activity;
import android.os.Bundle;

/**
 * The recording settings screen. Only what ActionClickListener names so far, so that the playback
 * modes of that listener compile; the screen itself (views, listeners, these two refreshes) is
 * issue 13's.
 */
public class RecordingActivity extends Activity {
    public RecordingPrefs settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new RecordingPrefs(this);
    }

    public void updateSelectionState() {
    }

    public void notifyCloudConfigChanged() {
    }
}
