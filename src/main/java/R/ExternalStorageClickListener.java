/*
 * Click handler that stores use_external=true in the recording preferences and then refreshes the
 * activity's selection state.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

/** setOnClickListener \u2192 ativa {@code use_external} e atualiza a sele\u00e7\u00e3o. */
public final class ExternalStorageClickListener implements View.OnClickListener {
    public final RecordingActivity activity;
    public ExternalStorageClickListener(RecordingActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        // apply() updates the in-memory preferences at once, so updateSelectionState on the next
        // line already reads true.
        activity.settings.prefs.edit().putBoolean("use_external", true).apply();
        activity.updateSelectionState();
    }
}
