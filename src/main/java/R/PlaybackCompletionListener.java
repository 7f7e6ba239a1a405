/*
 * When playback finishes, sets the pause button back to the play glyph and removes seekTicker from
 * mainHandler. The null check covers a player that finished before any ticker was created.
 */
package R;

import android.media.MediaPlayer;

import com.fenvevia.monitor.PlaybackActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlaybackActivity activity;

    public PlaybackCompletionListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        PlaybackActivity pa = this.activity;
        pa.pauseButton.setText("▶");
        if (pa.seekTicker != null) {
            pa.mainHandler.removeCallbacks(pa.seekTicker);
        }
    }
}
