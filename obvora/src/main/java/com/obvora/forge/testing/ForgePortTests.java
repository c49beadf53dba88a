/*
 * Exposes the shared port game tests to Forge's game test runner. Each static method is a thin
 * wrapper that passes its helper to the matching PortGameTests method. The holder annotation
 * registers the tests under the mod id. Turning off the template prefix makes every test use the
 * plain empty structure from the obvora namespace instead of a class-prefixed name.
 */
package com.obvora.forge.testing;

import com.obvora.neoforge.testing.PortGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the shared {@linkplain PortGameTests port suite} as Forge game tests.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class ForgePortTests {
    /**
     * Timeouts are counted in server ticks: 100 ticks is five seconds at the normal 20 ticks per
     * second, and the test fails if the helper has not succeeded by then.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void allBoardAndFurnitureRecipesAreLoaded(GameTestHelper h) {
        PortGameTests.allBoardAndFurnitureRecipesAreLoaded(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void furnitureShapesStaySimple(GameTestHelper h) {
        PortGameTests.furnitureShapesStaySimple(h);
    }

    /**
     * All assertions live in the shared suite, so a change to a check belongs there and this
     * wrapper stays unchanged.
     */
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

    /**
     * Twice the usual timeout: 200 ticks, or ten seconds.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 200)
    public static void botPlaysPausesAndResumes(GameTestHelper h) {
        PortGameTests.botPlaysPausesAndResumes(h);
    }

    /**
     * The longest timeout here, 2400 ticks, allows up to two minutes at 20 ticks per second before
     * the test is failed.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 2400)
    public static void botThinkingIsDroppedWhenThePositionChanges(GameTestHelper h) {
        PortGameTests.botThinkingIsDroppedWhenThePositionChanges(h);
    }

    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void botSeatsAreGuardedAndSaved(GameTestHelper h) {
        PortGameTests.botSeatsAreGuardedAndSaved(h);
    }

    /**
     * The framework builds each test's name from its class and method, so method names must stay
     * unique within this class.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 100)
    public static void corruptedPositionResetDealsAgain(GameTestHelper h) {
        PortGameTests.corruptedPositionResetDealsAgain(h);
    }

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
     * The truco tests get 120 ticks, six seconds, instead of the usual 100.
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

    /**
     * A new shared test needs a matching wrapper here, with the same annotation, before Forge will
     * run it.
     */
    @GameTest(template = "empty", templateNamespace = "obvora", timeoutTicks = 120)
    public static void trucoSettingsSurvivePickupAndRematch(GameTestHelper h) {
        PortGameTests.trucoSettingsSurvivePickupAndRematch(h);
    }
}
