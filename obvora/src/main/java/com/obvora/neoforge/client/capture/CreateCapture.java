/*
 * Runs client-side capture directives that involve contraption entities. `directive` either
 * records a `carrierstate` line at once or stores the split arguments as the single pending
 * directive with a tick budget. `tick` then calls `check` once per client tick until it yields a
 * completion line or the budget runs out. The four fields hold the pending state shared by
 * `directive`, `tick` and `check`, and a new directive overwrites any pending one. Carried blocks
 * are found by subtracting each contraption's anchor from the built position, and their tables are
 * resolved through `TableSites.client`.
 */
package com.obvora.neoforge.client.capture;

import com.obvora.core.game.Player;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.TableSites;
import com.obvora.neoforge.client.GameTableScreen;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Create-aware capture directives: waiting for contraptions, sitting on and using their blocks,
 * and reading the state of tables they carry.
 *
 * <p>Only reached through {@link CaptureExtension#find()}, which returns an instance only when
 * Create is installed.
 */
public final class CreateCapture implements CaptureExtension {

    /** Client ticks between use/click retries. */
    private static final int RETRY_TICKS = 10;
    /** Default ticks a directive may wait before it is failed instead. */
    private static final int DEFAULT_TIMEOUT = 2400;

    /**
     * Arguments of the one directive in progress, or null when idle; `check` dispatches on its
     * first token.
     */
    private String[] pending;
    /**
     * Ticks left before the pending directive is refused. With a timeout of 1, the first
     * unsuccessful tick drops it to 0 and times out, so exactly one check runs.
     */
    private int remaining;
    /**
     * Countdown between click attempts. Starting at 0 makes the first `--retry` reach -1, so the
     * first attempt happens on the first tick, and later ones every `RETRY_TICKS` ticks.
     */
    private int retry;
    /**
     * Set once `contraptionuse` has pressed use; the following check reports completion.
     */
    private boolean clicked;

    /**
     * Instances come only from `create`, which `CaptureExtension.find` invokes reflectively.
     */
    private CreateCapture() {}

    /** Null unless Create is actually installed. */
    public static CaptureExtension create() {
        // Returning null here makes `CaptureExtension.find` return null as well.
        return ModList.get().isLoaded("create") ? new CreateCapture() : null;
    }

    /** A contraption entity together with a block's position in that contraption's frame. */
    private record Carried(AbstractContraptionEntity entity, BlockPos local) {}

    /** The world position a block was built at, read from three consecutive arguments. */
    private static BlockPos built(String[] parts, int at) {
        // A missing or non-integer argument throws from the array access or `parseInt`, and
        // nothing in this class catches it.
        return new BlockPos(Integer.parseInt(parts[at]), Integer.parseInt(parts[at + 1]), Integer.parseInt(parts[at + 2]));
    }

    /** The contraption holding the block built at the given position, with its contraption-local coordinate. */
    private static Carried find(Minecraft minecraft, BlockPos built) {
        // The first contraption in render order whose block map holds the local position wins. For
        // example, built (10, 64, 5) with anchor (8, 60, 5) gives local (2, 4, 0).
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof AbstractContraptionEntity carrier && !carrier.isRemoved()
                    && carrier.getContraption() != null && carrier.getContraption().anchor != null) {
                BlockPos local = built.subtract(carrier.getContraption().anchor);
                if (carrier.getContraption().getBlocks().containsKey(local)) return new Carried(carrier, local);
            }
        }
        return null;
    }

    /**
     * Null when nothing was found or no carriers are installed; the contraption's entity id serves
     * as the carrier id.
     */
    private static GameTableBlockEntity table(Minecraft minecraft, Carried carried) {
        return carried == null ? null : TableSites.client(minecraft.level, carried.entity().getId(), carried.local());
    }

    /** A directive's timeout in client ticks, defaulting when the argument is absent. */
    private static int timeout(String[] parts, int at) {
        // A non-numeric timeout argument throws; an absent one falls back to 2400 ticks.
        return parts.length > at ? Integer.parseInt(parts[at]) : DEFAULT_TIMEOUT;
    }

    @Override
    public int directive(Minecraft minecraft, String[] parts, List<String> recorded, List<String> refused) {
        // Argument layouts: `awaitcontraption`/`contraptionsit` x y z [timeout]; `contraptionuse`
        // x y z [dy] [timeout]; `awaitcarrierseat` x y z name seat [timeout]; `awaitcarrierscreen`
        // [timeout]; `awaitcarriermove` x y z moves [timeout]; `carrierstate` label x y z.
        switch (parts[0]) {
            // Each waiting case resets `retry` and `clicked` so that click state from an earlier
            // directive cannot complete or delay this one.
            case "awaitcontraption", "contraptionsit", "contraptionuse" -> {
                remaining = switch (parts[0]) {
                    case "awaitcontraption" -> timeout(parts, 4);
                    case "contraptionsit" -> timeout(parts, 4);
                    default -> timeout(parts, 5); // contraptionuse
                };
                pending = parts;
                retry = 0;
                clicked = false;
                return 1;
            }
            case "awaitcarrierseat" -> {
                remaining = timeout(parts, 6);
                pending = parts;
                retry = 0;
                clicked = false;
                return 1;
            }
            case "awaitcarrierscreen" -> {
                remaining = timeout(parts, 1);
                pending = parts;
                retry = 0;
                clicked = false;
                return 1;
            }
            case "awaitcarriermove" -> {
                remaining = timeout(parts, 5);
                pending = parts;
                retry = 0;
                clicked = false;
                return 1;
            }
            case "carrierstate" -> {
                record(minecraft, parts, recorded, refused);
                return 8; // recorded synchronously
            }
            default -> {
                return -1; // not a Create directive
            }
        }
    }

    @Override
    public int tick(Minecraft minecraft, List<String> recorded, List<String> refused) {
        if (pending == null) return 0;
        // Checking before decrementing lets a directive that is satisfied on its last tick still
        // complete instead of timing out.
        String done = check(minecraft);
        if (done != null) {
            recorded.add(done);
            ObvoRa.LOGGER.info("capture: {}", done);
            pending = null;
            return 0;
        }
        if (--remaining <= 0) {
            refused.add("Timed out: " + String.join(" ", pending));
            ObvoRa.LOGGER.warn("capture: timed out {}", String.join(" ", pending));
            pending = null;
            return -1;
        }
        return 1;
    }

    /** The completion line for the pending directive, or null to keep waiting. */
    private String check(Minecraft minecraft) {
        String[] parts = pending;
        switch (parts[0]) {
            case "awaitcontraption" -> {
                // The position is parsed again on every tick and once more for the message.
                Carried carried = find(minecraft, built(parts, 1));
                return carried == null ? null : "Contraption " + carried.entity().getId()
                    + " carries " + built(parts, 1).toShortString() + " at local " + carried.local().toShortString();
            }
            case "contraptionsit" -> {
                Carried carried = find(minecraft, built(parts, 1));
                if (carried == null) return null;
                UUID me = minecraft.player.getUUID();
                // Sitting counts only when the player rides this very contraption and its seat map
                // places the player's UUID at this local position.
                if (minecraft.player.getVehicle() == carried.entity()
                        && carried.local().equals(carried.entity().getContraption().getSeatOf(me))) {
                    return "Sat on contraption " + carried.entity().getId() + " seat local "
                        + carried.local().toShortString() + " at " + minecraft.player.position();
                }
                // No click while a screen is open or while the player rides anything. A player
                // riding the contraption in the wrong seat therefore just waits out the timeout.
                // 0.56 aims a little above the block's middle.
                if (minecraft.screen == null && minecraft.player.getVehicle() == null && --retry <= 0) {
                    retry = RETRY_TICKS;
                    tryClick(minecraft, carried, 0.56);
                }
                return null;
            }
            case "contraptionuse" -> {
                // Tested before searching, so completion is reported on the tick after the press
                // whether or not the use had any effect.
                if (clicked) return "Used contraption block " + built(parts, 1).toShortString();
                Carried carried = find(minecraft, built(parts, 1));
                if (carried != null && minecraft.screen == null && --retry <= 0) {
                    retry = RETRY_TICKS;
                    // The optional aim height comes from `parts[4]` and defaults to the block's
                    // middle.
                    clicked = tryClick(minecraft, carried, parts.length > 4 ? Double.parseDouble(parts[4]) : 0.5);
                }
                return null;
            }
            case "awaitcarrierseat" -> {
                Carried carried = find(minecraft, built(parts, 1));
                GameTableBlockEntity table = table(minecraft, carried);
                // `parts[4]` is a player name looked up in the connection's player list, and
                // `parts[5]` is a 1-based seat number: "2" becomes `Player.of(1)`.
                PlayerInfo info = minecraft.player.connection.getPlayerInfo(parts[4]);
                if (table == null || info == null) return null;
                UUID holder = table.seat(Player.of(Integer.parseInt(parts[5]) - 1));
                // A null seat holder never equals the profile id, so an empty seat keeps waiting.
                return info.getProfile().getId().equals(holder)
                    ? "Carrier table seats " + parts[4] + " in seat " + parts[5] : null;
            }
            case "awaitcarrierscreen" -> {
                if (!(minecraft.screen instanceof GameTableScreen screen)) return null;
                // If the screen's fields cannot be read, the returned text holds no ":carrier/"
                // and the directive waits until it times out.
                String address = screenAddress(screen);
                // Matches the "obvora:carrier/<id>" addresses made by TableSites.carrier.
                return address.contains(":carrier/") ? "Carrier screen open: " + address : null;
            }
            case "awaitcarriermove" -> {
                GameTableBlockEntity table = table(minecraft, find(minecraft, built(parts, 1)));
                // Completes once the count reaches the target or passes it. With a target of 3 and
                // 4 moves, it reports move 4.
                return table != null && table.moveCount() >= Integer.parseInt(parts[4])
                    ? "Carrier table reached move " + table.moveCount() : null;
            }
            // A non-null line makes `tick` record it and clear `pending`, so an unknown name ends
            // at once rather than waiting out its timeout.
            default -> {
                // Not a known pending directive.
                return "unhandled " + parts[0];
            }
        }
    }

    /**
     * Turns the player towards the carried block, {@code dy} above its bottom, and presses use
     * when the contraption ray trace hits that block.
     *
     * @return whether use was pressed
     */
    private static boolean tryClick(Minecraft minecraft, Carried carried, double dy) {
        LocalPlayer player = minecraft.player;
        // Aims at the block's horizontal centre, `dy` above its bottom, and converts from the
        // contraption's frame to world space with partial tick 1.0.
        Vec3 target = carried.entity().toGlobalVector(new Vec3(carried.local().getX() + 0.5,
            carried.local().getY() + dy, carried.local().getZ() + 0.5), 1.0F);
        Vec3 eye = player.getEyePosition();
        double dx = target.x - eye.x;
        double dz = target.z - eye.z;
        // Face the target in world space.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(target.y - eye.y, Math.hypot(dx, dz)));
        player.setYRot(yaw);
        // Matching the previous-tick rotations stops interpolation from blending in the old
        // facing.
        player.yRotO = yaw;
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
        player.xRotO = pitch;

        // Press use only when the trace hits the intended block.
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        BlockHitResult hit = ContraptionHandlerClient
            .rayTraceContraption(eye, reach, carried.entity());
        // The contraption ray trace reports positions in the contraption's frame, so it is
        // compared with the local position, not the world one.
        if (hit == null || !hit.getBlockPos().equals(carried.local())) return false;

        // Counts a press on the use key's mapping; the client's own input handling then performs
        // the use.
        KeyMapping.click(minecraft.options.keyUse.getKey());
        ObvoRa.LOGGER.info("capture: pressed use at contraption {} local {} (world {})",
            carried.entity().getId(), carried.local().toShortString(), target);
        return true;
    }

    /** The open screen's table address, for {@code awaitcarrierscreen}'s contains-check. */
    private static String screenAddress(GameTableScreen screen) {
        try {
            // Reads the screen's private fields by name. If either is missing, the catch below
            // returns the "unreadable" text instead.
            Field dimension = GameTableScreen.class.getDeclaredField("dimension");
            Field pos = GameTableScreen.class.getDeclaredField("pos");
            dimension.setAccessible(true);
            pos.setAccessible(true);
            // Produces text such as "obvora:carrier/7 @ 1, 2, 3".
            return dimension.get(screen) + " @ " + ((BlockPos) pos.get(screen)).toShortString();
        } catch (ReflectiveOperationException e) {
            return "unreadable " + e;
        }
    }

    /**
     * Records one line describing the carried table at the given position and the player's
     * relation to it, or refuses when no carried table is there.
     */
    private static void record(Minecraft minecraft, String[] parts, List<String> recorded, List<String> refused) {
        // `parts[1]` is only a label echoed into the output; the position starts at `parts[2]`.
        Carried carried = find(minecraft, built(parts, 2));
        GameTableBlockEntity table = table(minecraft, carried);
        if (table == null) {
            refused.add("carrierstate " + parts[1] + ": no carried table at " + built(parts, 2).toShortString());
            return;
        }
        LocalPlayer player = minecraft.player;
        Entity vehicle = player.getVehicle();
        // Rebuilds the same address form that `TableSites.carrierOf` parses back into the entity
        // id.
        ResourceLocation address = TableSites.carrier(carried.entity().getId());
        // Only controlled contraptions report a rotation angle.
        String angle = carried.entity() instanceof ControlledContraptionEntity controlled
            ? String.format("%.1f", controlled.getAngle(1.0F)) : "n/a";
        // One line per call, holding the rules id, encoded state, move count, seats the player
        // controls, vehicle, seat, angle, the table's world centre and the player's position.
        String line = "Carrier " + parts[1] + " " + player.getGameProfile().getName()
            + " @ " + address + " local " + carried.local().toShortString()
            + ": " + table.rules().id() + " | " + table.state().encode()
            + " | moves=" + table.moveCount() + " seats=" + table.controlledSeats(player.getUUID())
            + " vehicle=" + (vehicle == null ? "none" : BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()) + "#" + vehicle.getId())
            + " seat=" + carried.entity().getContraption().getSeatOf(player.getUUID())
            + " angle=" + angle
            + " tableAt=" + carried.entity().toGlobalVector(Vec3.atCenterOf(carried.local()), 1.0F)
            + " playerPos=" + player.position();
        recorded.add(line);
        ObvoRa.LOGGER.info("capture: {}", line);
    }
}
