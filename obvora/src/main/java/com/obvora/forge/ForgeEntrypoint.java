/*
 * Builds the mod on Forge. It installs the v-lib platform and network layers, hands the shared
 * code its Forge services, initialises it, then subscribes the command, board lifecycle and player
 * login and logout handlers. Board cleanup spans hooks that share one pending set: the expiry and
 * level-leave events, an end-of-server-tick check, and a server-stopped purge.
 */
package com.obvora.forge;

import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.command.BoardSaveCommands;
import com.obvora.neoforge.command.TTCommands;
import com.obvora.neoforge.entity.ChairPlayerEvents;
import com.obvora.neoforge.network.PracticeSessions;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.platform.Platform;
import com.obvora.vlib.common.VPlatform;
import com.obvora.vlib.forge.common.VForgePlatform;
import com.obvora.vlib.forge.network.VForgeNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge entrypoint for ObvoRa.
 */
@Mod("obvora")
public final class ForgeEntrypoint {
    /**
     * Forge constructs this class when it loads the mod, so all wiring here happens before any
     * registry event fires.
     */
    public ForgeEntrypoint() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Order matters. Platform.install comes before ObvoRa.initialise so the shared code
        // finds the services. services.bind follows it so every DeferredRegister created during
        // initialise is attached to the mod bus.
        VForgePlatform.install("obvora");
        VForgeNetwork.install("obvora");
        ForgeServices services = new ForgeServices();
        Platform.install(services);
        ObvoRa.initialise();
        services.bind(bus);
        TTWire.create();
        // The client wiring is only evaluated on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ForgeClient::bind);

        // Both command trees are registered again each time Forge raises the command event.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
            TTCommands.register(e.getDispatcher());
            BoardSaveCommands.register(e.getDispatcher());
        });
        MinecraftForge.EVENT_BUS.addListener(ForgeBoardLifecycle::onExpire);
        MinecraftForge.EVENT_BUS.addListener(ForgeBoardLifecycle::onLeave);
        // Verdicts on expiring boards run only after each server tick has finished, once that
        // tick's entity removals are known.
        VPlatform.serverTick(VPlatform.Phase.END, ForgeBoardLifecycle::afterTick);
        VPlatform.serverStopped(ForgeBoardLifecycle::onStopped);

        // Only server-side players are handled, and the chair is cleared before the practice
        // session.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                ChairPlayerEvents.onLogout(sp);
                PracticeSessions.logout(sp);
            }
        });
        // A second stop hook, separate from the board purge, closes practice sessions.
        VPlatform.serverStopped(PracticeSessions::stopped);
        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) ChairPlayerEvents.onLogin(sp);
        });
    }
}
