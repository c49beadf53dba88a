// Stand-in for the Create mod's com.simibubi.create.content.contraptions.ContraptionHandlerClient (not served by any registry).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side lookups on contraptions. */
public final class ContraptionHandlerClient {
    /** The length of one step along a traced ray, in blocks. */
    private static final double STEP = 1.0 / 32.0;

    private ContraptionHandlerClient() {}

    /**
     * The first contraption block a ray from {@code origin} to {@code target} (level coordinates)
     * passes through, as a hit in contraption-local coordinates; null when it passes none.
     */
    public static BlockHitResult rayTraceContraption(Vec3 origin, Vec3 target, AbstractContraptionEntity entity) {
        Vec3 from = entity.toLocalVector(origin, 1.0F);
        Vec3 to = entity.toLocalVector(target, 1.0F);
        Vec3 delta = to.subtract(from);
        int steps = (int) Math.ceil(delta.length() / STEP);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale(steps == 0 ? 0 : (double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (entity.getContraption().getBlocks().containsKey(pos)) {
                return new BlockHitResult(at, entered(delta), pos, false);
            }
        }
        return null;
    }

    /** The face a ray going along {@code delta} enters a block through. */
    private static Direction entered(Vec3 delta) {
        double x = Math.abs(delta.x), y = Math.abs(delta.y), z = Math.abs(delta.z);
        if (y >= x && y >= z) return delta.y > 0 ? Direction.DOWN : Direction.UP;
        if (x >= z) return delta.x > 0 ? Direction.WEST : Direction.EAST;
        return delta.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
