package com.obvora.neoforge.network;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.entity.ChairSeatEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TTNetwork {
/**
 * Keyed weakly by player, so a player's budget does not keep the player object alive.
 */
private static final Map<ServerPlayer, ActionBudget> ACTION_BUDGETS = new WeakHashMap<>();

/**
 * Per-player action budget: at most 8 actions per tick, and at most one
 * corrective view every 5 ticks.
 */
private static final class ActionBudget {
    /**
     * A tick of MIN_VALUE makes the first accept reset the count.
     */
    int tick = Integer.MIN_VALUE; int actions; int lastCorrection; boolean corrected;
    /**
     * Allows eight actions per tick. The count restarts when the tick changes, so the 9th action
     * in one tick is refused.
     */
    boolean accept(int now) {
        if (tick != now) { tick = now; actions = 0; }
        return ++actions <= 8;
    }
    /**
     * The first correction is always allowed. For example, after a correction at tick 100, the
     * next one is allowed at tick 105.
     */
    boolean correct(int now) {
        if (!corrected || now - lastCorrection >= 5) { corrected = true; lastCorrection = now; return true; }
        return false;
    }
}

/** @return whether the current server tick's action budget admits this action */
public static boolean acceptAction(ServerPlayer player) {
    // Shares the same budget map as table actions, so both kinds of action draw on one per-tick
    // count.
    return ACTION_BUDGETS.computeIfAbsent(player, ignored -> new ActionBudget())
            .accept(player.level().getServer().getTickCount());
}

private TTNetwork() {}

/** All input is remote; every action is revalidated on the server. */
public static void handleActionForPlayer(TableActionPayload payload, ServerPlayer player) {
    // The budget is spent before any other check, so malformed or misdirected actions still count
    // against it.
    ActionBudget budget = ACTION_BUDGETS.computeIfAbsent(player, ignored -> new ActionBudget());
    int tick = player.level().getServer().getTickCount();
    if (!budget.accept(tick)) return;
    if (!player.level().dimension().identifier().equals(payload.dimension())) return;
    // Only loaded positions are looked up, so a client cannot point the lookup at an unloaded
    // position.
    if (!player.level().isLoaded(payload.pos())) return;
    GameTableBlockEntity table = player.level().getBlockEntity(payload.pos()) instanceof GameTableBlockEntity direct
            ? direct : LargeGameTableBlock.resolve(player.level(), payload.pos()).orElse(null);
    if (table == null) return;
    if (payload.action() == TableActionPayload.Action.WATCH) {
        // Closing the view is always allowed. Opening it requires reach.
        boolean open = payload.from() != 0;
        if (!open || table.inReach(player)) table.setWatching(player, open);
        return;
    }
    if (!table.inReach(player)) return;
    // A rejected action resends the authoritative view, rate-limited by the budget.
    boolean changed = switch (payload.action()) {
        // Only seats 0 to 3 ever reach Player.of.
        case SIT -> validSeat(payload.from()) && sitOnChair(table, player, Player.of(payload.from()));
        case STAND -> standUp(table, player);
        case SOLO -> table.setSolo(player, payload.from() != 0, payload.to());
        case FORFEIT -> table.forfeit(player);
        case KICK -> validSeat(payload.from()) && table.kick(player, Player.of(payload.from()));
        case UNSTAKE -> table.unstake(player);
        // An empty text means no promotion. This mirrors move(), which sends null as "".
        case MOVE -> forThisDeal(table, payload) && table.move(player, payload.from(), payload.to(),
                payload.text().isEmpty() ? null : payload.text());
        case NEW_GAME -> table.newGame(player, payload.text());
        case SET_OPTION -> forThisDeal(table, payload) && setOption(table, player, payload.text());
        // A to of 0 clears the bot. A to from 1 to n selects BotLevel n-1, the inverse of
        // TableActionPayload.bot.
        case BOT -> validSeat(payload.from()) && payload.to() >= 0 && payload.to() <= BotLevel.values().length
                && table.setBot(player, Player.of(payload.from()),
                        payload.to() == 0 ? null : BotLevel.values()[payload.to() - 1]);
        case WATCH -> false;
    };
    // A correction is only sent when nothing changed, so the client resyncs after a refused
    // action.
    if (!changed && budget.correct(tick)) table.sendViewTo(player);
}

/** A negative deal is unbound; otherwise the action must target the current deal. */
public static boolean forThisDeal(GameTableBlockEntity table, TableActionPayload payload) {
    // The default deal is -1, so actions built without withDeal are never stale.
    return payload.deal() < 0 || payload.deal() == table.deal();
}

/** Splits "key=value" text into an option key and value. */
private static boolean setOption(GameTableBlockEntity table, ServerPlayer player, String text) {
    int eq = text.indexOf('=');
    // Splits at the first '=' and requires a non-empty key. For example, "size=9" gives key "size"
    // and value "9"; "=9" is refused; "a=" sets an empty value.
    return eq > 0 && table.setOption(player, text.substring(0, eq), text.substring(eq + 1));
}

private static boolean sitOnChair(GameTableBlockEntity table, ServerPlayer player, Player seat) {
    if (!table.isPlayable() || !table.hasChair(seat)
            || !(player.level() instanceof ServerLevel level)) return false;
    // The seat is checked before the player mounts the chair, then taken.
    if (!table.canSit(player.getUUID(), seat)) return false;
    // If mounting fails, the seat is not taken.
    if (!ChairSeatEntity.seat(level, table.chairPos(seat), player, true)) return false;
    return table.sit(player, seat);
}

/** Leaving the table also leaves the chair. */
private static boolean standUp(GameTableBlockEntity table, ServerPlayer player) {
    boolean stood = table.stand(player);
    // The player leaves the chair even if the table refused the stand.
    if (player.getVehicle() instanceof ChairSeatEntity) player.stopRiding();
    return stood;
}

/** Seats are indices 0 to 3. */
private static boolean validSeat(int index) { return index >= 0 && index < 4; }
}
