package com.fenvevia.monitor;

import R.AppLog;
import R.FolderWatcher;
import R.GearChecker;
import R.RecordingPrefs;
import R.RecordingPrefsListener;
import R.RecordingServiceTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.fenvevia.monitor.camera.AvmCamera;
import com.fenvevia.monitor.recording.sentry.SentryRecorder;
import com.fenvevia.monitor.vehicle.BydDataReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The dashcam's foreground service. START_RECORDING polls the car once a second (GearChecker kind
 * 1), which opens, rotates and closes the drive segments and starts and stops sentry;
 * STOP_RECORDING ends all of it. Each state change goes out as the notification's text and as the
 * ACTION_STATUS broadcast.
 */
public class RecordingService extends Service {
    public static final String ACTION_START = "com.fenvevia.monitor.START_RECORDING";
    public static final String ACTION_STOP = "com.fenvevia.monitor.STOP_RECORDING";
    /**
     * Sent on each state change, to this package. Extras: recording (the service is on), paused,
     * sentry (booleans), gear (int, 0 off 1 P 2 R 3 N 4 D), status (the notification's text).
     */
    public static final String ACTION_STATUS = "com.fenvevia.monitor.RECORDING_STATUS";
    static final String CHANNEL_ID = "gravacao";
    static final int NOTIFICATION_ID = 12;
    public static final int FPS = 15;
    /** Size of the recorded 2x2 grid per resolution_mode (0 is the default). */
    public static final int[][] RESOLUTIONS = {{1280, 720}, {1920, 1080}, {640, 360}};
    static final int OVERLAY_W = 360, OVERLAY_H = 32, OVERLAY_AT = 16;

    static volatile boolean running;

    public BydDataReader reader;
    public RecordingPrefs prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public GearChecker gearChecker;
    public volatile boolean isRecording;
    // Paused until a start gear is read: a segment opens only on a start gear.
    public volatile boolean isPaused = true;
    // The first gear read counts as a change; the power level is read at start, so a car already
    // on does not count as one (power >= 2 would close the first segment).
    public int lastPowerLevel = -1;
    public int lastGear = -1;
    public int currentGear = -1;
    public double currentSpeed;
    /** The open segment's muxer, null between segments. */
    public MediaMuxer recorder;
    public long segmentStartTime;
    public SentryRecorder sentryRecorder;
    public boolean sentryInitFailed;
    public long sentryGraceStopDeadlineMs;
    /** The cameras, null when the car has none. */
    public AvmCamera avmCamera;
    public CameraSelection cameraSelection;
    public String notificationText = "";
    Segment segment;
    PowerManager.WakeLock wakeLock;
    final AvmCamera.FrameListener driveFrames = this::onFrame;
    // Newest picture per camera (NV12), written on the cameras' frame thread.
    final byte[][] frames = new byte[4][];
    final int[] frameW = new int[4], frameH = new int[4];
    /** The timestamp's coverage (0-255) per pixel of the OVERLAY_W x OVERLAY_H box, or null. */
    volatile byte[] overlay;
    final List<FolderWatcher> watchers = new ArrayList<>();
    RecordingPrefsListener prefsListener;

    /** Which cameras the segment takes: camera_record 0 is all four, else bit n takes camera n. */
    public static final class CameraSelection {
        final RecordingPrefs prefs;
        public volatile int cameras = 0xF;

        CameraSelection(RecordingPrefs prefs) {
            this.prefs = prefs;
        }

        public void update() {
            int mode = prefs.getCameraRecordMode() & 0xF;
            cameras = mode == 0 ? 0xF : mode;
        }

        public boolean takes(int camera) {
            return (cameras >> camera & 1) != 0;
        }
    }

    /** One open segment: the encoder, its muxer, and the thread feeding the one into the other. */
    static final class Segment {
        final MediaCodec codec;
        final MediaMuxer muxer;
        final File file;
        final int width, height;
        final long startNs = System.nanoTime();
        volatile boolean open = true;
        int track = -1;
        int samples;
        Thread thread;

        Segment(MediaCodec codec, MediaMuxer muxer, File file, int width, int height) {
            this.codec = codec;
            this.muxer = muxer;
            this.file = file;
            this.width = width;
            this.height = height;
        }
    }

    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new RecordingPrefs(this);
        reader = new BydDataReader(this);
        cameraSelection = new CameraSelection(prefs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_RECORDING, or the platform bringing the sticky service back (no intent).
        Notification n = notification(isRecording ? notificationText : "⏳ Aguardando marcha");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        else startForeground(NOTIFICATION_ID, n);
        if (!isRecording) startRecording();
        return START_STICKY;
    }

    void startRecording() {
        isRecording = true;
        running = true;
        notificationText = "⏳ Aguardando marcha";
        avmCamera = AvmCamera.get(this);
        if (avmCamera.count() == 0) avmCamera = null;
        cameraSelection.update();
        lastPowerLevel = reader.getPowerLevel();
        watchFolders();
        prefsListener = new RecordingPrefsListener(this);
        prefs.prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        mainHandler.post(new RecordingServiceTask(this, 2));
        gearChecker = new GearChecker(this);
        mainHandler.post(gearChecker);
        AppLog.log("RecordingService: iniciado (câmeras: " + (avmCamera != null ? avmCamera.count() : 0) + ")");
        broadcastStatus();
    }

    void stopRecording() {
        if (!isRecording) return;
        isRecording = false;
        running = false;
        mainHandler.removeCallbacks(gearChecker);
        finishSegment();
        stopSentryMode();
        releaseWakeLock();
        for (FolderWatcher w : watchers) w.stopWatching();
        watchers.clear();
        prefs.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        isPaused = true;
        notificationText = "⏹ Parado";
        AppLog.log("RecordingService: parado");
        broadcastStatus();
    }

    @Override
    public void onDestroy() {
        stopRecording();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // --- Segments ---

    /** Closes any open segment and opens the next: drive_yyyyMMdd_HHmmss.mp4 in the recording dir. */
    public void startNewSegment() {
        finishSegment();
        int mode = prefs.prefs.getInt("resolution_mode", 0);
        int[] size = RESOLUTIONS[mode >= 0 && mode < RESOLUTIONS.length ? mode : 0];
        int mbps = prefs.prefs.getInt("drive_bitrate_mbps", 8);
        File file = new File(prefs.getRecordingDir(this),
                "drive_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        MediaCodec codec = null;
        try {
            MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size[0], size[1]);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            f.setInteger(MediaFormat.KEY_BIT_RATE, mbps * 1_000_000);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            segment = new Segment(codec, new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
                    file, size[0], size[1]);
        } catch (Exception e) {
            AppLog.log("Segmento: encoder indisponível: " + e);
            if (codec != null) codec.release();
            return;
        }
        recorder = segment.muxer;
        segmentStartTime = System.currentTimeMillis();
        updateOverlayDisplay();
        if (avmCamera != null) avmCamera.addFrameListener(driveFrames);
        final Segment s = segment;
        s.thread = new Thread(() -> encodeLoop(s), "DriveEncoder");
        s.thread.start();
        AppLog.log("Segmento aberto: " + file + " (" + size[0] + "x" + size[1] + ", " + mbps + " Mb/s)");
    }

    /** Closes the open segment, if any; the retention task follows, since storage grew. */
    public void finishSegment() {
        Segment s = segment;
        if (s == null) return;
        segment = null;
        recorder = null;
        segmentStartTime = 0;
        if (avmCamera != null) avmCamera.removeFrameListener(driveFrames);
        s.open = false;
        try {
            s.thread.join(3000);
        } catch (InterruptedException ignored) {}
        mainHandler.post(new RecordingServiceTask(this, 2));
    }

    /** The cameras' frame listener: a camera's YUV_420_888 picture, kept as NV12 while the segment takes it. */
    void onFrame(int camera, long timestampNs, Image image) {
        if (camera < 0 || camera > 3) return;
        if (!cameraSelection.takes(camera)) {
            synchronized (frames) { frames[camera] = null; }
            return;
        }
        synchronized (frames) {
            frames[camera] = SentryRecorder.nv12(image, frames[camera]);
            frameW[camera] = image.getWidth() & ~1;
            frameH[camera] = image.getHeight() & ~1;
        }
    }

    void encodeLoop(Segment s) {
        byte[] yuv = new byte[s.width * s.height * 3 / 2];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long next = System.nanoTime();
        try {
            while (s.open) {
                if (composeGrid(yuv, s.width, s.height)) queue(s, yuv, 0);
                drain(s, info);
                next += 1_000_000_000L / FPS;
                long sleepMs = (next - System.nanoTime()) / 1_000_000L;
                if (sleepMs > 0) Thread.sleep(sleepMs);
            }
            // End of stream, so the encoder hands over what it still holds.
            queue(s, null, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            for (int i = 0; i < 50 && !drain(s, info); i++) Thread.sleep(10);
        } catch (Exception e) {
            AppLog.log("Segmento: falha no encoder: " + e);
        } finally {
            try { s.codec.stop(); } catch (Exception ignored) {}
            s.codec.release();
            try {
                if (s.track >= 0) s.muxer.stop();
            } catch (Exception e) {
                // The platform's muxer refuses to stop a file without samples.
                if (s.samples > 0) AppLog.log("Segmento: falha ao fechar " + s.file + ": " + e);
            }
            try { s.muxer.release(); } catch (Exception ignored) {}
            // No picture reached it: an empty file would only clutter playback.
            if (s.samples == 0) s.file.delete();
            AppLog.log("Segmento fechado: " + s.file.getName() + " (" + s.file.length() + " bytes)");
        }
    }

    void queue(Segment s, byte[] yuv, int flags) {
        int in = s.codec.dequeueInputBuffer(10_000);
        if (in < 0) return;
        ByteBuffer b = s.codec.getInputBuffer(in);
        // An input buffer smaller than the picture (a host's stand-in codec) takes what fits.
        int n = yuv == null ? 0 : Math.min(b.remaining(), yuv.length);
        if (n > 0) b.put(yuv, 0, n);
        s.codec.queueInputBuffer(in, 0, n, (System.nanoTime() - s.startNs) / 1000, flags);
    }

    /** Hands the encoder's output to the muxer, which starts on the output format; true at end of stream. */
    boolean drain(Segment s, MediaCodec.BufferInfo info) {
        int out;
        while ((out = s.codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                s.track = s.muxer.addTrack(s.codec.getOutputFormat());
                s.muxer.start();
            } else if (out >= 0) {
                // The codec config travels in the track's format, not as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && s.track >= 0 && info.size > 0) {
                    s.muxer.writeSampleData(s.track, s.codec.getOutputBuffer(out), info);
                    s.samples++;
                }
                s.codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
            }
        }
        return false;
    }

    /**
     * The picture as YUV420 semi-planar: each camera scaled into its cell at
     * PlaybackActivity.GRID_POSITIONS, black where a camera sent nothing, the timestamp on top.
     * False before any camera sent a picture.
     */
    boolean composeGrid(byte[] out, int w, int h) {
        int cw = w / 2, ch = h / 2, uv = w * h;
        boolean any = false;
        synchronized (frames) {
            for (int c = 0; c < 4; c++) {
                int x0 = PlaybackActivity.GRID_POSITIONS[c][0] * cw, y0 = PlaybackActivity.GRID_POSITIONS[c][1] * ch;
                byte[] f = frames[c];
                int fw = frameW[c], fh = frameH[c];
                any |= f != null;
                for (int y = 0; y < ch; y++) {
                    int row = (y0 + y) * w + x0, src = y * fh / ch * fw;
                    for (int x = 0; x < cw; x++) out[row + x] = f == null ? 16 : f[src + x * fw / cw];
                }
                // Chroma rows are half as many; U and V sit side by side.
                for (int y = 0; y < ch / 2; y++) {
                    int row = uv + (y0 / 2 + y) * w + x0, src = fw * fh + y * fh / ch * fw;
                    for (int x = 0; x < cw; x += 2) {
                        int sx = (x * fw / cw) & ~1;
                        out[row + x] = f == null ? (byte) 128 : f[src + sx];
                        out[row + x + 1] = f == null ? (byte) 128 : f[src + sx + 1];
                    }
                }
            }
        }
        byte[] o = overlay;
        if (o != null) {
            for (int y = 0; y < OVERLAY_H && OVERLAY_AT + y < h; y++) {
                for (int x = 0; x < OVERLAY_W && OVERLAY_AT + x < w; x++) {
                    int a = o[y * OVERLAY_W + x] & 0xFF, i = (OVERLAY_AT + y) * w + OVERLAY_AT + x;
                    if (a != 0) out[i] = (byte) (((out[i] & 0xFF) * (255 - a) + 235 * a) / 255);
                }
            }
        }
        return any;
    }

    /** Draws the current date and time for the segment's picture while timestamp_overlay holds. */
    public void updateOverlayDisplay() {
        if (!prefs.prefs.getBoolean("timestamp_overlay", true)) {
            overlay = null;
            return;
        }
        Bitmap b = Bitmap.createBitmap(OVERLAY_W, OVERLAY_H, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(OVERLAY_H * 0.75f);
        new Canvas(b).drawText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()), 4, OVERLAY_H * 0.8f, p);
        int[] px = new int[OVERLAY_W * OVERLAY_H];
        b.getPixels(px, 0, OVERLAY_W, 0, 0, OVERLAY_W, OVERLAY_H);
        b.recycle();
        byte[] o = new byte[px.length];
        for (int i = 0; i < px.length; i++) o[i] = (byte) Color.alpha(px[i]);
        overlay = o;
    }

    // --- Sentry ---

    /** Starts the sentry recorder (it takes the cameras' frames itself); sentryInitFailed when it can't start. */
    public void startSentryMode() {
        if (sentryRecorder == null) sentryRecorder = new SentryRecorder(this);
        if (sentryRecorder.isRunning()) return;
        sentryInitFailed = avmCamera == null || !sentryRecorder.start();
        if (sentryInitFailed) AppLog.log("Sentry: não iniciou (" + (avmCamera == null ? "sem câmeras" : "sem encoder") + ")");
    }

    public void stopSentryMode() {
        if (sentryRecorder != null) sentryRecorder.stop();
    }

    // --- Wake lock, notification, status ---

    /** Keeps the CPU up with the car off (sentry, continuous recording). */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Monitor:gravacao");
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    Notification notification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Gravação", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Gravação")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true)
                .build();
    }

    /** Also sends the status: the power-level and sentry branches change state with no broadcast of their own. */
    public void updateNotification(String text) {
        notificationText = text;
        AppLog.log("Notificação: " + text);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification(text));
        broadcastStatus();
    }

    public void broadcastStatus() {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName())
                .putExtra("recording", isRecording)
                .putExtra("paused", isPaused)
                .putExtra("sentry", sentryRecorder != null && sentryRecorder.isRunning())
                .putExtra("gear", currentGear)
                .putExtra("status", notificationText));
    }

    public String gearName(int gear) {
        switch (gear) {
            case 0: return "OFF";
            case 1: return "P";
            case 2: return "R";
            case 3: return "N";
            case 4: return "D";
            default: return "?" + gear;
        }
    }

    // --- Folders ---

    /** Watches the recording dir and its sentry folder, so that either is recreated when it vanishes. */
    public void watchFolders() {
        for (FolderWatcher w : watchers) w.stopWatching();
        watchers.clear();
        File dir = prefs.getRecordingDir(this);
        File sentry = new File(dir, "sentry");
        sentry.mkdirs();
        watchers.add(new FolderWatcher(this, dir, 4));
        watchers.add(new FolderWatcher(this, sentry, 0));
        for (FolderWatcher w : watchers) w.startWatching();
    }

    // --- RecordingServiceTask's delegates ---

    /** Recreates the sentry folder. */
    public static void recreateSentryFolder(RecordingService s) {
        if (!s.isRecording) return;
        File sentry = new File(s.prefs.getRecordingDir(s), "sentry");
        if (sentry.mkdirs()) AppLog.log("Pasta sentry recriada: " + sentry);
    }

    /** Recreates the recording dir; the open segment's file went with it, so a new one opens. */
    public static void recreateRecordingDir(RecordingService s) {
        if (!s.isRecording) return;
        s.watchFolders();
        AppLog.log("Pasta de gravação recriada: " + s.prefs.getRecordingDir(s));
        if (s.recorder != null) s.startNewSegment();
    }

    /** Sentry settings changed: starts or stops sentry as they and the car's state now say. */
    public static void reevaluateSentry(RecordingService s) {
        if (!s.isRecording) return;
        // A new look: a start that failed before may succeed now.
        s.sentryInitFailed = false;
        boolean should = s.isPaused && s.lastPowerLevel == 0 && s.prefs.isSentryEnabled()
                && !s.prefs.prefs.getBoolean("sentry_continuous_off", false);
        boolean on = s.sentryRecorder != null && s.sentryRecorder.isRunning();
        if (should && !on) {
            s.acquireWakeLock();
            s.startSentryMode();
            s.updateNotification("🛡️ Sentry Ativo (carro desligado)");
        } else if (!should && on) {
            s.stopSentryMode();
            s.updateNotification("⏸ Pausado (" + s.gearName(s.currentGear) + " P=" + s.lastPowerLevel + ")");
        }
    }

    /**
     * Continuous recording with the car off was switched off: its segment closes, sentry may take
     * over. The segment counts even when paused: a stop gear marks it paused but leaves it open.
     */
    public static void closeContinuousSegment(RecordingService s) {
        if (!s.isRecording || s.lastPowerLevel != 0 || s.recorder == null
                || s.prefs.prefs.getBoolean("sentry_continuous_off", false)) return;
        s.isPaused = true;
        s.finishSegment();
        boolean sentry = s.prefs.isSentryEnabled();
        if (sentry) {
            s.acquireWakeLock();
            s.startSentryMode();
        }
        s.updateNotification(sentry ? "🛡️ Sentry Ativo (carro desligado)" : "⏸ Standby (ACC off)");
    }

    /**
     * With cleanup_enabled, deletes drive segments and sentry clips older than max_days, then the
     * oldest ones while all of them pass max_gb. The open segment stays.
     */
    public static void applyRetention(RecordingService s) {
        SharedPreferences p = s.prefs.prefs;
        if (!p.getBoolean("cleanup_enabled", true)) return;
        File dir = s.prefs.getRecordingDir(s);
        List<File> files = new ArrayList<>();
        clips(files, dir, "drive_");
        clips(files, new File(dir, "sentry"), "sentry_");
        Segment open = s.segment;
        if (open != null) files.remove(open.file);
        files.sort(Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        long maxBytes = p.getInt("max_gb", 8) * (1L << 30);
        long oldest = System.currentTimeMillis() - p.getInt("max_days", 7) * 86_400_000L;
        for (File f : files) {
            // Oldest first: once one is young enough and the total fits, so are the rest.
            if (f.lastModified() >= oldest && total <= maxBytes) break;
            long length = f.length();
            if (f.delete()) {
                total -= length;
                AppLog.log("Retenção: apagado " + f.getName());
            }
        }
    }

    static void clips(List<File> out, File dir, String prefix) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) if (f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(".mp4")) out.add(f);
    }
}
