/*
 * Stand-in for Minecraft (served by no registry we reach): the game client. A 1280x720 window at
 * GUI scale 2; on wall-clock time it runs client ticks (20 a second: END_CLIENT_TICK, then the
 * tasks queued with execute) and render frames (about 60 a second: the world, the open screen,
 * then the HUD layers) into an image. run() reads commands, one a line: join, film <json>,
 * wait <seconds>, key escape, lang <code>, screenshot <file.png>, disconnect, quit.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;

public class Minecraft {

    private static final long TICK = 50_000_000L;
    private static final long FRAME = 16_666_667L;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    /** Every line the game printed, in order. */
    public final List<String> transcript = new CopyOnWriteArrayList<>();

    /**
     * The window is fixed at 1280x720 with GUI scale 2 here, whereas the game's window can be
     * resized and takes its GUI scale from the options.
     */
    private final Window window = new Window(1280, 720, 2);
    private final GameRenderer gameRenderer = new GameRenderer();
    private final MusicManager musicManager = new MusicManager(this);
    private final SoundManager soundManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    private ClientPacketListener connection;
    private long nextTick;
    private long nextFrame;
    private int frames;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        soundManager = new SoundManager(this);
        Language.load(options.languageCode);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ClientPacketListener getConnection() { return connection; }
    public GameRenderer getGameRenderer() { return gameRenderer; }
    public BufferedImage frame() { return frame; }

    public void say(String line) {
        transcript.add(line);
        System.out.println(line);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
        // Queued tasks run after the end-of-tick listeners here, whereas the game runs its queued
        // tasks before each tick.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void render() {
        var graphics = new GuiGraphicsExtractor(frame, window.getGuiScale());
        gameRenderer.render(graphics, DeltaTracker.ONE);
        var screen = gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, 0, 0, 1f);
            screen.extractRenderState(graphics, 0, 0, 1f);
        }
        // HUD layers are drawn over the open screen here, whereas the game draws the HUD first and
        // the screen on top of it.
        for (var layer : HudElementRegistry.layers()) layer.render(graphics, DeltaTracker.ONE);
        frames++;
    }

    /** Ticks and renders on wall-clock time for the given seconds. */
    public void runFor(double seconds) throws InterruptedException {
        long now = System.nanoTime();
        long end = now + (long) (seconds * 1e9);
        int framesBefore = frames, worldBefore = gameRenderer.worldFrames;
        // A game that was idle does not catch up on the ticks it missed.
        nextTick = Math.max(nextTick, now);
        nextFrame = Math.max(nextFrame, now);
        while (now < end) {
            if (now >= nextTick) { tick(); nextTick += TICK; }
            // Frames are paced at about 60 a second whatever the options say, whereas the game
            // follows its frame-rate limit setting.
            if (now >= nextFrame) { render(); nextFrame = Math.max(nextFrame + FRAME, System.nanoTime() - FRAME); }
            long sleep = Math.min(Math.min(nextTick, nextFrame), end) - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            now = System.nanoTime();
        }
        say("[game] " + (frames - framesBefore) + " frames, world drawn in " + (gameRenderer.worldFrames - worldBefore));
    }

    public void run(BufferedReader commands) throws IOException, InterruptedException {
        for (String line; (line = commands.readLine()) != null; ) {
            if (!command(line.strip())) break;
        }
        soundManager.close();
    }

    /** Carries out one command line; false for quit. */
    public boolean command(String line) throws IOException, InterruptedException {
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "join" -> {
                connection = new ClientPacketListener(this);
                player = new LocalPlayer(this);
                say("[game] joined the server");
                for (var listener : ClientPlayConnectionEvents.JOIN.listeners()) listener.onPlayReady(connection, connection, this);
            }
            case "film" -> {
                if (connection == null) say("[game] not connected");
                else connection.receive(Identifier.fromNamespaceAndPath("privalin_films", "film"), arg);
            }
            case "wait" -> runFor(Double.parseDouble(arg));
            case "key" -> {
                if (!"escape".equals(arg)) say("[game] only the escape key is known");
                else if (gui.screen() != null) gui.screen().keyPressed(new KeyEvent(KeyEvent.ESCAPE, 1, 0));
            }
            case "lang" -> {
                options.languageCode = arg;
                Language.load(arg);
            }
            case "screenshot" -> {
                File file = new File(arg);
                ImageIO.write(frame, "png", file);
                say("[game] screenshot " + file);
            }
            case "disconnect" -> {
                if (connection == null) return true;
                for (var listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) listener.onPlayDisconnect(connection, this);
                connection = null;
                player = null;
                // Leaving a server returns to the title screen, which replaces any open screen.
                gui.setScreen(null);
                say("[game] left the server");
            }
            case "quit" -> { return false; }
            default -> say("[game] unknown command: " + line);
        }
        return true;
    }
}
