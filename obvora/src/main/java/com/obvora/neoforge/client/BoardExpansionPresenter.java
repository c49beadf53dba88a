/*
 * Renders four board games onto an ExpansionCanvas and turns clicks into moves: shogi, dominoes,
 * gomoku, and a 9×9 dot grid used for every other state. On each draw, the state's encoding is
 * compared with the last one seen. A change clears the selection, keeps the prior state in
 * previous and restarts a 300 ms animation clock. Each drawer registers hit rectangles whose
 * closures change the selection or call act. click and activate set sender only while a closure
 * runs, so act forwards a move only during those calls.
 */
package com.obvora.neoforge.client;

import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.shogi.ShogiState;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Draws and handles clicks for shogi, dominoes, gomoku and the dot-grid game. */
final class BoardExpansionPresenter implements ExpansionPresenter {
	private static final Identifier SHOGI = Identifier.fromNamespaceAndPath(
			"obvora", "textures/gui/expansion_shogi_pieces.png");
	private static final Identifier DOMINOES = Identifier.fromNamespaceAndPath(
			"obvora", "textures/gui/expansion_dominoes.png");
	private static final Identifier WOOD = Identifier.fromNamespaceAndPath(
			"obvora", "textures/gui/go_v1_board.png");

	private static final List<String> TYPES = List.of("pawn", "lance", "knight",
			"silver", "gold", "bishop", "rook", "king", "tokin", "promoted_lance",
			"promoted_knight", "promoted_silver", "horse", "dragon");

	/**
	 * Hit rectangles captured from the canvas during the last draw; click tests coordinates
	 * against this list.
	 */
	private List<ExpansionCanvas.Hit> hits = List.of();
	/**
	 * Non-null only inside click or activate; act reads it to forward a move.
	 */
	private Consumer<Move> sender;
	/**
	 * Integer.MIN_VALUE means nothing is selected. Shogi stores a board square or a drop code
	 * here, and dominoes stores a hand tile id.
	 */
	private int selected = Integer.MIN_VALUE;
	/**
	 * Shogi moves that share the same from and to squares; when there are several, a Keep/Promote
	 * dialog is drawn.
	 */
	private List<Move> choices = List.of();
	/**
	 * Encoding of the last drawn state, used by draw to notice a new position.
	 */
	private String position = "";
	/**
	 * State shown before the current position; animations compare pieces against it to find what
	 * is new.
	 */
	private GameState previous;
	private GameState lastState;
	/**
	 * Time in milliseconds of the last position change, read by progress.
	 */
	private long changed;

	/**
	 * Rises from 0 to 1 over 300 ms after a change; 150 ms after a change it returns 0.5.
	 */
	private float progress() {
		return Math.clamp((Util.getMillis() - changed) / 300f, 0f, 1f);
	}

	BoardExpansionPresenter(String id) { }

	@Override
	public void reset() {
		selected = Integer.MIN_VALUE;
		choices = List.of();
		hits = List.of();
	}

	/**
	 * The try/finally clears sender even if an action throws, so a later stray act cannot send a
	 * move.
	 */
	@Override
	public boolean click(double x, double y, Consumer<Move> send) {
		sender = send;
		try {
			return ExpansionCanvas.click(hits, x, y);
		} finally {
			sender = null;
		}
	}

	@Override public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
		sender = send;
		try {
			hit.action().run();
		} finally {
			sender = null;
		}
	}

	/**
	 * With no sender the move is dropped, but the selection and choices are still cleared.
	 */
	private void act(Move m) {
		if (sender != null) sender.accept(m);
		selected = Integer.MIN_VALUE;
		choices = List.of();
	}

	@Override
	public void draw(ExpansionCanvas c, GameState state, Player viewer, boolean canAct) {
		String encoded = state.encode();
		if (!encoded.equals(position)) {
			reset();
			// previous becomes the state drawn before this one, not the first state ever seen.
			previous = lastState;
			lastState = state;
			changed = Util.getMillis();
			position = encoded;
		}
		hits = c.hits();
		c.background();
		// Gomoku is recognised by its rules id; any state that is not dominoes, shogi or gomoku is
		// drawn as the dot grid.
		if (state instanceof DominoesState d) dominoes(c, d, viewer, canAct);
		else if (state instanceof ShogiState s) shogi(c, s, viewer, canAct);
		else if (state.rules().id().equals("gomoku")) gomoku(c, state, viewer, canAct);
		else dots(c, state, canAct);
	}

	/**
	 * Stretches the whole 512×512 wood texture over the given rectangle.
	 */
	private void wood(ExpansionCanvas c, int x, int y, int w, int h) {
		GuiArt.blit(c.g, WOOD, c.x(x), c.y(y), c.w(w), c.h(h),
				0f, 0f, 512, 512, 512, 512);
	}

	/**
	 * 15×15 intersections spaced 24 px; each line is 337 px, which is 14 × 24 + 1.
	 */
	private void gomoku(ExpansionCanvas c, GameState s, Player viewer, boolean canAct) {
		int cell = 24, ox = 140, oy = 28;
		wood(c, ox - 12, oy - 12, 384, 384);
		for (int n = 0; n < 15; n++) {
			c.fill(ox + 12 + n * cell, oy + 12, 1, 337, 0xff493323);
			c.fill(ox + 12, oy + 12 + n * cell, 337, 1, 0xff493323);
		}
		for (int x : new int[]{3, 7, 11}) for (int y : new int[]{3, 7, 11})
			c.fill(ox + 10 + x * cell, oy + 10 + y * cell, 5, 5, 0xff38271c);
		for (int square = 0; square < 225; square++) {
			// Player TWO sees the board turned 180°: square 0 maps to view 224, which is drawn at
			// column 14 in the top row.
			int view = viewer == Player.TWO ? 224 - square : square;
			int x = ox + view % 15 * cell, y = oy + (14 - view / 15) * cell;
			Piece p = s.pieceAt(square);
			if (p != null) {
				// Stones that were absent in previous fall from 22 px above with a quadratic ease.
				// At progress 0.5 the lift is round(22 × 0.25) = 6 px.
				int lift = previous != null && previous.pieceAt(square) == null
						? Math.round(22f * (1f - progress()) * (1f - progress())) : 0;
				NativeGoArt.stone(c.g, c.x(x), c.y(y - lift), c.w(cell), c.h(cell),
						p.owner());
			}
			if (canAct && p == null) {
				Move move = Move.place(square);
				// Targets are added only for empty squares where placing is legal.
				if (s.isLegal(move)) target(c, x, y, cell, cell, () -> act(move));
			}
		}
	}

	/**
	 * In the 9×9 index grid, even/even cells are the 5×5 dots, odd/odd cells are boxes and mixed
	 * cells are edges. They are drawn at half steps of 38 px.
	 */
	private void dots(ExpansionCanvas c, GameState s, boolean canAct) {
		int ox = 168, oy = 52, step = 76;
		wood(c, ox - 28, oy - 28, 360, 360);
		for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++) {
			int xx = ox + x * step, yy = oy + y * step;
			c.fill(xx - 3, yy - 4, 7, 9, 0xff392c24);
			c.fill(xx - 4, yy - 3, 9, 7, 0xff392c24);
			c.fill(xx - 2, yy - 3, 3, 2, 0xff847059);
		}
		for (int sq = 0; sq < 81; sq++) {
			int gx = sq % 9, gy = sq / 9, x = ox + gx * step / 2, y = oy + gy * step / 2;
			Piece p = s.pieceAt(sq);
			// Boxes are only filled with a translucent owner colour; they never get a click
			// target.
			if ((gx & 1) == 1 && (gy & 1) == 1) {
				if (p != null) c.fill(x - step / 2 + 9, y - step / 2 + 9,
						step - 18, step - 18,
						p.owner() == Player.ONE ? 0x885ca6cb : 0x88ca7553);
				continue;
			}
			if (!s.rules().isPlayable(sq)) continue;
			// An odd column means a horizontal edge, 66×9 px; an even column with an odd row means
			// a vertical edge, 9×66 px.
			int w = (gx & 1) == 1 ? step - 10 : 9;
			int h = (gx & 1) == 1 ? 9 : step - 10;
			if (p != null) {
				// New edges grow from the centre with progress; Math.max keeps them at least 1 px
				// wide during the first frames.
				float grow = previous != null && previous.pieceAt(sq) == null
						? progress() : 1f;
				c.fill(x - Math.round(w * grow) / 2, y - Math.round(h * grow) / 2,
						Math.max(1, Math.round(w * grow)),
						Math.max(1, Math.round(h * grow)),
						p.owner() == Player.ONE ? 0xff4083a8 : 0xffad543e);
			} else if (canAct) {
				Move move = Move.place(sq);
				target(c, x - w / 2, y - h / 2, w, h, () -> act(move));
			}
		}
	}

	private void shogi(ExpansionCanvas c, ShogiState s, Player viewer, boolean canAct) {
		int cell = 39, ox = 144, oy = 31;
		wood(c, ox - 8, oy - 8, 367, 367);
		for (int i = 0; i <= 9; i++) {
			c.fill(ox + i * cell, oy, 1, 351, 0xff745435);
			c.fill(ox, oy + i * cell, 351, 1, 0xff745435);
		}
		for (int sq = 0; sq < 81; sq++) {
			int v = viewer == Player.TWO ? 80 - sq : sq;
			int x = ox + v % 9 * cell, y = oy + (8 - v / 9) * cell;
			int square = sq;
			Piece p = s.pieceAt(sq);
			// Destination markers show where the selected piece or drop can go. One matching move
			// is played at once; several, differing in promotion, open the choice dialog.
			if (canAct && selected != Integer.MIN_VALUE) {
				List<Move> moves = s.legalMoves().stream()
						.filter(m -> m.from() == selected && m.to() == square).toList();
				if (!moves.isEmpty()) {
					c.fill(x + 16, y + 16, 7, 7, 0xff59976b);
					c.hit(x, y, cell, cell, () -> {
						if (moves.size() == 1) act(moves.getFirst());
						else choices = moves;
					});
				}
			}
			if (p != null) {
				if (sq == selected) c.fill(x + 1, y + 1, cell - 1, cell - 1, 0x667acad8);
				int drawX = x + 1, drawY = y;
				// A piece that differs from previous slides from the first square where an own
				// piece has vanished. If no such square exists, as for a drop, it falls 24 px
				// instead.
				if (previous instanceof ShogiState && progress() < 1f
						&& !p.equals(previous.pieceAt(sq))) {
					int from = -1;
					for (int old = 0; old < 81; old++) {
						Piece was = previous.pieceAt(old);
						if (was != null && was.owner() == p.owner()
								&& s.pieceAt(old) == null) {
							from = old;
							break;
						}
					}
					if (from >= 0) {
						int view = viewer == Player.TWO ? 80 - from : from;
						// Ease-out: at progress 0.5, t = 1 − 0.25 = 0.75, so the piece is drawn
						// three quarters of the way from its origin.
						float t = 1f - (1f - progress()) * (1f - progress());
						drawX = Math.round(ox + view % 9 * cell + 1
								+ (drawX - (ox + view % 9 * cell + 1)) * t);
						drawY = Math.round(oy + (8 - view / 9) * cell
								+ (drawY - (oy + (8 - view / 9) * cell)) * t);
					} else {
						drawY -= Math.round(24f * (1f - progress())
								* (1f - progress()));
					}
				}
				shogiPiece(c, p.type(), p.owner() != viewer, drawX, drawY, 37, 39);
				if (canAct && p.owner() == s.toMove())
					c.hit(x, y, cell, cell, () -> { selected = square; choices = List.of(); });
			}
		}
		// The viewer's hand is drawn on the right and the opponent's on the left. Only the first
		// seven TYPES, pawn to rook, are listed, in rows 43 px apart.
		for (Player owner : new Player[]{Player.ONE, Player.TWO}) {
			boolean mine = owner == viewer;
			int x = mine ? 540 : 38;
			c.panel(x - 12, 52, 86, 312);
			for (int i = 0; i < 7; i++) {
				String type = TYPES.get(i);
				int count = s.handCount(owner, type);
				int y = 58 + i * 43;
				if (count > 0) {
					shogiPiece(c, type, !mine, x, y, 37, 39);
					c.label(Integer.toString(count), x + 41, y + 17, 0xfff2dfc0);
				}
				if (canAct && owner == s.toMove() && count > 0) {
					// Selecting a hand piece stores its drop code, so the board loop then matches
					// drop moves whose from equals that code.
					int code = ShogiState.dropCode(type);
					c.hit(x, y, 60, 44, () -> { selected = code; choices = List.of(); });
				}
			}
		}
		// Buttons are 101 px apart; a move without a promotion is labelled Keep.
		if (!choices.isEmpty()) {
			c.panel(211, 162, 218, 91);
			for (int i = 0; i < choices.size(); i++) {
				Move m = choices.get(i);
				c.button(m.promotion() == null ? "Keep" : "Promote",
						224 + i * 101, 198, 91, 31, true, () -> act(m));
			}
			c.centre("Choose the piece", 320, 176, 0xfff1e3be);
		}
		if (canAct && s.isLegal(ShogiState.DECLARE))
			c.button("Declare", 270, 384, 100, 30, true, () -> act(ShogiState.DECLARE));
	}

	/**
	 * Looks up the type in an atlas of 64 px cells, 8 per row, in a 512×128 texture; an unknown
	 * type draws nothing.
	 */
	private void shogiPiece(ExpansionCanvas c, String type, boolean reversed,
			int x, int y, int w, int h) {
		int index = TYPES.indexOf(type);
		if (index < 0) return;
		SelectionOutline.blitTurned(c.g, SHOGI, c.x(x), c.y(y), c.w(w), c.h(h),
				(index % 8) * 64, (index / 8) * 64, 64, 64,
				512, 128, reversed ? 2 : 0);
	}

	private void dominoes(ExpansionCanvas c, DominoesState s, Player viewer, boolean canAct) {
		List<Move> legal = canAct ? s.legalMoves() : List.of();
		List<DominoLayout.Tile> chain = DominoLayout.fit(s.chain(), 42, 65, 556, 192);
		for (DominoLayout.Tile t : chain) {
			// An odd turn swaps width and height so the tile lies across.
			int w = (int) Math.round((t.turn() & 1) == 0 ? t.width() : t.height());
			int h = (int) Math.round((t.turn() & 1) == 0 ? t.height() : t.width());
			// Tiles not in the previous chain drop in: round(24p²) − 24, so at p = 0.5 the tile
			// sits 18 px high.
			int drop = previous instanceof DominoesState old
					&& old.chain().stream().noneMatch(tile -> tile.id() == t.id())
					? Math.round(24f * progress() * progress()) - 24 : 0;
			tile(c, t.id(), (int) Math.round(t.x()),
					(int) Math.round(t.y() + drop), w, h, t.turn());
		}
		if (s.chain().isEmpty())
			NativeCardMatArt.zone(c.g, c.x(288.0), c.y(142.0), c.w(64.0), c.h(34.0), 0xffffffff);

		// A hidden hand is drawn empty. Up to 14 tiles fit per row at a 36 px stride, centred on
		// 320; with 5 tiles of width 26 the first sits at 320 − 85 = 235.
		List<Integer> hand = s.handVisible(viewer) ? s.hand(viewer) : List.of();
		int perRow = 14, step = 36;
		for (int i = 0; i < hand.size(); i++) {
			int id = hand.get(i), row = i / perRow;
			int count = Math.min(perRow, hand.size() - row * perRow);
			int tw = hand.size() > 14 ? 22 : 26, th = hand.size() > 14 ? 44 : 52;
			int x = 320 - ((count - 1) * step + tw) / 2 + i % perRow * step;
			int y = (hand.size() > 14 ? 268 : 282) + row * 48
					- (selected == id ? 7 : 0);
			tile(c, id, x, y, tw, th, 0);
			// A tile is clickable only if some legal placement uses it.
			if (canAct && legal.stream().anyMatch(m -> m.to() == id && !m.path().isEmpty()))
				c.hit(x, y, tw, th, () -> selected = id);
		}

		int opponents = s.players() - 1;
		for (int seat = 0, index = 0; seat < s.players(); seat++) {
			if (Player.of(seat) == viewer) continue;
			int count = s.handSize(Player.of(seat));
			int centre = 320 + index++ * 170 - (opponents - 1) * 85;
			// Opponent tile backs sit in groups 170 px apart, squeezed to fit 136 px; 20 tiles
			// give a stride of 6. Math.max avoids dividing by zero.
			int stride = Math.min(13, 136 / Math.max(1, count));
			int left = centre - ((count - 1) * stride + 12) / 2;
			for (int n = 0; n < count; n++) {
				c.fill(left + n * stride, 24, 12, 23, 0xff594630);
				c.fill(left + n * stride + 1, 25, 10, 20, 0xffd6c49d);
			}
		}

		// While another player acts in a phase, only a disabled Waiting button is shown.
		if (!canAct && s.phaseKey() != null && !s.status().isOver()) {
			c.button(waitingFor(s), 240, 367, 160, 34, false, () -> { });
			return;
		}
		if (legal.contains(Move.PASS)) {
			c.button(s.phaseKey() != null ? "Next round" : "Pass",
					265, 367, 110, 34, true, () -> act(Move.PASS));
			return;
		}
		// Buttons for the selected tile's placements are centred as a row, with the draw button
		// added after them.
		List<Move> placements = legal.stream()
				.filter(m -> selected == m.to() && !m.path().isEmpty()).toList();
		int stride = s.chain().isEmpty() ? 74 : 48;
		int actionX = 320 - (placements.size() * stride + 44) / 2;
		for (Move move : placements) {
			// On an empty chain, promotion "1" marks the flipped placement; otherwise promotion
			// "L" picks the left end.
			if (s.chain().isEmpty())
				c.button("1".equals(move.promotion()) ? "Flip" : "Place",
						actionX, 367, 66, 34, true, () -> act(move));
			else {
				String end = Objects.equals(move.promotion(), "L") ? "left" : "right";
				c.iconButton(end, "Place at " + end + " end",
						actionX, 367, 40, 34, true, () -> act(move));
			}
			actionX += stride;
		}
		// The draw button is always shown but is enabled only when DRAW is legal.
		c.iconButton("draw", "Draw a domino · " + s.stockCount() + " left",
				actionX, 367, 40, 34, legal.contains(Move.DRAW), () -> act(Move.DRAW));
	}

	private static String waitingFor(GameState s) {
		return s.toMove() == null ? "Waiting" : "Waiting for Player "
				+ (s.toMove().ordinal() + 1);
	}

	/**
	 * Samples 28×59 inside each 32×64 cell of a 14-column, two-row atlas; the 2 px inset skips
	 * cell edges.
	 */
	private void tile(ExpansionCanvas c, int id, int x, int y, int w, int h, int rotation) {
		SelectionOutline.blitTurned(c.g, DOMINOES, c.x(x), c.y(y), c.w(w), c.h(h),
				id % 14 * 32 + 2, id / 14 * 64 + 2, 28, 59,
				14 * 32, 2 * 64, rotation);
	}

	/**
	 * Queues an outline around the target and registers the click area.
	 */
	private void target(ExpansionCanvas c, int x, int y, int w, int h,
			Runnable action) {
		SelectionOutline.deferRectangle(c.g, c.x(x), c.y(y), c.w(w), c.h(h), () -> { });
		c.hit(x, y, w, h, action);
	}
}
