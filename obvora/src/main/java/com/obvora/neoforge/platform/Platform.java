/*
 * Routes shared code's registration, networking, creative-tab, snapshot and block-entity-type
 * requests to a single Services implementation held in a static field. install must run exactly
 * once, before any other call except id and registry. Each static helper and Registration.register
 * reads that field at call time and forwards its arguments unchanged.
 */
package com.obvora.neoforge.platform;

import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The single seam between shared code and NeoForge; an implementation
 * is installed once through {@link #install}.
 */
public final class Platform {
    /**
     * Null until install succeeds; afterwards it never changes.
     */
    private static Services services;

    private Platform() {
    }

    public static void install(Services implementation) {
        // A second install throws here, so the first implementation stays in place.
        if (services != null) {
            throw new IllegalStateException("Platform already installed");
        }
        // A null argument throws before assignment, leaving the field null so install can still be
        // called again.
        services = Objects.requireNonNull(implementation);
    }

    /**
     * Ties every path to the fixed namespace, so id("table") gives obvora:table.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("obvora", path);
    }

    public interface Services {
        <T, R extends T> RegistryRef<R> register(ResourceKey<? extends Registry<T>> registry,
                                                 String path, Supplier<R> value);

        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

        void sendToServer(CustomPacketPayload payload);

        /** Whether the level is currently restoring block snapshots. */
        boolean restoringSnapshots(Level level);

        CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon,
                                    Supplier<List<ItemStack>> items);

        /** One block-entity type shared by all the given blocks. */
        BlockEntityType<GameTableBlockEntity> tableType(Block... blocks);
    }

    /** The typed proxy returned by {@link #registry}. */
    public record Registration<T>(ResourceKey<? extends Registry<T>> key) {
        /**
         * Services is looked up only when register is called, so a Registration built before
         * install works once install has run.
         */
        public <R extends T> RegistryRef<R> register(String path, Supplier<R> value) {
            return Objects.requireNonNull(services, "Platform not installed").register(key, path, value);
        }
    }

    /**
     * Only wraps the key, so it is safe to call before install.
     */
    public static <T> Registration<T> registry(ResourceKey<? extends Registry<T>> key) {
        return new Registration<>(key);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Objects.requireNonNull(services, "Platform not installed").sendToPlayer(player, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Objects.requireNonNull(services, "Platform not installed").sendToServer(payload);
    }

    public static CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon,
                                              Supplier<List<ItemStack>> items) {
        // Without the requireNonNull guard used above, calling this before install throws a
        // NullPointerException with no message; the next two helpers behave the same way.
        return services.creativeTab(title, icon, items);
    }

    public static boolean restoringSnapshots(Level level) {
        return services.restoringSnapshots(level);
    }

    public static BlockEntityType<GameTableBlockEntity> tableType(Block... blocks) {
        return services.tableType(blocks);
    }
}
