/*
 * Maps expansion game ids to factories for their presenters. A static block fills the map once,
 * grouping ids by presenter class, and each group's lambda captures its own id. supports checks an
 * id, and create makes a new presenter on each call.
 */
package com.obvora.neoforge.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class ExpansionPresenters {
    /**
     * A LinkedHashMap keeps the ids in the order they were registered. A repeated put would
     * replace the earlier factory.
     */
    private static final Map<String, Supplier<ExpansionPresenter>> FACTORIES = new LinkedHashMap<>();

    static {
        for (String id : List.of("gin_rummy", "cribbage", "spades", "klondike")) {
            FACTORIES.put(id, () -> new CardExpansionPresenter(id));
        }
        for (String id : List.of("ludo", "sea_battle", "farkle")) {
            FACTORIES.put(id, () -> new ChanceExpansionPresenter(id));
        }
        for (String id : List.of("gomoku", "shogi", "dominoes", "dots_boxes")) {
            FACTORIES.put(id, () -> new BoardExpansionPresenter(id));
        }
        for (String id : List.of("yahtzee", "spider", "president")) {
            FACTORIES.put(id, () -> new FinalCardPresenter(id));
        }
        for (String id : List.of("poker", "blackjack")) {
            FACTORIES.put(id, () -> new FinalBettingPresenter(id));
        }
        for (String id : List.of("chinese_checkers", "carrom")) {
            FACTORIES.put(id, () -> new FinalBoardPresenter(id));
        }
        FACTORIES.put("mahjong", MahjongPresenter::new);
        FACTORIES.put("truco", TrucoPresenter::new);
    }

    private ExpansionPresenters() {
    }

    /**
     * Lets callers check an id before calling create.
     */
    static boolean supports(String id) {
        return FACTORIES.containsKey(id);
    }

    /**
     * Each call returns a new presenter instance. An unregistered id makes get return null, and
     * calling get() on that throws NullPointerException.
     */
    static ExpansionPresenter create(String id) {
        return FACTORIES.get(id).get();
    }
}
