/*
 * Receives the platform installer's status broadcast for an update session. When the installer
 * needs the user to confirm, the receiver launches the confirmation activity it supplies. Every
 * other status, success included, is written to AppLog with its message.
 */
package R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** The platform installer's answer to CheckUpdateListener's install session. */
public final class InstallStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra reads as STATUS_FAILURE, so the broadcast is logged, not acted
        // on.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Without install rights the platform asks the user first: its confirmation comes in the intent.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            // NEW_TASK is required because a receiver's context has no activity task to launch
            // into.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // The message extra may be absent, in which case the line ends with "null".
            AppLog.log("Atualização: status " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
