package net.minecraft.client.main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.server.CutsceneServer;

/**
 * Stand-in for the game's launcher, and the example:
 * {@code Main VIDEO_URL [AUDIO_URL] [--paper]} starts the game with the mods on
 * the class path and joins the stand-in server, which starts a cutscene with
 * the given URLs (with --paper, as a Paper plugin message). The game renders
 * frames until the server hears that the cutscene finished, or 30 seconds
 * pass, saves the last frame as target/cutscene.png and prints what the
 * server received.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        List<String> urls = new ArrayList<>(List.of(args));
        boolean paper = urls.remove("--paper");
        class_310 client = class_310.start(320, 240);
        CutsceneServer server = CutsceneServer.join(
                Set.of("cutscenesync:hello", "cutscenesync:modlist", "cutscenesync:finished"),
                "splitter", "decoder", "packet_handler");
        server.sendStart(paper, 1, urls.get(0), urls.size() > 1 ? urls.get(1) : "");

        class_332 frame = client.render();
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!server.received().contains("finished") && System.nanoTime() < deadline) {
            Thread.sleep(5);
            frame = client.render();
        }
        File png = new File("target", "cutscene.png");
        png.getParentFile().mkdirs();
        ImageIO.write(frame.image(), "png", png);
        server.disconnect();
        System.out.println("Saved the screen to " + png);
        System.out.println("The server received: " + server.received());
    }
}
