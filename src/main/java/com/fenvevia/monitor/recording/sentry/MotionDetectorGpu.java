package com.fenvevia.monitor.recording.sentry;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * GPU motion detection using an OpenGL ES compute shader.
 * Compares consecutive camera frames pixel-by-pixel on the GPU.
 *
 * Requirements: OpenGL ES 3.1+ (compute shaders); otherwise a GLES 2.0
 * downscale + CPU diff fallback is used.
 * Must run on a thread with a current EGL context.
 */
public class MotionDetectorGpu {

    private static final String TAG = "MotionDetectorGpu";

    // Compute shader: compares current and previous frames pixel-by-pixel
    // using GL_RGBA8 images for load-only access.
    // Local workgroup: 16x16 = 256 invocations
    private static final String COMPUTE_SHADER =
        "#version 310 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "\n" +
        "layout(local_size_x = 16, local_size_y = 16) in;\n" +
        "\n" +
        "layout(rgba8, binding = 0) readonly uniform highp image2D currentFrame;\n" +
        "layout(rgba8, binding = 1) readonly uniform highp image2D previousFrame;\n" +
        "layout(rgba8, binding = 3) readonly uniform highp image2D maskFrame;\n" +
        "layout(std430, binding = 2) buffer MotionResult {\n" +
        "    int motionPixels;       // motion DENTRO da zona (ou frame inteira sem máscara)\n" +
        "    int totalPixels;        // pixels contados dentro da zona\n" +
        "    int sumNormX;   // soma das posições X normalizadas (0-255) dos pixels com motion\n" +
        "    int sumNormY;   // soma das posições Y normalizadas (0-255)\n" +
        "    int globalMotionPixels; // motion na frame INTEIRA (ignora máscara)\n" +
        "    int globalTotalPixels;  // pixels da frame inteira\n" +
        "};\n" +
        "\n" +
        "uniform int sensitivity;  // 10-200: pixel difference threshold\n" +
        "uniform int width;\n" +
        "uniform int height;\n" +
        "uniform int useMask;\n" +
        "\n" +
        "void main() {\n" +
        "    ivec2 pos = ivec2(gl_GlobalInvocationID.xy);\n" +
        "    \n" +
        "    if (pos.x >= width || pos.y >= height) return;\n" +
        "    \n" +
        "    vec4 curr = imageLoad(currentFrame, pos);\n" +
        "    vec4 prev = imageLoad(previousFrame, pos);\n" +
        "    \n" +
        "    // Calculate difference (0-255 scale)\n" +
        "    float rDiff = abs(curr.r - prev.r) * 255.0;\n" +
        "    float gDiff = abs(curr.g - prev.g) * 255.0;\n" +
        "    float bDiff = abs(curr.b - prev.b) * 255.0;\n" +
        "    float maxDiff = max(rDiff, max(gDiff, bDiff));\n" +
        "    bool moved = maxDiff > float(sensitivity);\n" +
        "    \n" +
        "    // Contadores GLOBAIS: frame inteira, ANTES do filtro da máscara.\n" +
        "    // Opção B (pessoa ignora zonas): o YOLO acorda com movimento em\n" +
        "    // qualquer lugar; a zona só gateia gravação de classes não-pessoa.\n" +
        "    atomicAdd(globalTotalPixels, 1);\n" +
        "    if (moved) atomicAdd(globalMotionPixels, 1);\n" +
        "    \n" +
        "    // If mask is used, check if this pixel is in the active zone\n" +
        "    if (useMask != 0) {\n" +
        "        vec4 mask = imageLoad(maskFrame, pos);\n" +
        "        if (mask.r < 0.5) return; // Skip pixels outside the mask\n" +
        "    }\n" +
        "    \n" +
        "    // Count total pixels (da zona)\n" +
        "    atomicAdd(totalPixels, 1);\n" +
        "    \n" +
        "    // Count motion pixels e acumula posição normalizada pra centroide.\n" +
        "    // Posição normalizada [0..255] cabe em int sem overflow mesmo\n" +
        "    // com 4M pixels: max sumNorm = 255 × 4M = 1B, dentro do signed int.\n" +
        "    if (moved) {\n" +
        "        atomicAdd(motionPixels, 1);\n" +
        "        atomicAdd(sumNormX, int(255.0 * float(pos.x) / float(max(width, 1))));\n" +
        "        atomicAdd(sumNormY, int(255.0 * float(pos.y) / float(max(height, 1))));\n" +
        "    }\n" +
        "}";

    // SSBO layout: 6 ints, 24 bytes (motionPixels, totalPixels, sumNormX, sumNormY, globalMotionPixels, globalTotalPixels)
    private static final int SSBO_BYTES = 24;

    private int computeProgram = 0;
    private int ssboId = 0;
    private int prevTextureId = 0;
    // Textura da máscara (RGBA8, R>=0.5 dentro da zona, R<0.5 fora).
    private int maskTextureId = 0;
    /**
     * This field is volatile so that a change made by setUseMask on another thread is seen by the
     * next detectMotion call.
     */
    private volatile boolean useMask = false; // true quando há máscara ativa
    private int frameWidth = 640;
    private int frameHeight = 640;
    private boolean initialized = false;
    private boolean firstFrame = true;

    // Copy current→prev frame via glBlitFramebuffer.
    // FBO copyFbos[0] = current camera texture (read source)
    // FBO copyFbos[1] = previous texture (write target)
    private int[] copyFbos = new int[2];
    private boolean copyFbosInitialized = false;

    /**
     * The threshold is on a 0..255 channel-difference scale, and a pixel counts as moved only when
     * the difference exceeds it. A lower value means more pixels count as moved.
     */
    private int sensitivity = 25;

    // Centroide normalizado (0..1) dos pixels com motion dentro da zona; -1 sem motion.
    private float lastCentroidX = -1f;
    private float lastCentroidY = -1f;
    /**
     * These fields are volatile so that getters called off the GL thread see the latest frame's
     * values.
     */
    private volatile float lastGlobalPercent = -1f;
    private volatile int lastZoneMotionPixels = 0;
    private volatile int lastZoneTotalPixels = 0;

    /**
     * This is a direct buffer in native order so it can be passed straight to glBufferSubData. It
     * is used only to write zeros.
     */
    private final IntBuffer zeroBuffer = ByteBuffer.allocateDirect(SSBO_BYTES)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer();

    // ─── Fallback CPU para dispositivos sem compute shaders (GLES < 3.1) ───
    // Escala o frame para 64×36 via FBO, lê com glReadPixels e faz o diff em Java.
    private static final int FB_W = 64;
    private static final int FB_H = 36;
    private static final String FB_VERT =
            "attribute vec2 aPos;\nattribute vec2 aUV;\nvarying vec2 vUV;\n"
            + "void main(){gl_Position=vec4(aPos,0.0,1.0);vUV=aUV;}";
    private static final String FB_FRAG =
            "precision mediump float;\n"
            + "uniform sampler2D uTex;\nvarying vec2 vUV;\n"
            + "void main(){gl_FragColor=texture2D(uTex,vUV);}";

    private int fbProgram = 0;
    private int fbTexId = 0;
    private int fbId = 0;
    private java.nio.FloatBuffer fbVerts;
    private java.nio.FloatBuffer fbUVs;
    private int fbAPos, fbAUV, fbUTex;
    // Reusable scratch buffers — no GC pressure in hot path
    private final byte[] fbCurr = new byte[FB_W * FB_H * 4];
    private byte[] fbPrev = null; // allocated in initFallback
    private final ByteBuffer fbReadBuf = ByteBuffer
            .allocateDirect(FB_W * FB_H * 4).order(ByteOrder.nativeOrder());
    private boolean fbInit = false;
    private boolean fbFirstFrame = true;
    private int locSensitivity, locWidth, locHeight;
    private int locUseMask;

    /**
     * Detects motion between current and previous frame.
     *
     * @param textureId GL_TEXTURE_2D do frame atual (RGBA)
     * @return Percentual de movimento dentro da zona (0-100; frame inteira
     *         sem máscara), -1 = primeiro frame ou fallback não inicializado.
     *         O percentual da frame inteira vem via {@link #getLastGlobalPercent()}.
     */
    public float detectMotion(int textureId) {
        // Fallback CPU path quando o compute shader não está disponível
        if (!initialized || computeProgram == 0) {
            // Either initialize picked the fallback, or GPU setup failed. In the failure case
            // fbInit is false and this returns -1.
            return detectMotionFallback(textureId);
        }

        if (firstFrame) {
            // The first frame only seeds the previous texture. The global percent is reset so that
            // callers don't read a stale value.
            copyTexture(textureId, prevTextureId);
            firstFrame = false;
            lastGlobalPercent = -1f;
            return -1f; // First frame: no comparison yet
        }

        // Zero the SSBO before compute (6 ints: motion, total, sX, sY, globalMotion, globalTotal)
        GLES30.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, ssboId);
        // The shader only ever atomicAdds into these six counters, so they must be zeroed before
        // every dispatch. Otherwise each frame's counts pile on top of the previous frame's.
        zeroBuffer.clear();
        for (int i = 0; i < 6; i++) zeroBuffer.put(i, 0);
        GLES30.glBufferSubData(GLES31.GL_SHADER_STORAGE_BUFFER, 0, SSBO_BYTES, zeroBuffer);

        // Dispatch compute shader
        GLES30.glUseProgram(computeProgram);

        // Bind textures as images
        GLES31.glBindImageTexture(0, textureId, 0, false, 0, GLES31.GL_READ_ONLY, GLES30.GL_RGBA8);
        // Binding units 0, 1 and 3 must match the binding qualifiers declared in COMPUTE_SHADER.
        GLES31.glBindImageTexture(1, prevTextureId, 0, false, 0, GLES31.GL_READ_ONLY, GLES30.GL_RGBA8);
        // A máscara só é bindada quando ativa; o shader só a lê quando useMask=1.
        if (useMask) {
            // Binding 3 may be left unset while useMask is false, because the shader reads
            // maskFrame only when useMask != 0.
            GLES31.glBindImageTexture(3, maskTextureId, 0, false, 0, GLES31.GL_READ_ONLY, GLES30.GL_RGBA8);
        }

        // Bind SSBO at binding point 2
        GLES30.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 2, ssboId);

        // Set uniforms
        GLES30.glUniform1i(locSensitivity, sensitivity);
        GLES30.glUniform1i(locWidth, frameWidth);
        GLES30.glUniform1i(locHeight, frameHeight);
        GLES30.glUniform1i(locUseMask, useMask ? 1 : 0);

        // Dispatch: ceil(width/16) × ceil(height/16) workgroups.
        int gx = (frameWidth + 15) / 16;
        int gy = (frameHeight + 15) / 16;
        // Example: 640×640 gives 40×40 groups. A width of 650 gives (650+15)/16 = 41 groups, and
        // the shader's bounds check drops the invocations past the last column.
        GLES31.glDispatchCompute(gx, gy, 1);

        // Memory barrier: SSBO writes visible after this, also to the mapped read below
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT | GLES31.GL_BUFFER_UPDATE_BARRIER_BIT);

        // Read back the counters with a read-only mapping
        ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(
                GLES31.GL_SHADER_STORAGE_BUFFER, 0, SSBO_BYTES, GLES30.GL_MAP_READ_BIT);
        // If the map returns null, every counter stays 0. The call then returns 0, the global
        // percent becomes -1 and the centroid resets to -1.
        int zoneMotion = 0, zoneTotal = 0, sumX = 0, sumY = 0;
        int globalMotion = 0, globalTotal = 0;
        if (mapped != null) {
            // The shader writes ints in GPU-native order, so the mapped view must use native order
            // as well.
            mapped.order(ByteOrder.nativeOrder());
            IntBuffer mappedInts = mapped.asIntBuffer();
            zoneMotion = mappedInts.get(0);
            zoneTotal = mappedInts.get(1);
            sumX = mappedInts.get(2);
            sumY = mappedInts.get(3);
            globalMotion = mappedInts.get(4);
            globalTotal = mappedInts.get(5);
            GLES30.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER);
        }

        // Centroide dos pixels com motion dentro da zona (somas só acumuladas na zona).
        if (zoneMotion > 0) {
            float count = zoneMotion;
            // The sums hold positions on a 0..255 scale, so mean/255 gives 0..1. Example: 10
            // moving pixels with sumX 1275 give 127.5/255 = 0.5.
            lastCentroidX = sumX / count / 255f;
            lastCentroidY = sumY / count / 255f;
        } else {
            lastCentroidX = -1f;
            lastCentroidY = -1f;
        }

        // Copy current to prev for next frame.
        copyTexture(textureId, prevTextureId);

        // Cache zone-only + global counters para a API pública
        lastZoneMotionPixels = zoneMotion;
        lastZoneTotalPixels = zoneTotal;
        // Global motion ignores the mask. Example: 4096 moving pixels out of 409600 (640×640) give
        // 1.0%.
        lastGlobalPercent = globalTotal > 0
                ? (globalMotion * 100f / globalTotal) : -1f;

        // This is the zone-only percentage, or the whole frame when no mask is active. If the zone
        // covers no pixels it returns 0 rather than -1.
        return zoneTotal > 0 ? (zoneMotion * 100f / zoneTotal) : 0f;
    }

    /** Last centroid (normalized 0..1, ou -1 se sem movimento detectado). */
    public float getLastCentroidX() { return lastCentroidX; }
    public float getLastCentroidY() { return lastCentroidY; }

    /** % de movimento na frame inteira (ignora máscara), -1 se indisponível. */
    public float getLastGlobalPercent() { return lastGlobalPercent; }

    /** Contadores ZONA-only do último frame. */
    public int getLastZoneMotionPixels() { return lastZoneMotionPixels; }
    public int getLastZoneTotalPixels() { return lastZoneTotalPixels; }

    /**
     * Initializes the compute shader program using the current EGL context.
     * Falls back to the GLES 2.0 CPU diff path when GLES 3.1 is unavailable.
     *
     * @param frameWidth Frame width
     * @param frameHeight Frame height
     * @return true if either detection path was initialized
     */
    public boolean initialize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        try {
            // Check GLES version of the current context
            int[] version = new int[2];
            // On a context that doesn't know GL_MAJOR_VERSION the query fails and leaves the array
            // at 0. That still reads as below 3.1 and selects the fallback.
            GLES20.glGetIntegerv(GLES30.GL_MAJOR_VERSION, version, 0);
            GLES20.glGetIntegerv(GLES30.GL_MINOR_VERSION, version, 1);

            if (version[0] < 3 || (version[0] == 3 && version[1] < 1)) {
                // Sem compute shaders: ativa fallback CPU (FBO 64×36 + readPixels + diff no Java).
                Log.w(TAG, "OpenGL ES 3.1+ not available (got " + version[0] + "." + version[1]
                        + ") — usando fallback GLES 2.0 CPU diff");
                return initFallback();
            }

            // Compile compute shader
            int shader = GLES20.glCreateShader(GLES31.GL_COMPUTE_SHADER);
            GLES20.glShaderSource(shader, COMPUTE_SHADER);
            GLES20.glCompileShader(shader);

            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                Log.e(TAG, "Compute shader compile error: " + log);
                GLES20.glDeleteShader(shader);
                // Returning false here leaves computeProgram at 0 and initialized false. Since
                // fbInit also stays false, detectMotion then returns -1.
                return false;
            }

            // Link program
            computeProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(computeProgram, shader);
            GLES20.glLinkProgram(computeProgram);

            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(computeProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                String log = GLES20.glGetProgramInfoLog(computeProgram);
                Log.e(TAG, "Compute shader link error: " + log);
                GLES20.glDeleteProgram(computeProgram);
                GLES20.glDeleteShader(shader);
                return false;
            }

            GLES20.glDeleteShader(shader);

            // Get uniform locations
            locSensitivity = GLES20.glGetUniformLocation(computeProgram, "sensitivity");
            locWidth = GLES20.glGetUniformLocation(computeProgram, "width");
            locHeight = GLES20.glGetUniformLocation(computeProgram, "height");
            locUseMask = GLES20.glGetUniformLocation(computeProgram, "useMask");

            // Create SSBO
            int[] ssboIds = new int[1];
            GLES20.glGenBuffers(1, ssboIds, 0);
            ssboId = ssboIds[0];
            GLES30.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, ssboId);
            GLES30.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, SSBO_BYTES, null,
                    GLES30.GL_DYNAMIC_COPY);
            GLES30.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);

            // TEXTURE_2D GL_RGBA8 com texStorage2D para prev e máscara
            // (a máscara é atualizada com texSubImage2D em updateMask).
            int[] texIds = new int[2];
            GLES20.glGenTextures(2, texIds, 0);
            prevTextureId = texIds[0];
            maskTextureId = texIds[1];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevTextureId);
            // Image units in GLES 3.1 need immutable-format textures, so glTexStorage2D is used
            // rather than glTexImage2D. Its GL_RGBA8 format must match the rgba8 qualifier and the
            // glBindImageTexture format.
            GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, frameWidth, frameHeight);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            // Textura da máscara com storage vazio
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
            // imageLoad ignores sampler filtering, so the LINEAR filters here have no effect on
            // how the shader reads the mask.
            GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, frameWidth, frameHeight);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // This is set only after every GL object exists. detectMotion uses initialized
            // together with computeProgram != 0 to choose the compute path.
            initialized = true;
            firstFrame = true;
            Log.i(TAG, "GPU motion detector initialized (" + frameWidth + "x" + frameHeight + ")");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize GPU motion detector", e);
            return false;
        }
    }

    /** Returns true if the detector has been initialized and can process frames. */
    public boolean isAvailable() {
        // This is true for either path. Use isGpuInitialized to tell whether the compute shader is
        // the one in use.
        return initialized || fbInit;
    }

    /** Returns true only when the compute-shader GPU path is active. */
    public boolean isGpuInitialized() {
        return initialized;
    }

    /** Releases all GPU resources. Must be called from the GPU thread. */
    public void release() {
        if (computeProgram != 0) {
            GLES20.glDeleteProgram(computeProgram);
            computeProgram = 0;
        }
        if (ssboId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{ssboId}, 0);
            ssboId = 0;
        }
        if (prevTextureId != 0) {
            // The previous-frame and mask textures are always created together, so both are freed
            // under the prevTextureId check.
            GLES20.glDeleteTextures(2, new int[]{prevTextureId, maskTextureId}, 0);
            prevTextureId = 0;
            maskTextureId = 0;
        }
        if (copyFbosInitialized) {
            GLES20.glDeleteFramebuffers(2, copyFbos, 0);
            copyFbosInitialized = false;
        }
        // After this, isAvailable is false until initialize runs again, and detectMotion returns
        // -1.
        initialized = false;

        // Fallback GLES2 path: libera FBO + textura + program.
        if (fbInit) {
            if (fbProgram != 0) {
                GLES20.glDeleteProgram(fbProgram);
                fbProgram = 0;
            }
            if (fbTexId != 0) {
                GLES20.glDeleteTextures(1, new int[]{fbTexId}, 0);
                fbTexId = 0;
            }
            if (fbId != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{fbId}, 0);
                fbId = 0;
            }
            fbInit = false;
        }
        Log.i(TAG, "Motion detector released");
    }

    /**
     * Updates the pixel difference threshold.
     *
     * @param level 0 = threshold 40, 2 = threshold 15, anything else = threshold 25
     */
    public void setSensitivityLevel(int level) {
        // Level 2 gives the lowest threshold and so the most pixels counted as moved. Level 0
        // gives the highest.
        switch (level) {
            case 0: sensitivity = 40; break;
            case 2: sensitivity = 15; break;
            default: sensitivity = 25; break;
        }
    }

    /** Marca se a máscara está ativa. */
    public void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }

    /** True se a máscara está sendo usada na detecção. */
    public boolean isMaskActive() { return useMask; }

    /**
     * Faz upload da máscara pro GPU. O bitmap é redimensionado para
     * {@code frameWidth} × {@code frameHeight} se necessário; o canal R
     * determina se o pixel está dentro da zona. Ativa a máscara se o
     * upload funcionar, desativa se falhar.
     *
     * <p>Bitmap NÃO é liberado — ownership pertence ao caller.
     */
    public void updateMask(Bitmap maskBitmap) {
        // If the GPU path isn't initialized or the bitmap is null, this returns without touching
        // useMask.
        if (!initialized || maskTextureId == 0 || maskBitmap == null) return;

        Bitmap resized = maskBitmap;
        if (maskBitmap.getWidth() != frameWidth || maskBitmap.getHeight() != frameHeight) {
            resized = Bitmap.createScaledBitmap(maskBitmap, frameWidth, frameHeight, true);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);

        // Drains all pending GL errors so that the glGetError right after the upload reflects only
        // texSubImage2D.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
        // The upload goes into the immutable storage allocated in initialize, so the bitmap must
        // be exactly frameWidth × frameHeight. That is why it is scaled above.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, resized);
        int err = GLES20.glGetError();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Only the scaled copy is recycled, because the caller's bitmap stays owned by the caller.
        if (resized != maskBitmap) {
            resized.recycle();
        }

        if (err != GLES20.GL_NO_ERROR) {
            useMask = false;
            Log.e(TAG, "updateMask: upload FALHOU glError=0x" + Integer.toHexString(err)
                    + " — máscara DESATIVADA (monitorando frame inteira)");
            return;
        }

        // The mask is turned on only after a clean upload, so a failed upload never leaves
        // detection limited to a stale or empty zone.
        useMask = true;
        Log.i(TAG, "Detection mask updated (" + frameWidth + "x" + frameHeight + ")");
    }

    /**
     * Fallback de motion detection sem compute shaders: escala o input pra
     * 64×36, faz download via FBO + glReadPixels e calcula a diferença
     * frame-a-frame em Java.
     */
    private float detectMotionFallback(int textureId) {
        // Returns -1 when neither detection path is initialized, which is the same value as the
        // first frame.
        if (!fbInit) return -1f;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbId);
        GLES20.glViewport(0, 0, FB_W, FB_H);
        GLES20.glUseProgram(fbProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(fbUTex, 0);
        GLES20.glEnableVertexAttribArray(fbAPos);
        // A stride of 8 bytes means two floats per vertex, matching the tightly packed verts and
        // uvs arrays.
        GLES20.glVertexAttribPointer(fbAPos, 2, GLES20.GL_FLOAT, false, 8, fbVerts);
        GLES20.glEnableVertexAttribArray(fbAUV);
        GLES20.glVertexAttribPointer(fbAUV, 2, GLES20.GL_FLOAT, false, 8, fbUVs);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        fbReadBuf.clear();
        GLES20.glReadPixels(0, 0, FB_W, FB_H, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, fbReadBuf);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        fbReadBuf.rewind();
        fbReadBuf.get(fbCurr);

        // The first frame only seeds fbPrev, and fbPrev is allocated in initFallback, so
        // initFallback must have run before this point.
        if (fbFirstFrame) {
            System.arraycopy(fbCurr, 0, fbPrev, 0, fbCurr.length);
            fbFirstFrame = false;
            return -1f;
        }

        int motion = 0;
        // 64×36 = 2304 pixels, which is 9216 RGBA bytes in fbCurr and fbReadBuf.
        int total = FB_W * FB_H;
        for (int i = 0; i < total; i++) {
            int o = i * 4;
            // Bytes are signed in Java, so & 0xFF turns them back into 0..255 before subtracting.
            int rDiff = Math.abs((fbCurr[o] & 0xFF) - (fbPrev[o] & 0xFF));
            int gDiff = Math.abs((fbCurr[o + 1] & 0xFF) - (fbPrev[o + 1] & 0xFF));
            int bDiff = Math.abs((fbCurr[o + 2] & 0xFF) - (fbPrev[o + 2] & 0xFF));
            int maxD = Math.max(rDiff, Math.max(gDiff, bDiff));
            // The same per-pixel rule as the shader: a pixel counts as moved when its largest
            // channel difference is strictly above the threshold.
            if (maxD > sensitivity) motion++;
        }
        System.arraycopy(fbCurr, 0, fbPrev, 0, fbCurr.length);

        // No mask is applied on this path, so the zone and global figures are the same value.
        // Example: 230 moving pixels out of 2304 give about 9.98%.
        float pct = motion * 100f / total;
        lastZoneMotionPixels = motion;
        lastZoneTotalPixels = total;
        lastGlobalPercent = pct;
        return pct;
    }

    /**
     * Inicializa o caminho fallback GLES2.0 (FBO + CPU diff). Aloca
     * FBO 64×36 em textura RGBA, compila vert+frag de passthrough.
     * Sucesso → fbInit=true.
     */
    private boolean initFallback() {
        try {
            // Quad full-clip-space
            float[] verts = {-1, -1, 1, -1, -1, 1, 1, 1};
            fbVerts = ByteBuffer.allocateDirect(verts.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            fbVerts.put(verts).position(0);
            float[] uvs = {0, 0, 1, 0, 0, 1, 1, 1};
            fbUVs = ByteBuffer.allocateDirect(uvs.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            fbUVs.put(uvs).position(0);

            int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
            GLES20.glShaderSource(vs, FB_VERT);
            GLES20.glCompileShader(vs);
            int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(fs, FB_FRAG);
            GLES20.glCompileShader(fs);

            fbProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(fbProgram, vs);
            GLES20.glAttachShader(fbProgram, fs);
            GLES20.glLinkProgram(fbProgram);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            fbAPos = GLES20.glGetAttribLocation(fbProgram, "aPos");
            fbAUV = GLES20.glGetAttribLocation(fbProgram, "aUV");
            fbUTex = GLES20.glGetUniformLocation(fbProgram, "uTex");

            int[] tmp = new int[1];
            GLES20.glGenTextures(1, tmp, 0);
            fbTexId = tmp[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fbTexId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    FB_W, FB_H, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            tmp = new int[1];
            GLES20.glGenFramebuffers(1, tmp, 0);
            fbId = tmp[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, fbTexId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // fbPrev is created here rather than at field init, so it only exists when the
            // fallback is in use.
            fbPrev = new byte[FB_W * FB_H * 4];
            fbInit = true;
            fbFirstFrame = true;
            Log.i(TAG, "Fallback GLES2 motion detector iniciado (" + FB_W + "x" + FB_H + ")");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Falha no init do fallback motion detector", e);
            return false;
        }
    }

    // ─── Internal ────────────────────────────────────────────────────────────

    /**
     * Copia texSrc para texDst via glBlitFramebuffer, usando copyFbos[0]
     * como source e copyFbos[1] como dest (attachments refeitos a cada chamada).
     *
     * @param texSrc Textura source (ex: current camera frame)
     * @param texDst Textura de destino com as mesmas dimensões
     */
    private void copyTexture(int texSrc, int texDst) {
        if (!copyFbosInitialized) {
            GLES20.glGenFramebuffers(2, copyFbos, 0);
            copyFbosInitialized = true;
        }

        // Source FBO: lê de texSrc
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, copyFbos[0]);
        // The attachments are re-set on every call because texSrc can differ between frames. Only
        // the two FBO names are kept.
        GLES30.glFramebufferTexture2D(GLES30.GL_READ_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texSrc, 0);

        // Dest FBO: escreve em texDst
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, copyFbos[1]);
        GLES30.glFramebufferTexture2D(GLES30.GL_DRAW_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texDst, 0);

        // This is a same-size blit, so NEAREST copies pixels exactly. Both textures must be at
        // least frameWidth × frameHeight.
        GLES30.glBlitFramebuffer(
            0, 0, frameWidth, frameHeight,
            0, 0, frameWidth, frameHeight,
            GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "copyTexture glBlitFramebuffer error: 0x" + Integer.toHexString(err));
        }

        // Restore default framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

}
