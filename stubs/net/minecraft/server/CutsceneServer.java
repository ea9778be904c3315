package net.minecraft.server;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Stand-in for the server that drives cutscenes, a Fabric server or a Paper
 * plugin: the game joins it over an EmbeddedChannel; it sends start and stop
 * as Fabric payloads or as Paper plugin messages, and reads what the game
 * sends back.
 */
public final class CutsceneServer {

    private final class_634 connection;
    private final List<String> received = new ArrayList<>();

    private CutsceneServer(class_634 connection) {
        this.connection = connection;
    }

    /** Lets the game join a server that accepts the given channels, over a pipeline of the given stages. */
    public static CutsceneServer join(Set<String> channels, String... stages) {
        EmbeddedChannel channel = new EmbeddedChannel();
        for (String stage : stages) channel.pipeline().addLast(stage, new ChannelDuplexHandler());
        CutsceneServer server = new CutsceneServer(new class_634(channel, channels));
        class_310.method_1551().join(server.connection);
        return server;
    }

    public EmbeddedChannel channel() { return connection.channel(); }

    /** Starts a cutscene; a null audio URL is left out. */
    public void sendStart(boolean paper, int index, String videoUrl, String audioUrl) {
        class_2540 buf = new class_2540().method_10804(index).method_10788(videoUrl, 8192);
        if (audioUrl != null) buf.method_10788(audioUrl, 8192);
        send(paper, "start", ByteBufUtil.getBytes(buf));
        buf.release();
    }

    public void sendStop(boolean paper) {
        send(paper, "stop", new byte[0]);
    }

    /** A Fabric payload goes to the game's receiver, a Paper plugin message down the pipeline. */
    private void send(boolean paper, String path, byte[] data) {
        class_2960 id = class_2960.method_60655("cutscenesync", path);
        if (paper) {
            channel().writeInbound(new class_634.CustomPayloadS2CPacket(new class_634.RawPayload(id, data)));
        } else {
            ClientPlayNetworking.receive(id, data);
        }
    }

    /** What the game has sent so far: hello, modlist with the mod ids, finished. */
    public List<String> received() {
        for (class_634.RawPayload p; (p = channel().readOutbound()) != null; ) {
            String what = p.id().method_12832();
            if (what.equals("modlist")) {
                class_2540 buf = new class_2540();
                buf.writeBytes(p.data());
                List<String> ids = new ArrayList<>();
                for (int n = buf.method_10816(); n > 0; n--) ids.add(buf.method_10800(64));
                what += " " + ids;
                buf.release();
            }
            received.add(what);
        }
        return received;
    }

    public void disconnect() {
        class_310.method_1551().disconnect();
    }
}
