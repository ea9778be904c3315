package net.minecraft;

/** Stand-in for Minecraft's RenderPipelines: GUI_TEXTURED (field_56883). */
public enum class_10799 {
    field_56883
}
