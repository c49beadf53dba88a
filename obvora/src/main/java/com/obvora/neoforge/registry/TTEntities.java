/*
 * Registers the chair seat entity type. It is in the miscellaneous category, measures a quarter
 * block each way, cannot be summoned and is tracked by clients within a range of 10. The empty
 * register() makes callers load the class.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class TTEntities {
    private TTEntities() {}

    public static final Platform.Registration<EntityType<?>> ENTITIES = Platform.registry(Registries.ENTITY_TYPE);

    public static final RegistryRef<EntityType<ChairSeatEntity>> CHAIR_SEAT = ENTITIES.register("chair_seat", () -> EntityType.Builder.of(ChairSeatEntity::new, MobCategory.MISC)
            .sized(0.25f, 0.25f)
            .noSummon()
            .clientTrackingRange(10)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Platform.id("chair_seat"))));

    public static void register() {}
}
