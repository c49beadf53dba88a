// Stand-in for the game's net.minecraft.world.level.block.entity.ComparatorBlockEntity (not served by any registry).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Holds a comparator's output signal. */
public final class ComparatorBlockEntity extends BlockEntity {
    private int output;

    public ComparatorBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COMPARATOR, pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("OutputSignal", output);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        output = in.getIntOr("OutputSignal", 0);
    }

    public int getOutputSignal() {
        return output;
    }

    public void setOutputSignal(int output) {
        this.output = output;
    }
}
