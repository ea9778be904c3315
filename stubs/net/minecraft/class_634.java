package net.minecraft;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler: the game's connection to
 * a server, over a Netty channel, with the channels that the server accepts.
 */
public record class_634(EmbeddedChannel channel, Set<String> serverChannels) {

    /** A custom payload from the server, as it comes down the pipeline. */
    public record CustomPayloadS2CPacket(RawPayload payload) {}

    /** The bytes of a custom payload, on the channel that its id names. */
    public record RawPayload(class_2960 id, byte[] data) {}
}
