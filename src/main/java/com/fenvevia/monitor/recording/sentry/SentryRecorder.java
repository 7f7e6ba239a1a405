/*
 * Keeps the last seconds of a four-camera H.264 stream in memory and, when motion or a nearby
 * obstacle raises an event, writes those seconds plus the ones that follow as an MP4. Camera
 * pictures arrive through onFrame on the camera's thread and are copied into frames, the one lock
 * the encoder thread also holds while it builds each 2x2 grid. The encoder thread paces itself at
 * FPS ticks, encodes each grid into buffer, hands a small luma strip to the GL thread every third
 * tick and polls the radar every fifth. Either thread may call event, and the encoder thread turns
 * the pending event into a file through writeClip. The encoder thread's own exit frees the codec
 * and the GL context, so a failure ends sentry the same way stop does.
 */
package com.fenvevia.monitor.recording.sentry;

import R.AppLog;
import R.RecordingPrefs;

import com.fenvevia.monitor.PlaybackActivity;
import com.fenvevia.monitor.camera.AvmCamera;
import com.fenvevia.monitor.vehicle.BydDataReader;

import android.content.Context;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sentry mode. The four cameras' frames are encoded (2x2 grid) into a CircularFrameBuffer;
 * MotionDetectorGpu, on its own GL thread, or the car's parking radar makes an event, whose clip
 * (the buffered seconds from the last keyframe plus what follows) goes to
 * {@code <recording dir>/sentry/sentry_yyyyMMdd_HHmmss.mp4}. The recording service holds it as
 * sentryRecorder: start(), stop(), isRunning(), on the main thread (AvmCamera's).
 */
public class SentryRecorder implements AvmCamera.FrameListener {
    static final String TAG = "SentryRecorder";
    /**
     * One tick every 1,000,000,000 / 15 = 66,666,666 ns drives both the encoder's declared frame
     * rate and encodeLoop's pacing.
     */
    static final int FPS = 15;
    /** Seconds kept before an event, and recorded after it. */
    static final int PRE_SECONDS = 10;
    static final int POST_SECONDS = 5;
    /** Share of moved pixels (percent) that makes an event. */
    static final float MOTION_PERCENT = 2f;
    /** Detection 5 times a second, radar 3 times a second (in encoder ticks). */
    static final int DETECT_EVERY = 3;
    static final int PROX_EVERY = 5;
    /** A radar zone reporting an obstacle this close (cm) is a proximity. */
    static final int PROX_NEAR_CM = 60;
    /** Detector picture: cameras side by side in quadrant order (frente, direita, trás, esquerda), so the centroid's X names the side. */
    static final int[] STRIP_CAMERAS = {3, 1, 0, 2};
    /**
     * The strip is 4 x 80 = 320 by 60 pixels, so x / 80 is the strip cell and x % 80 the column
     * inside that camera's cell.
     */
    static final int CELL_W = 80, CELL_H = 60, STRIP_W = 4 * CELL_W;

    final Context ctx;
    final RecordingPrefs prefs;
    final BydDataReader reader;
    /**
     * Sized with 15 seconds at 15 fps, the whole span writeClip asks for.
     */
    final CircularFrameBuffer buffer = new CircularFrameBuffer(PRE_SECONDS + POST_SECONDS, FPS);
    final CrossQuadrantTracker tracker = new CrossQuadrantTracker();
    /**
     * Used only on the GL thread, where the EGL context is current.
     */
    final MotionDetectorGpu detector = new MotionDetectorGpu();
    // Newest picture per camera (NV12), copied on the camera access' frame thread.
    final byte[][] frames = new byte[4][];
    /**
     * Even-rounded size of each camera's latest array; read and written only while holding frames.
     */
    final int[] frameW = new int[4], frameH = new int[4];

    /**
     * Volatile because the camera, encoder and GL threads all read it; it turns false both on stop
     * and when the encoder thread ends by itself.
     */
    volatile boolean running;
    boolean listening;
    Thread encoderThread;
    HandlerThread glThread;
    Handler glHandler;
    MediaCodec codec;
    /**
     * Encoder-thread state: width 0 means the grid size hasn't been taken from a picture yet, and
     * configured decides whether the finally block calls codec.stop.
     */
    boolean configured;
    int width, height;
    long startNs;
    // The pending event: its clip is written once POST_SECONDS followed it, or on stop.
    volatile String eventReason;
    /**
     * Written before the volatile eventReason in event, so the encoder thread that reads a
     * non-null eventReason also sees this time.
     */
    long eventTimeMs;
    /**
     * Bitmask of the radar zones that were near at the previous poll.
     */
    int lastNearZones;
    /**
     * Set by the encoder thread before it posts detect and cleared by the GL thread when detect
     * ends, so at most one strip is pending and strip is never refilled while the GL thread
     * uploads it.
     */
    volatile boolean detecting;
    /**
     * Direct, native-order buffer as glTexSubImage2D needs: 320 x 60 pixels x 4 bytes = 76,800
     * bytes of RGBA.
     */
    final ByteBuffer strip = ByteBuffer.allocateDirect(STRIP_W * CELL_H * 4).order(ByteOrder.nativeOrder());
    /**
     * Created by glInit and destroyed by glRelease, both on the GL thread.
     */
    EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    int texture;

    public SentryRecorder(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new RecordingPrefs(ctx);
        this.reader = new BydDataReader(ctx);
    }

    public boolean isRunning() {
        return running;
    }

    /** False when no encoder can be had (the service then sets sentryInitFailed). */
    public synchronized boolean start() {
        if (running) return true;
        try {
            // Created first, so a missing encoder returns false before any thread, listener or
            // field is touched.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (Exception e) {
            AppLog.log("Sentry: encoder indisponível: " + e);
            return false;
        }
        // Drops pictures left from a previous run, so the grid size is taken from fresh frames.
        synchronized (frames) { java.util.Arrays.fill(frames, null); }
        // Set before the threads start, because encodeLoop's loop ends at once while running is
        // false.
        running = true;
        startNs = System.nanoTime();
        lastNearZones = 0;
        glThread = new HandlerThread("SentryGL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        // Posted before any detect, and a HandlerThread runs posts in order, so the context exists
        // before the first strip arrives.
        glHandler.post(this::glInit);
        encoderThread = new Thread(this::encodeLoop, "SentryEncoder");
        encoderThread.start();
        // Still set if the encoder thread ended on its own: a restart doesn't listen twice.
        if (!listening) AvmCamera.get(ctx).addFrameListener(this);
        listening = true;
        AppLog.log("Sentry iniciado (sensibilidade " + prefs.prefs.getInt("sentry_sensitivity", 1) + ")");
        return true;
    }

    /**
     * The encoder thread writes a pending event's clip with what it has, then frees the encoder and
     * the GL thread. Not under the lock: that thread takes it for the clip.
     */
    public void stop() {
        // Removed first, so no new picture is copied while the encoder thread winds down.
        if (listening) AvmCamera.get(ctx).removeFrameListener(this);
        listening = false;
        // encodeLoop sees this at its next loop check; its finally block writes any pending clip
        // and frees the codec and GL thread.
        running = false;
        Thread t = encoderThread;
        encoderThread = null;
        // Null when start never succeeded or stop already ran, so a second stop does nothing.
        if (t == null) return;
        // Waits at most 5 s; if the clip is still being written then, stop returns and the thread
        // finishes on its own.
        try { t.join(5000); } catch (InterruptedException ignored) {}
        AppLog.log("Sentry parado");
    }

    /** A camera's (0..3) YUV_420_888 picture, copied for the encoder thread. */
    @Override
    public void onFrame(int camera, long timestampNs, Image image) {
        // Pictures after stop, or from an index outside 0..3, are dropped, since frames has only
        // four slots.
        if (!running || camera < 0 || camera > 3) return;
        synchronized (frames) {
            // The previous array is passed back, so while the size stays the same no array is
            // allocated per picture.
            frames[camera] = nv12(image, frames[camera]);
            // Rounded down to even as nv12 does, e.g. 1281 x 721 stored as 1280 x 720, so these
            // always match the array's layout.
            frameW[camera] = image.getWidth() & ~1;
            frameH[camera] = image.getHeight() & ~1;
        }
    }

    /** The picture as NV12 (Y, then U and V interleaved) in dst, or in a new array when dst doesn't fit (also the drive recording's copy). */
    public static byte[] nv12(Image image, byte[] dst) {
        int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
        // NV12 needs w*h luma bytes plus w*h/2 chroma bytes: 1280 x 720 gives 921,600 + 460,800 =
        // 1,382,400.
        if (dst == null || dst.length != w * h * 3 / 2) dst = new byte[w * h * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], w, h, dst, 0, 1);
        // U goes to the even bytes after the luma plane and V to the odd ones; step 2 interleaves
        // them.
        copyPlane(planes[1], w / 2, h / 2, dst, w * h, 2);
        copyPlane(planes[2], w / 2, h / 2, dst, w * h + 1, 2);
        return dst;
    }

    /**
     * Copies a w x h plane sample by sample, honouring the source's row and pixel strides, into
     * every step-th byte of dst from off; absolute gets leave the buffer's position alone.
     */
    static void copyPlane(Image.Plane plane, int w, int h, byte[] dst, int off, int step) {
        ByteBuffer b = plane.getBuffer();
        int rs = plane.getRowStride(), ps = plane.getPixelStride();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) dst[off + (y * w + x) * step] = b.get(y * rs + x * ps);
        }
    }

    /** Starts an event unless one is pending (its clip then takes this one in). */
    synchronized void event(String reason) {
        // Called from the GL thread (motion) and the encoder thread (radar); the lock keeps reason
        // and time set together against writeClip's read-and-clear.
        if (!running || eventReason != null) return;
        eventTimeMs = System.currentTimeMillis();
        eventReason = reason;
        AppLog.log("Sentry evento: " + reason);
    }

    void encodeLoop() {
        // next is an absolute deadline advanced by a fixed step, so time spent working doesn't
        // push later ticks back.
        long tick = 0, next = System.nanoTime();
        try {
            while (running) {
                // Null until some camera has sent a picture; nothing is encoded or detected on
                // such a tick.
                byte[] yuv = composeGrid();
                if (yuv != null) {
                    encode(yuv);
                    // Ticks 0, 3, 6, ... give 15 / 3 = 5 detections a second.
                    if (tick % DETECT_EVERY == 0) detectAsync();
                }
                // Outside the grid check, so the radar is polled even before any camera picture
                // arrives.
                if (tick % PROX_EVERY == 0) checkProximity();
                // Runs on this thread, so encoding pauses while the clip is muxed; the 5000 ms are
                // measured from the event's wall-clock time.
                if (eventReason != null && System.currentTimeMillis() - eventTimeMs >= POST_SECONDS * 1000L) writeClip();
                tick++;
                next += 1_000_000_000L / FPS;
                long sleepMs = (next - System.nanoTime()) / 1_000_000L;
                // After a slow tick the deadline is already past and sleepMs is 0 or less, so
                // later ticks run without sleeping until the schedule catches up; a 200 ms clip
                // write makes about two ticks run back to back.
                if (sleepMs > 0) Thread.sleep(sleepMs);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, ends sentry instead of retrying.
            Log.e(TAG, "encoder", e);
            AppLog.log("Sentry: falha no encoder: " + e);
        } finally {
            // Makes isRunning report false and stops onFrame and detect doing work, even when the
            // loop ended by an exception.
            running = false;
            // A pending event is written with whatever the buffer holds, even if less than
            // POST_SECONDS followed it.
            if (eventReason != null) writeClip();
            try {
                // codec.stop only after configure started it; release runs either way.
                if (configured) codec.stop();
                codec.release();
            } catch (Exception ignored) {}
            // Reset so a later start configures its new codec and takes the grid size afresh.
            configured = false;
            width = 0;
            buffer.clear();
            tracker.clear();
            // The EGL context belongs to the GL thread, so its release is posted there; quitSafely
            // still runs messages already queued, this one included.
            glHandler.post(this::glRelease);
            glThread.quitSafely();
        }
    }

    /** The 2x2 grid as YUV420 semi-planar, cells sized by the first camera frame; null before any frame. */
    byte[] composeGrid() {
        synchronized (frames) {
            // Runs only while width is 0, so the first camera that sent a picture fixes the grid:
            // 1280 x 720 pictures give 2560 x 1440; pictures of another size are scaled into it.
            for (int c = 0; c < 4 && width == 0; c++) {
                if (frames[c] != null) {
                    width = 2 * frameW[c];
                    height = 2 * frameH[c];
                }
            }
            if (width == 0) return null;
            // uv is where the interleaved chroma plane starts, right after the width*height luma
            // bytes.
            int cw = width / 2, ch = height / 2, uv = width * height;
            byte[] out = new byte[uv * 3 / 2];
            int[][] grid = PlaybackActivity.GRID_POSITIONS;
            for (int c = 0; c < 4; c++) {
                int x0 = grid[c][0] * cw, y0 = grid[c][1] * ch;
                for (int y = 0; y < ch; y++) {
                    copyRow(c, y, cw, ch, false, out, (y0 + y) * width + x0);
                    // Chroma has half the rows, so only even y copy one, into chroma row (y0 + y)
                    // / 2; y0 = 720, y = 4 lands in chroma row 362.
                    if ((y & 1) == 0) copyRow(c, y, cw, ch, true, out, uv + (y0 + y) / 2 * width + x0);
                }
            }
            return out;
        }
    }

    /**
     * Row y of a cw x ch cell from the camera's picture (nearest): its Y, or its interleaved UV;
     * black while the camera has sent nothing. Caller holds frames.
     */
    void copyRow(int camera, int y, int cw, int ch, boolean chroma, byte[] out, int at) {
        byte[] f = frames[camera];
        // 16 and 128 are black luma and neutral chroma in video-range YUV.
        if (f == null) { java.util.Arrays.fill(out, at, at + cw, (byte) (chroma ? 128 : 16)); return; }
        // Nearest source row: filling 720 rows from a 1080-row picture, y = 10 reads row 15.
        int fw = frameW[camera], fh = frameH[camera], sy = y * fh / ch;
        // Chroma row sy / 2 starts after the fw * fh luma bytes and holds fw bytes of interleaved
        // UV.
        int src = chroma ? fw * fh + (sy / 2) * fw : sy * fw;
        // Equal widths need no horizontal scaling, so the row is copied in one call.
        if (fw == cw) { System.arraycopy(f, src, out, at, cw); return; }
        // For chroma the scaled byte index is rounded down to even and x & 1 added, so even output
        // bytes always read a U and odd ones a V.
        for (int x = 0; x < cw; x++) out[at + x] = f[src + (chroma ? ((x * fw / cw) & ~1) + (x & 1) : x * fw / cw)];
    }

    /** The camera's luma at (x,y) of a w x h cell (nearest); black while it has sent nothing. Caller holds frames. */
    byte luma(int camera, int x, int y, int w, int h) {
        if (frames[camera] == null) return 16;
        // Nearest neighbour: an 80 x 60 cell over a 1280 x 720 picture maps (40, 30) to row 360,
        // column 640.
        return frames[camera][(y * frameH[camera] / h) * frameW[camera] + x * frameW[camera] / w];
    }

    /**
     * Queues one grid into the codec, then moves every output already ready into buffer without
     * waiting.
     */
    void encode(byte[] yuv) throws Exception {
        // Configured lazily, since the grid size is only known once composeGrid has seen a
        // picture.
        if (!configured) configure();
        // Waits up to 10 ms for an input buffer; if none is free this grid is dropped but output
        // is still drained.
        int in = codec.dequeueInputBuffer(10_000);
        if (in >= 0) {
            ByteBuffer b = codec.getInputBuffer(in);
            // An input buffer smaller than the picture (a host's stand-in codec) takes what fits.
            int n = Math.min(b.remaining(), yuv.length);
            b.put(yuv, 0, n);
            codec.queueInputBuffer(in, 0, n, (System.nanoTime() - startNs) / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        // Timeout 0 drains only what is ready, ending at the first INFO_TRY_AGAIN_LATER; other
        // negative codes fall through the checks below.
        while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat f = codec.getOutputFormat();
                // The output format's codec-specific data, joined by csd, and the format itself,
                // which writeClip gives the muxer.
                buffer.setCodecConfig(csd(f), f);
            } else if (out >= 0) {
                ByteBuffer data = codec.getOutputBuffer(out);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte[] c = new byte[info.size];
                    data.position(info.offset);
                    data.get(c);
                    buffer.setCodecConfig(c, codec.getOutputFormat());
                } else {
                    buffer.addFrame(data, info, System.nanoTime());
                }
                // The buffer returns to the codec right after, so addFrame and setCodecConfig must
                // have taken what they need by then.
                codec.releaseOutputBuffer(out, false);
            }
        }
    }

    void configure() {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Semi-planar input matches the NV12 layout composeGrid produces.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // A keyframe each second, i.e. every 15 frames.
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        configured = true;
        AppLog.log("Sentry encoder " + width + "x" + height + " @" + FPS + "fps");
    }

    /**
     * Joins csd-0 and csd-1 (for AVC the SPS and PPS) into one array; absent keys are skipped, so
     * a format without either gives an empty array.
     */
    static byte[] csd(MediaFormat f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String k : new String[]{"csd-0", "csd-1"}) {
            ByteBuffer b = f.containsKey(k) ? f.getByteBuffer(k) : null;
            if (b == null) continue;
            byte[] a = new byte[b.remaining()];
            // duplicate reads without moving the format's own buffer position.
            b.duplicate().get(a);
            o.write(a, 0, a.length);
        }
        return o.toByteArray();
    }

    /** The detector's strip as RGBA, handed to the GL thread unless it is still busy. */
    void detectAsync() {
        // Skipped while a strip is still pending, and before start created the GL handler.
        if (detecting || glHandler == null) return;
        // Holding frames keeps the camera thread from swapping a picture while the strip samples
        // it.
        synchronized (frames) {
            strip.clear();
            for (int y = 0; y < CELL_H; y++) {
                for (int x = 0; x < STRIP_W; x++) {
                    // luma only: motion needs no colour
                    byte l = luma(STRIP_CAMERAS[x / CELL_W], x % CELL_W, y, CELL_W, CELL_H);
                    strip.put(l).put(l).put(l).put((byte) 0xFF);
                }
            }
            strip.flip();
        }
        // Set before posting, so later detection ticks return early until detect clears it.
        detecting = true;
        glHandler.post(this::detect);
    }

    /**
     * Builds an off-screen EGL context on the GL thread and the texture the strip is uploaded to,
     * then initializes the detector at 320 x 60.
     */
    void glInit() {
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            EGL14.eglInitialize(eglDisplay, v, 0, v, 1);
            // GLES 3 for the compute path; the detector falls back to GLES 2 by itself.
            int es = 3;
            EGLConfig config = chooseConfig(EGLExt.EGL_OPENGL_ES3_BIT_KHR);
            // Without an ES3-capable config the context is created as ES2 from the ES2 config.
            if (config == null) { es = 2; config = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT); }
            eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, es, EGL14.EGL_NONE}, 0);
            // A 1 x 1 pbuffer only lets the context be made current; all work goes through the
            // texture.
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config,
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                AppLog.log("Sentry: sem contexto GL, detecção de movimento desligada");
                // Returns before the texture and detector are set up, so recording goes on without
                // motion detection.
                return;
            }
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            texture = t[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Immutable storage: the compute shader binds it as an rgba8 image.
            if (es == 3) GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, STRIP_W, CELL_H);
            else GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, STRIP_W, CELL_H, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Sensitivity is read once here (default 1); a change applies from the next start.
            detector.setSensitivityLevel(prefs.prefs.getInt("sentry_sensitivity", 1));
            detector.initialize(STRIP_W, CELL_H);
            AppLog.log("Sentry detector: " + (detector.isGpuInitialized() ? "compute shader"
                    : detector.isAvailable() ? "fallback GLES2" : "indisponível"));
        } catch (Throwable e) {
            // Any GL failure is only logged; encoding and radar events carry on.
            AppLog.log("Sentry: GL indisponível: " + e);
        }
    }

    /**
     * Asks for one config renderable with the given API that can back a pbuffer; null when none
     * matches or the call fails.
     */
    EGLConfig chooseConfig(int renderable) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] n = new int[1];
        boolean ok = EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RENDERABLE_TYPE, renderable,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, n, 0);
        return ok && n[0] > 0 ? configs[0] : null;
    }

    /** GL thread: one strip through the detector; motion past MOTION_PERCENT makes an event. */
    void detect() {
        try {
            // After stop, or when the detector never came up, the strip is dropped.
            if (!running || !detector.isAvailable()) return;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // detectAsync flipped strip, so the whole 320 x 60 RGBA strip is uploaded.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, STRIP_W, CELL_H,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, strip);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            float pct = detector.detectMotion(texture);
            // pct is a percentage: 1.5 against MOTION_PERCENT 2 makes no event.
            if (pct < MOTION_PERCENT) return;
            float cx = detector.getLastCentroidX();
            // The centroid comes from the compute path only; the GLES2 fallback gives none.
            if (cx < 0) { event(String.format(Locale.US, "movimento %.1f%%", pct)); return; }
            // The same motion crossing into a neighbouring camera stays one event.
            if (tracker.register("movimento", cx, detector.getLastCentroidY())) return;
            event(String.format(Locale.US, "movimento %s %.1f%%",
                    CrossQuadrantTracker.nameFor(CrossQuadrantTracker.quadrantFor(cx)), pct));
        } finally {
            // Cleared on every path, so one failed detection doesn't block the later ones.
            detecting = false;
        }
    }

    /**
     * Frees the detector and texture while the context is current, then unbinds, destroys surface
     * and context and ends the display; failures are ignored.
     */
    void glRelease() {
        try {
            detector.release();
            if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        } catch (Throwable ignored) {}
    }

    /** Radar zones newly near, where prox_enabled and the zone allow, make events. */
    void checkProximity() {
        // Forgetting past zones while disabled means a zone already near when the option is turned
        // on counts as new.
        if (!prefs.prefs.getBoolean("prox_enabled", false)) { lastNearZones = 0; return; }
        int near = nearZones();
        for (int z = 0; z < 8; z++) {
            int bit = 1 << z;
            // Only a rising edge counts: previous 0b0001 and now 0b0011 raise an event for zone 1
            // alone, and only if that zone is enabled.
            if ((near & bit) != 0 && (lastNearZones & bit) == 0 && prefs.isProxZoneEnabled(z)) event("proximidade zona " + z);
        }
        // Stored for disabled zones too, so a zone enabled while near fires only after it clears
        // and comes near again.
        lastNearZones = near;
    }

    /** Bit z set: radar zone z reports an obstacle within PROX_NEAR_CM. */
    int nearZones() {
        int[] d = reader.getRadarDistances();
        int near = 0;
        // Zero and negative readings (-1 for none) are skipped and at most 8 zones read: {45, -1,
        // 80} gives 1; a null array gives 0.
        for (int z = 0; d != null && z < Math.min(8, d.length); z++) if (d[z] > 0 && d[z] <= PROX_NEAR_CM) near |= 1 << z;
        return near;
    }

    /** The pending event's clip: frames from the keyframe at or before PRE_SECONDS ago, up to now. */
    void writeClip() {
        String reason;
        long at;
        // Read and cleared together under the lock, so a new event can be raised while this clip
        // is written.
        synchronized (this) {
            reason = eventReason;
            at = eventTimeMs;
            eventReason = null;
        }
        CircularFrameBuffer.EncodedFrame[] clip = buffer.getFramesFromKeyframe(PRE_SECONDS + POST_SECONDS);
        MediaFormat format = buffer.getMediaFormat();
        // Nothing to write when no frame is buffered or the codec hasn't reported its format yet.
        if (clip.length == 0 || format == null) {
            AppLog.log("Sentry: evento sem frames (" + reason + ")");
            return;
        }
        File dir = new File(prefs.getRecordingDir(ctx), "sentry");
        dir.mkdirs();
        // Named after the event's time, not the time of writing.
        File file = new File(dir, "sentry_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(at)) + ".mp4");
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(format);
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Timestamps are shifted so the clip starts at 0 µs.
            long first = clip[0].getPresentationTimeUs();
            for (CircularFrameBuffer.EncodedFrame f : clip) {
                info.set(0, f.getDataSize(), f.getPresentationTimeUs() - first,
                        f.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(track, ByteBuffer.wrap(f.getData(), 0, f.getDataSize()), info);
            }
            muxer.stop();
            AppLog.log("Sentry clipe: " + file + " (" + clip.length + " frames, " + reason + ")");
        } catch (Exception e) {
            AppLog.log("Sentry: falha ao gravar " + file + ": " + e);
        } finally {
            // Released in every case, including a failed start or stop of the muxer.
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
        }
    }
}
