// Stand-in for the game's net.minecraft.world.phys.shapes.Shapes (not served by any registry).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

/** Builds and compares block shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Both shapes' boxes are kept as given, so overlapping or repeated boxes stay separate in
     * toAabbs and forAllEdges, whereas the game merges the two shapes into one voxel grid before
     * listing boxes or edges.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new VoxelShape(boxes);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) result = or(result, other);
        return result;
    }

    /**
     * Whether combining the shapes with the operation leaves any volume: the space is cut at
     * every box face of either shape and each cell is tested at its centre.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("op must be false for two empty shapes");
        TreeSet<Double> xs = new TreeSet<>();
        TreeSet<Double> ys = new TreeSet<>();
        TreeSet<Double> zs = new TreeSet<>();
        for (VoxelShape shape : List.of(first, second)) {
            for (AABB b : shape.toAabbs()) {
                xs.add(b.minX);
                xs.add(b.maxX);
                ys.add(b.minY);
                ys.add(b.maxY);
                zs.add(b.minZ);
                zs.add(b.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]);
        Double[] y = ys.toArray(new Double[0]);
        Double[] z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            double cx = (x[i] + x[i + 1]) / 2;
            for (int j = 0; j + 1 < y.length; j++) {
                double cy = (y[j] + y[j + 1]) / 2;
                for (int k = 0; k + 1 < z.length; k++) {
                    double cz = (z[k] + z[k + 1]) / 2;
                    if (op.apply(first.contains(cx, cy, cz), second.contains(cx, cy, cz))) return true;
                }
            }
        }
        return false;
    }

    /** Receives a line or a box as two corners. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
