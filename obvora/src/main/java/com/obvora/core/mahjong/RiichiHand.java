/*
 * Decides whether a Riichi hand of concealed tiles plus declared groups is complete, lists its
 * waiting tiles, and scores it. Concealed tiles become a count array over the 34 types, and a
 * backtracking search removes one pair and then, from the lowest remaining type, a triplet or
 * sequence until the required number of groups is placed; each split is a Shape. score evaluates
 * every Shape once per place the winning tile could have landed and keeps the best. waits and
 * riichiQuadAllowed reuse complete and shapes by adding each candidate tile in turn.
 */
package com.obvora.core.mahjong;

import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pure Japanese Riichi hand calculator.
 *
 * <p>Tiles are indexed 0-33: three suits of nine tiles, then four winds and three dragons.
 * The caller supplies the declared melds and the scoring context; the class
 * performs all decomposition, validity checks and scoring.</p>
 */
public final class RiichiHand {

    /** A group of tiles. Source is -1 for a concealed group, otherwise 0-3. */
    public record Meld(int tile, int kind, int source) {
        /**
         * Rejects tile types outside 0-33, kinds outside 0-3 and sources outside -1..3; a sequence
         * (kind 0) must start on a suited rank 1-7 so tile+2 stays in its suit, e.g. tile 6 is
         * allowed but 7 is not.
         */
        public Meld {
            if (tile < 0 || tile >= 34 || kind < 0 || kind > 3 || source < -1 || source > 3
                    || kind == 0 && (tile >= 27 || tile % 9 > 6))
                throw new IllegalArgumentException("Invalid mahjong group");
        }
        /**
         * Kind 3 is closed whatever its source; any other kind is closed only when source is -1.
         */
        public boolean closed() { return kind == 3 || source == -1; }
        public boolean sequence() { return kind == 0; }
        public boolean quad() { return kind >= 2; }
        public List<Integer> tiles() {
            // A quad yields four copies, so it counts four toward the five-copy limit even though
            // hand sizing treats each group as three tiles.
            return sequence() ? List.of(tile, tile + 1, tile + 2) : Collections.nCopies(quad() ? 4 : 3, tile);
        }
    }

    /** Game-state information needed for scoring beyond the tiles themselves. */
    public record Context(int seatWind, int roundWind, boolean tsumo, int riichi,
                          boolean ippatsu, boolean lastTile, boolean afterQuad, boolean robbingQuad,
                          boolean heaven, boolean earth, boolean renhou,
                          List<Integer> indicators, List<Integer> ura) {
        public Context {
            // Winds must be indexes 27-30; riichi is 0 for none, otherwise the han it is worth
            // later, with 2 recorded as double riichi.
            if (seatWind < 27 || seatWind > 30 || roundWind < 27 || roundWind > 30 || riichi < 0 || riichi > 2)
                throw new IllegalArgumentException("Invalid scoring context");
            // Copies are taken before the checks, so later changes to the caller's lists cannot
            // alter a built context.
            indicators = List.copyOf(indicators);
            ura = List.copyOf(ura);
            if (indicators.size() > 5 || ura.size() > 5) throw new IllegalArgumentException("Too many indicators");
            indicators.forEach(RiichiHand::checkTile);
            ura.forEach(RiichiHand::checkTile);
        }
        public static Context plain(boolean tsumo) {
            return new Context(28, 27, tsumo, 0, false, false, false, false, false, false, false, List.of(), List.of());
        }
    }

    /**
     * Limit results carry han and fu 0, a yakuman count and 8,000 base points per limit yaku; yaku
     * holds ids in the order they were found.
     */
    public record Score(int han, int fu, int yakuman, int basePoints, List<String> yaku) {
        public Score { yaku = List.copyOf(yaku); }
        /**
         * Four times base, six for a dealer, rounded up: base 960 gives 3,840, paid as 3,900 by a
         * non-dealer.
         */
        public int ron(boolean dealer) { return roundHundred(basePoints * (dealer ? 6 : 4)); }
        public int tsumoPayment(boolean dealerWinner, boolean dealerPayer) {
            // Doubled when either the winner or this payer is the dealer, so base 2,000 costs the
            // dealer 4,000 and others 2,000.
            return roundHundred(basePoints * (dealerWinner || dealerPayer ? 2 : 1));
        }
        public boolean has(String id) { return yaku.contains(id); }
    }

    private RiichiHand() {}

    private static void checkTile(int tile) {
        if (tile < 0 || tile >= 34) throw new IllegalArgumentException("Invalid tile type");
    }
    public static boolean terminal(int t) { return t < 27 && (t % 9 == 0 || t % 9 == 8); }
    public static boolean outside(int t) { return t >= 27 || terminal(t); }
    public static int dora(int indicator) {
        checkTile(indicator);
        // The next type cycling within its group: a suit wraps rank 9 to rank 1 (8 gives 0), winds
        // cycle 27→28→29→30→27 and dragons 31→32→33→31.
        return indicator < 27 ? indicator / 9 * 9 + (indicator + 1) % 9
                : indicator < 31 ? 27 + (indicator - 26) % 4 : 31 + (indicator - 30) % 3;
    }
    /**
     * Rounds up to a multiple of 100 and leaves exact multiples alone: 7,680 becomes 7,700.
     */
    public static int roundHundred(int n) { return (n + 99) / 100 * 100; }

    /**
     * Every concealed tile must be a valid type and no type may reach five copies across hand and
     * declared groups. Only the concealed counts are returned, since declared groups are fixed and
     * never re-split.
     */
    private static int[] counts(List<Integer> hand, List<Meld> melds) {
        int[] all = new int[34];
        for (int t : hand) { checkTile(t); if (++all[t] > 4) throw new IllegalArgumentException("Fifth copy of tile"); }
        for (Meld m : melds) for (int t : m.tiles()) if (++all[t] > 4) throw new IllegalArgumentException("Fifth copy of tile");
        int[] concealed = new int[34];
        for (int t : hand) concealed[t]++;
        return concealed;
    }

    /** Winning tile types for the exact concealed hand and fixed melds. */
    public static Set<Integer> waits(List<Integer> hand, List<Meld> melds) {
        // Called only for its checks; the totals below must also include meld tiles.
        counts(hand, melds);
        // One tile short of complete: each declared group, quads included, replaces three
        // concealed tiles, so two melds need 7 tiles.
        if (hand.size() != 13 - 3 * melds.size()) return Set.of();
        Set<Integer> result = new TreeSet<>();
        int[] all = new int[34];
        for (int t : hand) all[t]++;
        for (Meld m : melds) for (int t : m.tiles()) all[t]++;
        // A type already visible four times cannot be drawn, so it is never offered even if it
        // would finish a shape.
        for (int t = 0; t < 34; t++) if (all[t] < 4) {
            List<Integer> test = new ArrayList<>(hand); test.add(t);
            if (complete(test, melds)) result.add(t);
        }
        return Collections.unmodifiableSet(result);
    }

    public static boolean complete(List<Integer> hand, List<Meld> melds) {
        int[] c = counts(hand, melds);
        // Seven pairs and thirteen orphans apply only with no declared groups; otherwise some
        // pair-plus-groups split must exist.
        if (melds.size() > 4 || hand.size() != 14 - 3 * melds.size()) return false;
        return melds.isEmpty() && (sevenPairs(c) || orphans(c))
                || !shapes(c, 4 - melds.size()).isEmpty();
    }

    /** Scores the hand's best legal interpretation for the supplied context. */
    public static Optional<Score> score(List<Integer> hand, List<Meld> melds, int winningTile, Context context) {
        Objects.requireNonNull(context); checkTile(winningTile);
        int[] c = counts(hand, melds);
        // A hand of the wrong size or without the winning tile yields empty, while bad tiles or
        // fifth copies still throw from counts above.
        if (melds.size() > 4 || hand.size() != 14 - 3 * melds.size() || c[winningTile] == 0) return Optional.empty();
        List<Score> choices = new ArrayList<>();
        // Thirteen orphans is priced directly as a limit hand plus any blessings, without
        // evaluate.
        if (melds.isEmpty() && orphans(c)) {
            List<String> y = new ArrayList<>(List.of("thirteen_orphans"));
            heavenly(context, y);
            choices.add(limit(y));
        }
        // -2 marks the seven-pairs reading; the winning tile always sits in a pair, so no wait
        // position is tried.
        if (melds.isEmpty() && sevenPairs(c)) choices.add(evaluate(hand, melds, null, -2, winningTile, context));
        // A hand with 2-3-4 and 3-3-3 won on 3 is scored both as a sequence wait and a triplet
        // wait, which changes fu, concealed triplets and pinfu.
        for (Shape shape : shapes(c, 4 - melds.size())) {
            if (shape.pair == winningTile) choices.add(evaluate(hand, melds, shape, -1, winningTile, context));
            for (int i = 0; i < shape.concealed.size(); i++)
                if (shape.concealed.get(i).tiles().contains(winningTile))
                    choices.add(evaluate(hand, melds, shape, i, winningTile, context));
        }
        // Readings without yaku come back null and are dropped; the best is the highest base, then
        // han, then fu, and empty if none qualifies.
        return choices.stream().filter(Objects::nonNull).max(Comparator.comparingInt(Score::basePoints)
                .thenComparingInt(Score::han).thenComparingInt(Score::fu));
    }

    /**
     * The pair type and the concealed groups, each a triplet (kind 1) or sequence (kind 0) with
     * source -1.
     */
    private record Shape(int pair, List<Meld> concealed) {}

    private static boolean sevenPairs(int[] c) {
        // Seven types held exactly twice; four copies of one type do not make two pairs.
        return Arrays.stream(c).filter(n -> n == 2).count() == 7;
    }
    private static boolean orphans(int[] c) {
        // Each terminal and honor must be held once or twice and nothing else; a total of 14 over
        // 13 types forces exactly one pair.
        int pair = 0, total = 0;
        for (int t = 0; t < 34; t++) if (outside(t)) {
            if (c[t] < 1 || c[t] > 2) return false;
            if (c[t] == 2) pair++;
        } else if (c[t] != 0) return false;
        for (int v : c) total += v;
        return total == 14 && pair == 1;
    }

    private static List<Shape> shapes(int[] input, int groups) {
        // Works on a clone and tries each type held twice as the pair, so one hand can yield
        // Shapes with different pairs.
        List<Shape> out = new ArrayList<>(); int[] c = input.clone();
        for (int t = 0; t < 34; t++) if (c[t] >= 2) {
            c[t] -= 2; split(c, groups, t, new ArrayList<>(), out); c[t] += 2;
        }
        return out;
    }
    private static void split(int[] c, int groups, int pair, List<Meld> path, List<Shape> out) {
        // The lowest remaining type must be a triplet of itself or the start of a sequence, so
        // trying just these two covers every split.
        int t = 0; while (t < 34 && c[t] == 0) t++;
        // A split is kept only when exactly the requested number of groups used every tile; path
        // is copied because it keeps changing.
        if (t == 34) { if (groups == 0) out.add(new Shape(pair, List.copyOf(path))); return; }
        if (groups == 0) return;
        if (c[t] >= 3) { c[t] -= 3; path.add(new Meld(t, 1, -1)); split(c, groups - 1, pair, path, out); Lists.removeLast(path); c[t] += 3; }
        // Counts are restored after each branch so the caller's array and the other branch see the
        // same state.
        if (t < 27 && t % 9 <= 6 && c[t + 1] > 0 && c[t + 2] > 0) {
            c[t]--; c[t + 1]--; c[t + 2]--; path.add(new Meld(t, 0, -1));
            split(c, groups - 1, pair, path, out); Lists.removeLast(path);
            c[t]++; c[t + 1]++; c[t + 2]++;
        }
    }

    /**
     * Whether declaring a closed quad from a concealed triplet keeps the same waits
     * and the triplet stays a triplet in every interpretation of the hand.
     */
    public static boolean riichiQuadAllowed(List<Integer> original, List<Meld> melds, int tile) {
        // The quad must come from exactly three concealed copies; holding four is refused.
        if (Collections.frequency(original, tile) != 3) return false;
        Set<Integer> before = waits(original, melds);
        if (before.isEmpty()) return false;
        List<Integer> remaining = new ArrayList<>(original);
        // The cast removes by value rather than by index.
        for (int i = 0; i < 3; i++) remaining.remove((Integer) tile);
        List<Meld> after = new ArrayList<>(melds);
        after.add(new Meld(tile, 3, -1));
        // The waits after turning the triplet into a closed quad must match the original waits
        // exactly.
        if (!before.equals(waits(remaining, after))) return false;
        // Every type is added, not only waits; one completing no shape gives the inner loop
        // nothing to check. A split using the tile in a pair or sequence, such as 3-3 plus 3-4-5,
        // refuses the quad.
        for (int wait = 0; wait < 34; wait++) {
            int[] c = new int[34];
            for (int t : original) c[t]++;
            c[wait]++;
            for (Shape s : shapes(c, 4 - melds.size()))
                if (s.concealed.stream().noneMatch(m -> m.kind == 1 && m.tile == tile)) return false;
        }
        return true;
    }

    private static void heavenly(Context c, List<String> y) {
        if (c.heaven) y.add("blessing_heaven");
        if (c.earth) y.add("blessing_earth");
    }
    /**
     * One yakuman of 8,000 base per limit yaku: heaven plus thirteen orphans gives 16,000.
     */
    private static Score limit(List<String> y) { return new Score(0, 0, y.size(), 8_000 * y.size(), y); }
    private static boolean valuePair(int t, Context c) {
        // A double-wind pair still counts once, adding 2 fu in evaluate.
        return t >= 31 || t == c.seatWind || t == c.roundWind;
    }

    private static Score evaluate(List<Integer> hand, List<Meld> melds, Shape shape, int winningGroup,
                                  int win, Context c) {
        boolean seven = shape == null;
        boolean closed = melds.stream().allMatch(Meld::closed);
        // Declared melds come first, so shape group i sits at groups index melds.size() + i.
        List<Meld> groups = new ArrayList<>(melds);
        if (!seven) groups.addAll(shape.concealed);
        List<Integer> tiles = new ArrayList<>(hand);
        for (Meld m : melds) tiles.addAll(m.tiles());
        boolean honors = tiles.stream().anyMatch(t -> t >= 27);
        boolean terminals = tiles.stream().anyMatch(RiichiHand::terminal);
        // Distinct suits among suited tiles; an all-honor hand gives 0.
        long suits = tiles.stream().filter(t -> t < 27).map(t -> t / 9).distinct().count();
        int quads = (int) groups.stream().filter(Meld::quad).count();
        int triplets = (int) groups.stream().filter(m -> !m.sequence()).count();
        int concealedTriplets = 0, dragons = 0, winds = 0;
        int[] seq = new int[27], pung = new int[34]; int groupFu = 0;

        for (int i = 0; i < groups.size(); i++) {
            Meld m = groups.get(i);
            if (m.sequence()) { seq[m.tile]++; continue; }
            pung[m.tile]++;
            if (m.tile >= 31) dragons++;
            if (m.tile >= 27 && m.tile <= 30) winds++;
            // A closed triplet loses concealment only when it is the group a discard completed;
            // negative winningGroup values never match an index.
            boolean hidden = m.closed() && (c.tsumo || i != melds.size() + winningGroup || winningGroup < 0);
            if (hidden) concealedTriplets++;
            // 2 fu per triplet or 8 per quad, doubled when concealed and again for terminals or
            // honors: a concealed dragon quad gives 32, an open middle triplet 2.
            groupFu += (m.quad() ? 8 : 2) * (hidden ? 2 : 1) * (outside(m.tile) ? 2 : 1);
        }

        // If any limit yaku applies, ordinary yaku, fu and dora are ignored.
        List<String> limitYaku = new ArrayList<>();
        heavenly(c, limitYaku);
        if (tiles.stream().allMatch(t -> t >= 27)) limitYaku.add("all_honors");
        if (tiles.stream().allMatch(RiichiHand::terminal)) limitYaku.add("all_terminals");
        if (tiles.stream().allMatch(t -> t == 10 || t == 11 || t == 12 || t == 14 || t == 16 || t == 32))
            limitYaku.add("all_green");
        if (dragons == 3) limitYaku.add("big_dragons");
        if (winds == 4) limitYaku.add("big_winds");
        else if (!seven && winds == 3 && shape.pair >= 27 && shape.pair <= 30) limitYaku.add("little_winds");
        // Four triplets whose last one came from a discard count three concealed and fall through
        // to ordinary scoring.
        if (concealedTriplets == 4) limitYaku.add("four_concealed_triplets");
        if (quads == 4) limitYaku.add("four_quads");
        // Over the 14 tiles, ranks 1 and 9 at least three times and every rank 2-8 at least once.
        if (melds.isEmpty() && suits == 1 && !honors) {
            int[] n = new int[9]; for (int t : tiles) n[t % 9]++;
            if (n[0] >= 3 && n[8] >= 3 && Arrays.stream(n, 1, 8).allMatch(v -> v >= 1)) limitYaku.add("nine_gates");
        }
        if (!limitYaku.isEmpty()) return limit(limitYaku);

        Map<String, Integer> y = new LinkedHashMap<>();
        if (closed && c.riichi > 0) y.put(c.riichi == 2 ? "double_riichi" : "riichi", c.riichi);
        if (closed && c.riichi > 0 && c.ippatsu) y.put("ippatsu", 1);
        if (closed && c.tsumo) y.put("closed_self_draw", 1);
        if (!honors && !terminals) y.put("all_simples", 1);
        if (c.robbingQuad) y.put("robbing_quad", 1);
        if (c.afterQuad && c.tsumo) y.put("after_quad", 1);
        // A self-draw after a quad takes after_quad instead, so the two are never both awarded.
        if (c.lastTile && !(c.afterQuad && c.tsumo)) y.put(c.tsumo ? "last_draw" : "last_discard", 1);
        // Flush han drops by one when open: half 3/2, full 6/5.
        if (suits == 1) y.put(honors ? "half_flush" : "full_flush", honors ? (closed ? 3 : 2) : (closed ? 6 : 5));
        if (honors && terminals && tiles.stream().allMatch(RiichiHand::outside)) y.put("terminals_honors", 2);

        int fu;
        if (seven) {
            // Seven pairs is fixed at 25 fu and skips rounding.
            y.put("seven_pairs", 2); fu = 25;
        } else {
            int waitFu = 0;
            // 2 fu for a pair wait, a middle wait, or an edge: 1-2-3 won on 3 or 7-8-9 won on 7.
            if (winningGroup == -1) waitFu = 2;
            else {
                Meld m = shape.concealed.get(winningGroup);
                if (m.sequence() && (win == m.tile + 1 || m.tile % 9 == 0 && win == m.tile + 2
                        || m.tile % 9 == 6 && win == m.tile)) waitFu = 2;
            }
            // triplets also counts declared melds and quads, so any one of them rules out pinfu.
            boolean pinfu = closed && triplets == 0 && !valuePair(shape.pair, c) && waitFu == 0;
            if (pinfu) y.put("pinfu", 1);
            if (closed) {
                // Each sequence type held twice adds one: one such type gives identical_sequence,
                // two types (or four of one) give 3 han.
                int pairs = Arrays.stream(seq).map(n -> n / 2).sum();
                if (pairs >= 2) y.put("two_identical_sequences", 3);
                else if (pairs == 1) y.put("identical_sequence", 1);
            }
            if (dragons > 0) y.put("dragon_sets", dragons);
            // Checked separately, so a triplet of a wind that is both gives 2 han.
            if (pung[c.seatWind] > 0) y.put("seat_wind", 1);
            if (pung[c.roundWind] > 0) y.put("round_wind", 1);
            if (triplets == 4) y.put("all_triplets", 2);
            if (concealedTriplets == 3) y.put("three_concealed_triplets", 2);
            if (quads == 3) y.put("three_quads", 2);
            if (dragons == 2 && shape.pair >= 31) y.put("little_dragons", 2);
            for (int suit = 0; suit < 3; suit++) if (seq[suit * 9] > 0 && seq[suit * 9 + 3] > 0 && seq[suit * 9 + 6] > 0)
                y.put("full_straight", closed ? 2 : 1);
            // n, n+9 and n+18 are one rank in the three suits; put overwrites, so each yaku is
            // added once.
            for (int n = 0; n < 9; n++) {
                if (seq[n] > 0 && seq[n + 9] > 0 && seq[n + 18] > 0) y.put("three_suit_sequences", closed ? 2 : 1);
                if (pung[n] > 0 && pung[n + 9] > 0 && pung[n + 18] > 0) y.put("three_suit_triplets", 2);
            }
            // Pair and every group must touch a terminal or honor; sequences must start on rank 1
            // or 7, and all-triplet hands are excluded.
            boolean ends = outside(shape.pair) && groups.stream().allMatch(m -> m.sequence() ? m.tile % 9 == 0 || m.tile % 9 == 6 : outside(m.tile));
            if (ends && triplets < 4) y.put(honors ? "mixed_outside" : "pure_outside", honors ? (closed ? 2 : 1) : (closed ? 3 : 2));

            // A closed ron pinfu totals 20 + 10 = 30.
            fu = 20 + groupFu + (valuePair(shape.pair, c) ? 2 : 0) + waitFu;
            if (closed && !c.tsumo) fu += 10;
            if (c.tsumo && !pinfu) fu += 2;
            // An open hand with no extra fu is raised to 30; totals then round up to tens, 32
            // becoming 40.
            if (!closed && fu == 20) fu = 30;
            fu = (fu + 9) / 10 * 10;
        }

        int han = y.values().stream().mapToInt(Integer::intValue).sum();
        // Dora cannot supply the needed yaku; without one, only a closed renhou scores, at a fixed
        // 5 han and 2,000 base.
        if (han == 0) return c.renhou && closed ? new Score(5, 0, 0, 2000, List.of("blessing_man")) : null;
        int bonus = 0;
        List<Integer> indicators = new ArrayList<>(c.indicators);
        // Ura count only for closed riichi; each indicator, repeats included, adds a han per copy
        // of its dora among all tiles.
        if (closed && c.riichi > 0) indicators.addAll(c.ura);
        for (int indicator : indicators) bonus += Collections.frequency(tiles, dora(indicator));
        if (bonus > 0) y.put("dora", bonus);
        han += bonus;
        // Below 5 han base is fu × 2^(han+2) capped at 2,000: 30 fu 3 han gives 960.
        int base = han >= 13 ? 8_000 : han >= 11 ? 6_000 : han >= 8 ? 4_000 : han >= 6 ? 3_000 : han >= 5 ? 2_000
                : Math.min(2_000, fu * (1 << (han + 2)));
        // Exactly 1,920, as from 30 fu 4 han or 60 fu 3 han, is raised to 2,000.
        if (base == 1_920) base = 2_000;
        // Renhou replaces any closed result below 2,000 base with the fixed 5 han reading.
        if (c.renhou && closed && base < 2_000) return new Score(5, 0, 0, 2_000, List.of("blessing_man"));
        return new Score(han, fu, 0, base, List.copyOf(y.keySet()));
    }
}
