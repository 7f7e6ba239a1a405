/*
 * Once the MediaPlayer is prepared, records the video width and sets the seek bar maximum to the
 * duration in milliseconds. It then posts a zoom task, starts playback and shows the pause glyph.
 */
package R;

import android.media.MediaPlayer;
import android.os.Handler;

import com.fenvevia.monitor.PlaybackActivity;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlaybackActivity activity;

    public PlaybackPreparedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        PlaybackActivity pa = this.activity;
        pa.videoWidth = mp.getVideoWidth();
        pa.seekBar.setMax(mp.getDuration());
        pa.textureView.post(new ApplyZoomTask(pa, 3));
        mp.start();
        pa.pauseButton.setText("⏸");
        ProgressTicker ticker = pa.seekTicker;
        Handler handler = pa.mainHandler;
        // The earlier ticker is removed before the new one is posted, so preparing again does not
        // leave both ticking.
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
        pa.seekTicker = new ProgressTicker(pa, 1);
        handler.post(pa.seekTicker);
    }
}
