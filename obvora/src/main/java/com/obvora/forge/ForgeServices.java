/*
 * Supplies the Forge-specific pieces that the shared code asks for through Platform.Services:
 * block snapshot state, the game table block entity type, creative tabs, registration and packet
 * sending. Registration splits in two. Blocks, items and block entity types go through v-lib.
 * Every other registry gets a DeferredRegister, created on first use, which stays detached until
 * bind attaches it to the mod bus.
 */
package com.obvora.forge;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;
import com.obvora.vlib.common.VPlatform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Forge implementation of the platform services the shared code needs.
 */
public final class ForgeServices implements Platform.Services {
    @Override
    public boolean restoringSnapshots(Level level) {
        // Forge sets this flag while it puts saved block snapshots back into the level.
        return level.restoringBlockSnapshots;
    }

    @Override
    public BlockEntityType<GameTableBlockEntity> tableType(Block... blocks) {
        // Set.of throws on a null or duplicate block, so each block may be passed only once.
        return new BlockEntityType<>(GameTableBlockEntity::new, Set.of(blocks));
    }

    @Override
    public CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon, Supplier<List<ItemStack>> items) {
        // The item supplier is read each time the tab's contents are built.
        return CreativeModeTab.builder()
                .title(title)
                .icon(icon)
                .displayItems((parameters, output) -> items.get().forEach(output::accept))
                .build();
    }

    // One DeferredRegister per registry key, for everything not routed through v-lib.
    private final Map<ResourceKey<?>, DeferredRegister<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T, R extends T> RegistryRef<R> register(ResourceKey<? extends Registry<T>> key, String name, Supplier<R> value) {
        // Blocks, items and block entity types are registered through v-lib.
        if (key.equals(Registries.BLOCK)) return wrap(VPlatform.block(Platform.id(name), (Supplier) value));
        if (key.equals(Registries.ITEM)) return wrap(VPlatform.item(Platform.id(name), (Supplier) value));
        if (key.equals(Registries.BLOCK_ENTITY_TYPE)) return wrap(VPlatform.blockEntityType(Platform.id(name), (Supplier) value));
        // The first call for a key creates its DeferredRegister, and later calls with the same key
        // reuse it; the LinkedHashMap keeps creation order for bind.
        DeferredRegister<T> registry = (DeferredRegister<T>) registries.computeIfAbsent(key,
                ignored -> DeferredRegister.create(key, "obvora"));
        RegistryObject<R> holder = registry.register(name, value);
        // The returned getter asks the RegistryObject on each use, so it only yields a value once
        // the registry has fired.
        return new RegistryRef<>(Platform.id(name), holder::get);
    }

    @SuppressWarnings("unchecked")
    private static <R> RegistryRef<R> wrap(com.obvora.vlib.common.RegistryRef<?> ref) {
        // The cast is unchecked, so a value of the wrong type only fails where the caller uses it.
        return new RegistryRef<>(ref.id(), () -> (R) ref.get());
    }

    public void bind(IEventBus bus) {
        // A register created after this call is never attached, so bind must follow every register
        // call for keys not handled by v-lib.
        this.registries.values().forEach(registry -> registry.register(bus));
    }

    @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { TTWire.sendToPlayer(player, payload); }
    @Override public void sendToServer(CustomPacketPayload payload) { TTWire.sendToServer(payload); }
}
