// Stand-in for the game's net.minecraft.commands.arguments.selector.EntitySelector (not served by any registry).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Which players a command means: one by name or UUID, or a selector (@s, @p, @r, @a). */
public final class EntitySelector {
    /** The kinds of selection. */
    public enum Kind {
        NAME,
        UUID,
        SELF,
        NEAREST,
        RANDOM,
        ALL
    }

    private final Kind kind;
    private final String name;
    private final UUID uuid;

    public EntitySelector(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public Kind kind() {
        return kind;
    }

    public boolean isSingle() {
        return kind != Kind.ALL;
    }

    /**
     * Only online players are found, and no selector options such as distance, limit, sort or type
     * are supported. The game's selector also matches other entities and applies those filters.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> result = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.getEntity() instanceof ServerPlayer player) result.add(player);
            }
            case NAME -> {
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    if (player.getGameProfile().name().equalsIgnoreCase(name)) result.add(player);
                }
            }
            case UUID -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayer(uuid);
                if (player != null) result.add(player);
            }
            case NEAREST -> {
                Vec3 at = source.getPosition();
                source.getServer().getPlayerList().getPlayers().stream()
                        .filter(player -> player.level() == source.getLevel())
                        .min(Comparator.comparingDouble(player -> distanceSqr(player.position(), at)))
                        .ifPresent(result::add);
            }
            case RANDOM -> {
                List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
                if (!all.isEmpty()) result.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
            }
            case ALL -> result.addAll(source.getServer().getPlayerList().getPlayers());
        }
        return result;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    private static double distanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
