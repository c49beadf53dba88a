// Stand-in for the game's net.minecraft.world.InteractionResult (not served by any registry).
package net.minecraft.world;

/** The outcome of using something. */
public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail,
        InteractionResult.Pass, InteractionResult.TryEmptyHandInteraction {
    Success SUCCESS = new Success(SwingSource.CLIENT);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER);
    Success CONSUME = new Success(SwingSource.NONE);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    /** Which side swings the arm. */
    enum SwingSource {
        NONE,
        CLIENT,
        SERVER
    }

    /** The action happened. */
    record Success(SwingSource swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The action was refused. */
    record Fail() implements InteractionResult {
    }

    /** Nothing happened; the next handler may act. */
    record Pass() implements InteractionResult {
    }

    /** The item did nothing; try again as if the hand were empty. */
    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
