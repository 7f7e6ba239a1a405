/*
 * Recreates a watched folder when it disappears. The watcher observes the folder's parent for
 * deletes and moves-out. When the event names this folder, it posts a RecordingServiceTask of the
 * given kind to the service's main handler. Events for other entries in the parent are ignored.
 * Like any FileObserver, it reports nothing until startWatching is called.
 */
package R;

import android.os.FileObserver;

import com.fenvevia.monitor.RecordingService;

import java.io.File;

/**
 * Watches a folder's parent: when the folder is deleted or moved away, posts the service's task
 * of that kind (RecordingServiceTask 4 the recording dir, 0 the sentry folder) to recreate it.
 */
public final class FolderWatcher extends FileObserver {
    public final RecordingService service;
    public final String name;
    public final int kind;

    public FolderWatcher(RecordingService service, File folder, int kind) {
        // Watches the parent because events for the folder's own removal are reported there by
        // name; the mask limits events to DELETE and MOVED_FROM.
        super(folder.getParent(), DELETE | MOVED_FROM);
        this.service = service;
        // Only the last path segment is kept, because FileObserver reports paths relative to the
        // watched parent.
        this.name = folder.getName();
        this.kind = kind;
    }

    @Override
    public void onEvent(int event, String path) {
        // onEvent runs on FileObserver's own thread, so the task is handed to the main handler; a
        // null path fails equals and is skipped.
        if (name.equals(path)) service.mainHandler.post(new RecordingServiceTask(service, kind));
    }
}
