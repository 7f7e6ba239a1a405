/*
 * Fills the path dialog's text field with RecordingPrefs.PATH_INT_DEFAULT when clicked, leaving
 * storage untouched.
 */
package R;

import android.view.View;
import android.widget.EditText;

/** The path dialog's "Padrão Interno": fills the field only; Salvar stores it. */
public final class DefaultInternalPathListener implements View.OnClickListener {
    public final EditText editText;

    public DefaultInternalPathListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // Replaces whatever the user typed; nothing is stored until the dialog is saved.
        editText.setText(RecordingPrefs.PATH_INT_DEFAULT);
    }
}
