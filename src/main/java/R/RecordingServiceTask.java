package R;

import com.fenvevia.monitor.RecordingService;

/**
 * Runnable de {@link RecordingService}; {@code kind} escolhe o membro est\u00e1tico
 * ao qual delega.
 */
public final class RecordingServiceTask implements Runnable {
    public final RecordingService service;
    public final int kind;

    public RecordingServiceTask(RecordingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 map to fixed delegates. Any other value runs recreateRecordingDir, so a
        // wrong kind silently triggers that task.
        switch (kind) {
            case 0:
                RecordingService.recreateSentryFolder(service);
                break;
            case 1:
                RecordingService.reevaluateSentry(service);
                break;
            case 2:
                RecordingService.applyRetention(service);
                break;
            case 3:
                RecordingService.closeContinuousSegment(service);
                break;
            default:
                RecordingService.recreateRecordingDir(service);
                break;
        }
    }
}
