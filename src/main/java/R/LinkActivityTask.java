/*
 * Runnable that calls one LinkActivity member chosen by kind: regenerateCode for 0, renderQr for
 * 1, pollPairing for 2, requestFirstCode for 3, and onPaired for any other value.
 */
package R;

import com.fenvevia.monitor.LinkActivity;

/**
 * Runnable de {@link LinkActivity}; {@code kind} escolhe o membro ao qual delega.
 */
public final class LinkActivityTask implements Runnable {
    public final LinkActivity activity;
    public final int kind;

    public LinkActivityTask(LinkActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: LinkActivity.regenerateCode(activity); break;
            case 1: LinkActivity.renderQr(activity); break;
            case 2: LinkActivity.pollPairing(activity); break;
            case 3: LinkActivity.requestFirstCode(activity); break;
            // Any unlisted kind, including negative values, ends here.
            default: activity.onPaired(); break;
        }
    }
}
