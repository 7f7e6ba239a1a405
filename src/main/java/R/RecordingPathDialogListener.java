/*
 * Opens a dialog for editing the recording storage path. A text field is prefilled with the
 * current path, and two quick buttons above it fill the field with preset paths. Save passes the
 * field to SavePathListener, which reads the text when pressed; Cancel only closes the dialog.
 * Nothing is stored until Save is pressed.
 */
package R;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvevia.monitor.RecordingActivity;

public final class RecordingPathDialogListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public RecordingPathDialogListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        EditText editText = new EditText(activity);
        // Prefilled from settings on each click, so the dialog always opens on the current saved
        // path.
        editText.setText(activity.settings.getStoragePath());
        editText.setTextColor(-1643021);
        editText.setBackgroundColor(-15788250);
        // dp converts density-independent sizes to pixels, keeping the padding the same physical
        // size on each screen.
        editText.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        // SP units, so the text follows the user's font scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        // Select-all on focus lets a typed path replace the old one without clearing it first.
        editText.setSelectAllOnFocus(true);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0);
        layout.setBackgroundColor(-16118249);

        LinearLayout pathQuickActions = new LinearLayout(activity);
        pathQuickActions.setOrientation(LinearLayout.HORIZONTAL);
        pathQuickActions.setPadding(0, 0, 0, activity.dp(8));

        Button quickInternal = new Button(activity);
        quickInternal.setText("Padrão Interno");
        quickInternal.setTextColor(-10967297);
        quickInternal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        quickInternal.setBackgroundColor(-15064013);
        quickInternal.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
        // The quick buttons only change the field's text; the path is saved only through the Save
        // button.
        quickInternal.setOnClickListener(new DefaultInternalPathListener(editText));
        pathQuickActions.addView(quickInternal);

        Button quickSD = new Button(activity);
        quickSD.setText("Padrão SD");
        quickSD.setTextColor(-10967297);
        quickSD.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        quickSD.setBackgroundColor(-15064013);
        quickSD.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
        // Only the second button gets a start margin, which spaces the two buttons apart.
        LinearLayout.LayoutParams sdParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sdParams.setMarginStart(activity.dp(8));
        // Unlike the internal preset, this listener also receives the activity.
        quickSD.setOnClickListener(new DefaultSdPathListener(activity, editText));
        pathQuickActions.addView(quickSD, sdParams);

        // The order of addView puts the quick buttons above the text field.
        layout.addView(pathQuickActions);
        layout.addView(editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("\ud83d\udcc2 Caminho de Gravação");
        builder.setView(layout);
        builder.setPositiveButton("Salvar", new SavePathListener(activity, editText));
        // A null listener still closes the dialog, leaving settings unchanged.
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }
}
