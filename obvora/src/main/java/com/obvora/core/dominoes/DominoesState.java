/*
 * Holds one full Dominoes match as an immutable value: seats, scores, hands, stock, chain, turn,
 * phase and the seed for later deals. A round begins with deal, and each apply returns a new
 * state. When a round ends, the state enters NEXT_ROUND, and the new leader's PASS deals the next
 * round from the stored seed. encode and parse convert the state to and from a pipe-separated
 * string. viewFor builds copies with null hands and no stock that can list moves but cannot apply
 * them.
 */
package com.obvora.core.dominoes;

import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Complete rules state for two to four player Dominoes.
 *
 * <p>{@link #viewFor(Set)} replaces every unknown hand with {@code null}.
 * Only the full state can apply moves. Each chain tile stores its current
 * orientation. Scores, leader and round are part of the encoded state.</p>
 */
public final class DominoesState implements GameState {
	/**
	 * Size of the double-six set built by tiles(): every pair a<=b over 0..6, which is 7*8/2 = 28
	 * tiles.
	 */
	public static final int TILE_COUNT = 28;

	/**
	 * Drawing is offered only while more than this many tiles remain, so the last two stock tiles
	 * are never drawn.
	 */
	public static final int LAST_STOCK_TILES = 2;

	@Override
	public boolean equals(Object other) {
		// Equality follows the encoded string, so viewers, seed and options count; the lazily
		// filled move cache does not.
		return other instanceof DominoesState state && encode().equals(state.encode());
	}

	@Override
	public int hashCode() {
		return encode().hashCode();
	}

	/**
	 * Unordered tile with a<=b as built by tiles(); id is its index in ALL.
	 */
	public record Tile(int id, int a, int b) {
		public int pips() {
			return a + b;
		}
	}
	/**
	 * Tile as laid in the chain; a valid chain has each tile's left equal to the previous tile's
	 * right.
	 */
	public record OrientedTile(int id, int left, int right) {
		public int pips() {
			return left + right;
		}
	}

	/**
	 * Indexed by tile id, e.g. ALL[0] is 0-0, ALL[6] is 0-6, ALL[7] is 1-1 and ALL[27] is 6-6.
	 */
	private static final Tile[] ALL = tiles();
	private final int players;
	private final Player toMove;
	private final Player leader;
	/**
	 * Always four entries, one per possible seat, whatever the player count.
	 */
	private final int[] scores;
	private final int[] handSizes;
	/**
	 * Always four hands; seats beyond the player count hold empty lists and concealed hands are
	 * null.
	 */
	private final List<List<Integer>> hands;
	/**
	 * Null in concealed views; stockCount still reports how many tiles it holds.
	 */
	private final List<Integer> stock;
	private final int stockCount;
	private final List<OrientedTile> chain;
	/**
	 * Consecutive passes; a placement resets it, and reaching the player count ends a blocked
	 * round.
	 */
	private final int passes;
	private final long seed;
	private final int round;
	private final Phase phase;
	/**
	 * Null marks the full state; otherwise the seats whose hands this view can see.
	 */
	private final Set<Player> viewers;
	private final GameOptions options;
	private final int target;
	/**
	 * Filled once on the first legalMoves call and then reused, which is valid only because the
	 * state never changes.
	 */
	private List<Move> legalMoves;

	private enum Phase { PLAYING, NEXT_ROUND }

	private DominoesState(int players, Player toMove, Player leader, int[] scores,
			int[] handSizes, List<List<Integer>> hands, List<Integer> stock, int stockCount,
			List<OrientedTile> chain, int passes, long seed, int round, Phase phase,
			Set<Player> viewers, GameOptions options) {
		this.players = players;
		this.toMove = toMove;
		this.leader = leader;
		this.scores = scores.clone();
		this.handSizes = handSizes.clone();
		// The outer list is wrapped rather than copied with List.copyOf because concealed hands
		// are null, and List.copyOf rejects null elements.
		List<List<Integer>> copiedHands = new ArrayList<>();
		for (List<Integer> hand : hands)
			copiedHands.add(hand == null ? null : List.copyOf(hand));
		this.hands = Collections.unmodifiableList(copiedHands);
		this.stock = stock == null ? null : List.copyOf(stock);
		this.stockCount = stockCount;
		this.chain = List.copyOf(chain);
		this.passes = passes;
		this.seed = seed;
		this.round = round;
		this.phase = phase;
		this.viewers = viewers == null ? null : Set.copyOf(viewers);
		this.options = options.restrictTo(DominoesRules.OPTIONS);
		String chosen = this.options.valueOf("target", DominoesRules.OPTIONS);
		// "auto" gives 100 with two players and 61 with three or four; any other value is read as
		// a number, e.g. "150" gives 150.
		this.target = chosen.equals("auto") ? players == 2 ? 100 : 61 : Integer.parseInt(chosen);
	}

	/** Deals a new round with the injected seeded random source. */
	public static DominoesState deal(int players, Rng rng, int starterOffset, long seed) {
		return deal(players, rng, starterOffset, seed, GameOptions.DEFAULTS);
	}

	/** Deals a new round with the given match settings. */
	public static DominoesState deal(int players, Rng rng, int starterOffset, long seed, GameOptions options) {
		if (players < 2 || players > 4)
			throw new IllegalArgumentException("Dominoes takes 2 to 4 players");
		List<Integer> deck = new ArrayList<>();
		for (Tile tile : ALL) deck.add(tile.id());
		// Fisher–Yates shuffle driven by the injected rng, so the same rng sequence always yields
		// the same deal.
		for (int i = deck.size() - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			Collections.swap(deck, i, j);
		}
		// Four players get 6 tiles each, fewer get 7, leaving 14, 7 or 4 tiles in stock for 2, 3
		// or 4 players.
		int size = players == 4 ? 6 : 7;
		int cursor = 0;
		List<List<Integer>> hands = new ArrayList<>();
		int[] sizes = new int[4];
		for (int i = 0; i < players; i++) {
			List<Integer> hand = new ArrayList<>(deck.subList(cursor, cursor + size));
			cursor += size;
			hands.add(hand);
			sizes[i] = hand.size();
		}
		while (hands.size() < 4) hands.add(List.of());
		int[] scores = new int[4];
		// Wraps the offset onto the seats, e.g. offset 5 with 3 players starts at seat index 2.
		Player leader = Player.of(starterOffset % players);
		return new DominoesState(players, leader, leader, scores, sizes, hands,
				deck.subList(cursor, deck.size()), deck.size() - cursor, List.of(), 0,
				seed, 0, Phase.PLAYING, null, options);
	}

	@Override
	public DominoesRules rules() {
		return DominoesRules.INSTANCE;
	}

	@Override
	public Player toMove() {
		return toMove;
	}

	@Override
	public int players() {
		return players;
	}

	public Player leader() {
		return leader;
	}

	public int round() {
		return round;
	}

	@Override
	public GameOptions options() {
		return options;
	}

	public int target() {
		return target;
	}

	public int score(Player p) {
		return scores[p.ordinal()];
	}

	public int[] scores() {
		return scores.clone();
	}

	public int stockCount() {
		return stockCount;
	}

	public List<OrientedTile> chain() {
		return chain;
	}

	public int handSize(Player p) {
		return p.ordinal() < players ? handSizes[p.ordinal()] : 0;
	}

	public List<Integer> hand(Player p) {
		// Seats outside the game and concealed seats both read as empty, so use handVisible to
		// tell them apart.
		return p.ordinal() < players && (viewers == null || viewers.contains(p)) ? hands.get(p.ordinal()) : List.of();
	}

	public boolean handVisible(Player p) {
		return viewers == null || viewers.contains(p);
	}

	public int tilePips(int id) {
		return tile(id).pips();
	}
	public Tile tile(int id) {
		if (id < 0 || id >= TILE_COUNT) throw new IllegalArgumentException("Bad domino tile");
		return ALL[id];
	}

	/** Dominoes is a table game, not a grid piece game. */
	@Override
	public Piece pieceAt(int square) {
		return null;
	}

	@Override
	public boolean isFullView() {
		return viewers == null;
	}
	public Set<Player> viewers() {
		return viewers == null ? Set.of() : viewers;
	}

	/** Reports the break between rounds, or null while a round is played. */
	@Override
	public String phaseKey() {
		return phase == Phase.NEXT_ROUND ? "next_round" : null;
	}

	/** Normal turns expose draw, pass or chain placements; the round delay exposes pass. */
	@Override
	public List<Move> legalMoves() {
		// Results are cached in the field, so later calls return the same list.
		if (legalMoves != null) return legalMoves;
		if (status().isOver()) return legalMoves = List.of();
		// Between rounds the only move is PASS, which apply turns into the next deal; a view gets
		// it only if it can see the seat to move.
		if (phase == Phase.NEXT_ROUND) return legalMoves = viewers == null || viewers.contains(toMove) ? List.of(Move.PASS) : List.of();
		if (viewers != null && !viewers.contains(toMove)) return legalMoves = List.of();
		List<Move> moves = new ArrayList<>();
		List<Integer> hand = hands.get(toMove.ordinal());
		// On an empty chain, "0" lays the tile as a-b and "1" flips it, and doubles get only "0".
		// Otherwise "L" or "R" is added for each end the tile matches, so a tile matching both
		// ends yields two moves.
		for (int id : hand) {
			if (chain.isEmpty()) {
				moves.add(new Move(List.of(id), "0"));
				if (tile(id).a() != tile(id).b()) moves.add(new Move(List.of(id), "1"));
				continue;
			}
			Tile tile = tile(id);
			if (fits(tile, Lists.first(chain).left())) moves.add(new Move(List.of(id), "L"));
			if (fits(tile, Lists.last(chain).right())) moves.add(new Move(List.of(id), "R"));
		}
		// While the stock holds more than two tiles, DRAW is always offered, even alongside
		// placements; PASS appears only when the stock is down to two and nothing fits.
		if (stockCount > LAST_STOCK_TILES) moves.add(Move.DRAW);
		else if (moves.isEmpty()) moves.add(Move.PASS);
		return legalMoves = List.copyOf(moves);
	}

	@Override
	public Optional<Move> findMove(int from, int to, String promotion) {
		// Promotion carries the side code here and is compared with null-aware equality.
		for (Move move : legalMoves())
			if (move.from() == from && move.to() == to
					&& (move.promotion() == null ? promotion == null : move.promotion().equals(promotion)))
				return Optional.of(move);
		return Optional.empty();
	}

	@Override
	public DominoesState apply(Move move) {
		// Views lack the stock and hidden hands that a move may need.
		if (!isFullView()) throw new IllegalStateException("A domino view cannot apply a move");
		if (!legalMoves().contains(move)) throw new IllegalArgumentException("Illegal domino move " + move);
		if (phase == Phase.NEXT_ROUND) return dealNextRound();
		List<List<Integer>> nextHands = mutableHands();
		List<Integer> nextStock = new ArrayList<>(stock);
		List<OrientedTile> nextChain = new ArrayList<>(chain);
		int nextPasses = passes;
		Player nextTurn = toMove;
		int nextStockCount = stockCount;
		if (move.isDraw()) {
			// Draws from the end of the stock list; the drawer keeps the turn and the pass count
			// is unchanged.
			int id = nextStock.remove(nextStock.size() - 1);
			nextHands.get(toMove.ordinal()).add(id);
			nextStockCount--;
		} else if (move.isPass()) {
			nextPasses++;
			nextTurn = toMove.next(players);
		} else {
			int id = move.from();
			// Integer.valueOf makes this a removal by value; remove(int) would remove by index.
			nextHands.get(toMove.ordinal()).remove(Integer.valueOf(id));
			OrientedTile placed = orient(id, move.promotion(), nextChain);
			if (nextChain.isEmpty()) nextChain.add(placed);
			else if ("L".equals(move.promotion())) nextChain.add(0, placed);
			else nextChain.add(placed);
			nextPasses = 0;
			nextTurn = toMove.next(players);
		}
		int[] sizes = handSizes.clone();
		for (int i = 0; i < players; i++) sizes[i] = nextHands.get(i).size();
		// The round ends when the mover has emptied their hand or every seat has passed in a row.
		boolean ended = nextHands.get(toMove.ordinal()).isEmpty() || nextPasses >= players;
		int[] nextScores = scores.clone();
		Phase nextPhase = phase;
		Player nextLeader = leader;
		int nextRound = round;
		// The ended state keeps the final hands and chain, rotates the leader and gives them the
		// turn, so their PASS deals the next round.
		if (ended) {
			scoreRound(nextHands, nextScores);
			nextPhase = Phase.NEXT_ROUND;
			nextLeader = leader.next(players);
			nextTurn = nextLeader;
			nextRound++;
		}
		// The seed changes on every move, so the next deal depends on the whole move sequence.
		return new DominoesState(players, nextTurn, nextLeader, nextScores, sizes, nextHands,
				nextStock, nextStockCount, nextChain, nextPasses, nextSeed(), nextRound,
				nextPhase, null, options);
	}

	private DominoesState dealNextRound() {
		// Shuffles with a generator seeded from this state's seed instead of an external rng, so a
		// parsed full state deals the same next round.
		long newSeed = mix(seed);
		RandomLike rng = new RandomLike(newSeed);
		List<Integer> deck = new ArrayList<>();
		for (Tile t : ALL) deck.add(t.id());
		for (int i = deck.size() - 1; i > 0; i--) Collections.swap(deck, i, rng.nextInt(i + 1));
		int size = players == 4 ? 6 : 7;
		int cursor = 0;
		List<List<Integer>> hands = new ArrayList<>();
		int[] sizes = new int[4];
		for (int i = 0; i < players; i++) {
			hands.add(new ArrayList<>(deck.subList(cursor, cursor + size)));
			cursor += size;
			sizes[i] = size;
		}
		while (hands.size() < 4) hands.add(List.of());
		// Leader and round were already advanced when the previous round ended; scores carry over
		// unchanged.
		return new DominoesState(players, leader, leader, scores, sizes, hands,
				deck.subList(cursor, deck.size()), deck.size() - cursor, List.of(), 0, newSeed, round, Phase.PLAYING, null, options);
	}
	private long nextSeed() {
		// Mixes in the round number; in round 0 the XOR term is zero, so the seed is simply mixed.
		return mix(seed ^ ((long) round * 0x9e3779b97f4a7c15L));
	}

	/** SplitMix64 finalizer. */
	private static long mix(long x) {
		x ^= (x >>> 30); x *= 0xbf58476d1ce4e5b9L; x ^= (x >>> 27); x *= 0x94d049bb133111ebL; return x ^ (x >>> 31);
	}

	private void scoreRound(List<List<Integer>> hands, int[] nextScores) {
		// Sums the pips left in each hand and finds the lowest total.
		int[] pips = new int[players];
		int lowest = Integer.MAX_VALUE;
		for (int p = 0; p < players; p++) {
			for (int id : hands.get(p)) pips[p] += tile(id).pips();
			lowest = Math.min(lowest, pips[p]);
		}
		int winner = -1;
		int count = 0;
		for (int p = 0; p < players; p++) if (pips[p] == lowest) {
			winner = p; count++;
		}
		// Only a unique lowest hand scores: with pips 0, 12 and 9, seat 0 gains 21; with pips 3
		// and 10, seat 0 gains 7; with a tie such as 5 and 5, nobody scores.
		if (count == 1) {
			int losers = 0;
			for (int p = 0; p < players; p++) if (p != winner) losers += pips[p];
			nextScores[winner] += losers - pips[winner];
		}
	}

	private List<List<Integer>> mutableHands() {
		List<List<Integer>> out = new ArrayList<>();
		// Copies all four hands, including the padding, so every seat index stays valid.
		for (List<Integer> hand : hands) out.add(new ArrayList<>(hand));
		return out;
	}
	private static boolean fits(Tile tile, int end) {
		return tile.a() == end || tile.b() == end;
	}

	private static OrientedTile orient(int id, String side, List<OrientedTile> chain) {
		Tile t = ALL[id];
		// First tile: "1" flips it to b-a, anything else keeps a-b.
		if (chain.isEmpty()) return "1".equals(side)
				? new OrientedTile(id, t.b(), t.a()) : new OrientedTile(id, t.a(), t.b());
		if ("0".equals(side)) return new OrientedTile(id, t.a(), t.b());
		int end = "L".equals(side) ? Lists.first(chain).left() : Lists.last(chain).right();
		// For the left end the new tile's right half must equal the end, e.g. left end 4 and tile
		// 2-4 gives left 2, right 4.
		if ("L".equals(side)) return t.a() == end ? new OrientedTile(id, t.b(), t.a()) : new OrientedTile(id, t.a(), t.b());
		// For the right end the new tile's left half must equal the end, e.g. right end 5 and tile
		// 5-6 gives left 5, right 6.
		return t.a() == end ? new OrientedTile(id, t.a(), t.b()) : new OrientedTile(id, t.b(), t.a());
	}
	@Override
	public GameStatus status() {
		// Seats are checked in index order, so if several reach the target the lowest index is
		// reported as winner.
		for (int p = 0; p < players; p++) if (scores[p] >= target) return GameStatus.winFor(Player.of(p));
		return GameStatus.IN_PROGRESS;
	}

	@Override
	public String encode() {
		// Layout: D1, players, turn, leader, phase ordinal, passes, seed, round, scores, stock,
		// chain, hands, view marker and, only for non-default settings, options.
		StringBuilder out = new StringBuilder("D1|").append(players).append('|')
				.append(toMove.code()).append('|').append(leader.code()).append('|')
				.append(phase.ordinal()).append('|').append(passes).append('|')
				.append(seed).append('|').append(round).append('|');
		for (int i = 0; i < 4; i++) out.append(scores[i]).append(',');
		// Views write "#" plus the count because the stock contents are absent.
		out.append('|').append(stock == null ? "#" + stockCount : join(stock)).append('|');
		for (OrientedTile t : chain) out.append(t.id()).append(':').append(t.left()).append(':').append(t.right()).append(',');
		out.append('|');
		// Concealed hands become "?" plus their size; each hand ends with ';', so an empty hand
		// still takes a slot.
		for (int p = 0; p < 4; p++) out.append(hands.get(p) == null ? "?" + handSizes[p] : join(hands.get(p))).append(';');
		// Viewer codes are sorted so equal viewer sets always encode the same way.
		out.append('|').append(viewers == null ? "F" : "V" + viewers.stream().map(p -> String.valueOf(p.code())).sorted().reduce("", String::concat));
		if (!options.isDefault()) out.append('|').append(options.encode());
		return out.toString();
	}
	public static DominoesState parse(String encoded) {
		// The -1 limit keeps trailing empty fields such as an empty chain.
		String[] f = encoded.split("\\|", -1);
		if (!((f.length == 13 || f.length == 14) && f[0].equals("D1"))) throw new IllegalArgumentException("Bad domino encoding");
		GameOptions options = f.length == 14 ? GameOptions.parse(f[13], DominoesRules.OPTIONS) : GameOptions.DEFAULTS;
		// encode omits default settings, so an explicit default field is rejected and parse
		// accepts only strings encode could produce.
		if (f.length == 14 && options.isDefault()) throw new IllegalArgumentException("Empty domino settings field");
		int players = Integer.parseInt(f[1]);
		Player turn = Player.fromCode(f[2].charAt(0));
		Player leader = Player.fromCode(f[3].charAt(0));
		Phase phase = Phase.values()[Integer.parseInt(f[4])];
		int passes = Integer.parseInt(f[5]);
		long seed = Long.parseLong(f[6]);
		int round = Integer.parseInt(f[7]);
		int[] scores = new int[4];
		String[] scoreFields = f[8].split(",");
		for (int i = 0; i < 4; i++) scores[i] = Integer.parseInt(scoreFields[i]);
		List<Integer> stock = f[9].startsWith("#") ? null : parseIds(f[9]);
		int stockCount = f[9].startsWith("#") ? Integer.parseInt(f[9].substring(1)) : stock.size();
		List<OrientedTile> chain = new ArrayList<>();
		if (!f[10].isEmpty()) for (String tile : f[10].split(",")) { String[] t = tile.split(":"); chain.add(new OrientedTile(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]))); }
		List<List<Integer>> hands = new ArrayList<>();
		int[] sizes = new int[4];
		for (int p = 0; p < 4; p++) {
			// The -1 limit keeps empty hands, and the trailing ';' leaves a fifth, unused piece.
			String h = f[11].split(";", -1)[p];
			if (h.startsWith("?")) { sizes[p] = Integer.parseInt(h.substring(1)); hands.add(null); }
			else { List<Integer> ids = parseIds(h); sizes[p] = ids.size(); hands.add(ids); }
		}
		boolean full = f[12].equals("F");
		if (!full && !f[12].startsWith("V")) throw new IllegalArgumentException("Bad domino view marker");
		Set<Player> viewers = full ? null : parseViewers(f[12].substring(1));
		validateParsed(players, turn, leader, scores, sizes, hands, stock, stockCount, chain, full);
		return new DominoesState(players, turn, leader, scores, sizes, hands, stock, stockCount,
				chain, passes, seed, round, phase, full ? null : viewers, options);
	}
	/** Creates a concealed view for either a present seat or a spectator. */
	@Override
	public DominoesState viewFor(Set<Player> seats) {
		// A null or empty seat set gives a spectator view with every hand hidden.
		return hidden(seats == null || seats.isEmpty() ? Set.of() : seats);
	}

	/** Keeps only the requested hands that are visible in this state and hides the stock. */
	private DominoesState hidden(Set<Player> requested) {
		Set<Player> seats = EnumSet.noneOf(Player.class);
		// Only hands already visible here can be revealed, so a view of a view never shows more
		// than its source.
		for (Player p : requested) if (handVisible(p)) seats.add(p);
		List<List<Integer>> hidden = new ArrayList<>();
		for (int p = 0; p < 4; p++) hidden.add(seats.contains(Player.of(p)) ? hands.get(p) : null);
		Set<Player> visible = seats.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(seats);
		// The stock is dropped and the seed set to 0, so the view's encoding does not carry the
		// seed that drives later deals.
		return new DominoesState(players, toMove, leader, scores, handSizes, hidden, null,
				stockCount, chain, passes, 0, round, phase, visible, options);
	}
	private static String join(List<Integer> ids) { StringBuilder s = new StringBuilder(); for (int id : ids) { if (s.length() > 0) s.append(','); s.append(id); } return s.toString(); }
	/**
	 * Empty text must give an empty list, because splitting "" yields one empty piece that
	 * parseInt rejects.
	 */
	private static List<Integer> parseIds(String s) { if (s.isEmpty()) return List.of(); List<Integer> out = new ArrayList<>(); for (String v : s.split(",")) out.add(Integer.parseInt(v)); return out; }
	private static Set<Player> parseViewers(String s) { EnumSet<Player> out = EnumSet.noneOf(Player.class); for (char c : s.toCharArray()) out.add(Player.fromCode(c)); return out; }

	private static void validateParsed(int players, Player turn, Player leader, int[] scores,
			int[] sizes, List<List<Integer>> hands, List<Integer> stock, int stockCount,
			List<OrientedTile> chain, boolean full) {
		if (players < 2 || players > 4 || turn.ordinal() >= players || leader.ordinal() >= players)
			throw new IllegalArgumentException("Bad domino players");
		for (int score : scores) if (score < 0) throw new IllegalArgumentException("Bad domino score");
		// Marks every tile seen in the chain, hands and stock so that any tile appearing twice is
		// rejected.
		boolean[] used = new boolean[TILE_COUNT];
		for (OrientedTile oriented : chain) {
			if (oriented.id() < 0 || oriented.id() >= TILE_COUNT || used[oriented.id()])
				throw new IllegalArgumentException("Duplicate domino chain tile");
			Tile tile = ALL[oriented.id()];
			// Each chain tile must be its own two halves in either order and must join the
			// previous tile.
			if (!(oriented.left() == tile.a() && oriented.right() == tile.b())
					&& !(oriented.left() == tile.b() && oriented.right() == tile.a())
					|| !fitsTile(oriented, chain))
				throw new IllegalArgumentException("Bad domino chain");
			used[oriented.id()] = true;
		}
		for (List<Integer> hand : hands) {
			if (hand == null) continue;
			for (int id : hand) {
				if (id < 0 || id >= TILE_COUNT || used[id]) throw new IllegalArgumentException("Duplicate domino hand tile");
				used[id] = true;
			}
		}
		if (stockCount < 0 || stockCount > TILE_COUNT) throw new IllegalArgumentException("Bad domino stock count");
		// Only a full state can be checked for completeness, since a view does not know the
		// concealed tiles; all 28 must appear exactly once.
		if (full) {
			if (stock == null || stock.size() != stockCount) throw new IllegalArgumentException("Bad domino stock");
			for (int id : stock) {
				if (id < 0 || id >= TILE_COUNT || used[id]) throw new IllegalArgumentException("Duplicate domino stock tile");
				used[id] = true;
			}
			for (boolean present : used) if (!present) throw new IllegalArgumentException("Missing domino tile");
		}
			for (int p = 0; p < 4; p++) if (hands.get(p) != null && sizes[p] != hands.get(p).size())
				throw new IllegalArgumentException("Bad domino hand size");
	}

	private static boolean fitsTile(OrientedTile current, List<OrientedTile> chain) {
		int index = chain.indexOf(current);
		// The first tile has no neighbour; any later tile's left half must equal the right half of
		// the tile before it.
		return index <= 0 || chain.get(index - 1).right() == current.left();
	}

	private static Tile[] tiles() {
		List<Tile> list = new ArrayList<>();
		int id = 0;
		for (int a = 0; a <= 6; a++)
			for (int b = a; b <= 6; b++)
				list.add(new Tile(id++, a, b));
		return list.toArray(Tile[]::new);
	}

	private static final class RandomLike {
		long state;

		RandomLike(long s) {
			state = s;
		}

		/**
		 * Each call replaces the state with its mixed value, and floorMod keeps the result in 0 to
		 * bound-1 even when the state is negative.
		 */
		int nextInt(int bound) {
			state = mix(state);
			return Math.floorMod(state, bound);
		}
	}
}
