/*
 * Runs the client mod end to end. One game (from class_310.start) and one HTTP server on a free
 * local port are started for the whole class, and the server serves classpath resources as the
 * video and audio URLs. Each test joins a fresh CutsceneServer and sends start or stop messages.
 * It then renders frames and checks what was drawn, what the server received, which textures
 * remain and what was written to the sound file. The game, its registered listeners and the URLs
 * are shared by all tests, so each test must leave its connection closed, which leave() does.
 */
package com.selritec.cutscenesync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selritec.cutscenesync.client.network.CutscenePacketHandler;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.server.CutsceneServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod's jobs, as the stand-in game starts it, against the stand-in server,
 * with the test video and audio served on 127.0.0.1.
 */
class CutsceneSyncClientTest {

    /**
     * The channels the mod sends on; joining with all of them lets every send go out, while
     * joining with an empty set checks that nothing is sent.
     */
    private static final Set<String> ALL_CHANNELS =
            Set.of("cutscenesync:hello", "cutscenesync:modlist", "cutscenesync:finished");
    /**
     * What the server records for the mod list when the loaded mods are minecraft and siac-fabric,
     * as the first test asserts.
     */
    private static final String HANDSHAKE = "modlist [minecraft, siac-fabric]";
    /**
     * Read only through its length, which is 0 both for an empty file and for a missing one; tests
     * delete it first so that a length reflects this run alone.
     */
    private static final File SOUND = new File("/tmp/siac-sound.raw");

    private static class_310 client;
    private static HttpServer http;
    private static String video;
    private static String audio;

    /**
     * One connection per test; leave() closes it unless the test set it to null after closing it
     * itself.
     */
    private CutsceneServer server;

    @BeforeAll
    static void startGame() throws Exception {
        // Scaled 320 by 240, so (160, 120) is the centre pixel that showsVideo and the colour
        // checks read.
        client = class_310.start(320, 240);
        // Port 0 lets the system pick a free port, which is read back when the URLs are built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The request path is looked up as a classpath resource, so /cutscene.mp4 serves the
            // test resource of that name; an unknown path gives a null stream, which
            // try-with-resources accepts.
            try (InputStream in = CutsceneSyncClientTest.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                // A length of -1 tells HttpServer there is no body (0 would mean chunked), so a
                // 404 or an empty resource sends headers only.
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        video = base + "cutscene.mp4";
        audio = base + "cutscene.ogg";
    }

    @AfterAll
    static void stopHttp() {
        http.stop(0);
    }

    @AfterEach
    void leave() {
        if (server != null) server.disconnect();
    }

    private static CutsceneServer join(Set<String> channels) {
        return CutsceneServer.join(channels, "splitter", "decoder", "packet_handler");
    }

    private static boolean active() {
        return CutsceneSyncClient.getInstance().isActive();
    }

    /** Renders frames until one passes the check, for 10 seconds at most. */
    private static class_332 renderUntil(Predicate<class_332> check) throws InterruptedException {
        // Ten seconds in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            class_332 frame = client.render();
            if (check.test(frame)) return frame;
            Thread.sleep(5);
        }
        // fail throws, and its generic return type lets it stand as this method's result.
        return fail("No frame passed the check in time");
    }

    private static boolean showsVideo(class_332 frame) {
        // The mask drops alpha, so any non-black pixel at the centre counts as video; a frame with
        // nothing drawn reads 0 there.
        return (frame.image().getRGB(160, 120) & 0xFFFFFF) != 0;
    }

    private static void assertColour(int rgb, int argb) {
        // Only the blue, green and red bytes are compared (shifts 0, 8, 16), and alpha is ignored;
        // for example, 0xFF0000 against 0xFFF01008 differs by 15, 16 and 8 and passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            int want = rgb >> shift & 0xFF, got = argb >> shift & 0xFF;
            assertTrue(Math.abs(want - got) < 32, String.format("%06x != %08x", rgb, argb));
        }
    }

    private static List<String> stages(CutsceneServer server) {
        // Handlers added without a name get names containing "#", so only the named stages are
        // kept and their order compared.
        return server.channel().pipeline().names().stream().filter(n -> !n.contains("#")).toList();
    }

    private static JsonObject resource(String name) throws Exception {
        // The leading slash makes the name resolve from the classpath root.
        try (InputStream in = CutsceneSyncClientTest.class.getResourceAsStream("/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void startLoadsTheModAndRegistersItsPayloadTypes() {
        assertEquals(List.of("minecraft", "siac-fabric"),
                FabricLoader.getInstance().getAllMods().stream().map(m -> m.getMetadata().getId()).toList());
        // Start and stop must be decodable from the server only, and hello, mod list and finished
        // encodable to it only; each null checks a payload is not in the other direction.
        assertNotNull(PayloadTypeRegistry.playS2C().codec(CutscenePacketHandler.StartCutscenePayload.ID));
        assertNotNull(PayloadTypeRegistry.playS2C().codec(CutscenePacketHandler.StopCutscenePayload.ID));
        assertNull(PayloadTypeRegistry.playC2S().codec(CutscenePacketHandler.StartCutscenePayload.ID));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(CutscenePacketHandler.ModdedHelloPayload.ID));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(CutscenePacketHandler.ModListPayload.ID));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(CutscenePacketHandler.FinishedCutscenePayload.ID));
        assertNull(PayloadTypeRegistry.playS2C().codec(CutscenePacketHandler.FinishedCutscenePayload.ID));
    }

    @Test
    void mixinsConfigListsThePlayerFreezeAndTheFastUpload() throws Exception {
        // The first mixins entry of fabric.mod.json names the mixin config resource, which is then
        // read in turn.
        JsonObject mixins = resource(resource("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        assertEquals("[\"ClientPlayerEntityMixin\",\"NativeImageAccessor\"]", mixins.get("client").toString());
        for (var name : mixins.getAsJsonArray("client")) {
            // Fails with ClassNotFoundException if a listed mixin class is not on the class path.
            Class.forName(mixins.get("package").getAsString() + "." + name.getAsString());
        }
    }

    @Test
    void joinSendsTheHandshakeOnlyWhereTheServerAcceptsIt() {
        server = join(ALL_CHANNELS);
        assertEquals(List.of("hello", HANDSHAKE), server.received());
        server.disconnect();
        // With no accepted channels, every send is skipped, so the server records nothing, not
        // even hello.
        server = join(Set.of());
        assertEquals(List.of(), server.received());
    }

    @Test
    void interceptorGoesAfterTheLastDecoderOrSplitterElseFirst() {
        server = join(ALL_CHANNELS);
        assertEquals(List.of("splitter", "decoder", "siac_paper_interceptor", "packet_handler"), stages(server));
        server.disconnect();
        // No splitter or decoder here, so the interceptor must go first.
        server = CutsceneServer.join(ALL_CHANNELS, "inbound", "packet_handler");
        assertEquals(List.of("siac_paper_interceptor", "inbound", "packet_handler"), stages(server));
    }

    @Test
    void cutscenePlaysToItsEndThenFinishedIsSentOnce() throws Exception {
        SOUND.delete();
        server = join(ALL_CHANNELS);
        server.sendStart(false, 7, video, audio);

        // The first frame with any text is the waiting screen, and its texts are listed in the
        // order drawn.
        class_332 frame = renderUntil(f -> !f.texts().isEmpty());
        assertEquals(List.of("SIA2", "Пожалуйста, подождите"), frame.texts());

        frame = renderUntil(CutsceneSyncClientTest::showsVideo);
        assertEquals(List.of(), frame.texts());
        // Red at both edges of rows 40 and 199 and opaque black at rows 20 and 200 mean the
        // picture spans the full width with black bars above and below.
        assertEquals(0xFF000000, frame.image().getRGB(160, 20));
        assertColour(0xFF0000, frame.image().getRGB(160, 120));
        assertColour(0xFF0000, frame.image().getRGB(0, 40));
        assertColour(0xFF0000, frame.image().getRGB(319, 199));
        assertEquals(0xFF000000, frame.image().getRGB(160, 200));

        renderUntil(f -> server.received().contains("finished"));
        // One more frame runs any tasks queued for the game's thread before the state is checked.
        client.render();
        assertEquals(List.of("hello", HANDSHAKE, "finished"), server.received());
        assertFalse(active());
        assertTrue(client.method_1531().textures().isEmpty());
        assertTrue(SOUND.length() > 0);
    }

    @Test
    void stopEndsPlaybackAtOnceAndSendsNothing() throws Exception {
        server = join(ALL_CHANNELS);
        server.sendStart(false, 2, video, audio);
        renderUntil(CutsceneSyncClientTest::showsVideo);
        server.sendStop(false);
        // A pixel of 0 (transparent, not opaque black) means nothing at all was drawn in this
        // frame.
        class_332 frame = client.render();
        assertFalse(active());
        assertEquals(0, frame.image().getRGB(160, 120));
        assertTrue(client.method_1531().textures().isEmpty());
        assertEquals(List.of("hello", HANDSHAKE), server.received());
    }

    @Test
    void paperPluginMessagesStartAndStopTheCutscene() throws Exception {
        SOUND.delete();
        server = join(ALL_CHANNELS);
        // Sent in the plugin-message form with no audio; an empty inbound queue shows the
        // interceptor consumed the message instead of passing it on.
        server.sendStart(true, 4, video, null);
        assertNull(server.channel().readInbound());
        renderUntil(CutsceneSyncClientTest::showsVideo);
        server.sendStop(true);
        assertNull(server.channel().readInbound());
        client.render();
        assertFalse(active());
        assertEquals(0, SOUND.length());

        // A second start on the same connection still plays to the end, this time with audio.
        server.sendStart(true, 5, video, audio);
        renderUntil(f -> server.received().contains("finished"));
        assertTrue(SOUND.length() > 0);
    }

    @Test
    void otherPluginMessagesPassOnUntouched() {
        server = join(ALL_CHANNELS);
        class_2960 start = class_2960.method_60655("cutscenesync", "start");
        // A readable start body (a VarInt 1, then the URL) that is sent on another namespace.
        byte[] valid = ByteBufUtil.getBytes(new class_2540().method_10804(1).method_10788(video, 8192));
        // The second body has an empty URL (length 0); the third declares 8193 bytes, above the
        // 8192 limit, with none following; each must come back as the same packet object.
        List<class_634.RawPayload> payloads = List.of(
                new class_634.RawPayload(class_2960.method_60655("other", "start"), valid),
                new class_634.RawPayload(start, ByteBufUtil.getBytes(new class_2540().method_10804(1).method_10804(0))),
                new class_634.RawPayload(start, ByteBufUtil.getBytes(new class_2540().method_10804(1).method_10804(8193))));
        for (class_634.RawPayload payload : payloads) {
            var packet = new class_634.CustomPayloadS2CPacket(payload);
            server.channel().writeInbound(packet);
            assertSame(packet, server.channel().readInbound());
        }
        // Two frames give anything queued from these packets time to run before activity is
        // checked.
        client.render();
        client.render();
        assertFalse(active());
    }

    @Test
    void aNewStartReplacesThePlayingCutscene() throws Exception {
        server = join(ALL_CHANNELS);
        server.sendStart(false, 8, video, "");
        renderUntil(CutsceneSyncClientTest::showsVideo);
        // The replacement names a video that returns 404, so the frame goes dark while index 9 is
        // kept and the first cutscene's texture is gone.
        server.sendStart(false, 9, video.replace("cutscene.mp4", "missing.mp4"), "");
        renderUntil(f -> !showsVideo(f));
        assertEquals(9, CutsceneSyncClient.getInstance().getIndex());
        assertTrue(client.method_1531().textures().isEmpty());
    }

    @Test
    void aVideoThatCannotBeFetchedShowsTheError() throws Exception {
        server = join(ALL_CHANNELS);
        server.sendStart(false, 6, video.replace("cutscene.mp4", "missing.mp4"), "");
        // §c is the game's red formatting code; the message ends with the exception's simple class
        // name.
        class_332 frame = renderUntil(f -> f.texts().contains("§cCutscene error: IOException"));
        assertEquals(List.of("SIA2", "§cCutscene error: IOException"), frame.texts());
    }

    @Test
    void disconnectStopsTheCutsceneAndRemovesTheInterceptor() throws Exception {
        server = join(ALL_CHANNELS);
        server.sendStart(false, 3, video, "");
        // Waits for the active state only, not for video, so disconnecting mid-load is covered.
        renderUntil(f -> active());
        server.disconnect();
        assertFalse(active());
        assertFalse(stages(server).contains("siac_paper_interceptor"));
        // Already closed above, so leave() must not disconnect it again.
        server = null;
    }
}
