package com.obvora.neoforge.platform;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTWire;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The NeoForge implementation of {@link Platform.Services}.
 *
 * <p>Registration: blocks, items and block-entity types register through the
 * vendored vlib registries. Any other registry gets its own
 * {@link DeferredRegister}, created here and bound to the mod bus by
 * {@link #bind(IEventBus)}.
 *
 * <p>Networking goes through {@link TTWire}.
 */
public final class NeoForgeServices implements Platform.Services {

    /**
     * Exposes NeoForge's flag for a level that is currently putting back captured block snapshots.
     */
    @Override
    public boolean restoringSnapshots(Level level) {
        return level.restoringBlockSnapshots;
    }

    @Override
    public BlockEntityType<GameTableBlockEntity> tableType(Block... blocks) {
        // Set.of throws on a duplicate or null block, so each block may be passed only once. The
        // type accepts only the blocks given here.
        return new BlockEntityType<>(GameTableBlockEntity::new, Set.of(blocks));
    }

    @Override
    public CreativeModeTab creativeTab(
            Component title,
            Supplier<ItemStack> icon,
            Supplier<List<ItemStack>> items) {
        // The item supplier is read each time the tab's contents are built, not once here, so the
        // list may differ between rebuilds.
        return CreativeModeTab.builder()
                .title(title)
                .icon(icon)
                .displayItems((parameters, output) -> items.get().forEach(output::accept))
                .build();
    }

    /** One {@link DeferredRegister} per registry vlib does not cover, created lazily. */
    private final Map<ResourceKey<?>, DeferredRegister<?>> registries = new LinkedHashMap<>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T, R extends T> RegistryRef<R> register(
            ResourceKey<? extends Registry<T>> key,
            String name,
            Supplier<R> value) {

        // Blocks, items and block-entity types go through vlib's registries.
        if (key.equals(Registries.BLOCK)) {
            // The raw casts hand the supplier to vlib's typed methods unchecked, so a supplier of
            // the wrong kind is not caught here.
            return wrap(VPlatform.block(Platform.id(name), (Supplier) value));
        }
        if (key.equals(Registries.ITEM)) {
            return wrap(VPlatform.item(Platform.id(name), (Supplier) value));
        }
        if (key.equals(Registries.BLOCK_ENTITY_TYPE)) {
            return wrap(VPlatform.blockEntityType(
                    Platform.id(name), (Supplier) value));
        }

        // Any other registry gets its own DeferredRegister, created on first use.
        DeferredRegister<T> registry = (DeferredRegister<T>) registries.computeIfAbsent(
                key, ignored -> DeferredRegister.create(key, "obvora"));
        // Names must be unique within a registry. Only registries created before bind runs get
        // attached to the bus, so every call that reaches this point has to happen before bind.
        DeferredHolder<T, R> holder = registry.register(name, value);
        // The holder resolves lazily, and get fails until the registry has been filled.
        return new RegistryRef<>(Platform.id(name), holder::get);
    }

    /** Adapts a vlib handle to the port's {@link RegistryRef}. */
    @SuppressWarnings("unchecked")
    private static <R> RegistryRef<R> wrap(com.obvora.vlib.common.RegistryRef<?> ref) {
        // The cast is unchecked, so a mismatched type surfaces as a ClassCastException where the
        // value is used.
        return new RegistryRef<>(ref.id(), () -> (R) ref.get());
    }

    /** Binds every created {@link DeferredRegister} to the given mod event bus. */
    public void bind(IEventBus bus) {
        // LinkedHashMap keeps first-use order, so registers attach to the bus in the order their
        // registries were first used.
        registries.values().forEach(registry -> registry.register(bus));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        TTWire.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        TTWire.sendToServer(payload);
    }
}
