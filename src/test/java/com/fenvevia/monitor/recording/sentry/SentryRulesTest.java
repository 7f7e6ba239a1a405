/*
 * Tests the sentry's building blocks without a camera: CircularFrameBuffer's byte and slot
 * eviction and its keyframe start; CrossQuadrantTracker's neighbour rule and time window;
 * DetectionBaseline's IoU matching, persistence, size limit and expiry; and MotionDetectorGpu's
 * sensitivity levels against a shadowed glReadPixels. Times come from Robolectric's clock, which
 * each test moves to cross these windows.
 */
package com.fenvevia.monitor.recording.sentry;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaCodec;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.time.Duration;

/** The rules the sentry rests on; the package is instrumented so its clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvevia.monitor.recording.sentry", shadows = SentryRulesTest.Pixels.class)
public class SentryRulesTest {

    /**
     * Adds a zero-filled frame of size bytes, flagged as a key frame when key is set, and returns
     * the buffer's handle, which packs a slot index and a sequence number.
     */
    static long add(CircularFrameBuffer b, int size, long pts, boolean key) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, pts, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        return b.addFrame(ByteBuffer.allocate(size), info, 0);
    }

    static boolean valid(CircularFrameBuffer b, long h) {
        // A handle is accepted only if its slot still holds the frame with that sequence; the 8
        // MiB array fits the largest frame used here.
        return b.copySlotIfValid(CircularFrameBuffer.unpackSlotIdx(h), CircularFrameBuffer.unpackSequence(h), new byte[8 << 20]) > 0;
    }

    @Test
    public void frameBuffer() {
        // bytes: a frame that does not fit at the end wraps to 0 and evicts what it overlaps
        CircularFrameBuffer b = new CircularFrameBuffer(10, 30);
        // 8 << 20 is 8 MiB per frame.
        long first = add(b, 8 << 20, 0, true);
        long second = add(b, 8 << 20, 1, false);
        add(b, 8 << 20, 2, false);
        // Three frames leave two, because the third evicted the first.
        assertEquals(2, b.getFrameCount());
        assertFalse(valid(b, first));
        assertTrue(valid(b, second));
        // slots: 360 at most; the 361st evicts the oldest, whose handle is then refused
        b.clear();
        long h0 = add(b, 10, 0, false);
        // 361 frames in all: h0 and 360 more.
        for (int i = 1; i <= 360; i++) add(b, 10, i, false);
        assertEquals(360, b.getFrameCount());
        assertFalse(valid(b, h0));
        // a full ring read from its head (head == tail) gives every frame
        assertEquals(360, b.getFramesFromKeyframe(12).length);
        assertEquals(360, b.fillKeyframeRange(12, new int[360], new long[360], new long[360], new int[360], null));
        // keyframe start: inside the window, else up to a second before it
        b = new CircularFrameBuffer(1, 10);
        // pts run from 0 to 29 µs, with key frames at 15 and 22.
        for (int i = 0; i < 30; i++) add(b, 10, i, i == 15 || i == 22);
        CircularFrameBuffer.EncodedFrame[] f = b.getFramesFromKeyframe(1);
        assertEquals(22, f[0].getPresentationTimeUs());
        // 22 to 29 is eight frames.
        assertEquals(8, f.length);
        b.clear();
        for (int i = 0; i < 30; i++) add(b, 10, i, i == 15);
        f = b.getFramesFromKeyframe(1);
        // Without a key frame at 22, the read starts at the one at 15.
        assertTrue(f[0].isKeyFrame());
        assertEquals(15, f[0].getPresentationTimeUs());
        assertEquals(10, f.length);
    }

    @Test
    public void crossQuadrant() {
        // 0.6 lies in quadrant 2, and 1.0 is kept in 3, the last one, rather than past the end.
        assertEquals(2, CrossQuadrantTracker.quadrantFor(0.6f));
        assertEquals(3, CrossQuadrantTracker.quadrantFor(1f));
        CrossQuadrantTracker t = new CrossQuadrantTracker();
        // The first position of an id has nothing to compare against.
        assertFalse(t.register("m", 0.1f, 0));
        assertTrue(t.register("m", 0.9f, 0));   // 0 -> 3: neighbours on the ring
        assertFalse(t.register("m", 0.4f, 0));  // 3 -> 1: not neighbours
        assertFalse(t.register("m", 0.4f, 0));  // same quadrant
        ShadowSystemClock.advanceBy(Duration.ofMillis(5001));
        // Quadrants 1 -> 2 are neighbours, so only the 5001 ms gap refuses this move.
        assertFalse(t.register("m", 0.6f, 0));  // past the 5 s window
    }

    @Test
    public void detectionBaseline() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The boxes are 0.2 wide and 0.1 apart, so they share 0.02 of the 0.06 they cover
        // together: 1/3.
        assertEquals(1 / 3f, DetectionBaseline.iou(0.5f, 0.5f, 0.2f, 0.2f, 0.6f, 0.5f, 0.2f, 0.2f), 1e-4);
        DetectionBaseline d = new DetectionBaseline(ctx);
        assertFalse(d.isStaticDetection(0, "carro", 100, 100, 300, 300, 1000, 1000));
        // Shifted 10 px, the boxes share 190 × 200 = 38000 of 42000 covered, which is 0.905.
        assertTrue(d.isStaticDetection(0, "carro", 110, 100, 310, 300, 1000, 1000));   // IoU 0.90
        // Compared with the first box: 160 × 200 = 32000 of 48000.
        assertFalse(d.isStaticDetection(0, "carro", 140, 100, 340, 300, 1000, 1000));  // IoU 0.67: a new entry
        d.isStaticDetection(0, "pessoa", 100, 100, 300, 300, 1000, 1000);
        // Even an identical box is not static for pessoa.
        assertFalse(d.isStaticDetection(0, "pessoa", 100, 100, 300, 300, 1000, 1000));
        // The two carro boxes make up the count, so no pessoa box was stored.
        assertEquals(2, d.sizeFor(0));
        // persisted: a new instance knows the boxes
        assertTrue(new DetectionBaseline(ctx).isStaticDetection(0, "carro", 100, 100, 300, 300, 1000, 1000));
        // LRU: at 32 boxes a new one retires the one matched longest ago
        for (int i = 0; i <= 32; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // Boxes 10 px wide and 30 px apart never overlap, so each is new, and each comes a
            // second after the last.
            d.isStaticDetection(1, "cone", i * 30, 0, i * 30 + 10, 10, 1000, 1000);
        }
        assertEquals(32, d.sizeFor(1));
        // Box 1 at x 30 remains, while box 0, the oldest, was retired and reads as new.
        assertTrue(d.isStaticDetection(1, "cone", 30, 0, 40, 10, 1000, 1000));
        assertFalse(d.isStaticDetection(1, "cone", 0, 0, 10, 10, 1000, 1000));
        // TTL: two hours unseen and a box is gone
        ShadowSystemClock.advanceBy(Duration.ofMinutes(121));
        // 121 minutes pass with no carro match on d.
        assertFalse(d.isStaticDetection(0, "carro", 100, 100, 300, 300, 1000, 1000));
    }

    /** GLES2 read-back of the picture the fallback path compares: every byte is {@link #value}. */
    @Implements(GLES20.class)
    public static class Pixels extends ShadowGLES20 {
        static int value;

        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
            // The cast expects a ByteBuffer; every remaining byte gets the value, whatever w, h,
            // format and type say.
            ByteBuffer b = (ByteBuffer) pixels;
            while (b.hasRemaining()) b.put((byte) value);
        }
    }

    @Test
    public void sensitivityLevels() {
        // {sentry_sensitivity level, channel difference, moved %}: a pixel moves above 40, 25 or 15
        int[][] cases = {{0, 40, 0}, {0, 41, 100}, {1, 25, 0}, {1, 26, 100}, {2, 15, 0}, {2, 16, 100}, {3, 26, 100}};
        for (int[] c : cases) {
            MotionDetectorGpu m = new MotionDetectorGpu();
            m.setSensitivityLevel(c[0]);
            // The detector works on a 64 × 36 picture.
            assertTrue(m.initialize(64, 36));
            Pixels.value = 0;
            // The first call has no earlier picture to compare with and answers -1.
            assertEquals(-1f, m.detectMotion(1), 0);
            Pixels.value = c[1];
            // Every channel moves by c[1] at once, so the answer is all or nothing: 0 or 100 %.
            assertEquals(c[2], m.detectMotion(1), 0.01);
        }
    }
}
