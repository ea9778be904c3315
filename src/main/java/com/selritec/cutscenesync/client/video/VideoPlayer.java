package com.selritec.cutscenesync.client.video;

import com.selritec.cutscenesync.client.CutsceneSyncMod;
import com.selritec.cutscenesync.mixin.NativeImageAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.lwjgl.system.MemoryUtil;

/**
 * Downloads an MP4, decodes frames incrementally via JCodec's {@link FrameGrab},
 * converts each picture to an ABGR int[] and uploads it directly to a Minecraft
 * dynamic texture. Never accumulates frames in memory — only a couple of frames'
 * worth of buffers is held at a time.
 */
public final class VideoPlayer {

    /**
     * Shared by all instances, so each player registers its texture under a distinct id: video_1,
     * video_2, and so on.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String url;
    private final class_2960 textureId;
    private final Thread decoderThread;
    private final YuvToRgb converter = new YuvToRgb();
    /** Nanosecond reference shared with AudioPlayer so both start together. A
     *  value of 0L means "no sync — use self-anchor" (autoplay, no audio). */
    private final long sharedStartNs;
    /** Set by the decoder thread to the nanosecond wall-clock at which the
     *  FIRST frame (with sharedStartNs taken into account) should be rendered.
     *  AudioPlayer reads this to align its sample stream. 0 while still decoding. */
    private volatile long effectiveStartNs = 0L;

    private volatile class_1011 image;
    private volatile class_1043 texture;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile boolean ready = false;
    private volatile boolean finished = false;
    private volatile boolean closed = false;
    private volatile Throwable error;

    /** Convenience ctor for autoplay mode — each VideoPlayer anchors itself on its
     *  own first frame, so no audio sync is applied. */
    public VideoPlayer(String url) {
        this(url, 0L);
    }

    /** Viewer mode — {@code sharedStartNs} is the wall-clock (System.nanoTime)
     *  reference that both video and audio players should anchor on. Pass 0 to
     *  fall back to self-anchoring. */
    public VideoPlayer(String url, long sharedStartNs) {
        this.url = url;
        this.sharedStartNs = sharedStartNs;
        this.textureId = class_2960.method_60655("cutscenesync", "video_" + COUNTER.incrementAndGet());

        // Decoding starts in the constructor. The getters return 0, false or null until the
        // decoder thread publishes values.
        this.decoderThread = new Thread(this::run, "SIAc-VideoPlayer");
        decoderThread.setDaemon(true);
        decoderThread.start();
    }

    public class_2960 getTextureId() { return textureId; }
    public int getFrameWidth()       { return frameWidth; }
    public int getFrameHeight()      { return frameHeight; }
    public boolean isReady()         { return ready; }
    public boolean isFinished()      { return finished; }
    public Throwable getError() { return error; }

    /** Wall-clock reference (nanoTime) of frame index 0 after sync — lets
     *  {@link AudioPlayer} compute how much audio to skip to align with video.
     *  0 while still decoding the first frame. */
    public long getEffectiveStartNs() { return effectiveStartNs; }

    /**
     * Calling close() twice does nothing more. Only the texture and image are released here. The
     * decoder thread sees closed and leaves its loop, and run() deletes the temporary file.
     */
    public void close() {
        if (closed) return;
        closed = true;
        class_310 mc = class_310.method_1551();
        Runnable r = () -> {
            try {
                if (texture != null) {
                    try { mc.method_1531().method_4615(textureId); } catch (Throwable ignored) {}
                    try { texture.close(); } catch (Throwable ignored) {}
                    texture = null;
                }
                if (image != null) {
                    try { image.close(); } catch (Throwable ignored) {}
                    image = null;
                }
            } catch (Throwable ignored) {}
        };
        // The cleanup runs inline when method_18854 returns true; otherwise it is queued on mc,
        // the same executor that runs frame uploads. Uploads still queued check closed first, so
        // they do not recreate what this releases.
        if (mc.method_18854()) r.run();
        else                   mc.execute(r);
    }

    private void run() {
        File tmp = null;
        try {
            // If close() stops the download early, it leaves a partial file; the closed check
            // keeps it from being decoded.
            tmp = download(url);
            if (closed) return;
            CutsceneSyncMod.LOGGER.info("Downloaded {}: {} bytes", tmp.getName(), tmp.length());
            stream(tmp);
        } catch (Throwable t) {
            this.error = t;
            CutsceneSyncMod.LOGGER.error("Playback error", t);
        } finally {
            this.finished = true;
            // The temporary file is removed however playback ends. deleteOnExit in download() is
            // the second line of removal.
            if (tmp != null) try { tmp.delete(); } catch (Throwable ignored) {}
        }
    }

    private File download(String src) throws IOException {
        URL u = URI.create(src).toURL();
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 SIAc");
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(600_000);
        conn.connect();
        int status = conn.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + src);
        }

        File out = File.createTempFile("siac_", ".mp4");
        out.deleteOnExit();

        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (closed) break;
                fos.write(buf, 0, n);
            }
        }
        return out;
    }

    private void stream(File file) throws Exception {
        class_310 mc = class_310.method_1551();

        try (SeekableByteChannel ch = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            // Wait for the first frame before anchoring so we always know frame dims.
            // We decide which anchor to use based on sharedStartNs vs "now":
            //   - sharedStartNs is in the future (or very recent) → use it so audio
            //     started at the same wall-clock moment.
            //   - sharedStartNs is in the past (e.g. decode was too slow to meet it)
            //     → fall back to self-anchor. Otherwise we'd instantly think we were
            //     way behind and drop everything.
            long playbackStartNs = 0L;
            // -1 means no frame has been seen yet. The first frame's timestamp becomes time zero
            // for all later frames.
            double firstPtsSec = -1;
            int frameIdx = 0;
            int skipped = 0;

            // Diagnostic counters — averaged every 60 frames.
            long sumDecodeNs = 0, sumConvertNs = 0, sumUploadNs = 0;
            int statsWindow = 0;

            // Limit to 2 frames in flight so decoding can keep up. Each upload holds
            // a full frame of pixels (~8MB at 1080p) so a growing queue blows the heap fast.
            Semaphore inFlight = new Semaphore(2);

            while (!closed) {
                long t0 = System.nanoTime();
                PictureWithMetadata pm;
                try {
                    pm = grab.getNativeFrameWithMetadata();
                } catch (Exception e) {
                    // Any decoder exception is treated as end of stream. Playback then ends
                    // normally, without setting error.
                    break; // EOF or end of stream
                }
                if (pm == null || pm.getPicture() == null) break;
                long t1 = System.nanoTime();
                sumDecodeNs += (t1 - t0);

                Picture picture = pm.getPicture();
                double ptsSec = pm.getTimestamp();
                int width = picture.getWidth();
                int height = picture.getHeight();

                if (firstPtsSec < 0) {
                    firstPtsSec = ptsSec;
                    long now = System.nanoTime();
                    // The grace window is 1 s. A shared anchor 400 ms in the past is still used,
                    // and the early frames are then dropped as late until the video catches up. An
                    // anchor 1.5 s in the past falls back to now.
                    if (sharedStartNs != 0 && sharedStartNs - now > -1_000_000_000L) {
                        // Shared anchor is in the future or only slightly in the past
                        // → audio is about to start, lock our clock on it.
                        playbackStartNs = sharedStartNs;
                        CutsceneSyncMod.LOGGER.info("First frame pts={}s, anchor=shared ({}ms from now)",
                                String.format("%.3f", ptsSec), (sharedStartNs - now) / 1_000_000L);
                    } else {
                        // No shared anchor, or decode took longer than the grace window
                        // → play from now to avoid instantly skipping everything.
                        playbackStartNs = now;
                        CutsceneSyncMod.LOGGER.info("First frame pts={}s, anchor=self (shared was {}ms behind)",
                                String.format("%.3f", ptsSec),
                                sharedStartNs == 0L ? 0L : (now - sharedStartNs) / 1_000_000L);
                    }
                    // Publish so AudioPlayer can compute how much audio to skip.
                    effectiveStartNs = playbackStartNs;
                }
                double relSec = ptsSec - firstPtsSec;
                // Example: a first pts of 0.5 s and this pts of 2.5 s give a target 2 s after
                // playbackStartNs.
                long targetNs = playbackStartNs + (long) (relSec * 1_000_000_000.0);

                long nowNs = System.nanoTime();
                long deltaNs = targetNs - nowNs;

                // Behind by more than 3s → decoder fell behind, reset the anchor so
                // we catch up smoothly instead of with a massive skip-burst.
                if (deltaNs < -3_000_000_000L) {
                    // Shifts the anchor so this frame's target is now. The frame itself is not
                    // shown, and frameIdx is not advanced.
                    playbackStartNs = nowNs - (long) (relSec * 1_000_000_000.0);
                    effectiveStartNs = playbackStartNs; // audio keeps in sync after re-anchor
                    CutsceneSyncMod.LOGGER.warn("Falling behind by {}ms, re-anchored", (-deltaNs) / 1_000_000L);
                    continue; // move on to the next frame
                }

                // Late by more than 100ms → skip this frame, move to the next.
                if (deltaNs < -100_000_000L) {
                    // A dropped frame has already been decoded; only conversion and upload are
                    // skipped.
                    skipped++;
                    frameIdx++;
                    continue;
                }

                long t2 = System.nanoTime();
                // abgr is one of the converter's two reused arrays. The converter writes into it
                // again two conversions later.
                int[] abgr = converter.convert(picture);
                long t3 = System.nanoTime();
                sumConvertNs += (t3 - t2);

                // Hand the upload off to the render thread while we decode the next frame.
                // Semaphore.acquire blocks only if the render thread is 2 frames behind,
                // which acts as back-pressure so we don't OOM.
                try { inFlight.acquire(); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                final long tUp0 = System.nanoTime();
                // width, height and abgr are captured for each frame, so a size change mid-stream
                // makes ensureTexture rebuild the texture.
                mc.execute(() -> {
                    try {
                        if (closed) return; // stopped while queued: the texture is already released
                        ensureTexture(width, height);
                        uploadFrame(abgr, width, height);
                        if (!ready) ready = true;
                    } catch (Throwable t) {
                        CutsceneSyncMod.LOGGER.error("Frame upload failed", t);
                    } finally {
                        // The permit is released on every path, including the closed return and a
                        // failed upload, so the decoder never stays blocked on acquire because of
                        // this task.
                        inFlight.release();
                    }
                });
                // This measures only the time to queue the task on mc, not the upload itself.
                sumUploadNs += (System.nanoTime() - tUp0);

                frameIdx++;

                // Stats dump every 60 frames.
                statsWindow++;
                if (statsWindow >= 60) {
                    CutsceneSyncMod.LOGGER.info(
                            "stats: frame={} skipped={} avgDecode={}ms avgConvert={}ms avgEnqueue={}ms",
                            frameIdx, skipped,
                            (sumDecodeNs / statsWindow) / 1_000_000L,
                            (sumConvertNs / statsWindow) / 1_000_000L,
                            (sumUploadNs / statsWindow) / 1_000_000L);
                    sumDecodeNs = sumConvertNs = sumUploadNs = 0;
                    statsWindow = 0;
                }

                // Follow the target timestamp. If we're early by >2ms sleep; if on
                // time just decode the next frame without artificial delays.
                if (deltaNs > 2_000_000L) {
                    try {
                        // Wakes about 1 ms early: a frame 16.6 ms ahead sleeps 15 ms. Since
                        // deltaNs is over 2 ms, the argument is always at least 1.
                        Thread.sleep(deltaNs / 1_000_000L - 1);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            CutsceneSyncMod.LOGGER.info("Playback loop finished. total={} skipped={}", frameIdx, skipped);
        }
    }

    /**
     * Called only from tasks queued on mc. The current texture is kept while the size matches.
     * Otherwise the old one is unregistered and closed before a new one is registered under the
     * same textureId.
     */
    private void ensureTexture(int w, int h) {
        class_310 mc = class_310.method_1551();
        if (texture != null && image != null && w == frameWidth && h == frameHeight) {
            return;
        }
        if (texture != null) {
            try { mc.method_1531().method_4615(textureId); } catch (Throwable ignored) {}
            try { texture.close(); } catch (Throwable ignored) {}
            texture = null;
        }
        if (image != null) {
            try { image.close(); } catch (Throwable ignored) {}
            image = null;
        }

        frameWidth = w;
        frameHeight = h;
        image = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        texture = new class_1043(() -> "SIAc video #" + textureId, image);
        mc.method_1531().method_4616(textureId, texture);
    }

    /**
     * Writes one frame into the image, then calls method_4524 on the texture. A frame whose array
     * length is not w * h is dropped without error.
     */
    private void uploadFrame(int[] abgr, int w, int h) {
        class_1011 img = image;
        class_1043 tex = texture;
        if (img == null || tex == null) return;
        final int len = abgr.length;
        if (len != w * h) return; // dimension mismatch — abort silently

        // Fastest path: write ABGR ints directly into the image's off-heap
        // buffer via its MemoryUtil pointer. The image stores pixels as ABGR
        // little-endian which matches our decoder's output, so this is a single
        // memcpy-equivalent — no per-pixel JNI call.
        boolean bulk = false;
        try {
            long ptr = ((NativeImageAccessor) (Object) img).cutscenesync$getPointer();
            if (ptr != 0L) {
                // Views len ints starting at the image's native pointer. The length check above
                // keeps the write within a w * h image.
                IntBuffer dst = MemoryUtil.memIntBuffer(ptr, len);
                dst.put(0, abgr, 0, len);
                bulk = true;
            }
        } catch (Throwable t) {
            // Fallback below.
            CutsceneSyncMod.LOGGER.debug("Accessor bulk upload failed ({}), falling back", t.toString());
        }

        if (!bulk) {
            // Slow fallback: one setPixel call per pixel (no virtual converter
            // indirection — we inline ABGR→ARGB here).
            int i = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = abgr[i++];
                    // Swap blue/red channels (ABGR → ARGB).
                    int argb = (c & 0xFF00FF00) | ((c & 0xFF0000) >>> 16) | ((c & 0xFF) << 16);
                    img.method_61941(x, y, argb);
                }
            }
        }
        // Both the bulk path and the per-pixel path reach this call only after every pixel of the
        // frame is written.
        tex.method_4524();
    }
}
