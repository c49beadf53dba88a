package com.obvora.neoforge.item;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_9334;

/**
 * Single-cell counterpart of LargeGameTableItem. Only the component guard is added to the
 * inherited placement.
 */
public class SmallGameTableItem extends class_1747 {
    public SmallGameTableItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    public class_1269 method_7712(class_1750 context) {
        // Stacks carrying either of these components are not placed.
        if (context.method_8041().method_57826(class_9334.field_49623)
                || context.method_8041().method_57826(class_9334.field_49611)) {
            // Same guard as LargeGameTableItem; keep the two in step.
            return class_1269.field_5814;
        }
        return super.method_7712(context);
    }
}
