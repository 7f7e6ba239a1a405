// Stands in for the car's AVM panorama cameras (four cameras behind android.hardware.camera2), as
// Robolectric hosts that API: its shadows (robolectric.properties) register the cameras with the
// camera manager on the first look and make every repeating request stream pictures into its surfaces.
package avm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The four cameras (ids "0".."3": Traseira, Direita, Esquerda, Frontal) make FPS pictures a second
 * into the surfaces of each repeating request: a display surface gets the camera's colour and
 * "name #frame" drawn on it; an ImageReader gets a YUV_420_888 picture: grey level 40 + 50 x camera
 * with a white bar across its top half moving 8 pixels a frame. A target surface that is no longer valid is reported
 * lost (onCaptureBufferLost), as the platform does for an abandoned surface.
 * Runs and tests read {@link #live()}, {@link #stream(Surface)}, {@link #started} or {@link #report()}.
 */
public final class AvmCameras {
    public static final String[] NAMES = {"Traseira", "Direita", "Esquerda", "Frontal"};
    public static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    public static final int FPS = 10;

    /** One camera streaming into one surface. */
    public static final class Stream {
        public final int camera;
        public final Surface surface;
        public volatile int frames;
        final CameraCaptureSession session;
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;

        Stream(int camera, Surface surface, CameraCaptureSession session, CaptureRequest request,
               CameraCaptureSession.CaptureCallback callback, Handler handler) {
            this.camera = camera; this.surface = surface; this.session = session;
            this.request = request; this.callback = callback; this.handler = handler;
        }

        @Override
        public String toString() {
            return NAMES[camera] + " -> " + surface + ": " + frames + " quadros";
        }
    }

    static final List<Stream> streams = new CopyOnWriteArrayList<>();
    static final Map<ImageReader, Object[]> pictures = new ConcurrentHashMap<>();
    /** Streams begun since the cameras were installed. */
    public static volatile int started;
    static Thread clock;

    /** The streams running now. */
    public static List<Stream> live() {
        return new ArrayList<>(streams);
    }

    /** The stream into this surface, or null. */
    public static Stream stream(Surface surface) {
        for (Stream s : streams) if (s.surface == surface) return s;
        return null;
    }

    /** What streams where, one a line (the launcher's `call avm.AvmCameras report`). */
    public static String report() {
        StringBuilder sb = new StringBuilder("iniciados: " + started);
        for (Stream s : streams) sb.append('\n').append(s);
        return sb.toString();
    }

    static synchronized void install(ShadowCameraManager manager) {
        // a new test's manager (Robolectric empties it): the streams of the last one are gone with it
        streams.clear();
        pictures.clear();
        started = 0;
        for (int i = 0; i < NAMES.length; i++) {
            // These characteristics are empty, unlike a real camera's, which set keys such as
            // LENS_FACING, SENSOR_ORIENTATION and SCALER_STREAM_CONFIGURATION_MAP; reading those
            // keys here gives null.
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            manager.addCamera(String.valueOf(i), c);
        }
        if (clock == null) {
            clock = new Thread(AvmCameras::run, "avm-cameras");
            clock.setDaemon(true);
            clock.start();
        }
    }

    static void run() {
        for (long n = 1; ; n++) {
            try { Thread.sleep(1000 / FPS); } catch (InterruptedException e) { return; }
            for (Stream s : streams) deliver(s, n);
        }
    }

    /**
     * Each tick here only draws into the surface, or posts onCaptureBufferLost on failure, and
     * never calls the callback's onCaptureStarted or onCaptureCompleted, which the platform calls
     * for every frame of a repeating request; listeners that count frames from those callbacks see
     * none in this stub.
     */
    static void deliver(Stream s, long n) {
        try {
            ImageReader reader = reader(s.surface);
            if (reader != null) pictures.put(reader, new Object[] {System.nanoTime(), yuv(reader, s.camera, n)});
            Canvas canvas = s.surface.lockCanvas(null);
            canvas.drawColor(COLORS[s.camera]);
            canvas.drawText(NAMES[s.camera] + " #" + n, 20, 40, new Paint());
            s.surface.unlockCanvasAndPost(canvas);
            s.frames++;
        } catch (RuntimeException gone) {
            // released surface: the platform reports its buffer lost until the app drops it
            s.handler.post(() -> s.callback.onCaptureBufferLost(s.session, s.request, s.surface, n));
        }
    }

    static ImageReader reader(Surface surface) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return null;
        return ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
    }

    static byte[] yuv(ImageReader reader, int camera, long n) {
        int w = reader.getWidth(), h = reader.getHeight();
        byte[] p = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(p, 0, w * h, (byte) (40 + 50 * camera));
        java.util.Arrays.fill(p, w * h, p.length, (byte) 128);
        int bar = (int) (n * 8 % w);
        for (int y = 0; y < h / 2; y++) for (int x = bar; x < Math.min(w, bar + 8); x++) p[y * w + x] = (byte) 235;
        return p;
    }

    /** The camera manager: the four cameras are there on the first look. */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        @Implementation
        @Override
        protected String[] getCameraIdList() throws android.hardware.camera2.CameraAccessException {
            if (super.getCameraIdList().length == 0) install(this);
            return super.getCameraIdList();
        }
    }

    /** A capture session: its repeating request streams its camera into the request's targets. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            stop();
            CameraDeviceImpl device = ReflectionHelpers.getField(session, "mDeviceImpl");
            int camera = Integer.parseInt(device.getId());
            for (Surface target : request.getTargets()) {
                streams.add(new Stream(camera, target, session, request, callback, handler));
                started++;
            }
            // This stub always returns 1, while the platform's setRepeatingRequest returns a new
            // capture sequence id for each request, so code that compares sequence ids, or passes
            // them to onCaptureSequenceCompleted checks, sees the same id on every call here.
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            stop();
            super.close();
        }

        void stop() {
            for (Stream s : streams) if (s.session == session) streams.remove(s);
        }
    }

    /** An ImageReader's picture: the planes and time of the last frame written into its reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;
        Object[] frame;

        Object[] frame() {
            if (frame == null) frame = pictures.get((ImageReader) ReflectionHelpers.getField(image, "this$0"));
            return frame;
        }

        @Implementation
        protected long getTimestamp() {
            return (Long) frame()[0];
        }

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            byte[] p = (byte[]) frame()[1];
            int w = image.getWidth(), ySize = w * image.getHeight();
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // Robolectric's instrumentation adds constructors: take the platform's (image, rowStride, pixelStride, buffer)
            Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 3);
            Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.wrap(p, 0, ySize).slice()));
            Array.set(planes, 1, plane.newInstance(image, w / 2, 1, ByteBuffer.wrap(p, ySize, ySize / 4).slice()));
            Array.set(planes, 2, plane.newInstance(image, w / 2, 1, ByteBuffer.wrap(p, ySize * 5 / 4, ySize / 4).slice()));
            return planes;
        }
    }
}
