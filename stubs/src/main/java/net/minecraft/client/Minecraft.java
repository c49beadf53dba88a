// Stand-in for the game's net.minecraft.client.Minecraft (not served by any registry).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The client: the open screen, the level and player it plays in, its options, window and font.
 * The host drives it: {@link #tick()} once per game tick, {@link #extractFrame} once per frame,
 * and input through {@link #keyboardHandler} and {@link #mouseHandler}.
 */
public final class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;

    private final Window window = new Window(854, 480);
    private final User user;
    private final ResourceManager resourceManager;
    private final GameNarrator narrator = new GameNarrator();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> scheduled = new ConcurrentLinkedQueue<>();
    private final DeltaTracker deltaTracker = runsNormally -> partialTick();
    private volatile float partialTick;
    private volatile boolean running = true;

    /** Makes the client the current one; the thread that makes it is its game thread. */
    public Minecraft(File gameDirectory, User user, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.resourceManager = resourceManager;
        this.gameRenderer = new GameRenderer(window);
        instance = this;
        resizeGui();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    private float partialTick() {
        return partialTick;
    }

    /** The player's connection, while a player is in a level. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean hasControlDown() {
        return window.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || window.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues the task for the next tick, on the game thread. */
    public void schedule(Runnable task) {
        scheduled.add(task);
    }

    /** Asks the client to stop; the host ends its loop once {@link #isRunning()} is false. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Closes the open screen (it hears {@code removed}) and opens the new one at the GUI size. */
    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null && previous != next) {
            previous.removed();
        }
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Applies the GUI scale option to the window and lays the open screen out again. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
        if (screen != null) {
            screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One game tick: the queued tasks, then the tick events around the level's and the screen's tick. */
    public void tick() {
        Runnable task;
        while ((task = scheduled.poll()) != null) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One frame: while in a level, its block entities are submitted through their renderers (into
     * the game renderer's submit storage, seen from the player's eyes) and the level-stage event
     * is posted; then the HUD event unless the HUD is hidden, then the open screen, all into one
     * set of GUI graphics, which is returned.
     */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY, float partialTick) {
        this.partialTick = partialTick;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        if (level != null) {
            SubmitNodeStorage storage = gameRenderer.getSubmitNodeStorage();
            storage.clear();
            Vec3 camera = player == null ? Vec3.ZERO : player.getEyePosition();
            for (LevelChunk chunk : level.loadedChunks()) {
                for (BlockEntity blockEntity : chunk.blockEntities()) {
                    blockEntityRenderDispatcher.submit(blockEntity, partialTick, camera, storage);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(new PoseStack()));
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (level != null && !gui.hud.isHidden()) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        }
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(deltaTracker));
        return graphics;
    }
}
