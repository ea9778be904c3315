package com.selritec.cutscenesync.client.video;

import com.selritec.cutscenesync.client.CutsceneSyncMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Downloads an OGG/Vorbis audio stream, decodes it to PCM via STB Vorbis, then plays
 * through {@link SourceDataLine} synchronized against an optional {@link VideoPlayer}
 * anchor: we compute the video's elapsed time the moment audio starts and skip that
 * many bytes from the decoded buffer, so the two streams align.
 */
public final class AudioPlayer {

    /**
     * The worker thread starts in the constructor, so download and playback begin as soon as the
     * object exists. It is a daemon thread, so it never keeps the JVM alive. video may be null;
     * the audio then plays from its start.
     */
    private final String url;
    private final Thread worker;
    private final VideoPlayer video;
    private volatile boolean closed = false;
    private volatile boolean finished = false;
    private volatile Throwable error;
    private volatile SourceDataLine line;
    private volatile ByteBuffer oggData;

    public AudioPlayer(String url, VideoPlayer video) {
        this.url = url;
        this.video = video;
        this.worker = new Thread(this::run, "SIAc-AudioPlayer");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean isFinished()      { return finished; }
    public Throwable getError() { return error; }

    /**
     * Calling close() twice does nothing more. Only the line is released here. The native buffers
     * belong to the worker thread, which checks closed between write chunks.
     */
    public void close() {
        if (closed) return;
        closed = true;
        SourceDataLine l = line;
        if (l != null) {
            try { l.stop(); }   catch (Throwable ignored) {}
            try { l.flush(); }  catch (Throwable ignored) {}
            try { l.close(); }  catch (Throwable ignored) {}
        }
    }

    private void run() {
        try {
            // If close() stops the download early, it returns partial bytes; the closed check
            // keeps them from being decoded.
            byte[] raw = download(url);
            if (closed) return;
            CutsceneSyncMod.LOGGER.info("Audio downloaded: {} bytes", raw.length);
            playBuffer(raw);
        } catch (Throwable t) {
            this.error = t;
            CutsceneSyncMod.LOGGER.error("Audio error", t);
        } finally {
            // Freed here, not in close(): the decoder reads these bytes on this thread.
            ByteBuffer ogg = oggData;
            if (ogg != null) {
                MemoryUtil.memFree(ogg);
                oggData = null;
            }
            // finished is set on every exit path, including errors, early returns and a skipped
            // track.
            finished = true;
        }
    }

    private byte[] download(String src) throws IOException {
        URL u = URI.create(src).toURL();
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 SIAc");
        conn.setConnectTimeout(30_000);
        // The connect timeout is 30 s. The 10-minute limit applies to each read that stalls, not
        // to the whole transfer.
        conn.setReadTimeout(600_000);
        conn.connect();
        int status = conn.getResponseCode();
        // Any status outside 200–299, such as 404, fails the download before any body is read.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + src);
        }
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (closed) break;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }

    /**
     * The whole stream is decoded into memory before playback, so memory grows with track length.
     * A 3-minute 48 kHz stereo track is 180 * 48000 * 4 = 34,560,000 bytes of PCM.
     */
    private void playBuffer(byte[] raw) throws LineUnavailableException {
        // Keep the OGG bytes in a direct buffer for STB Vorbis, then decode to full PCM.
        ByteBuffer ogg = MemoryUtil.memAlloc(raw.length);
        ogg.put(raw).flip();
        // The buffer is kept in a field so the finally block in run() frees it even when decoding
        // throws.
        oggData = ogg;

        long handle;
        int channels, sampleRate, totalSamples;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer err = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(ogg, err, null);
            if (handle == 0L) {
                throw new RuntimeException("stb_vorbis_open_memory failed: err=" + err.get(0));
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            sampleRate = info.sample_rate();
            // This is the number of samples per channel; the PCM buffer below is sized from it.
            totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
            CutsceneSyncMod.LOGGER.info("OGG info: {}ch @ {}Hz, {} samples ({}s)",
                    channels, sampleRate, totalSamples, (double) totalSamples / sampleRate);
        }

        try {
            // Total interleaved short count = totalSamples * channels. Allocate once.
            // The decoded PCM ends up in a byte[] (2 bytes per short), so the count
            // must fit that array.
            long shortCount = (long) totalSamples * channels;
            // Rejects streams whose PCM would not fit a Java byte array: shortCount * 2 must stay
            // within Integer.MAX_VALUE.
            if (channels <= 0 || sampleRate <= 0 || totalSamples <= 0
                    || shortCount > Integer.MAX_VALUE / 2) {
                throw new RuntimeException("Unsupported OGG stream: " + channels + "ch @ "
                        + sampleRate + "Hz, " + totalSamples + " samples");
            }
            ShortBuffer pcm = MemoryUtil.memAllocShort((int) shortCount);
            try {
                int decoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, pcm);
                if (decoded <= 0) {
                    throw new RuntimeException("stb_vorbis_get_samples_short_interleaved returned " + decoded);
                }
                // decoded counts samples per channel, so only decoded * channels shorts are valid.
                // Any unused tail of the buffer is ignored.
                pcm.limit(decoded * channels);

                int byteCount = pcm.remaining() * 2;
                // Little-endian to match the AudioFormat below, which is created with bigEndian
                // false.
                ByteBuffer bb = ByteBuffer.allocate(byteCount).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.hasRemaining()) bb.putShort(pcm.get());
                byte[] pcmBytes = bb.array();

                AudioFormat fmt = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED, sampleRate, 16, channels,
                        channels * 2, sampleRate, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
                SourceDataLine sdl = (SourceDataLine) AudioSystem.getLine(info);
                sdl.open(fmt);
                this.line = sdl;
                if (closed) { sdl.close(); return; } // close() ran before the line was set

                // Example: stereo gives 4-byte frames, so 48000 Hz means 192000 bytes per second.
                int frameBytes     = channels * 2;
                long bytesPerSec   = (long) sampleRate * frameBytes;

                // Wait for the video anchor — the VideoPlayer's effectiveStartNs is
                // when the FIRST video frame should appear. Every subsequent video and
                // audio PTS is relative to the SAME reference, so an offset computed
                // at this moment (audio wall clock - video anchor) is exactly how much
                // audio we've "missed" relative to video.
                int startPos = 0;
                long anchorNs = awaitVideoAnchor(30_000L);
                long now = System.nanoTime();
                if (anchorNs != 0L) {
                    long elapsedNs = now - anchorNs;
                    if (elapsedNs < 0) {
                        // Audio came in first — sleep until anchor, then start at 0.
                        try { Thread.sleep(-elapsedNs / 1_000_000L, (int) (-elapsedNs % 1_000_000L)); }
                        catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                        elapsedNs = 0L;
                    }
                    // Resolution is one millisecond: 1500 ms at 192000 B/s skips 288000 bytes.
                    // Rounding down to a whole frame keeps the start on a frame boundary, so
                    // channels are not swapped.
                    long skipBytes = (elapsedNs / 1_000_000L) * bytesPerSec / 1000;
                    skipBytes -= skipBytes % frameBytes;
                    // A track that is already over is not played at all.
                    if (skipBytes >= pcmBytes.length) {
                        CutsceneSyncMod.LOGGER.warn("Audio already fully past ({}ms elapsed, track {}ms) — skipping",
                                elapsedNs / 1_000_000L, pcmBytes.length * 1000L / bytesPerSec);
                        return;
                    }
                    startPos = (int) skipBytes;
                    CutsceneSyncMod.LOGGER.info("Audio aligned to video: skipped {}ms",
                            elapsedNs / 1_000_000L);
                } else {
                    CutsceneSyncMod.LOGGER.warn("No video anchor in time, playing audio from start");
                }

                // Stream to SourceDataLine in small chunks (50ms) so the buffer
                // size never blows out of proportion even for long clips.
                sdl.start();
                // Each write is 50 ms of audio, but at least 4096 bytes. For 48 kHz stereo that is
                // 48000 * 4 / 20 = 9600 bytes.
                int chunk = Math.max(sampleRate * frameBytes / 20, 4096);
                int pos = startPos;
                while (pos < pcmBytes.length && !closed) {
                    int n = Math.min(chunk, pcmBytes.length - pos);
                    sdl.write(pcmBytes, pos, n);
                    pos += n;
                }
                // drain() blocks until the queued audio has played, so finished is not reported
                // early. It is skipped after close().
                if (!closed) sdl.drain();
            } finally {
                MemoryUtil.memFree(pcm);
            }
        } finally {
            STBVorbis.stb_vorbis_close(handle);
        }
    }

    /**
     * Spin-waits (polling every 10 ms) for the {@link VideoPlayer} to publish its
     * anchor — the nanoTime at which the first video frame should appear. Returns 0
     * if there is no video, the video errored, the wait timed out or the audio was
     * closed first.
     */
    private long awaitVideoAnchor(long timeoutMs) {
        if (video == null) return 0L;
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!closed && System.nanoTime() < deadline) {
            long v = video.getEffectiveStartNs();
            if (v != 0L) return v;
            // A video error ends the wait at once instead of running out the full timeout.
            if (video.getError() != null) return 0L;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return 0L;
            }
        }
        return 0L;
    }
}
