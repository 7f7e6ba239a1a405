// Stands in for the platform's per-app traffic counters (android.net.TrafficStats.getUidRxBytes and
// getUidTxBytes, which Robolectric answers UNSUPPORTED): the app's own uid has received what the
// cloud stand-in wrote to it and sent what it read, the app connections this machine counts (body
// bytes). Any other uid stays UNSUPPORTED. Named in robolectric.properties.
package cloud;

import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class AppTraffic extends ShadowTrafficStats {
    @Implementation
    protected static long getUidRxBytes(int uid) {
        // The platform counts every socket of the uid, with protocol headers and TCP/IP overhead,
        // while this stub counts only the HTTP bodies CloudServer exchanged, so its totals run
        // lower for the same traffic.
        return uid == Process.myUid() ? CloudServer.bytesWritten.get() : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uid == Process.myUid() ? CloudServer.bytesRead.get() : TrafficStats.UNSUPPORTED;
    }
}
