package R;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvevia.monitor.RecordingActivity;

/** The path dialog's Salvar: the path of the storage in use (use_external picks which key). */
public final class SavePathListener implements DialogInterface.OnClickListener {
    public final RecordingActivity activity;
    public final EditText editText;

    public SavePathListener(RecordingActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String path = editText.getText().toString().trim();
        // An empty field would record into the process's working dir
        if (path.isEmpty()) return;
        RecordingPrefs settings = activity.settings;
        String key = settings.isUseExternal() ? RecordingPrefs.KEY_STORAGE_PATH_EXT : RecordingPrefs.KEY_STORAGE_PATH_INT;
        settings.prefs.edit().putString(key, path).apply();
        activity.updateSelectionState();
        activity.notifyCloudConfigChanged();
    }
}
