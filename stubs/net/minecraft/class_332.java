package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's DrawContext: paints the HUD into an image the size
 * of the window, and keeps the strings drawn.
 */
public class class_332 {

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<String> texts = new ArrayList<>();

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        // Corners given with x2 < x1 or y2 < y1 fill nothing here, whereas Minecraft's DrawContext
        // swaps them first.
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        texts.add(text.string());
        graphics.setFont(textRenderer.font);
        graphics.setColor(new Color(color, true));
        int width = graphics.getFontMetrics().stringWidth(text.string());
        graphics.drawString(text.string(), centerX - width / 2, y + graphics.getFontMetrics().getAscent());
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a texture, scaled into (x, y, width, height). */
    public void method_25302(class_10799 pipeline, class_2960 id, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight) {
        class_1043 texture = class_310.method_1551().method_1531().textures().get(id);
        int[] pixels = texture == null ? null : texture.pixels;
        if (pixels == null) return;
        for (int dy = 0; dy < height; dy++) {
            int ty = (int) v + dy * regionHeight / height;
            for (int dx = 0; dx < width; dx++) {
                int tx = (int) u + dx * regionWidth / width;
                // The pipeline is ignored, so each pixel overwrites the image without the blending
                // Minecraft does.
                image.setRGB(x + dx, y + dy, pixels[tx + ty * texture.width]);
            }
        }
    }

    public BufferedImage image() { return image; }

    public List<String> texts() { return texts; }
}
