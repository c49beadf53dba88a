// Stand-in for the game's net.minecraft.world.phys.shapes.VoxelShape (not served by any registry).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A block shape kept as the boxes it was built from (coordinates in blocks, 0 to 1 for one block). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    /** The smallest box around every part; fails on an empty shape, as the game does. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }




    /** Whether a point lies inside any part. */
    boolean contains(double x, double y, double z) {
        for (AABB box : boxes) {
            if (box.contains(x, y, z)) return true;
        }
        return false;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** Walks the twelve edges of every box. */
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX};
            double[] ys = {b.minY, b.maxY};
            double[] zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) action.consume(b.minX, y, z, b.maxX, y, z);
            }
            for (double x : xs) {
                for (double z : zs) action.consume(x, b.minY, z, x, b.maxY, z);
            }
            for (double x : xs) {
                for (double y : ys) action.consume(x, y, b.minZ, x, y, b.maxZ);
            }
        }
    }

    /** Walks every box. */
    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
