/*
 * Implements vlib's client services on top of Fabric client events and is installed into VClient
 * through install(). Each method maps one VClient request onto a Fabric registration: tick phases
 * to client tick events, keys to the key-mapping helper, HUD layers and world rendering to render
 * events, and command trees to client command registration. Every call adds a new registration, so
 * calling a method twice registers its action twice. disconnect builds a WorldLeave, which tracks
 * the joined connection across join, disconnect, tick and stopping events so that its action runs
 * once per world left.
 */
package com.obvora.vlib.fabric.client;

import com.obvora.vlib.client.ClientCommandTree;
import com.obvora.vlib.client.VClient;
import com.obvora.vlib.client.VersionBridge;
import com.obvora.vlib.client.WorldFrame;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.resources.Identifier;

/** Fabric-piece {@link VClient.ClientServices}, registered at entrypoint time. */
public final class VFabricClient implements VClient.ClientServices {

    /**
     * Instances are made only by install().
     */
    private VFabricClient() {}

    public static void install() {
        VClient.install(new VFabricClient());
    }

    @Override
    public void clientSetup(Runnable action) {
        // The client entrypoint already counts as setup time on Fabric, so the action runs at
        // once, on the calling thread.
        action.run();
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        // Any phase other than START registers on the end-of-tick event.
        if (phase == VClient.Phase.START) {
            ClientTickEvents.START_CLIENT_TICK.register(client -> action.run());
        } else {
            ClientTickEvents.END_CLIENT_TICK.register(client -> action.run());
        }
    }

    @Override
    public void keyMapping(VClient.Key key) {
        // Key mappings must be registered before the game's options are built.
        Minecraft minecraft = Minecraft.getInstance();
        // Non-null options means the options screen data was already built from the registered
        // mappings, so a mapping added now would be missing from it.
        if (minecraft != null && minecraft.options != null) {
            throw new IllegalStateException("VClient.keyMapping was called after the game's options "
                + "were built: register key mappings from the mod's client entrypoint");
        }
        // key.make() creates a new KeyMapping on each call, and that instance is the one
        // registered.
        KeyMappingHelper.registerKeyMapping(key.make());
    }

    @Override
    public InputConstants.Key boundKey(KeyMapping key) {
        return KeyMappingHelper.getBoundKeyOf(key);
    }

    @Override
    public boolean modifierActive(KeyMapping key) {
        // Every binding counts as having its modifier active.
        return true;
    }

    @Override
    public void hud(Identifier id, VClient.HudLayer layer) {
        // addLast places the layer after the HUD elements already registered, so it draws on top
        // of them.
        HudElementRegistry.addLast(id, (graphics, delta) -> {
            // Checked every frame, so hiding the HUD, for example with F1, skips the layer without
            // unregistering it.
            if (!VersionBridge.hudHidden()) {
                layer.render(graphics, delta.getGameTimeDeltaPartialTick(false));
            }
        });
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        // One WorldFrame is built per frame, after translucent features have drawn, with that
        // frame's pose stack, camera and partial tick.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(context -> {
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            renderer.accept(new WorldFrame(
                    context.poseStack(),
                    VersionBridge.camera(),
                    minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // The tree is built whenever client commands are registered; coordinate arguments are
        // resolved through position.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> dispatcher.register(tree.build(VFabricClient::position)));
    }

    @Override
    public void configScreen(Function<net.minecraft.client.gui.screens.Screen, net.minecraft.client.gui.screens.Screen> factory) {
        // Fabric has no config screen integration.
    }

    @Override
    public void disconnect(Runnable action) {
        // Each call gets its own WorldLeave with its own joined state and listeners.
        new WorldLeave(action).register();
    }

    /**
     * Runs the action once when the joined world is left, whichever of the join,
     * disconnect, tick or stopping events notices it first.
     */
    private static final class WorldLeave {

        /**
         * Run by left() each time a joined world is left.
         */
        private final Runnable action;

        /** The connection we entered; null while no world is entered. */
        private net.minecraft.client.multiplayer.ClientPacketListener joined;

        WorldLeave(Runnable action) {
            this.action = action;
        }

        void register() {
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
                // Joining connection A and then B with no leave in between runs the action for A
                // and then tracks B.
                if (joined != null && joined != handler) {
                    // A new connection without a leave in between still ends the old one.
                    left();
                }
                joined = handler;
            });
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
                // Disconnects reported off the client thread are ignored here; the end-of-tick
                // check then sees that the connection has changed and calls left() on the client
                // thread.
                if (!client.isSameThread()) {
                    return;
                }
                // A stale handler is ignored: the connection being left is not the one
                // we are in.
                if (handler == joined) {
                    // After left() clears joined, a repeated DISCONNECT for the same handler no
                    // longer matches, so the action runs once.
                    left();
                }
            });
            // Catches a leave the disconnect event missed.
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // Covers a connection that became null or was replaced while no disconnect event
                // matched.
                if (joined != null && client.getConnection() != joined) {
                    left();
                }
            });
            // The client closing also ends the session.
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                // Only while still joined, so closing the client after a leave already handled
                // does not run the action again.
                if (joined != null) {
                    left();
                }
            });
        }

        private void left() {
            // Cleared before the action runs so that the other listeners see no joined world, even
            // if the action throws.
            joined = null;
            action.run();
        }
    }

    private static net.minecraft.world.phys.Vec3 position(
            CommandContext<FabricClientCommandSource> context, String argument) {
        // Builds a command source from the player, so relative coordinates such as ~ ~1 ~ resolve
        // against the player's position.
        CommandSourceStack source = VersionBridge.positionSource(context.getSource().getPlayer());
        return context.getArgument(argument, Coordinates.class).getPosition(source);
    }
}
