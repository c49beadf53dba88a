/*
 * Registers one board insert item per game id under the name gameId + "_board", and keeps each
 * reference keyed by game id in the order it was added. register() fills the map once, guarded by
 * a flag. Every public accessor calls register() first, so lookups work even if nothing has called
 * init() or register() yet. The number passed with each game goes to the item as its table size,
 * and this list uses only 1 and 3.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.platform.RegistryRef;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TTBoardItems {
    /**
     * Insertion order is kept, so all() yields boards in the order they are added below, which is
     * the order the creative tab lists them.
     */
    private static final Map<String, RegistryRef<BoardInsertItem>> BY_GAME = new LinkedHashMap<>();
    private static boolean initialised;

    private TTBoardItems() {}

    public static void register() {
        if (initialised) {
            return;
        }
        // The flag is set before any add, so a repeat call returns at once instead of registering
        // the same names a second time.
        initialised = true;
        add("chess", 1);
        add("checkers", 1);
        add("reversi", 1);
        add("connect_four", 1);
        add("go", 1);
        add("go_13", 3);
        add("go_19", 3);
        add("morris", 1);
        add("mancala", 1);
        add("backgammon", 3);
        add("crazy_eights", 3);
        add("go_fish", 3);
        add("hearts", 3);
        add("dominoes", 1);
        add("ludo", 1);
        add("gin_rummy", 1);
        add("cribbage", 1);
        add("spades", 3);
        add("gomoku", 1);
        add("sea_battle", 1);
        add("farkle", 1);
        add("klondike", 3);
        add("shogi", 1);
        add("dots_boxes", 1);
        add("poker", 3);
        add("blackjack", 3);
        add("yahtzee", 1);
        add("spider", 3);
        add("chinese_checkers", 1);
        add("president", 3);
        add("mahjong", 3);
        add("carrom", 3);
        add("truco", 1);
    }

    public static void init() {
        register();
    }

    private static void add(String gameId, int tableSize) {
        // A repeated gameId would leave only the later reference in the map, though both
        // registrations would still be attempted.
        BY_GAME.put(gameId, TTItems.ITEMS.register(gameId + "_board", () -> new BoardInsertItem(gameId, tableSize)));
    }

    public static BoardInsertItem byGame(String gameId) {
        register();
        RegistryRef<BoardInsertItem> item = BY_GAME.get(gameId);
        // An unknown game id gives null rather than throwing.
        return item == null ? null : item.get();
    }

    public static Collection<RegistryRef<BoardInsertItem>> all() {
        register();
        // This is the map's live values view, not a copy.
        return BY_GAME.values();
    }

    public static RegistryRef<BoardInsertItem> item(String gameId) {
        register();
        return BY_GAME.get(gameId);
    }
}
