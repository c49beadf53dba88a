package com.obvora.neoforge.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/** The single-block game table. */
public class SmallGameTableBlock extends GameTableBlock {

    /**
     * Shares FITTED with the large table so both blocks expose the same property.
     */
    public static final MapCodec<SmallGameTableBlock> CODEC = method_54094(SmallGameTableBlock::new);

    public SmallGameTableBlock(class_4970.class_2251 properties) {
        super(properties);
        // Defaults to facing the same direction as the large table, unfitted.
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11035)
                .method_11657(LargeGameTableBlock.FITTED, false));
    }

    @Override
    protected MapCodec<SmallGameTableBlock> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, LargeGameTableBlock.FITTED);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
                                  class_3726 context) {
        // One block means one shape; there is no part grid to index.
        return SmallTableGeometry.shape(state.method_11654(FACING), state.method_11654(LargeGameTableBlock.FITTED));
    }
}
