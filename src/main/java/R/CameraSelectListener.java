/*
 * Applies a camera choice to a CameraActivity on click. It stores and highlights the index,
 * switches between the grid and the single preview, and updates the status text.
 */
package R;

import android.view.View;
import android.widget.TextView;

import com.fenvevia.monitor.CameraActivity;

public final class CameraSelectListener implements View.OnClickListener {
    public final CameraActivity activity;
    public final int index;

    public CameraSelectListener(CameraActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        CameraActivity act = this.activity;
        int idx = this.index;
        act.selectedIndex = idx;
        act.highlightSelection(idx);
        String camName;
        // -1 means all cameras: the grid is shown, the preview is hidden, and the method returns
        // before any name lookup.
        if (idx == -1) {
            act.previewFrame.setVisibility(View.GONE);
            act.gridFrame.setVisibility(View.VISIBLE);
            act.statusText.setText("\ud83d\udcf7 Todas as câmeras");
            return;
        }
        act.gridFrame.setVisibility(View.GONE);
        act.previewFrame.setVisibility(View.VISIBLE);
        // Maps the index to a label; for example 2 gives "Esquerda". Any other index gives "Todas"
        // but still shows the preview.
        switch (idx) {
            case 0: camName = "Traseira"; break;
            case 1: camName = "Direita"; break;
            case 2: camName = "Esquerda"; break;
            case 3: camName = "Frontal"; break;
            default: camName = "Todas"; break;
        }
        act.statusText.setText("\ud83d\udcf7 " + camName);
        // The preview's label is found by android.R.id.text1 and is set only when that view
        // exists.
        TextView nameText = act.previewFrame.findViewById(android.R.id.text1);
        if (nameText != null) {
            nameText.setText(camName);
        }
    }
}
