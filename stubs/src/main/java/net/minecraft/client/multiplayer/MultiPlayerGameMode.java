// Stand-in for the game's net.minecraft.client.multiplayer.MultiPlayerGameMode (not served by any registry).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's world actions, as the client asks the server to do them. It keeps which block is
 * being broken; the host's {@link ServerSide} carries each action to the server.
 */
public final class MultiPlayerGameMode {
    private final ServerSide server;
    private BlockPos destroying;
    private Direction destroyFace;

    public MultiPlayerGameMode(ServerSide server) {
        this.server = server;
    }

    /** Starts breaking the block, unless it is the one already being broken. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (pos.equals(destroying)) {
            return true;
        }
        if (destroying != null) {
            server.stopDestroyBlock(destroying, destroyFace);
        }
        destroying = pos;
        destroyFace = face;
        server.startDestroyBlock(pos, face);
        return true;
    }

    /** Goes on breaking the block; a different block starts over. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!pos.equals(destroying)) {
            return startDestroyBlock(pos, face);
        }
        server.continueDestroyBlock(pos, face);
        return true;
    }

    public void stopDestroyBlock() {
        if (destroying != null) {
            server.stopDestroyBlock(destroying, destroyFace);
        }
        destroying = null;
        destroyFace = null;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return server.useItemOn(hand, hit);
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        server.containerInput(containerId, slot, button, input);
    }

    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
        server.placeRecipe(containerId, recipe, useMaxItems);
    }

    /** Drops the held item: one, or the whole stack. */
    public void dropSelected(boolean fullStack) {
        server.dropSelected(fullStack);
    }

    /** Carries the player's actions to the server. */
    public interface ServerSide {
        void startDestroyBlock(BlockPos pos, Direction face);

        void continueDestroyBlock(BlockPos pos, Direction face);

        void stopDestroyBlock(BlockPos pos, Direction face);

        InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit);

        void containerInput(int containerId, int slot, int button, ContainerInput input);

        void placeRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems);

        void dropSelected(boolean fullStack);
    }
}
