/*
 * Declares the cutscenesync payload types exchanged with the server and their codecs. Start and
 * stop are registered as server-to-client, and hello, modlist and finished as client-to-server.
 * Receivers for start and stop hand the payload to CutsceneSyncClient on the client thread. The
 * three field-less payloads carry no data beyond their id, start carries an index and two URLs,
 * and modlist uses a hand-written codec with bounds.
 */
package com.selritec.cutscenesync.client.network;

import com.selritec.cutscenesync.client.CutsceneSyncClient;
import com.selritec.cutscenesync.client.CutsceneSyncMod;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class CutscenePacketHandler {

    private CutscenePacketHandler() {}

    /**
     * Components are encoded in the order index, videoUrl, audioUrl with the listed codecs and
     * decoded back through the canonical constructor, so reordering the components requires
     * reordering the codec.
     */
    public record StartCutscenePayload(int index, String videoUrl, String audioUrl)
            implements class_8710 {
        public static final class_8710.class_9154<StartCutscenePayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cutscenesync", "start"));
        public static final class_9139<class_2540, StartCutscenePayload> CODEC =
                class_9139.method_56436(
                        class_9135.field_48550, StartCutscenePayload::index,
                        class_9135.field_48554, StartCutscenePayload::videoUrl,
                        class_9135.field_48554, StartCutscenePayload::audioUrl,
                        StartCutscenePayload::new);
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record StopCutscenePayload() implements class_8710 {
        public static final class_8710.class_9154<StopCutscenePayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cutscenesync", "stop"));
        public static final class_9139<class_2540, StopCutscenePayload> CODEC =
                class_9139.method_56431(new StopCutscenePayload());
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ModdedHelloPayload() implements class_8710 {
        public static final class_8710.class_9154<ModdedHelloPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cutscenesync", "hello"));
        public static final class_9139<class_2540, ModdedHelloPayload> CODEC =
                class_9139.method_56431(new ModdedHelloPayload());
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record FinishedCutscenePayload() implements class_8710 {
        public static final class_8710.class_9154<FinishedCutscenePayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cutscenesync", "finished"));
        public static final class_9139<class_2540, FinishedCutscenePayload> CODEC =
                class_9139.method_56431(new FinishedCutscenePayload());
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ModListPayload(List<String> modIds) implements class_8710 {
        public static final class_8710.class_9154<ModListPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cutscenesync", "modlist"));
        /**
         * Hand-written so that both directions cap the list at 1024 entries and each id at 64
         * characters.
         */
        public static final class_9139<class_2540, ModListPayload> CODEC =
                new class_9139<>() {
                    @Override public ModListPayload decode(class_2540 buf) {
                        // The declared count comes from the buffer, but allocation and reading
                        // stop at 1024, so a large count cannot force a huge list. Example: a
                        // count of 5000 reads 1024 strings.
                        int n = buf.method_10816();
                        List<String> ids = new ArrayList<>(Math.min(n, 1024));
                        for (int i = 0; i < n && i < 1024; i++) {
                            // Each read is limited to 64 characters, matching the limit used by
                            // encode.
                            ids.add(buf.method_10800(64));
                        }
                        return new ModListPayload(ids);
                    }
                    @Override public void encode(class_2540 buf, ModListPayload value) {
                        List<String> list = value.modIds;
                        // The written count is the capped one, so decode reads exactly as many
                        // strings as were written. Example: 1500 ids write a count of 1024.
                        int n = Math.min(list.size(), 1024);
                        buf.method_10804(n);
                        for (int i = 0; i < n; i++) {
                            String s = list.get(i);
                            // A null id is written as an empty string, and longer ids are cut to
                            // their first 64 characters before writing.
                            buf.method_10788(s == null ? "" : (s.length() > 64 ? s.substring(0, 64) : s), 64);
                        }
                    }
                };
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Must run once at initialisation, before any connection, so the payload types are known when
     * packets arrive and the receivers are in place.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(StartCutscenePayload.ID, StartCutscenePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StopCutscenePayload.ID, StopCutscenePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ModdedHelloPayload.ID, ModdedHelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ModListPayload.ID, ModListPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(FinishedCutscenePayload.ID, FinishedCutscenePayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(StartCutscenePayload.ID,
                (payload, ctx) -> {
                    CutsceneSyncMod.LOGGER.info("Received start payload: index={}, video={}, audio={}",
                            payload.index(), payload.videoUrl(),
                            payload.audioUrl().isEmpty() ? "(none)" : payload.audioUrl());
                    // Handed to the client thread; startCutscene queues its own work again, so
                    // playback begins one task later.
                    ctx.client().execute(() ->
                            CutsceneSyncClient.getInstance().startCutscene(
                                    payload.videoUrl(), payload.audioUrl(), payload.index()));
                });
        ClientPlayNetworking.registerGlobalReceiver(StopCutscenePayload.ID,
                (payload, ctx) -> {
                    CutsceneSyncMod.LOGGER.info("Received stop payload");
                    ctx.client().execute(() ->
                            CutsceneSyncClient.getInstance().stopCutscene());
                });
    }
}
