package net.minecraft;

import java.util.function.Function;

/**
 * Stand-in for Minecraft's PacketCodec: writes a value into a buffer and reads
 * it back.
 */
public interface class_9139<B, V> {

    V decode(B buf);

    void encode(B buf, V value);

    /** A codec of three fields, written and read in order. */
    static <B, C, T1, T2, T3> class_9139<B, C> method_56436(
            class_9139<? super B, T1> codec1, Function<C, T1> from1,
            class_9139<? super B, T2> codec2, Function<C, T2> from2,
            class_9139<? super B, T3> codec3, Function<C, T3> from3,
            Function3<T1, T2, T3, C> to) {
        return new class_9139<>() {
            @Override public C decode(B buf) {
                return to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf));
            }
            @Override public void encode(B buf, C value) {
                codec1.encode(buf, from1.apply(value));
                codec2.encode(buf, from2.apply(value));
                codec3.encode(buf, from3.apply(value));
            }
        };
    }

    /** A codec that writes nothing and always reads the same value. */
    static <B, V> class_9139<B, V> method_56431(V value) {
        return new class_9139<>() {
            @Override public V decode(B buf) { return value; }
            // Any value is accepted here; Minecraft throws when it differs from the unit value.
            @Override public void encode(B buf, V v) {}
        };
    }

    interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }
}
