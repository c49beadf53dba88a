package com.obvora.neoforge.block;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Resolves tables carried by entities, through the optional {@link Carriers} installed at runtime.
 *
 * <p>A carried table is addressed as {@code obvora:carrier/<entity-id>}.
 */
public final class TableSites {
    /** The carrier address space: {@code obvora:carrier/<entity-id>}. */
    private static final String PREFIX = "carrier/";

    /**
     * Volatile, so an install on one thread is seen by callers on other threads.
     */
    private static volatile Carriers carriers;

    private TableSites() {}

    /**
     * Installs the optional carriers. Until then, and when none are installed, nothing resolves.
     */
    public static void install(Carriers installed) {
        carriers = installed;
    }

    /** The address for a table carried by the given entity. */
    public static ResourceLocation carrier(int entityId) {
        // carrierOf reads back only non-negative ids. A negative id puts a sign in the path, and
        // carrierOf refuses it.
        return ResourceLocation.fromNamespaceAndPath("obvora", PREFIX + entityId);
    }

    /**
     * The entity id addressed by a carrier's dimension, if {@code dimension} is one. Digits only:
     * Java parsing also takes signs, and two spellings of the same number must not name two
     * carriers.
     */
    public static OptionalInt carrierOf(ResourceLocation dimension) {
        // Only the "obvora" namespace holds carriers; a null dimension resolves to none.
        if (dimension == null || !"obvora".equals(dimension.getNamespace())) return OptionalInt.empty();
        String path = dimension.getPath();
        if (!path.startsWith(PREFIX)) return OptionalInt.empty();
        String digits = path.substring(PREFIX.length());
        // Integer.MAX_VALUE has ten digits, so a longer run can never fit an int. Ten digits
        // always fit a long, so the parse below cannot overflow or throw.
        if (digits.isEmpty() || digits.length() > 10 || (digits.length() > 1 && digits.charAt(0) == '0')) {
            return OptionalInt.empty();
        }
        for (int index = 0; index < digits.length(); index++) {
            if (digits.charAt(index) < '0' || digits.charAt(index) > '9') return OptionalInt.empty();
        }
        long id = Long.parseLong(digits);
        return id > Integer.MAX_VALUE ? OptionalInt.empty() : OptionalInt.of((int) id);
    }

    /** The server table carried by the given entity, or null when no carriers are installed. */
    public static GameTableBlockEntity server(ServerPlayer player, int entityId, BlockPos local) {
        // Read the volatile field once, so an install between the null check and the call cannot
        // change which carriers answer.
        Carriers installed = carriers;
        return installed == null ? null : installed.server(player, entityId, local);
    }

    /** The client table carried by the given entity, or null when unresolvable. */
    public static GameTableBlockEntity client(Level level, int entityId, BlockPos local) {
        Carriers installed = carriers;
        return installed == null || level == null ? null : installed.client(level, entityId, local);
    }

    /** Resolves tables carried by entities without touching the world's block entities. */
    public interface Carriers {
        GameTableBlockEntity server(ServerPlayer player, int entityId, BlockPos local);

        GameTableBlockEntity client(Level level, int entityId, BlockPos local);
    }
}
