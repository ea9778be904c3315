/*
 * Plays a server-driven, full-screen cutscene on the client. Server payloads call startCutscene,
 * which builds a VideoPlayer and an optional AudioPlayer on the client thread. The HUD callback
 * then draws the current frame each frame, letterboxed over a black screen. When both players
 * report finished, the render path sends one finished notice to the server and tears playback down
 * through stopCutscene. On join the client sends a handshake and its mod list, and on disconnect
 * it stops playback; fields are volatile because packet receivers and rendering both read them.
 */
package com.selritec.cutscenesync.client;

import com.selritec.cutscenesync.client.network.CutscenePacketHandler;
import com.selritec.cutscenesync.client.network.PaperPluginMessageInterceptor;
import com.selritec.cutscenesync.client.video.AudioPlayer;
import com.selritec.cutscenesync.client.video.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class CutsceneSyncClient implements ClientModInitializer {

    /**
     * Set in onInitializeClient; packet receivers reach the running instance through getInstance,
     * so it is null until initialisation has run.
     */
    private static CutsceneSyncClient instance;
    public static CutsceneSyncClient getInstance() { return instance; }

    private volatile boolean active = false;
    private volatile int     index  = 0;
    private volatile String  url    = "";
    private volatile VideoPlayer player;
    private volatile AudioPlayer audioPlayer;
    /**
     * Reset by each startCutscene so the server receives at most one finished notice per cutscene.
     */
    private volatile boolean finishedSent = false;

    /**
     * ARGB values; the leading 0xFF alpha byte makes the text fully opaque.
     */
    private static final int COLOR_BRAND = 0xFFFE6C6E;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    @Override
    public void onInitializeClient() {
        instance = this;
        CutscenePacketHandler.register();
        PaperPluginMessageInterceptor.register();

        // The hello handshake goes out only if the server accepts that channel; sendModList checks
        // its own channel separately.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ClientPlayNetworking.canSend(CutscenePacketHandler.ModdedHelloPayload.ID)) {
                ClientPlayNetworking.send(new CutscenePacketHandler.ModdedHelloPayload());
                CutsceneSyncMod.LOGGER.info("Handshake sent via Fabric networking API");
            }
            sendModList();
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            stopCutscene();
        });

        // Runs every HUD frame; renderOverlay returns at once when no cutscene is active.
        HudRenderCallback.EVENT.register((context, tickDelta) -> renderOverlay(context));

        CutsceneSyncMod.LOGGER.info("SIAc-Fabric 4.1.3 initialised (core-profile render)");
    }

    /**
     * Collects the id of every loaded mod, skipping null or empty ids, and sends them in one
     * payload. Nothing is sent if the server cannot receive the modlist channel, and any failure
     * is only logged, so joining is never interrupted.
     */
    private void sendModList() {
        try {
            if (!ClientPlayNetworking.canSend(CutscenePacketHandler.ModListPayload.ID)) return;
            List<String> ids = new ArrayList<>();
            for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
                String id = m.getMetadata().getId();
                if (id != null && !id.isEmpty()) ids.add(id);
            }
            ClientPlayNetworking.send(new CutscenePacketHandler.ModListPayload(ids));
            CutsceneSyncMod.LOGGER.info("Sent mod list: {} mods", ids.size());
        } catch (Throwable t) {
            CutsceneSyncMod.LOGGER.warn("Failed to send mod list: {}", t.getMessage());
        }
    }

    public boolean isActive() { return active; }
    public int getIndex() { return index; }

    /**
     * All work is queued onto the client thread so field changes stay ordered with rendering. A
     * running cutscene is stopped first, which closes its players before new ones replace them.
     */
    public void startCutscene(String videoUrl, String audioUrl, int index) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (active) {
                stopCutscene();
            }
            this.active = true;
            this.finishedSent = false;
            this.url = videoUrl;
            this.index = index;
            this.player = new VideoPlayer(videoUrl);
            // Audio is attached only for a non-empty audioUrl, and the AudioPlayer is given the
            // video player it plays alongside.
            this.audioPlayer = (audioUrl != null && !audioUrl.isEmpty())
                    ? new AudioPlayer(audioUrl, player) : null;
            CutsceneSyncMod.LOGGER.info("Started cutscene #{}: video={} audio={}",
                    index, videoUrl, (audioUrl == null || audioUrl.isEmpty()) ? "(none)" : audioUrl);
        });
    }

    public void stopCutscene() {
        class_310 mc = class_310.method_1551();
        Runnable r = () -> {
            // Returns early when nothing is playing, so repeated calls, such as on disconnect, do
            // nothing.
            if (!active && player == null && audioPlayer == null) return;
            active = false;
            VideoPlayer p = player;
            AudioPlayer a = audioPlayer;
            // The fields are cleared before close so a concurrent render reads null rather than a
            // player that is shutting down.
            player = null;
            audioPlayer = null;
            if (p != null) p.close();
            if (a != null) a.close();
            CutsceneSyncMod.LOGGER.info("Stopped cutscene #{}", index);
        };
        // Runs inline when method_18854() is true and is otherwise queued through execute; the
        // render path relies on the inline case to stop at once.
        if (mc.method_18854()) r.run();
        else mc.execute(r);
    }

    private void notifyServerFinished() {
        // Marked sent before trying, so a failed send is not retried.
        if (finishedSent) return;
        finishedSent = true;
        try {
            if (ClientPlayNetworking.canSend(CutscenePacketHandler.FinishedCutscenePayload.ID)) {
                ClientPlayNetworking.send(new CutscenePacketHandler.FinishedCutscenePayload());
                CutsceneSyncMod.LOGGER.info("Sent 'finished' notification to server for cutscene #{}", index);
            }
        } catch (Throwable t) {
            CutsceneSyncMod.LOGGER.warn("Failed to notify server of finished cutscene: {}", t.getMessage());
        }
    }

    public void renderOverlay(class_332 context) {
        if (!active) return;

        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        int w = window.method_4486();
        int h = window.method_4502();

        VideoPlayer p = player;
        boolean frameReady = p != null && p.isReady()
                && p.getFrameWidth() > 0 && p.getFrameHeight() > 0;

        // Opaque black fill covers the whole screen both while loading and behind a letterboxed
        // frame.
        context.method_25294(0, 0, w, h, 0xFF000000);

        if (!frameReady) {
            // A player error replaces the waiting message with the simple class name of the
            // exception.
            if (p != null && p.getError() != null) {
                drawLoadingScreen(context, w, h, "SIA2", COLOR_BRAND,
                        "§cCutscene error: " + p.getError().getClass().getSimpleName(),
                        COLOR_WHITE);
            } else {
                drawLoadingScreen(context, w, h, "SIA2", COLOR_BRAND,
                        "Пожалуйста, подождите", COLOR_WHITE);
            }
            return;
        }

        int fw = p.getFrameWidth();
        int fh = p.getFrameHeight();

        // Uses the smaller ratio so the whole frame fits. Example: a 1000x500 window and a
        // 1920x1080 frame give s≈0.463, a drawn size of 889x500, x=55 and y=0.
        double sx = (double) w / fw;
        double sy = (double) h / fh;
        double s  = Math.min(sx, sy);
        int drawW = (int) Math.round(fw * s);
        int drawH = (int) Math.round(fh * s);
        int x = (w - drawW) / 2;
        int y = (h - drawH) / 2;

        class_2960 textureId = p.getTextureId();
        // Samples the whole texture, from origin 0,0 across fw x fh, and stretches it to drawW x
        // drawH.
        context.method_25302(class_10799.field_56883, textureId,
                x, y, 0f, 0f, drawW, drawH, fw, fh, fw, fh);

        AudioPlayer a = audioPlayer;
        boolean videoDone = p.isFinished();
        // A cutscene without audio counts as audio-done, so the video alone decides the end.
        boolean audioDone = (a == null) || a.isFinished();

        // The notice is sent before stopping; stopCutscene runs inline here because this is the
        // render path.
        if (videoDone && audioDone) {
            notifyServerFinished();
            stopCutscene();
        }
    }

    private void drawLoadingScreen(class_332 ctx, int w, int h,
                                   String top, int topColor,
                                   String bottom, int bottomColor) {
        class_310 mc = class_310.method_1551();
        class_327 textRenderer = mc.field_1772;
        int yTop = h / 2 - 12;
        int yBottom = h / 2 + 4;
        ctx.method_27534(textRenderer,
                class_2561.method_43470(top), w / 2, yTop, topColor);
        ctx.method_27534(textRenderer,
                class_2561.method_43470(bottom), w / 2, yBottom, bottomColor);
    }
}
