/*
 * Adds a Netty handler to the connection pipeline that inspects incoming custom-payload packets.
 * It handles cutscenesync:start and cutscenesync:stop whose content can be read as raw bytes. On
 * join it finds the connection's Channel by reflection and inserts itself after the last decoder
 * or splitter, and on disconnect it removes itself. For each candidate packet it reads the payload
 * id's namespace and path, extracts the bytes, parses them and queues the call into
 * CutsceneSyncClient. Packets it handles are consumed, while all others, and any that fail, are
 * passed down the pipeline unchanged.
 */
package com.selritec.cutscenesync.client.network;

import com.selritec.cutscenesync.client.CutsceneSyncClient;
import com.selritec.cutscenesync.client.CutsceneSyncMod;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

public final class PaperPluginMessageInterceptor extends ChannelDuplexHandler {

    /**
     * This pipeline name prevents a second install on the same channel and is used again for
     * removal.
     */
    private static final String HANDLER_NAME = "siac_paper_interceptor";

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            var ch = findChannel(handler);
            if (ch == null) return;
            if (ch.pipeline().get(HANDLER_NAME) != null) return;
            try {
                // Keeps the last matching name, so the handler sits after the final decoding stage
                // and sees decoded packet objects. Example: names splitter, decoder and handler
                // give after = decoder.
                String after = null;
                for (String name : ch.pipeline().names()) {
                    String n = name.toLowerCase();
                    if (n.contains("decoder") || n.contains("splitter")) {
                        after = name;
                    }
                }
                if (after != null) {
                    ch.pipeline().addAfter(after, HANDLER_NAME, new PaperPluginMessageInterceptor());
                } else {
                    // If no decoder or splitter exists, the handler goes to the head of the
                    // pipeline.
                    ch.pipeline().addFirst(HANDLER_NAME, new PaperPluginMessageInterceptor());
                }
                CutsceneSyncMod.LOGGER.info("Netty interceptor installed");
            } catch (Throwable t) {
                CutsceneSyncMod.LOGGER.warn("Failed to install Netty interceptor: {}", t.getMessage());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            var ch = findChannel(handler);
            if (ch != null && ch.pipeline().get(HANDLER_NAME) != null) {
                // Errors during removal are ignored so disconnect handling continues.
                try { ch.pipeline().remove(HANDLER_NAME); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Tries the first public no-argument method returning a Channel, then the first field of
     * Channel type declared on the exact class. Any reflection error yields null, and the join
     * handler then skips installation.
     */
    private static Channel findChannel(Object obj) {
        try {
            for (Method m : obj.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && Channel.class.isAssignableFrom(m.getReturnType())) {
                    return (Channel) m.invoke(obj);
                }
            }
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (Channel) f.get(obj);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String cn = msg.getClass().getName();
        // Only packets whose class name ends with one of these suffixes are inspected; everything
        // else goes straight to the next handler.
        if (cn.endsWith("CustomPayloadS2CPacket") || cn.endsWith("ClientboundCustomPayloadPacket")) {
            try {
                // A true result means the packet was consumed and is not forwarded; an exception
                // is logged at debug level and the packet is forwarded.
                if (handle(msg)) return;
            } catch (Throwable t) {
                CutsceneSyncMod.LOGGER.debug("Interceptor error: {}", t.getMessage());
            }
        }
        super.channelRead(ctx, msg);
    }

    private boolean handle(Object packet) throws Exception {
        Object payload = findPayload(packet);
        if (payload == null) return false;

        String ns = null, path = null;
        try {
            // The payload must expose a public no-argument id(); without one the packet is not
            // treated as a cutscene message.
            Method idMethod = payload.getClass().getMethod("id");
            Object id = idMethod.invoke(payload);
            if (id == null) return false;
            // Namespace and path are read from the id's String getters found under either of two
            // method names.
            for (Method m : id.getClass().getMethods()) {
                String mn = m.getName();
                if (m.getParameterCount() == 0 && m.getReturnType() == String.class) {
                    if (mn.equals("getNamespace") || mn.equals("method_12836")) {
                        ns = (String) m.invoke(id);
                    }
                    if (mn.equals("getPath") || mn.equals("method_12832")) {
                        path = (String) m.invoke(id);
                    }
                }
            }
        } catch (NoSuchMethodException ignored) {
            return false;
        }

        // Any other namespace is forwarded untouched.
        if (!"cutscenesync".equals(ns) || path == null) return false;

        byte[] data = extractBytes(payload);
        if (data == null) {
            CutsceneSyncMod.LOGGER.warn("cutscenesync:{} received but payload bytes not found", path);
            return false;
        }

        class_310 mc = class_310.method_1551();

        switch (path) {
            case "start" -> {
                ByteBuf buf = Unpooled.wrappedBuffer(data);
                try {
                    // Layout is a VarInt index, a VarInt video length, the UTF-8 video bytes, then
                    // an optional VarInt audio length with its bytes. Example: bytes 03 05
                    // followed by five bytes give index 3 and a five-byte video URL.
                    int index = readVarInt(buf);
                    int videoLen = readVarInt(buf);
                    // A video length outside 1..8192 rejects the packet, which is then forwarded.
                    if (videoLen <= 0 || videoLen > 8192) return false;
                    byte[] vb = new byte[videoLen];
                    // Throws if fewer bytes remain than the declared length; channelRead catches
                    // this and forwards the packet.
                    buf.readBytes(vb);
                    String videoUrl = new String(vb, StandardCharsets.UTF_8);

                    String audioUrl = "";
                    if (buf.readableBytes() > 0) {
                        int audioLen = readVarInt(buf);
                        // An out-of-range or truncated audio section leaves audioUrl empty rather
                        // than rejecting the start.
                        if (audioLen >= 0 && audioLen <= 8192 && buf.readableBytes() >= audioLen) {
                            byte[] ab = new byte[audioLen];
                            buf.readBytes(ab);
                            audioUrl = new String(ab, StandardCharsets.UTF_8);
                        }
                    }

                    final String finalAudio = audioUrl;
                    CutsceneSyncMod.LOGGER.info("[Netty] start cutscene #{} (audio={})",
                            index, finalAudio.isEmpty() ? "none" : "present");
                    mc.execute(() -> CutsceneSyncClient.getInstance().startCutscene(videoUrl, finalAudio, index));
                } finally {
                    // Releases the wrapper in all cases, including early returns and exceptions.
                    buf.release();
                }
                return true;
            }
            case "stop" -> {
                CutsceneSyncMod.LOGGER.info("[Netty] stop cutscene");
                mc.execute(() -> CutsceneSyncClient.getInstance().stopCutscene());
                return true;
            }
        }
        // A cutscenesync path other than start or stop is forwarded.
        return false;
    }

    /**
     * Returns the result of the first declared no-argument method whose return type name contains
     * Payload; a method that fails to invoke is skipped.
     */
    private static Object findPayload(Object packet) {
        for (Method m : packet.getClass().getDeclaredMethods()) {
            if (m.getParameterCount() != 0) continue;
            String rn = m.getReturnType().getName();
            if (rn.contains("CustomPayload") || rn.contains("Payload")) {
                m.setAccessible(true);
                try {
                    return m.invoke(packet);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Tries each declared no-argument accessor: a byte[] is returned directly, and buffer-like
     * values matched by type name are copied through extractFromBuf. If none yields bytes, the
     * payload itself is tried as a buffer. Any exception gives null.
     */
    private static byte[] extractBytes(Object payload) {
        try {
            for (Method m : payload.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() != 0) continue;
                m.setAccessible(true);
                Object v;
                try { v = m.invoke(payload); } catch (Throwable ignored) { continue; }
                if (v == null) continue;
                if (v instanceof byte[] b) return b;
                String tn = v.getClass().getName();
                if (tn.contains("ByteBuf") || tn.contains("PacketByteBuf") || tn.contains("CustomData")) {
                    byte[] b = extractFromBuf(v);
                    if (b != null) return b;
                }
            }
            return extractFromBuf(payload);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Copies the readable region using readerIndex with a three-argument getBytes, or else
     * nioBuffer. Null means no usable method was found.
     */
    private static byte[] extractFromBuf(Object buf) {
        try {
            Method readableBytes = null;
            for (Method m : buf.getClass().getMethods()) {
                if (m.getName().equals("readableBytes") && m.getParameterCount() == 0 && m.getReturnType() == int.class) {
                    readableBytes = m; break;
                }
            }
            if (readableBytes == null) return null;
            int len = (int) readableBytes.invoke(buf);
            // A length outside 1..65536 gives an empty array rather than null, so handle treats
            // the bytes as found. The first read in start then throws, and the packet is
            // forwarded.
            if (len <= 0 || len > 65536) return new byte[0];
            byte[] out = new byte[len];
            Method readerIndexM = null;
            for (Method m : buf.getClass().getMethods()) {
                if (m.getName().equals("readerIndex") && m.getParameterCount() == 0 && m.getReturnType() == int.class) {
                    readerIndexM = m; break;
                }
            }
            for (Method m : buf.getClass().getMethods()) {
                if (!"getBytes".equals(m.getName())) continue;
                if (m.getParameterCount() != 3) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p[0] == int.class && p[1] == byte[].class && p[2] == int.class && readerIndexM != null) {
                    int idx = (int) readerIndexM.invoke(buf);
                    m.invoke(buf, idx, out, 0);
                    return out;
                }
            }
            for (Method m : buf.getClass().getMethods()) {
                if ("nioBuffer".equals(m.getName()) && m.getParameterCount() == 0) {
                    Object nio = m.invoke(buf);
                    // The NIO view is used only if it holds at least len bytes, and only the first
                    // len bytes are copied.
                    if (nio instanceof ByteBuffer bb && bb.remaining() >= len) {
                        bb.get(out);
                        return out;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads 7 bits per byte, least significant group first, with the high bit meaning more bytes
     * follow, up to 5 bytes. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300. A fifth byte with its
     * high bit still set throws.
     */
    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        for (int i = 0; i < 5; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        }
        throw new RuntimeException("VarInt too long");
    }
}
