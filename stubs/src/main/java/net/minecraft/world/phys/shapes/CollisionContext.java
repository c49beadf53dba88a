// Stand-in for the game's net.minecraft.world.phys.shapes.CollisionContext (not served by any registry).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a collision shape is asked for: an entity, or nobody. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
        @Override
        public Entity entity() {
            return null;
        }
    };

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity asking, or null. */
    Entity entity();
}
