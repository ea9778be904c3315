package net.minecraft;

/** Stand-in for Minecraft's NativeImage: an image's pixels, kept as ARGB. */
public class class_1011 implements AutoCloseable {

    /** Stand-in for NativeImage.Format: RGBA (field_4997). */
    public enum class_1012 { field_4997 }

    final int width;
    int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void method_61941(int x, int y, int argb) {
        pixels[x + y * width] = argb;
    }

    @Override
    public void close() { pixels = null; }
}
