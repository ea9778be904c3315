package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for Minecraft's client (MinecraftClient): the game's thread and the
 * tasks queued for it, the window, the text renderer, the texture manager, the
 * connection to a server, and the frame that draws the HUD.
 */
public class class_310 {

    private static class_310 instance;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private volatile class_634 connection;
    public final class_327 field_1772 = new class_327();

    private class_310(int width, int height) {
        window = new class_1041(width, height);
    }

    /**
     * Starts the game on this thread, with a window of the given scaled size:
     * Fabric Loader finds the mods and the game calls their client entrypoints.
     */
    public static class_310 start(int width, int height) {
        instance = new class_310(width, height);
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        return instance;
    }

    public static class_310 method_1551() { return instance; }

    /** Queues a task for the game's thread, which runs it at the next frame. */
    public void execute(Runnable task) { tasks.add(task); }

    public boolean method_18854() { return Thread.currentThread() == thread; }

    public class_1041 method_22683() { return window; }

    public class_1060 method_1531() { return textureManager; }

    public class_634 method_1562() { return connection; }

    /** Joins a server over the given connection: Fabric API's join handlers run. */
    public void join(class_634 connection) {
        this.connection = connection;
        for (ClientPlayConnectionEvents.Join handler : ClientPlayConnectionEvents.JOIN.listeners()) {
            // The connection also stands in for the packet sender here; Fabric API passes a
            // separate PacketSender.
            handler.onPlayReady(connection, connection, this);
        }
    }

    /** Leaves the server: Fabric API's disconnect handlers run. */
    public void disconnect() {
        for (ClientPlayConnectionEvents.Disconnect handler : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            handler.onPlayDisconnect(connection, this);
        }
        connection = null;
    }

    /** Draws a frame: runs the tasks queued so far, then the HUD callbacks, and returns what they drew. */
    public class_332 render() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        class_332 context = new class_332(window.method_4486(), window.method_4502());
        for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) {
            // Tick delta is fixed at 1.0 here; the game passes the frame's partial tick.
            callback.onHudRender(context, 1.0f);
        }
        return context;
    }
}
