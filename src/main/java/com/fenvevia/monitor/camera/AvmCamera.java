/*
 * Shares each AVM camera device between a display surface and, while any frame listener is
 * registered, an ImageReader, keeping one capture session per camera that targets whichever of the
 * two is set. show and the listener methods change these outputs and call configure, which drops
 * the old session, then closes the device when nothing is left, opens it when missing, or builds a
 * new session. open's callback calls configure again once the device arrives. Camera callbacks run
 * on the main looper, while reader pictures go out on a separate frame thread.
 */
package com.fenvevia.monitor.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import R.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one way to the car's AVM panorama cameras, in the camera manager's id order: 0 Traseira,
 * 1 Direita, 2 Esquerda, 3 Frontal. One instance per app ({@link #get}) so the camera screen, the
 * recording and sentry share each camera device: a camera streams into the surface it is shown in
 * and, while a frame listener is set, into a reader whose pictures go to the listeners.
 * Call it on the main thread.
 */
public final class AvmCamera {
    public static final String[] NAMES = {"Traseira", "Direita", "Esquerda", "Frontal"};
    /** Size of the pictures handed to frame listeners. */
    public static final int WIDTH = 640, HEIGHT = 360;

    /** Takes every camera's pictures (recording, sentry). */
    public interface FrameListener {
        /** On the frame thread; image is YUV_420_888, WIDTH x HEIGHT, closed after the call. */
        void onFrame(int camera, long timestampNs, Image image);
    }

    /**
     * Replaced whenever get is called with a different application context.
     */
    static AvmCamera instance;
    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Handler frameHandler;
    final String[] ids;
    final CameraDevice[] devices;
    final CameraCaptureSession[] sessions;
    final Surface[] shown;
    final ImageReader[] readers;
    /**
     * Raised by every configure call; a pending session compares its captured value with this one
     * to tell whether it is still current.
     */
    final int[] generation;
    /**
     * Keeps a second openCamera from starting while one is pending; cleared on open, on error or
     * when the call throws.
     */
    final boolean[] opening;
    final List<FrameListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized AvmCamera get(Context context) {
        Context app = context.getApplicationContext();
        // quitSafely lets frames already queued on the old frame thread finish before its looper
        // ends.
        if (instance != null && instance.context != app) instance.frameHandler.getLooper().quitSafely();
        if (instance == null || instance.context != app) instance = new AvmCamera(app);
        return instance;
    }

    AvmCamera(Context context) {
        this.context = context;
        // When the camera service throws, this empty default gives zero cameras, so every
        // per-camera array has length 0 and each method does nothing.
        String[] found = new String[0];
        try {
            found = manager().getCameraIdList();
        } catch (Exception e) {
            AppLog.log("AvmCamera: sem câmeras: " + e);
        }
        ids = found;
        int n = ids.length;
        devices = new CameraDevice[n];
        sessions = new CameraCaptureSession[n];
        shown = new Surface[n];
        readers = new ImageReader[n];
        generation = new int[n];
        opening = new boolean[n];
        HandlerThread t = new HandlerThread("avm-frames");
        t.start();
        frameHandler = new Handler(t.getLooper());
    }

    CameraManager manager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** How many cameras the car has. */
    public int count() {
        return ids.length;
    }

    /** The surface the camera streams into, or null. */
    public Surface shown(int camera) {
        return camera >= 0 && camera < ids.length ? shown[camera] : null;
    }

    /** Streams the camera into the surface, or stops its stream for null; the same surface again changes nothing. */
    public void show(int camera, Surface surface) {
        // An index out of range is ignored, and passing the surface already set skips a session
        // rebuild.
        if (camera < 0 || camera >= ids.length || shown[camera] == surface) return;
        shown[camera] = surface;
        configure(camera);
    }

    /** Hands every camera's pictures to the listener until it is removed. */
    public void addFrameListener(FrameListener listener) {
        listeners.add(listener);
        // Only the first listener creates readers; later ones join the streams already running.
        if (listeners.size() > 1) return;
        for (int c = 0; c < ids.length; c++) {
            final int camera = c;
            // Holds at most two pictures; acquireLatestImage in deliver drops any older one still
            // waiting.
            readers[c] = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
            readers[c].setOnImageAvailableListener(r -> deliver(camera, r), frameHandler);
            configure(c);
        }
    }

    public void removeFrameListener(FrameListener listener) {
        // Readers go away only when the last listener leaves; removing a listener that was never
        // added does nothing.
        if (!listeners.remove(listener) || !listeners.isEmpty()) return;
        for (int c = 0; c < ids.length; c++) {
            ImageReader reader = readers[c];
            // Cleared before configure so the new session no longer targets this reader's surface
            // when it is closed.
            readers[c] = null;
            configure(c);
            // closed on the frame thread, after any picture it is handing out
            frameHandler.post(reader::close);
        }
    }

    void deliver(int camera, ImageReader reader) {
        // The try-with-resources closes the picture after every listener has had it, so listeners
        // cannot keep it past onFrame.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) return;
            // The copy-on-write list lets the main thread add or remove listeners while this loop
            // runs on the frame thread.
            for (FrameListener l : listeners) l.onFrame(camera, image.getTimestamp(), image);
        } catch (IllegalStateException closed) {
            // the reader was closed while this picture waited
        }
    }

    /** Rebuilds the camera's session for what it streams into now; nothing left closes the camera. */
    void configure(int camera) {
        // Example: show then addFrameListener in quick succession give generations 1 and 2; when
        // the session for 1 arrives it sees 2 and closes itself.
        final int gen = ++generation[camera];
        if (sessions[camera] != null) {
            sessions[camera].close();
            sessions[camera] = null;
        }
        final List<Surface> outputs = new ArrayList<>();
        if (shown[camera] != null) outputs.add(shown[camera]);
        if (readers[camera] != null) outputs.add(readers[camera].getSurface());
        final CameraDevice device = devices[camera];
        // With no outputs the device is closed, so the next configure call that has an output
        // reopens it.
        if (outputs.isEmpty()) {
            if (device != null) device.close();
            devices[camera] = null;
            return;
        }
        if (device == null) {
            // onOpened calls configure again, which then finds the device and builds the session
            // for the outputs current at that moment.
            open(camera);
            return;
        }
        try {
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // a later change has its own session coming
                    if (gen != generation[camera]) { session.close(); return; }
                    try {
                        CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface s : outputs) request.addTarget(s);
                        // Failed buffers on any target are reported to lost.
                        session.setRepeatingRequest(request.build(), lost, handler);
                        // Stored only once the repeating request has started; if it throws, the
                        // slot stays null.
                        sessions[camera] = session;
                    } catch (Exception e) {
                        AppLog.log("AvmCamera " + NAMES[camera] + ": " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    AppLog.log("AvmCamera " + NAMES[camera] + ": sessão recusada");
                }
            }, handler);
        } catch (Exception e) {
            AppLog.log("AvmCamera " + NAMES[camera] + ": " + e);
        }
    }

    void open(final int camera) {
        // A configure call during a pending open returns here; the one from onOpened covers it.
        if (opening[camera]) return;
        opening[camera] = true;
        try {
            manager().openCamera(ids[camera], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    opening[camera] = false;
                    devices[camera] = device;
                    configure(camera);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // A disconnect is handled like an error, logged with code 0.
                    onError(device, 0);
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    AppLog.log("AvmCamera " + NAMES[camera] + ": câmera perdida (" + error + ")");
                    opening[camera] = false;
                    device.close();
                    // Clears the slots only if this device is still the current one.
                    if (devices[camera] == device) {
                        devices[camera] = null;
                        sessions[camera] = null;
                    }
                }
            }, handler);
        } catch (Exception e) {
            opening[camera] = false;
            AppLog.log("AvmCamera " + NAMES[camera] + ": " + e);
        }
    }

    // A surface whose view went away loses its buffers: its stream stops.
    final CameraCaptureSession.CaptureCallback lost = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frame) {
            // show with null rebuilds the session without that surface, and closes the camera if
            // no reader is left.
            for (int c = 0; c < ids.length; c++) if (shown[c] == target) show(c, null);
        }
    };
}
