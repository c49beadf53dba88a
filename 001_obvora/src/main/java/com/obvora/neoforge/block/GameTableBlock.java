package com.obvora.neoforge.block;

import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTTags;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * Base block for game tables: a tabletop on four legs, facing away from the placing player.
 * Right-click fits boards, stakes tagged items, and opens the table view; sneaking empty-handed
 * takes the board off.
 */
public abstract class GameTableBlock extends class_2237 {
    public static final class_2754<class_2350> FACING = class_2741.field_12481;

    /**
     * One shape serves every facing because the tabletop and leg layout is unchanged by quarter
     * turns.
     */
    private static final class_265 SHAPE = class_259.method_17786(
            class_2248.method_9541(0, 12, 0, 16, 16, 16), // tabletop
            new class_265[]{
                    class_2248.method_9541(1, 0, 1, 3, 12, 3),
                    class_2248.method_9541(13, 0, 1, 15, 12, 3),
                    class_2248.method_9541(1, 0, 13, 3, 12, 15),
                    class_2248.method_9541(13, 0, 13, 15, 12, 15)
            }
    );

    public GameTableBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11035));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 ctx) {
        // Face the placing player.
        class_2350 seated = ctx.method_8042().method_10153();
        return (class_2680) this.method_9564().method_11657(FACING, seated);
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rot) {
        return state.method_11657(FACING, rot.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new GameTableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(
            class_1937 level,
            class_2680 state,
            class_2591<T> type) {
        if (level.method_8608()) return null; // ticks on the server only
        return method_31618(
                type,
                TTBlockEntities.GAME_TABLE.get(),
                (lvl, pos, st, be) -> be.serverTick()
        );
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                              @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // The owner is set on the server only, and only when a player placed the block; a null or
        // non-player placer sets none.
        if (!level.method_8608() && placer instanceof class_1657 player
                && level.method_8321(pos) instanceof GameTableBlockEntity table) {
            table.setOwner(player);
        }
    }

    /** With the obvora.artPreview system property set, the block model is hidden. */
    @Override
    protected class_2464 method_9604(class_2680 state) {
        // The property is read on every call, so it takes effect without re-registering the block.
        return Boolean.getBoolean("obvora.artPreview")
                ? class_2464.field_11455
                : class_2464.field_11458;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
                                      class_3726 ctx) {
        return SHAPE;
    }

    // The comparator signal comes from the block entity's game state.
    @Override
    protected boolean method_9498(class_2680 state) {
        return true;
    }

    @Override
    protected int method_9572(class_2680 state, class_1937 level, class_2338 pos) {
        // Without the expected block entity the comparator reads 0.
        return level.method_8321(pos) instanceof GameTableBlockEntity table
                ? table.analogSignal()
                : 0;
    }

    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level,
                                        class_2338 pos, class_1657 player, class_1268 hand,
                                        class_3965 hit) {
        // Boards are checked before the stake tag, so a board item is never staked even if tagged.
        if (stack.method_7909() instanceof BoardInsertItem) {
            return BoardInteraction.fit(level, pos, player, stack);
        }
        // Only tagged items can be staked.
        if (!stack.method_31573(TTTags.STAKES)) return class_1269.field_52423;
        // The client reports success without knowing whether the stake will be accepted.
        if (level.method_8608()) return class_1269.field_5812;
        // A refused stake gives the same result as an untagged item.
        return level.method_8321(pos) instanceof GameTableBlockEntity table && table.stake(player, stack)
                ? class_1269.field_5812
                : class_1269.field_52423;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                        class_1657 player, class_3965 hit) {
        // Board removal takes priority, so a sneaking empty-handed click never opens the view.
        if (BoardInteraction.remove(level, pos, player)) return class_1269.field_5812;
        // A table without a playable game only hands back pending items.
        if (level.method_8321(pos) instanceof GameTableBlockEntity bare && !bare.isPlayable()) {
            if (player instanceof class_3222 sbare) bare.deliverPending(sbare);
            return class_1269.field_5812;
        }
        if (level.method_8608()) return class_1269.field_5812;
        if (player instanceof class_3222 sp && level.method_8321(pos) instanceof GameTableBlockEntity table) {
            table.setWatching(sp, true);
            table.broadcast();
            table.sendViewTo(sp);
            Platform.sendToPlayer(sp, new OpenTablePayload(pos));
        }
        return class_1269.field_21466;
    }

    /**
     * Must run while the block entity still exists; once it is gone nothing is dropped.
     */
    protected void beforeTableRemoval(class_2680 state, class_1937 level, class_2338 pos) {
        if (level.method_8321(pos) instanceof GameTableBlockEntity table) {
            table.dropStakes();
            table.dropBoard();
        }
    }
}
