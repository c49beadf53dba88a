/*
 * Fills the test-function registry with the port's in-game tests, one entry per test method, each
 * under a snake_case name that mirrors the method. Nothing is registered until register() is
 * called. The class keeps no state: each entry pairs a name with a supplier that yields the test
 * body.
 */
package com.obvora.neoforge.testing;

import com.obvora.neoforge.platform.Platform;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Registers the port's in-game tests as test functions in the mod's
 * namespace. The assertions live in {@link PortLifecycleTests} and
 * {@link PortGameTests}.
 */
public final class PortTestFunctions {
    private PortTestFunctions() {}

    /**
     * Each call builds a fresh Registration handle, so calling this twice asks the registry to
     * take every name a second time.
     */
    public static void register() {
        // The registry's element type is a Consumer of GameTestHelper, so every entry must be a
        // method that takes the helper and returns nothing.
        Platform.Registration<Consumer<GameTestHelper>> registry =
                Platform.registry(Registries.TEST_FUNCTION);

        // Lifecycle (furniture, persistence).
        registry.register("chair_mount_is_transient", () -> PortLifecycleTests::chairMountIsTransient);
        // The outer lambda is the Supplier the registry calls. The method reference it returns is
        // the test itself, which the game test framework later runs with a GameTestHelper.
        registry.register("small_removal", () -> PortLifecycleTests::smallRemoval);
        registry.register("large_center_removal", () -> PortLifecycleTests::largeCenterRemoval);
        registry.register("large_edge_removal", () -> PortLifecycleTests::largeEdgeRemoval);
        registry.register("saved_data_round_trip", () -> PortLifecycleTests::savedDataRoundTrip);

        // Furniture shapes and recipes.
        registry.register("furniture_shapes_stay_simple", () -> PortGameTests::furnitureShapesStaySimple);
        // The string, not the method name, is what the entry is registered under, so the two can
        // drift apart without any error.
        registry.register("all_board_and_furniture_recipes_are_loaded", () -> PortGameTests::allBoardAndFurnitureRecipesAreLoaded);

        // Core behavior shared by every game.
        registry.register("whole_roster_preserves_positions_and_redacts_spectators", () -> PortGameTests::wholeRosterPreservesPositionsAndRedactsSpectators);
        // Each name here is the method name written in snake_case. Keep that pairing when adding a
        // test, since nothing in the code checks it.
        registry.register("unseated_players_cannot_move_any_game", () -> PortGameTests::unseatedPlayersCannotMoveAnyGame);
        registry.register("saved_board_returns_stakes_and_consumes_one_reference", () -> PortGameTests::savedBoardReturnsStakesAndConsumesOneReference);
        registry.register("destruction_cleans_only_the_destroyed_board", () -> PortGameTests::destructionCleansOnlyTheDestroyedBoard);
        registry.register("deal_counter_and_settings_window_guard_the_table", () -> PortGameTests::dealCounterAndSettingsWindowGuardTheTable);
        registry.register("corrupted_position_reset_deals_again", () -> PortGameTests::corruptedPositionResetDealsAgain);
        registry.register("action_codec_preserves_dimension_and_intent", () -> PortGameTests::actionCodecPreservesDimensionAndIntent);
        registry.register("practice_codecs_keep_session_revision_and_stage", () -> PortGameTests::practiceCodecsKeepSessionRevisionAndStage);
        registry.register("repetition_and_public_journal_survive_reload", () -> PortGameTests::repetitionAndPublicJournalSurviveReload);
        registry.register("settings_follow_the_chairs_not_the_owner", () -> PortGameTests::settingsFollowTheChairsNotTheOwner);

        // Truco.
        registry.register("truco_settings_are_guarded", () -> PortGameTests::trucoSettingsAreGuarded);
        registry.register("truco_refuses_three_players", () -> PortGameTests::trucoRefusesThreePlayers);
        registry.register("truco_deals_play_a_call_and_answer", () -> PortGameTests::trucoDealsPlayACallAndAnswer);
        registry.register("truco_settings_survive_pickup_and_rematch", () -> PortGameTests::trucoSettingsSurvivePickupAndRematch);

        // Bots.
        registry.register("bot_plays_pauses_and_resumes", () -> PortGameTests::botPlaysPausesAndResumes);
        registry.register("bot_seats_are_guarded_and_saved", () -> PortGameTests::botSeatsAreGuardedAndSaved);
        // Adding a test takes a method in PortGameTests or PortLifecycleTests plus one line here.
        // A method without a line here is never registered and so never runs.
        registry.register("bot_thinking_is_dropped_when_the_position_changes", () -> PortGameTests::botThinkingIsDroppedWhenThePositionChanges);
    }
}
