/*
 * Checks that YuvToRgb turns JCodec pictures into packed ABGR ints: an RGB picture directly, and a
 * YUV picture produced by JCodec's own full-range converter.
 */
package com.selritec.cutscenesync.client.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;

import org.junit.jupiter.api.Test;

class YuvToRgbTest {

    private static final int[] RED = {255, 0, 0};

    /** A 2x2 JCodec RGB picture of the given colours (JCodec's bytes are value - 128). */
    private static Picture rgb(int[]... colours) {
        Picture p = Picture.create(2, 2, ColorSpace.RGB);
        byte[] d = p.getPlaneData(0);
        for (int i = 0; i < 4; i++) {
            // For example, 255 is stored as 127 and 0 as -128.
            for (int c = 0; c < 3; c++) d[i * 3 + c] = (byte) (colours[i][c] - 128);
        }
        return p;
    }

    @Test
    void rgbPicturesArePackedAsAbgr() {
        Picture p = rgb(RED, new int[] {0, 255, 0}, new int[] {0, 0, 255}, new int[] {255, 255, 255});
        // ABGR puts red in the low byte: red (255, 0, 0) packs to 0xFF0000FF, blue to 0xFFFF0000.
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF}, new YuvToRgb().convert(p));
    }

    @Test
    void yuvPicturesAreConvertedToAbgr() {
        Picture yuv = Picture.create(2, 2, ColorSpace.YUV420J);
        // All four pixels share one chroma sample in 4:2:0, so a uniform red picture keeps each
        // pixel comparable to plain red.
        new RgbToYuv420j().transform(rgb(RED, RED, RED, RED), yuv);
        for (int abgr : new YuvToRgb().convert(yuv)) {
            for (int shift = 0; shift < 32; shift += 8) {
                // Each of the four bytes may differ by at most 2 from 0xFF0000FF, allowing for
                // rounding in the round trip through YUV.
                assertTrue(Math.abs((abgr >>> shift & 0xFF) - (0xFF0000FF >>> shift & 0xFF)) <= 2, Integer.toHexString(abgr));
            }
        }
    }
}
