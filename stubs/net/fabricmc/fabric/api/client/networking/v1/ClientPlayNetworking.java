package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBufUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's ClientPlayNetworking: payloads go to the server
 * that the game is joined to, encoded with their registered codec, and
 * payloads from it are decoded and handed to their receivers.
 */
public final class ClientPlayNetworking {

    private ClientPlayNetworking() {}

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id,
                                                                     PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        class_634 connection = class_310.method_1551().method_1562();
        return connection != null && connection.serverChannels().contains(id.id().toString());
    }

    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(payload.method_56479());
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        connection.channel().writeOutbound(new class_634.RawPayload(payload.method_56479().id(), ByteBufUtil.getBytes(buf)));
        buf.release();
    }

    /** The game's side of a payload from the server: decoded with its registered codec, handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 id, byte[] data) {
        class_8710.class_9154<class_8710> type = new class_8710.class_9154<>(id);
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(type);
        PlayPayloadHandler<class_8710> receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(type);
        if (codec == null || receiver == null) return;
        class_2540 buf = new class_2540();
        buf.writeBytes(data);
        receiver.receive(codec.decode(buf), class_310::method_1551);
        buf.release();
    }
}
