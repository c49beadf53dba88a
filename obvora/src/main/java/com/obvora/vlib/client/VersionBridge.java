package com.obvora.vlib.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

/** Client reads that differ between game versions, shared by the loaders' client halves. */
public final class VersionBridge {

    private VersionBridge() {}

    /** Whether the player has hidden the HUD. */
    public static boolean hudHidden() {
        return Minecraft.getInstance().options.hideGui;
    }

    /** The camera the world is rendered from. */
    public static Camera camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    /**
     * A command source standing at the player's position and facing its rotation, so relative
     * and local coordinates resolve against the player. It has no level, server or permissions.
     */
    public static CommandSourceStack positionSource(Entity player) {
        return new CommandSourceStack(CommandSource.NULL, player.position(), player.getRotationVector(),
                null, PermissionSet.NO_PERMISSIONS, player.getName().getString(), player.getDisplayName(),
                null, player);
    }

    /** The registries of the server the client plays on, or null when it plays on none. */
    public static RegistryAccess registries() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return listener == null ? null : listener.registryAccess();
    }

    /** The connection to the server the client plays on, or null when it plays on none. */
    public static Connection connection() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return listener == null ? null : listener.getConnection();
    }
}
