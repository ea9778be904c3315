package net.minecraft;

/**
 * Stand-in for Minecraft's PacketCodecs: VAR_INT (field_48550) and STRING
 * (field_48554).
 */
public final class class_9135 {

    private class_9135() {}

    public static final class_9139<class_2540, Integer> field_48550 = new class_9139<>() {
        @Override public Integer decode(class_2540 buf) { return buf.method_10816(); }
        @Override public void encode(class_2540 buf, Integer value) { buf.method_10804(value); }
    };

    public static final class_9139<class_2540, String> field_48554 = new class_9139<>() {
        @Override public String decode(class_2540 buf) { return buf.method_10800(32767); }
        @Override public void encode(class_2540 buf, String value) { buf.method_10788(value, 32767); }
    };
}
