/*
 * Runs the common Fabric initializer and serves as the Platform.Services that the shared code
 * calls for creative tabs, registration, block-entity types and packet sending. onInitialize
 * installs vlib's platform and network layers, installs itself into Platform, then runs the shared
 * initialisation and creates the wire. After that it registers listeners for disconnects,
 * commands, joins, ticks, server stop and block-entity loads. Blocks, items and block-entity types
 * are registered through vlib; any other registry is written directly through the vanilla
 * registry.
 */
package com.obvora.fabric;

import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.command.BoardSaveCommands;
import com.obvora.neoforge.command.TTCommands;
import com.obvora.neoforge.entity.ChairPlayerEvents;
import com.obvora.neoforge.network.PracticeSessions;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;
import com.obvora.vlib.common.VPlatform;
import com.obvora.vlib.fabric.common.VFabricPlatform;
import com.obvora.vlib.fabric.network.VFabricNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Fabric entrypoint — bootstraps the shared, loader-agnostic game logic, installs the
 * loader {@link Platform.Services}, and wires the platform events to the shared sides.
 */
public final class FabricEntrypoint implements ModInitializer, Platform.Services {

    @Override
    public CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon,
            Supplier<List<ItemStack>> items) {
        // The items supplier is called each time the tab's display items are built, so the tab
        // shows the list as it stands then.
        return FabricCreativeModeTab.builder()
                .title(title)
                .icon(icon)
                .displayItems((parameters, output) -> items.get().forEach(output::accept))
                .build();
    }

    // Fabric never reports a snapshot restore.
    @Override
    public boolean restoringSnapshots(net.minecraft.world.level.Level level) {
        // Shared code asking this on Fabric therefore always takes the non-restoring path.
        return false;
    }

    @Override
    public BlockEntityType<GameTableBlockEntity> tableType(net.minecraft.world.level.block.Block... blocks) {
        // The type accepts only the blocks passed in; an empty array yields a type valid for no
        // block.
        return FabricBlockEntityTypeBuilder.create(GameTableBlockEntity::new, blocks).build();
    }

    @Override
    public void onInitialize() {
        VFabricPlatform.install();
        VFabricNetwork.install();
        // Must come before ObvoRa.initialise, which runs the shared code that calls back into
        // these services.
        Platform.install(this);
        ObvoRa.initialise();
        // Created after the shared initialisation, as the last setup step before listeners are
        // registered.
        TTWire.create();

        // Drop a player's practice session on disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server)
                -> PracticeSessions.logout(handler.player));
        // Sessions are also dropped when the server stops, covering players still connected at
        // shutdown.
        VPlatform.serverStopped(PracticeSessions::stopped);

        // The game-table commands and the board save commands.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Both command sets are registered into the same dispatcher each time commands are
            // rebuilt.
            TTCommands.register(dispatcher);
            BoardSaveCommands.register(dispatcher);
        });

        // Chair-player handling on join and leave.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server)
                -> ChairPlayerEvents.onLogin(handler.player));
        // A second DISCONNECT listener beside the practice-session one; both run on each
        // disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server)
                -> ChairPlayerEvents.onLogout(handler.player));

        // Per-tick board state, and its cleanup when the server stops.
        VPlatform.serverTick(VPlatform.Phase.END, FabricBoardLifecycle::afterTick);
        // Board state cleanup is tied to server stop, pairing with the per-tick update registered
        // just above.
        VPlatform.serverStopped(FabricBoardLifecycle::stopped);

        // Game tables get their onLoad call from Fabric's block-entity load event.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, level) -> {
            // Every loaded block entity passes through this event; only game tables are acted on.
            if (blockEntity instanceof GameTableBlockEntity table) {
                // Fabric has no onLoad hook on block entities, so this event stands in for it.
                table.onLoad();
            }
        });
    }

    @Override
    public <T, R extends T> RegistryRef<R> register(ResourceKey<? extends Registry<T>> registry,
            String name, Supplier<R> supplier) {
        // Blocks, items and block-entity types go through vlib's registration.
        // The registry key says what R is; the unchecked cast hands the supplier to vlib's typed call.
        if (registry.equals(Registries.BLOCK)) {
            // The key decides the target type; for example Registries.ITEM routes to
            // VPlatform.item with the supplier cast to Supplier<Item>.
            return wrap(VPlatform.block(Platform.id(name), (Supplier<Block>) (Supplier<?>) supplier));
        }
        if (registry.equals(Registries.ITEM)) {
            return wrap(VPlatform.item(Platform.id(name), (Supplier<Item>) (Supplier<?>) supplier));
        }
        if (registry.equals(Registries.BLOCK_ENTITY_TYPE)) {
            return wrap(VPlatform.blockEntityType(Platform.id(name),
                    (Supplier<BlockEntityType<BlockEntity>>) (Supplier<?>) supplier));
        }
        // Any other registry is looked up in the root registry by the key's identifier and the
        // supplier is invoked right away.
        Registry<T> dynamic = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        R registered = Registry.register(dynamic, Platform.id(name), supplier.get());
        // The reference's id matches the id used in the registry, and its supplier always returns
        // the object registered here.
        return new RegistryRef<>(Platform.id(name), () -> registered);
    }

    private static <R> RegistryRef<R> wrap(com.obvora.vlib.common.RegistryRef<?> ref) {
        // The cast to R is unchecked and happens on each get(), so a wrong type would only surface
        // where the value is used.
        return new RegistryRef<>(ref.id(), () -> (R) ref.get());
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Server-to-client packets go through the mod's wire.
        TTWire.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Client-to-server packets go through the same wire.
        TTWire.sendToServer(payload);
    }
}
