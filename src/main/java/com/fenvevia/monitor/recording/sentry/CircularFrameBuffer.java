package com.fenvevia.monitor.recording.sentry;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed-size ring of encoded frames. Frame bytes live in one preallocated array, and per-frame
 * metadata lives in parallel slot arrays that share one index. All slot state is touched under
 * lock.
 */
public class CircularFrameBuffer {
    private static final String TAG = "CircularFrameBuffer";


    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. A single frame larger than this is dropped.
     */
    private static final int CAPACITY_BYTES = 20 * 1024 * 1024;

    /**
     * This slot cap is separate from byte space; at 30 fps it holds 12 s. Once all slots are live,
     * each add evicts the oldest frame even if bytes remain.
     */
    private static final int MAX_SLOTS = 360;


    private final byte[] dataBuf = new byte[CAPACITY_BYTES];


    private final int[]     slotOffset  = new int[MAX_SLOTS];         // offset no dataBuf
    private final int[]     slotSize    = new int[MAX_SLOTS];         // bytes do frame
    private final long[]    slotPtsUs   = new long[MAX_SLOTS];        // PTS original (µs)
    private final long[]    slotPtsNs   = new long[MAX_SLOTS];        // PTS em ns
    private final boolean[] slotKeyframe = new boolean[MAX_SLOTS];
    private final long[]    slotSeq     = new long[MAX_SLOTS];        // 0 = inválido, else monotonic

    // Índices lógicos do ring (em slots)
    private int head  = 0;   // mais antigo válido
    private int tail  = 0;   // próximo a escrever
    private int count = 0;

    // Onde o próximo frame será copiado no dataBuf (byte offset)
    private int writeOffset = 0;

    // Sequence counter monotônico (cada add incrementa, garante unicidade)
    private long writeSequence = 0;

    private final ReentrantLock lock = new ReentrantLock();
    private final int bufferDurationSeconds;
    private final int frameRate;

    // Codec config (CSD)
    private byte[] codecConfigData;
    private MediaFormat mediaFormat;

    public CircularFrameBuffer(int bufferDurationSeconds, int frameRate) {
        this.bufferDurationSeconds = bufferDurationSeconds;
        this.frameRate = frameRate;
        Log.i(TAG, "CircularFrameBuffer v3: " + bufferDurationSeconds + "s, " + frameRate
                + "fps, dataBuf=20MB, maxSlots=360");
    }

    /**
     * Returns a handle packing slot index and sequence, or -1 for null data, an empty, oversized
     * or codec-config frame. The sequence is masked to 31 bits, so a handle is never negative and
     * cannot collide with -1.
     */
    public long addFrame(java.nio.ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo, long realPtsNs) {
        if (encodedData == null || bufferInfo.size <= 0) return -1;
        if (bufferInfo.size > CAPACITY_BYTES) {
            android.util.Log.w(TAG, "Frame maior que buffer: " + bufferInfo.size + " > " + CAPACITY_BYTES + " — dropping");
            return -1;
        }

        boolean isCodecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (isCodecConfig) return -1; // CSD deve usar setCodecConfig, não addFrame

        lock.lock();
        try {
            int size = bufferInfo.size;

            // 1) Wrap dataBuf: se não cabe do writeOffset ao fim, reseta pra 0
            int writeOff = writeOffset;
            // A frame is never split across the end; the leftover tail bytes stay unused. Example:
            // writeOffset 20,900,000 and size 100,000 write at 0.
            if (writeOff + size > CAPACITY_BYTES) {
                writeOff = 0;
            }
            int newEnd = writeOff + size;

            // 2) Free slots cujo range byte overlapa com o novo escrito
            //    (overwrite acontece quando head spin alcança ou passa)
            while (count > 0) {
                // Only the oldest slot is tested. Eviction stops at the first head that does not
                // overlap the new byte range.
                int hOff = slotOffset[head];
                int hEnd = hOff + slotSize[head];
                if (rangesOverlap(hOff, hEnd, writeOff, newEnd)) {
                    slotSeq[head] = 0;
                    head = (head + 1) % MAX_SLOTS;
                    count--;
                } else {
                    break;
                }
            }

            // 3) Garante slot livre (count < MAX_SLOTS)
            if (count >= MAX_SLOTS) {
                // Frees the oldest slot so the tail write below never lands on a live slot.
                slotSeq[head] = 0;
                head = (head + 1) % MAX_SLOTS;
                count--;
            }

            // 4) Copia bytes
            int savedPos = encodedData.position();
            ((Buffer) encodedData).position(bufferInfo.offset);  // BufferInfo.offset é onde começa o frame no encodedData
            // The position is moved to bufferInfo.offset only for this read and restored
            // afterwards, so the caller's buffer position is unchanged. The Buffer casts bind to
            // Buffer.position(int) on runtimes where ByteBuffer overrides it.
            encodedData.get(dataBuf, writeOff, size);
            ((Buffer) encodedData).position(savedPos);

            // 5) Escreve metadata no slot tail
            long seq = ++writeSequence;
            int idx = tail;
            slotOffset[idx] = writeOff;
            slotSize[idx] = size;
            slotPtsUs[idx] = bufferInfo.presentationTimeUs;
            slotPtsNs[idx] = realPtsNs;
            slotKeyframe[idx] = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            slotSeq[idx] = seq;

            tail = (tail + 1) % MAX_SLOTS;
            count++;
            // The next frame starts right after this one, including after a wrap to 0.
            writeOffset = newEnd;

            // Retorna packed (idx | seq<<32)
            return ((seq & 0x7FFFFFFFL) << 32) | (idx & 0xFFFFFFFFL);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies the slot's bytes only if it still holds the frame the handle names. Returns the size,
     * or -1 for a bad index, a changed sequence, or a dst that is too small. Freed slots hold 0
     * and sequences start at 1. Only the low 31 bits are compared, matching the handle.
     */
    public int copySlotIfValid(int slotIdx, long expectedSeq, byte[] dst) {
        if (slotIdx < 0 || slotIdx >= MAX_SLOTS) return -1;
        lock.lock();
        try {
            // Validação: slot deve estar live E ter mesma seq
            if ((slotSeq[slotIdx] & 0x7FFFFFFFL) != (expectedSeq & 0x7FFFFFFFL)) return -1;
            int sz = slotSize[slotIdx];
            if (dst.length < sz) return -1;
            System.arraycopy(dataBuf, slotOffset[slotIdx], dst, 0, sz);
            return sz;
        } finally {
            lock.unlock();
        }
    }

    // Preenche os arrays com índice, seq, PTS e flag keyframe dos slots a partir do keyframe;
    // retorna quantos foram preenchidos
    public int fillKeyframeRange(int durationSeconds, int[] outSlotIdx, long[] outSeq, long[] outPtsUs,
                                 int[] outKeyframe, long[] outFirstPtsUs) {
        lock.lock();
        try {
            if (count == 0) return 0;

            // Example: head 350, count 100, 60 wanted gives startIdx (350 + 40) % 360 = 30.
            int numFrames = Math.min(frameRate * durationSeconds, count);
            int startIdx = (head + count - numFrames + MAX_SLOTS) % MAX_SLOTS;

            // Procura keyframe DENTRO do range alvo (últimos numFrames)
            int keyframeIdx = -1;
            for (int i = 0; i < numFrames; i++) {
                int idx = (startIdx + i) % MAX_SLOTS;
                if (slotKeyframe[idx]) {
                    keyframeIdx = idx;
                    break;
                }
            }

            // Se não achou dentro, procura keyframe ANTES do startIdx (até 1s antes)
            if (keyframeIdx < 0) {
                // Looks back at most one second of frames, and never past head; count - numFrames
                // is how many older frames exist.
                int wrapBack = Math.min(frameRate, count - numFrames);
                for (int i = 1; i <= wrapBack; i++) {
                    int idx = (startIdx - i + MAX_SLOTS) % MAX_SLOTS;
                    if (slotKeyframe[idx]) {
                        keyframeIdx = idx;
                        break;
                    }
                }
            }

            int beginIdx = (keyframeIdx >= 0) ? keyframeIdx : startIdx;
            // The cap counts from beginIdx, so moving back to an earlier keyframe leaves out the
            // newest frames beyond the cap. Without any keyframe, output starts at startIdx.
            int maxFrames = Math.min(outSlotIdx.length, frameRate * durationSeconds);

            int n = 0;
            // Frames from beginIdx to the newest; all of them when the ring is full and beginIdx is
            // head, where head == tail.
            int span = (tail - beginIdx + MAX_SLOTS - 1) % MAX_SLOTS + 1;
            for (int i = beginIdx, k = 0; k < span && n < maxFrames; i = (i + 1) % MAX_SLOTS, k++) {
                if (slotSize[i] <= 0) continue;
                if (n == 0 && outFirstPtsUs != null && outFirstPtsUs.length > 0) {
                    outFirstPtsUs[0] = slotPtsUs[i];
                }
                outSlotIdx[n] = i;
                // Pair outSeq[n] with outSlotIdx[n] for copySlotIfValid, which returns -1 if the
                // slot was reused meanwhile.
                outSeq[n] = slotSeq[i];
                outPtsUs[n] = slotPtsUs[i];
                outKeyframe[n] = slotKeyframe[i] ? 1 : 0;
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ranges are half-open: aEnd == bStart is not an overlap.
     */
    private static boolean rangesOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        return aStart < bEnd && bStart < aEnd;
    }

    public void clear() {
        lock.lock();
        try {
            head = 0;
            tail = 0;
            count = 0;
            writeOffset = 0;
            // Zeroing sequences invalidates every issued handle. writeSequence keeps counting, so
            // new handles never match old ones.
            for (int i = 0; i < MAX_SLOTS; i++) slotSeq[i] = 0;
        } finally {
            lock.unlock();
        }
        android.util.Log.i(TAG, "Buffer cleared");
    }

    public void setCodecConfig(byte[] data, MediaFormat format) {
        lock.lock();
        try {
            // Stores its own copy, unaffected by later changes to the caller's array. A null data
            // throws.
            this.codecConfigData = data.clone();
            this.mediaFormat = format;
            android.util.Log.i(TAG, "Codec config stored: " + data.length + " bytes");
        } finally {
            lock.unlock();
        }
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public byte[] getCodecConfigData() {
        lock.lock();
        try {
            // Returns a fresh copy each call, or null before setCodecConfig.
            return codecConfigData != null ? codecConfigData.clone() : null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies of the newest frameRate * durationSeconds frames (or fewer), oldest first, with no
     * keyframe alignment.
     */
    public EncodedFrame[] getFrames(int durationSeconds) {
        lock.lock();
        try {
            if (count == 0) return new EncodedFrame[0];

            int numFrames = Math.min(frameRate * durationSeconds, count);
            ArrayList<EncodedFrame> frames = new ArrayList<>(numFrames);

            // Percorre do head em direção ao tail, pegando os números MAIS RECENTES
            int startIdx = (head + count - numFrames + MAX_SLOTS) % MAX_SLOTS;
            for (int i = 0; i < numFrames; i++) {
                int idx = (startIdx + i) % MAX_SLOTS;
                frames.add(snapshotSlot(idx));
            }

            return frames.toArray(new EncodedFrame[0]);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same start selection as fillKeyframeRange, but returns copied frames capped at frameRate *
     * durationSeconds.
     */
    public EncodedFrame[] getFramesFromKeyframe(int durationSeconds) {
        lock.lock();
        try {
            if (count == 0) return new EncodedFrame[0];

            int numFrames = Math.min(frameRate * durationSeconds, count);
            int startIdx = (head + count - numFrames + MAX_SLOTS) % MAX_SLOTS;

            // Procura keyframe DENTRO do range alvo (últimos numFrames)
            int keyframeIdx = -1;
            for (int i = 0; i < numFrames; i++) {
                int idx = (startIdx + i) % MAX_SLOTS;
                if (slotKeyframe[idx]) {
                    keyframeIdx = idx;
                    break;
                }
            }

            // Se não achou dentro, procura keyframe ANTES do startIdx (até 1s antes)
            // pra garantir que o playback comece decodável
            if (keyframeIdx < 0) {
                int wrapBack = Math.min(frameRate, count - numFrames);
                for (int i = 1; i <= wrapBack; i++) {
                    int idx = (startIdx - i + MAX_SLOTS) % MAX_SLOTS;
                    if (slotKeyframe[idx]) {
                        keyframeIdx = idx;
                        break;
                    }
                }
            }

            int beginIdx = (keyframeIdx >= 0) ? keyframeIdx : startIdx;
            int maxFrames = frameRate * durationSeconds;

            // Snapshot já que dataBuf pode ser sobrescrito depois do lock — mas enquanto
            // estamos dentro do lock é seguro. Snapshot garante consistência.
            ArrayList<EncodedFrame> frames = new ArrayList<>(maxFrames);
            // As in fillKeyframeRange: a full ring starting at head has head == tail.
            int span = (tail - beginIdx + MAX_SLOTS - 1) % MAX_SLOTS + 1;
            for (int i = beginIdx, k = 0; k < span && frames.size() < maxFrames; i = (i + 1) % MAX_SLOTS, k++) {
                frames.add(snapshotSlot(i));
            }

            android.util.Log.d(TAG, "getFramesFromKeyframe: " + frames.size() + " frames");
            return frames.toArray(new EncodedFrame[0]);
        } finally {
            lock.unlock();
        }
    }

    public int getFrameCount() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        clear();
        codecConfigData = null;
        mediaFormat = null;
    }

    /**
     * Caller holds lock. The copy keeps the returned frame independent of later writes to dataBuf.
     */
    private EncodedFrame snapshotSlot(int slotIdx) {
        int sz = slotSize[slotIdx];
        byte[] data = new byte[sz];
        System.arraycopy(dataBuf, slotOffset[slotIdx], data, 0, sz);
        return new EncodedFrame(
                data,
                sz,
                slotKeyframe[slotIdx],
                slotPtsNs[slotIdx],
                slotPtsUs[slotIdx]
        );
    }


    /**
     * Example: slot 5, sequence 7 packs to 0x0000000700000005. Sequences above 2^31-1 keep only
     * their low 31 bits.
     */
    public static long unpackSequence(long packed) {
        return (packed >>> 32) & 0x7FFFFFFFL;
    }


    public static int unpackSlotIdx(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    /**
     * Holder de um frame do buffer. Os dados ficam num byte[] próprio
     * (per-frame) — não compartilha o ring buffer com o caller.
     */
    public static class EncodedFrame {
        private final byte[] data;
        private final int    dataSize;
        private final boolean keyFrame;
        private final long   presentationTimeNs;
        private final long   presentationTimeUs;

        public EncodedFrame(byte[] data, int dataSize, boolean keyFrame,
                            long presentationTimeNs, long presentationTimeUs) {
            this.data = data;
            this.dataSize = dataSize;
            this.keyFrame = keyFrame;
            this.presentationTimeNs = presentationTimeNs;
            this.presentationTimeUs = presentationTimeUs;
        }

        public byte[] getData() { return data; }
        public int getDataSize() { return dataSize; }
        public boolean isKeyFrame() { return keyFrame; }
        public long getPresentationTimeNs() { return presentationTimeNs; }
        public long getPresentationTimeUs() { return presentationTimeUs; }

        // No-op — buffer ring é gerenciado pelo CircularFrameBuffer.
        public void release() {}
    }
}
