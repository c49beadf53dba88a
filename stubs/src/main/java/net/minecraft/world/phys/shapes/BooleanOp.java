// Stand-in for the game's net.minecraft.world.phys.shapes.BooleanOp (not served by any registry).
package net.minecraft.world.phys.shapes;

/** How two shapes are combined cell by cell. */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    BooleanOp SAME = (a, b) -> a == b;

    boolean apply(boolean first, boolean second);
}
