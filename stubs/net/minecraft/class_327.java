package net.minecraft;

import java.awt.Font;

/** Stand-in for Minecraft's TextRenderer: the font that the HUD's text is drawn in. */
public class class_327 {
    final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
}
