package R;

import com.fenvevia.monitor.PlaybackActivity;

/** Kind 1 (the only one): moves the seek bar with the player and comes back while it plays. */
public final class ProgressTicker implements Runnable {
    public final PlaybackActivity activity;
    public final int kind;

    public ProgressTicker(PlaybackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlaybackActivity pa = this.activity;
        if (pa.player == null) return;
        pa.seekBar.setProgress(pa.player.getCurrentPosition());
        if (pa.player.isPlaying()) pa.mainHandler.postDelayed(this, 250);
    }
}
