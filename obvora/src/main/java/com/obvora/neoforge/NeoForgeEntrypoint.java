package com.obvora.neoforge;

import com.obvora.neoforge.block.NeoBoardLifecycle;
import com.obvora.neoforge.command.BoardSaveCommands;
import com.obvora.neoforge.command.TTCommands;
import com.obvora.neoforge.datagen.TTDataGenerators;
import com.obvora.neoforge.entity.ChairPlayerEvents;
import com.obvora.neoforge.network.PracticeSessions;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.platform.NeoForgeServices;
import com.obvora.neoforge.platform.Platform;
import com.obvora.vlib.common.VPlatform;
import com.obvora.vlib.neoforge.common.VNeoForgePlatform;
import com.obvora.vlib.neoforge.network.VNeoForgeNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Mod entrypoint. */
@Mod("obvora")
public final class NeoForgeEntrypoint {

    public NeoForgeEntrypoint(IEventBus bus, ModContainer container) {
        // VLib's NeoForge platform and network layers install before anything of this mod.
        VNeoForgePlatform.install(container);
        VNeoForgeNetwork.install(container);
        NeoForgeServices services = new NeoForgeServices();
        // Platform services are installed before ObvoRa.initialise() runs and are bound to the
        // mod bus only after it.
        Platform.install(services);

        ObvoRa.initialise();
        services.bind(bus);

        TTWire.create();
        // Data runs gather the recipe, loot and tag providers from the mod bus.
        bus.addListener(TTDataGenerators::gather);

        // Both command trees are registered again each time the dispatcher is rebuilt, because
        // this event fires on every rebuild.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            TTCommands.register(event.getDispatcher());
            BoardSaveCommands.register(event.getDispatcher());
        });

        // Board items that despawn or are destroyed release their saved boards.
        NeoForge.EVENT_BUS.addListener(NeoBoardLifecycle::onExpire);
        NeoForge.EVENT_BUS.addListener(NeoBoardLifecycle::onLeave);
        // Runs at the end of each server tick, so items marked by onExpire are checked once their
        // removal reason is set.
        VPlatform.serverTick(VPlatform.Phase.END, NeoBoardLifecycle::afterTick);
        VPlatform.serverStopped(NeoBoardLifecycle::onStopped);

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // Only server players have chair and practice state to clear. The chair is released
            // before the practice session ends.
            if (event.getEntity() instanceof ServerPlayer player) {
                ChairPlayerEvents.onLogout(player);
                PracticeSessions.logout(player);
            }
        });

        // Practice sessions of a stopped server are dropped even if their players never logged
        // out.
        VPlatform.serverStopped(PracticeSessions::stopped);

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) ChairPlayerEvents.onLogin(player);
        });
    }
}
