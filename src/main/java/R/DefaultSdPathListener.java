/*
 * Fills the path dialog's text field with the recording root that RecordingPrefs.findRecordingRoot
 * returns at click time. Nothing is saved here.
 */
package R;

import android.view.View;
import android.widget.EditText;

import com.fenvevia.monitor.RecordingActivity;

/** The path dialog's "Padrão SD": fills the field with the SD card found now; Salvar stores it. */
public final class DefaultSdPathListener implements View.OnClickListener {
    public final RecordingActivity activity;
    public final EditText editText;

    public DefaultSdPathListener(RecordingActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // Looked up on every click, so a card inserted after the dialog opened is still found.
        editText.setText(RecordingPrefs.findRecordingRoot());
    }
}
