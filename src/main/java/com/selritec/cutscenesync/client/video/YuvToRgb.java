package com.selritec.cutscenesync.client.video;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.jcodec.scale.Yuv420jToRgb;

/**
 * Converts JCodec {@link Picture}s to ABGR int[] suitable for native image upload.
 *
 * <ul>
 *   <li>RGB pictures are packed directly.</li>
 *   <li>YUV420 / YUV420J pictures go through JCodec's {@link Yuv420jToRgb}.</li>
 *   <li>Any other colour space uses the transform from {@link ColorUtil}.</li>
 * </ul>
 */
public final class YuvToRgb {

    /**
     * These record the frame shape of rgbScratch. -1 forces an allocation on the first YUV frame.
     */
    private int w = -1, h = -1;
    private Picture rgbScratch;
    private Transform transform;
    private ColorSpace lastColor;

    // Two output buffers we alternate between — the render thread consumes one
    // while the decoder writes into the other.
    private final int[][] outBuffers = new int[2][];
    private int outIdx = 0;

    public int[] convert(Picture src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int len = w * h;

        int idx = outIdx;
        // Alternates 0, 1, 0, 1. A returned array is handed out again two calls later, so the
        // caller must be done with it by then.
        outIdx = (outIdx + 1) & 1;
        int[] out = outBuffers[idx];
        // Each slot is reallocated separately when the frame size changes.
        if (out == null || out.length != len) {
            out = new int[len];
            outBuffers[idx] = out;
        }

        ColorSpace color = src.getColor();
        if (color == ColorSpace.RGB) {
            // Already RGB — pack the plane directly.
            byte[] data = src.getPlaneData(0);
            interleavedRgbToAbgr(data, out, len);
            return out;
        }

        // YUV path — setup scratch + transform once per frame shape.
        if (w != this.w || h != this.h) {
            this.w = w;
            this.h = h;
            rgbScratch = Picture.create(w, h, ColorSpace.RGB);
        }
        // The transform is rebuilt only when the colour space changes.
        if (transform == null || color != lastColor) {
            transform = (color == ColorSpace.YUV420J || color == ColorSpace.YUV420)
                    ? new Yuv420jToRgb()
                    : ColorUtil.getTransform(color, ColorSpace.RGB);
            lastColor = color;
        }
        transform.transform(src, rgbScratch);
        byte[] data = rgbScratch.getPlaneData(0);
        interleavedRgbToAbgr(data, out, len);
        return out;
    }

    /** Packs interleaved RGB24 bytes into {@code 0xFF_BB_GG_RR} ints. */
    private static void interleavedRgbToAbgr(byte[] rgb, int[] out, int len) {
        int si = 0;
        for (int i = 0; i < len; i++) {
            // JCodec bytes are signed; +128 to map -128..127 → 0..255 displayable range.
            int r = (rgb[si]     + 128) & 0xFF;
            int g = (rgb[si + 1] + 128) & 0xFF;
            int b = (rgb[si + 2] + 128) & 0xFF;
            // Example: r 0x10, g 0x20, b 0x30 packs to 0xFF302010.
            out[i] = (0xFF << 24) | (b << 16) | (g << 8) | r;
            si += 3;
        }
    }
}
