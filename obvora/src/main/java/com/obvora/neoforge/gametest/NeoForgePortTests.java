/*
 * Registers sixteen game tests with NeoForge under the obvora namespace, each a static method that
 * places the obvora:empty structure and hands its GameTestHelper to the matching PortGameTests
 * method. The annotations alone decide structure, namespace and timeout. Twelve tests share a
 * 100-tick budget and the four truco tests share 120, so moving a test between groups changes only
 * how long it may run.
 */
package com.obvora.neoforge.gametest;

import com.obvora.neoforge.testing.PortGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the contracts that cross Minecraft's registry, persistence, networking and block boundaries. */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class NeoForgePortTests {
    /**
     * Every wrapper here only forwards to the shared PortGameTests body, so the assertions live
     * there and this class supplies only the structure and tick budget. With prefixing turned off,
     * template "empty" resolves to obvora:empty and not to a class-prefixed name.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void allBoardAndFurnitureRecipesAreLoaded(GameTestHelper h) {
        // The helper is passed on unchanged, so the structure placement, tick clock and pass or
        // fail reporting all belong to the one run the framework started for this method.
        PortGameTests.allBoardAndFurnitureRecipesAreLoaded(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void furnitureShapesStaySimple(GameTestHelper h) {
        PortGameTests.furnitureShapesStaySimple(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void wholeRosterPreservesPositionsAndRedactsSpectators(GameTestHelper h) {
        PortGameTests.wholeRosterPreservesPositionsAndRedactsSpectators(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void unseatedPlayersCannotMoveAnyGame(GameTestHelper h) {
        PortGameTests.unseatedPlayersCannotMoveAnyGame(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void savedBoardReturnsStakesAndConsumesOneReference(GameTestHelper h) {
        PortGameTests.savedBoardReturnsStakesAndConsumesOneReference(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void destructionCleansOnlyTheDestroyedBoard(GameTestHelper h) {
        PortGameTests.destructionCleansOnlyTheDestroyedBoard(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void dealCounterAndSettingsWindowGuardTheTable(GameTestHelper h) {
        PortGameTests.dealCounterAndSettingsWindowGuardTheTable(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void corruptedPositionResetDealsAgain(GameTestHelper h) {
        PortGameTests.corruptedPositionResetDealsAgain(h);
    }

    /**
     * Even a codec check is registered as a game test here, so the obvora:empty structure is
     * placed before its body runs, like every other wrapper.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void actionCodecPreservesDimensionAndIntent(GameTestHelper h) {
        PortGameTests.actionCodecPreservesDimensionAndIntent(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void practiceCodecsKeepSessionRevisionAndStage(GameTestHelper h) {
        PortGameTests.practiceCodecsKeepSessionRevisionAndStage(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void repetitionAndPublicJournalSurviveReload(GameTestHelper h) {
        PortGameTests.repetitionAndPublicJournalSurviveReload(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void settingsFollowTheChairsNotTheOwner(GameTestHelper h) {
        PortGameTests.settingsFollowTheChairsNotTheOwner(h);
    }

    /**
     * The truco tests get 120 ticks where the others get 100. A body that has not succeeded by
     * then fails as a timeout, not on an assertion.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 120)
    public static void trucoSettingsAreGuarded(GameTestHelper h) {
        PortGameTests.trucoSettingsAreGuarded(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 120)
    public static void trucoRefusesThreePlayers(GameTestHelper h) {
        PortGameTests.trucoRefusesThreePlayers(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 120)
    public static void trucoDealsPlayACallAndAnswer(GameTestHelper h) {
        PortGameTests.trucoDealsPlayACallAndAnswer(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 120)
    public static void trucoSettingsSurvivePickupAndRematch(GameTestHelper h) {
        // Last of the four truco wrappers; a new test joins this group only by copying the
        // annotation with timeoutTicks set to 120.
        PortGameTests.trucoSettingsSurvivePickupAndRematch(h);
    }
}
