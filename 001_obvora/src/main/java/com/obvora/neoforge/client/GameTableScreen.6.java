package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.gofish.GoFishState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

public class GameTableScreen extends PortScreen {

  // Pan and zoom state of the board window.
  private final BoardZoom boardZoom = new BoardZoom();
  // The match history panel (H). Picking a row selects that move for review.
  private boolean historyOpen;
  /**
   * -1 means no move is selected for review.
   */
  private int historySelection = -1;
  private int historyFocus;
  private final BlockPos pos;
  private final Identifier dimension;

  // A piece movement; while it plays it hides the piece on its destination square.
  private record Anim(Kind kind, Piece piece, Piece before, int from, int to, long start, long duration) {
    float progress(long now) {
      // Fraction of the duration that has elapsed, clamped to 0..1. For example, start 1000,
      // duration 200 and now 1100 give 0.5.
      return Mth.clamp((now - start) / (float) duration, 0f, 1f);
    }

    boolean done(long now) {
      return now - start >= duration;
    }

    /** Whether the destination piece is still flying in (so the settled one is hidden). */
    boolean covers(int square) {
      // A fade never hides the piece on its destination square.
      return kind != Kind.FADE && to == square;
    }
  }
  // A card gliding from one rectangle to another; {@code card} is null for a face-down back.
  private record Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start, int turn) {
    /**
     * A flight with no turn given uses 0.
     */
    Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start) {
      this(card, x0, y0, w0, h0, x1, y1, w1, h1, start, 0);
    }

    float progress(long now) {
      // Card flights last a fixed 220 ms, so 110 ms in gives 0.5.
      return Mth.clamp((now - start) / 220f, 0f, 1f);
    }

    boolean done(long now) {
      return now - start >= 220L;
    }
  }

  private float scale = 1f;
  private int square = 48;
  // Vertical pitch of a board row, used for hit-testing.
  private int rowHeight = 48;
  private int boardX, boardY, boardWidth, boardHeight;
  /** The framed view panel's rectangle. */
  private int frameX, frameY, frameWidth, frameHeight;
  // Whether the board is drawn from the other side.
  private boolean flipped;
  /**
   * -1 means no piece is armed.
   */
  private int selected = -1;
  private List<Move> targets = List.of();
  private List<Move> choices = List.of();
  // A transient message: why a click did nothing, or that items came back.
  private Component notice;
  private long noticeUntil;
  private long returnedSeen = -1;
  // The Start / New game button and the refusal shown when it can't be pressed.
  private AbstractWidget startButton;
  private Component startRefusal;
  /** The result overlay's rectangle; clicks on it are swallowed. */
  private boolean resultShown;
  private int resultX, resultY, resultWidth, resultHeight;
  // Piece animations currently playing.
  private final List<Anim> anims = new ArrayList<>();
  /** Cards gliding on the table, for games with hands. */
  private final List<Flight> flights = new ArrayList<>();
  /**
   * The previous top of the discard pile, kept while cards are still flying.
   */
  private Card discardUnder;
  // The viewer's own drawn card while it is still flying into the hand.
  private Card handArriving;
  // Multi-pick selections: a picked hand card for an ask, and cards picked to pass.
  private Card askCard;
  private final List<Card> passPicks = new ArrayList<>();

  // Whether the rules overlay is open.
  private boolean rulesOpen;
  /**
   * The rules panel's interactive page-turn buttons.
   */
  private final List<RailButton> rulesWidgets = new ArrayList<>();

  // ---- Card animations ----

  /** A seat's card position on the table. */
  private record Spot(int x, int y, boolean column, int place) {}

  /**
   * Turns the change between two card states into card flights: discards, Go Fish
   * exchanges, trick plays and draws.
   */
  private void animateCards(GameTableBlockEntity table, CardGameState before,
                            CardGameState after) {
    // The actor is taken from the old state because the new state may already have passed the turn
    // on.
    Player actor = before.toMove();
    Player mine = myHandSeat(table, after);
    long now = Util.getMillis();
    int cardW = cardWidth();
    int cardH = cardHeight();
    int backW = opponentCardWidth();
    int backH = opponentCardHeight();
    if (after.discardPile().size() > before.discardPile().size()) {
      Card played = after.discardTop();
      // My own card can only start from my hand when that hand was shown. If it is not found
      // there, no flight is added.
      if (actor == mine && before.handVisible(mine)) {
        // My own card leaves MY hand, so it really flies from where it sat.
        int index = before.hand(mine).indexOf(played);
        int count = before.hand(mine).size();
        if (index >= 0) {
          flights.add(new Flight(played, handX(index, count), handY() - cs(11), cardW, cardH,
              discardX(), pilesY(), cardW, cardH, now));
        }
      } else {
        // An opponent's card comes from their visible back.
        Spot spot = spotFor(before, mine, actor);
        flights.add(new Flight(played, spot.x(), spot.y(), backW, backH,
            discardX(), pilesY(), cardW, cardH, now));
      }
      // The old top stays visible under the card in flight.
      discardUnder = before.discardTop();
    }
    // A Go Fish ask that received cards moves them from the asked seat to the asker.
    if (after instanceof GoFishState fish && before instanceof GoFishState was
        && fish.lastAsk() != null && !fish.lastAsk().equals(was.lastAsk())
        && fish.lastAsk().received() > 0) {
      GoFishState.Ask ask = fish.lastAsk();
      Spot from = spotFor(before, mine, ask.target());
      if (ask.asker() == mine && after.handVisible(mine)) {
        // Cards new to my own hand fly face up into their slots.
        List<Card> had = new ArrayList<>(before.hand(mine));
        List<Card> hand = after.hand(mine);
        for (int i = 0; i < hand.size(); i++) {
          // Removing from a copy of the old hand matches one card per occurrence, so a duplicate
          // counts as new only if the hand holds more of it than before.
          if (!had.remove(hand.get(i))) {
            flights.add(new Flight(hand.get(i), from.x(), from.y(), backW, backH,
                handX(i, hand.size()), handY(), cardW, cardH, now));
          }
        }
      } else {
        Spot to = spotFor(after, mine, ask.asker());
        for (int i = 0; i < ask.received(); i++) {
          // Each back is shifted 4 scaled pixels so the stack fans out.
          flights.add(new Flight(null, from.x() + i * cs(4), from.y(),
              backW, backH, to.x(), to.y(), backW, backH, now,
              trickTurn(mine, ask.asker())));
        }
      }
    }
    // The newest trick entry flies to its slot.
    if (!after.trick().isEmpty() && !after.trick().equals(before.trick())) {
      // The last trick entry is the card just played.
      Card played = after.trick().get(after.trick().size() - 1);
      int[] to = trickSlot(after, mine, actor);
      if (actor == mine && before.handVisible(mine)) {
        int index = before.hand(mine).indexOf(played);
        if (index >= 0) {
          flights.add(new Flight(played, handX(index, before.hand(mine).size()), handY() - cs(11),
              cardW, cardH, to[0], to[1], cardW, cardH, now, trickTurn(mine, actor)));
        }
      } else {
        Spot spot = spotFor(before, mine, actor);
        flights.add(new Flight(played, spot.x(), spot.y(), backW, backH,
            to[0], to[1], cardW, cardH, now, trickTurn(mine, actor)));
      }
    }
    // A draw: the draw pile shrank without a reshuffle. My own new card flies face up
    // into my hand; otherwise a back flies to the drawer's seat.
    boolean reshuffled = after.discardPile().size() < before.discardPile().size();
    if (after.drawPileSize() < before.drawPileSize() && !reshuffled) {
      if (actor == mine && after.handVisible(mine)
          && after.hand(mine).size() > before.hand(mine).size()) {
        // The first card not in the old hand is what was drawn.
        List<Card> remaining = new ArrayList<>(before.hand(mine));
        List<Card> hand = after.hand(mine);
        for (int i = 0; i < hand.size(); i++) {
          if (!remaining.remove(hand.get(i))) {
            handArriving = hand.get(i);
            flights.add(new Flight(hand.get(i), drawPileX(), pilesY(), cardW, cardH,
                handX(i, hand.size()), handY(), cardW, cardH, now));
            // Only the first new card is animated. Returning here is safe only while the draw
            // check stays the last step of the method.
            return;
          }
        }
      } else {
        // Otherwise a back flies from the pile to the drawer's seat.
        Spot spot = spotFor(after, mine, actor);
        flights.add(new Flight(null, drawPileX(), pilesY(), cardW, cardH, spot.x(), spot.y(),
            backW, backH, now, trickTurn(mine, actor)));
      }
    }
  }

  private void purgeFinished() {
    long now = Util.getMillis();
    anims.removeIf(anim -> anim.done(now));
    flights.removeIf(flight -> flight.done(now));
    // The old discard top and the arriving hand card stay in place until every flight has landed,
    // not just their own.
    if (flights.isEmpty()) {
      discardUnder = null;
      handArriving = null;
    }
  }

  /** True while a slid piece is arriving at {@code square}, so its settled occupant hides. */
  private boolean covered(int square) {
    for (Anim anim : anims) {
      if (anim.covers(square)) {
        return true;
      }
    }
    return false;
  }

  private static float easeOut(float t) {
    // Fast start, slow landing: t 0.5 gives 0.75.
    return 1f - (1f - t) * (1f - t);
  }

  /**
   * Fingerprint of every pending client selection.
   */
  String captureSelection() {
    // Changes whenever the armed piece, targets, choices, asked card or passed cards change.
    return selected + ":" + targets + ":" + choices + ":" + askCard + ":" + passPicks;
  }

  /** Forget a half-made move. */
  private void clearSelection() {
    selected = -1;
    targets = List.of();
    choices = List.of();
    askCard = null;
    passPicks.clear();
  }

  @Override
  public boolean mouseClicked(double guiX, double guiY, int button) {
    // Board pan/zoom gestures come first.
    if (boardZoom.click(guiX, guiY, button, width, height)) {
      return true;
    }
    // Screen coordinates go through the zoom view, then are divided by the GUI scale. Every later
    // hit test uses these layout coordinates.
    double mouseX = boardZoom.view.x(guiX) / scale;
    double mouseY = boardZoom.view.y(guiY) / scale;
    if (historyOpen) {
      if (button == 0) {
        // Rows are 16 pixels tall and start at y 64, so y 100 gives row 2. The cast truncates
        // toward zero, so y 50 also gives row 0; the mouseY >= 64 test keeps those clicks off the
        // first row.
        int row = (int) ((mouseY - 64.0) / 16.0);
        table().ifPresent(t -> {
          // A click on a row selects that move; any left click closes the panel.
          if (mouseX >= 12.0 && mouseX < Math.min(372, uiWidth() - 12)
              && mouseY >= 64.0 && row >= 0 && row < t.history().size()) {
            historySelection = t.history().get(row).number();
          }
        });
        // Any left click closes the panel, whether or not it hit a row. Other buttons leave it
        // open and are swallowed.
        historyOpen = false;
      }
      return true;
    }
    if (rulesOpen) {
      for (RailButton widget : rulesWidgets) {
        if (widget.mouseClicked(PortScreen.mouse(mouseX, mouseY, button), false)) {
          return true;
        }
      }
      // The rules overlay swallows every click, even one that misses its buttons.
      return true;
    }
    if (!choices.isEmpty()) {
      if (button == 0) {
        int pick = choiceCellAt(mouseX, mouseY);
        if (pick >= 0) {
          Move move = choices.get(pick);
          send(TableActionPayload.move(
              dimension,
              pos,
              move.from(),
              move.to(),
              choiceToken(move)));
        }
      }
      // Any click while the chooser is open, even with another button, drops the half-made move.
      clearSelection();
      return true;
    }
    // Widgets get layout coordinates, not raw screen ones.
    if (super.mouseClicked(mouseX, mouseY, button)) {
      return true;
    }
    if (button != 0) {
      return false;
    }
    // The truco call strip below the table panel.
    if (nativeArt() && !resultShown && mouseY >= frameY + frameHeight && trucoCallClicked(mouseX, mouseY)) {
      return true;
    }
    // The settings panel, before the board can take the click.
    if (nativeArt() && !resultShown && settingsPanel.click(mouseX, mouseY)) {
      return true;
    }
    // A refused Start/New game button swallows its click and shows the reason.
    if (startRefusal != null && startButton != null && startButton.visible && !startButton.active
        && mouseX >= startButton.getX() && mouseX < startButton.getX() + startButton.getWidth()
        && mouseY >= startButton.getY() && mouseY < startButton.getY() + startButton.getHeight()) {
      showNotice(startRefusal);
      return true;
    }

    Optional<GameTableBlockEntity> maybe = table();
    if (maybe.isEmpty() || !maybe.get().isPlayable()) {
      return false;
    }
    GameTableBlockEntity table = maybe.get();
    GameRules rules = table.rules();
    GameState state = table.state();
    // Clicks on the result overlay are swallowed.
    if (resultShown
        && mouseX >= resultX - 6 && mouseX < resultX + resultWidth + 6
        && mouseY >= resultY - 6 && mouseY < resultY + resultHeight + 6) {
      return true;
    }

    if (ExpansionPresenters.supports(rules.id())) {
      // While the result shows, the board takes no clicks.
      if (resultShown) {
        // Returning false leaves the click unhandled instead of swallowing it.
        return false;
      }
      if (refuseBoardClick(table, mouseX, mouseY)) {
        return true;
      }
      // Only a player who may move reaches the presenter.
      if (!table.canMove(viewer())) {
        return false;
      }
      return presenter(rules.id()).click(mouseX, mouseY,
          m -> send(TableActionPayload.move(dimension, pos, m.from(), m.to(), m.promotion())));
    }

    if (rules.boardStyle() == BoardStyle.TABLE) {
      // Card games hand the click to cardClicked.
      if (refuseBoardClick(table, mouseX, mouseY)) {
        return true;
      }
      return cardClicked(table, state, mouseX, mouseY);
    }

    // Off-board clicks clear the selection before the refusal check, which only applies on the
    // board.
    int clicked = squareAt(rules, mouseX, mouseY);
    if (clicked < 0) {
      clearSelection();
      return false;
    }
    if (refuseBoardClick(table, mouseX, mouseY)) {
      clearSelection();
      return true;
    }

    // Clicking a highlighted target plays that move, or offers a choice between several.
    if (selected >= 0) {
      // Several targets can share a destination (promotions or different routes), so all of them
      // are offered.
      List<Move> chosen = targets.stream().filter(m -> m.to() == clicked).toList();
      if (!chosen.isEmpty()) {
        offer(chosen);
        return true;
      }
    }

    // Otherwise a single move at the square is played, or the piece is picked up.
    if (table.canMove(viewer())) {
      List<Move> single = singleMovesFor(rules, state, clicked);
      if (!single.isEmpty()) {
        offer(single);
        return true;
      }
    }
    if (canPick(table, state, clicked)) {
      selected = clicked;
      targets = state.movesFrom(clicked);
    } else {
      clearSelection();
    }
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Board zoom keys come first.
    if (boardZoom.key(keyCode, modifiers, width, height)) {
      return true;
    }
    // H toggles the match history panel; while it is open it takes every key.
    if (!rulesOpen && keyCode == GLFW.GLFW_KEY_H) {
      historyOpen = !historyOpen;
      return true;
    }
    if (historyOpen) {
      // Escape closes the panel, but the key still goes through the focus handling below and is
      // swallowed.
      if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
        historyOpen = false;
      }
      // Enter picks the focused move and closes the panel; the arrows move the focus.
      table().ifPresent(t -> {
        if (!t.history().isEmpty()) {
          if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            // floorMod wraps both ways: Up from 0 goes to the last row, and Down from the last row
            // goes to 0.
            historyFocus = Math.floorMod(
                historyFocus + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), t.history().size());
          }
          // Keeps the focus in range if the history got shorter while the panel was open.
          historyFocus = Math.min(historyFocus, t.history().size() - 1);
          if (keyCode == GLFW.GLFW_KEY_ENTER) {
            historySelection = t.history().get(historyFocus).number();
            historyOpen = false;
          }
        }
      });
      return true;
    }
    if (rulesOpen) {
      switch (keyCode) {
        case GLFW.GLFW_KEY_ESCAPE ->
            showRules(-1);
        case GLFW.GLFW_KEY_RIGHT,
            GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_PAGE_DOWN -> turnRules(1);
        case GLFW.GLFW_KEY_LEFT,
            GLFW.GLFW_KEY_UP,
            GLFW.GLFW_KEY_PAGE_UP -> turnRules(-1);
        case GLFW.GLFW_KEY_SPACE,
            GLFW.GLFW_KEY_ENTER -> {
          if (getFocused() instanceof RailButton focused
              && rulesWidgets.contains(focused)
              && focused.active) {
            focused.onPress(new KeyEvent(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, 0));
          }
        }
        case GLFW.GLFW_KEY_TAB -> {
          int current = rulesWidgets.indexOf(getFocused());
          // Bit 1 of the modifiers is the GLFW Shift flag, so Shift+Tab steps backward. floorMod
          // wraps the index, and a focus outside the list (index -1) moves to the first button, or
          // with Shift to the second last.
          int next = Math.floorMod(current + (((modifiers & 1) != 0) ? -1 : 1), rulesWidgets.size());
          setFocused(rulesWidgets.get(next));
        }
        default -> {
        }
      }
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // The settings panel scrolls first, in board coordinates.
    if (nativeArt()
        && !resultShown
        && !rulesOpen
        && settingsPanel.scroll(
            boardZoom.view.x(mouseX) / scale, boardZoom.view.y(mouseY) / scale, scrollY)) {
      return true;
    }
    // Then the board window takes the scroll.
    if (boardZoom.scroll(mouseX, mouseY, scrollY, width, height)) {
      return true;
    }
    if (rulesOpen && nativeArt()) {
      // Scrolling up turns back a page, and scrolling down turns forward.
      turnRules(-(int) Math.signum(scrollY));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean mouseReleased(double guiX, double guiY, int button) {
    // Release is passed on in the same coordinates as press and drag.
    return super.mouseReleased(boardZoom.view.x(guiX) / scale, boardZoom.view.y(guiY) / scale, button);
  }

  @Override
  public boolean mouseDragged(double guiX, double guiY, int button, double dragX, double dragY) {
    if (boardZoom.drag(button, dragX, dragY, width, height)) {
      return true;
    }
    return super.mouseDragged(
        boardZoom.view.x(guiX) / scale,
        boardZoom.view.y(guiY) / scale,
        button,
        dragX / scale / boardZoom.view.zoom(),
        dragY / scale / boardZoom.view.zoom());
  }

  @Override
  public void mouseMoved(double guiX, double guiY) {
    super.mouseMoved(boardZoom.view.x(guiX) / scale, boardZoom.view.y(guiY) / scale);
  }

  /** Play one move, or pop the chooser when the move is ambiguous. */
  private void offer(List<Move> moves) {
    // The chooser opens only when every move is a promotion or every route is distinct. Any other
    // set of several moves plays its first one.
    if (moves.size() > 1 && (moves.stream().allMatch(m -> m.promotion() != null) || routeChoice(moves))) {
      choices = moves;
    } else {
      Move move = moves.get(0);
      send(TableActionPayload.move(dimension, pos, move.from(), move.to(), move.promotion()));
      clearSelection();
    }
  }

  /**
   * Several moves are a route choice when none of them is a promotion and all their
   * paths differ.
   */
  private static boolean routeChoice(List<Move> moves) {
    return moves.stream().allMatch(m -> m.promotion() == null)
        && moves.stream().map(Move::path).distinct().count() == moves.size();
  }

  /**
   * The token a choice sends: the promotion, or {@code path:} followed by the route's
   * square indices joined by commas.
   */
  private static String choiceToken(Move move) {
    if (move.promotion() != null) {
      return move.promotion();
    }
    // A path [12, 20, 28] gives "path:12,20,28".
    StringBuilder token = new StringBuilder("path:");
    for (int i = 0; i < move.path().size(); i++) {
      if (i > 0) {
        token.append(',');
      }
      token.append(move.path().get(i));
    }
    return token.toString();
  }

  /**
   * A route's label: the intermediate squares in coordinate notation, joined by spaces.
   */
  private static String routeLabel(GameRules rules, Move move) {
    StringBuilder label = new StringBuilder();
    // The first and last squares are skipped, so a two-square path gives an empty label. A square
    // with file 1 and rank 1 reads "b2".
    for (int i = 1; i < move.path().size() - 1; i++) {
      int square = move.path().get(i);
      if (label.length() > 0) {
        label.append(' ');
      }
      label.append((char) ('a' + rules.file(square))).append(rules.rank(square) + 1);
    }
    return label.toString();
  }

  /**
   * Shows why a board click can't act and swallows it; clicks off the board are not
   * refused.
   */
  private boolean refuseBoardClick(GameTableBlockEntity table, double mouseX, double mouseY) {
    if (mouseX < boardX
        || mouseX >= boardX + boardWidth
        || mouseY < boardY
        || mouseY >= boardY + boardHeight) {
      return false; // off the board: the caller's clear-the-selection path
    }
    String refusal = table.moveRefusal(viewer());
    if (refusal == null) {
      return false;
    }
    showNotice(refusalText(table, refusal));
    return true;
  }

  /**
   * The refusal as text: seat refusals get the minimum player count, the others the
   * name of whoever is to move.
   */
  private Component refusalText(GameTableBlockEntity table, String key) {
    // Seat refusals take the minimum player count as their argument.
    if (key.contains(".seats_refused.")) {
      return Component.translatable(key, table.rules().minPlayers());
    }
    Player turn = table.state().toMove();
    // The seated player's name, or the side name when that seat is empty.
    String holder = table.seat(turn) == null ? "" : table.seatName(turn);
    Component who = holder.isEmpty() ? sideName(table.rules().id(), turn) : Component.literal(holder);
    return Component.translatable(key, who);
  }

  /**
   * Stash the Start button and reevaluate the reason for a possible refusal.
   */
  private void rememberStart(GameTableBlockEntity table, GameRules rules, AbstractWidget start) {
    startButton = start;
    String refusal = table.seatRefusal(rules);
    // A null refusal leaves the button click to the normal widget path.
    startRefusal = refusal == null ? null : Component.translatable(refusal, rules.minPlayers());
  }

  /** Flash a transient message for 2.5 seconds. */
  private void showNotice(Component text) {
    notice = text;
    // 2500 ms from now. A newer notice replaces the current one and restarts the time.
    noticeUntil = Util.getMillis() + 2500L;
  }

  /**
   * Draw the transient message centred over the frame. The returned-items check
   * runs here too so it needs no poll loop of its own.
   */
  private void drawNotice(GuiGraphicsExtractor graphics, GameTableBlockEntity table) {
    long returned = table.returnedAt(viewer());
    if (returned > returnedSeen && minecraft != null && minecraft.level != null) {
      // Each return time is shown at most once. The starting value -1 lets a time of 0 count.
      returnedSeen = returned;
      // Only when it just happened.
      if (minecraft.level.getGameTime() - returned < 100) {
        showNotice(key("items_returned"));
      }
    }
    if (notice == null || Util.getMillis() >= noticeUntil) {
      return;
    }
    // 8 pixels of padding on each side of the text.
    int width = TTFonts.width(font, TTFonts.Face.BODY, notice) + 16;
    int x = frameX + (frameWidth - width) / 2;
    int y = frameY + 10;
    graphics.fill(x, y, x + width, y + 18, 0xe0201810);
    graphics.fill(x, y + 18 - 1, x + width, y + 18, 0xffc9a45c);
    TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, notice, x + width / 2,
        y + (18 - TTFonts.Face.BODY.capHeight) / 2, 0xfff0d397);
  }

  /**
   * The single moves at the clicked square; with column moves and none there, the
   * first single move into the clicked file.
   */
  private static List<Move> singleMovesFor(GameRules rules, GameState state, int clicked) {
    List<Move> exact = state.singleMovesAt(clicked);
    // Column fallback: only when the rules use column moves and nothing matched the clicked square
    // exactly. Only the first matching move in the file is used.
    if (!exact.isEmpty() || !rules.columnMoves()) {
      return exact;
    }
    int file = rules.file(clicked);
    return state.legalMoves().stream()
        .filter(m -> m.isSingle() && rules.file(m.to()) == file)
        .findFirst()
        .map(List::of)
        .orElse(List.of());
  }

  /** True when the click should arm a piece — it is your piece, and you may move it. */
  private boolean canPick(GameTableBlockEntity table, GameState state, int square) {
    Piece piece = state.pieceAt(square);
    return piece != null
        && piece.owner() == state.toMove()
        && table.canMove(viewer())
        && !state.movesFrom(square).isEmpty();
  }

  private int squareAt(GameRules rules, double mouseX, double mouseY) {
    // floor rather than a cast, so a point just left of or above the board gives -1 and misses,
    // instead of truncating to 0.
    int file = (int) Math.floor((mouseX - boardX) / square);
    int row = (int) Math.floor((mouseY - boardY) / rowHeight);
    if (file < 0 || file >= rules.width() || row < 0 || row >= rules.height()) {
      return -1;
    }
    return rules.square(displayToFile(rules, file), displayToRank(rules, row));
  }

  private int displayToFile(GameRules rules, int column) {
    return flipped ? rules.width() - 1 - column : column;
  }

  private int displayToRank(GameRules rules, int row) {
    // Unflipped, display row 0 is the highest rank. With height 8, row 0 is rank 7, and flipped it
    // is rank 0.
    return flipped ? row : rules.height() - 1 - row;
  }

  private int screenX(GameRules rules, int square) {
    int file = rules.file(square);
    int column = flipped ? rules.width() - 1 - file : file;
    return boardX + column * this.square;
  }

  private int screenY(GameRules rules, int square) {
    int rank = rules.rank(square);
    int row = flipped ? rank : rules.height() - 1 - rank;
    return boardY + row * rowHeight;
  }

  /**
   * Sends an action tagged with the table's current deal.
   */
  private void send(TableActionPayload payload) {
    // The payload carries the current table's deal. With no table, it is sent untagged.
    Platform.sendToServer(
        table().map(t -> payload.withDeal(t.deal())).orElse(payload)
    );
  }

  /** Hovers the centre of a board square; false when it is off the board. */
  public boolean hoverSquare(int file, int rank) {
    Optional<GameTableBlockEntity> current = table();
    if (current.isEmpty()) {
      return false;
    }
    GameRules rules = current.get().rules();
    if (file < 0 || rank < 0 || file >= rules.width() || rank >= rules.height()) {
      return false;
    }
    int index = rules.square(file, rank);
    return hoverAt(screenX(rules, index) + square / 2.0, screenY(rules, index) + square / 2.0);
  }

  /** Hovers a card of my hand; false when there is no such card. */
  public boolean hoverCard(int index) {
    Optional<GameTableBlockEntity> current = table();
    if (current.isEmpty() || !(current.get().state() instanceof CardGameState cards)) {
      return false;
    }
    Player mine = myHandSeat(current.get(), cards);
    if (mine == null || index < 0 || index >= cards.hand(mine).size()) {
      return false;
    }
    // The point sits 4 pixels in from the card's left edge, at half the card's height.
    return hoverAt(handX(index, cards.hand(mine).size()) + 4, handY() + cardHeight() / 2.0);
  }

  /** Clicks a cell of the choice picker; false for an index out of range. */
  public boolean clickChoice(int index) {
    if (index < 0 || index >= choices.size()) {
      return false;
    }
    // Picker cells are spaced one cell width plus a 4-pixel gap apart.
    return clickAtLayout(
        pickerX() + index * (pickerCell() + 4) + pickerCell() / 2.0,
        pickerY() + pickerCell() / 2.0);
  }
}
