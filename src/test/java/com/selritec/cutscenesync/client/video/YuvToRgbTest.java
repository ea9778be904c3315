package com.selritec.cutscenesync.client.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;

import org.junit.jupiter.api.Test;

class YuvToRgbTest {

    /** Red, green, blue and white, as a 2x2 JCodec RGB picture (bytes are value - 128). */
    private static Picture rgb() {
        Picture p = Picture.create(2, 2, ColorSpace.RGB);
        byte[] d = p.getPlaneData(0);
        int[][] colours = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}};
        for (int i = 0; i < 4; i++) {
            for (int c = 0; c < 3; c++) d[i * 3 + c] = (byte) (colours[i][c] - 128);
        }
        return p;
    }

    @Test
    void rgbPicturesArePackedAsAbgr() {
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF}, new YuvToRgb().convert(rgb()));
    }

    @Test
    void yuvPicturesAreConvertedToAbgr() {
        Picture red = Picture.create(2, 2, ColorSpace.RGB);
        byte[] d = red.getPlaneData(0);
        for (int i = 0; i < 4; i++) {
            d[i * 3] = 127;
            d[i * 3 + 1] = -128;
            d[i * 3 + 2] = -128;
        }
        Picture yuv = Picture.create(2, 2, ColorSpace.YUV420J);
        new RgbToYuv420j().transform(red, yuv);
        for (int abgr : new YuvToRgb().convert(yuv)) {
            for (int shift = 0; shift < 32; shift += 8) {
                assertTrue(Math.abs((abgr >>> shift & 0xFF) - (0xFF0000FF >>> shift & 0xFF)) <= 2, Integer.toHexString(abgr));
            }
        }
    }
}
