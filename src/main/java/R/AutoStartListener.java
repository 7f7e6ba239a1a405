/*
 * Handles the auto-start button by scheduling a persisted periodic job with the platform
 * JobScheduler. It then reports whether scheduling succeeded on the controls screen. Runtime
 * failures are logged and turned into a failed status, not a crash.
 */
package R;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AutoStartListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AutoStartListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Set on every path before it is reported, so the status always reflects this click.
        boolean ok;
        try {
            // Restart job 20001 (DiagnosticReporter reports it): every 15 minutes, kept across
            // reboots; its service brings the monitor back up.
            JobInfo job = new JobInfo.Builder(20001, new ComponentName(activity, "com.fenvevia.monitor.KeepAliveJobService"))
                    .setPeriodic(15 * 60 * 1000L).setPersisted(true).build();
            // Anything but RESULT_SUCCESS counts as failure; a null scheduler service throws here
            // and is caught below.
            ok = activity.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException e) {
            // Prefixes the log line so it can be told apart from other failures in AppLog.
            ErrorLogger.log(e, new StringBuilder("Auto-iniciar: "));
            ok = false;
        }
        // The label is the same for success and failure; only the ok flag tells the user which it
        // was.
        ControlsActivity.postStatusUpdate(activity, "Auto-iniciar agendado", ok);
    }
}
