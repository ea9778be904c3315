package net.minecraft;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's NativeImageBackedTexture: shows its image's pixels
 * as they were when last uploaded.
 */
public class class_1043 implements AutoCloseable {

    private final class_1011 image;
    final int width;
    int[] pixels;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
        this.width = image.width;
        method_4524();
    }

    public void method_4524() {
        pixels = image.pixels.clone();
    }

    @Override
    public void close() { pixels = null; }
}
