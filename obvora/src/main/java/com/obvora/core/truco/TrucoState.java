package com.obvora.core.truco;

import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.spanish.SpanishDeck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Truco state, immutable: the whole match between two teams, {@code T1} in the state codec. A
 * move is either a card (a single-square move) or a call from {@link #TOKENS}.
 *
 * <p>The match part of the state is the teams' scores, the dealer and the hand number, the seed
 * that deals, and, on the Valencian ruleset, the camas won. Inside the hand: the cards played,
 * the truco level, the pending bets, and the envido and flor. Every hand is dealt with
 * {@link SpanishDeck#shuffled} from the match seed and the hand number, so a match replays
 * deterministically.
 *
 * <p>Hands are hidden information: {@link #viewFor} keeps only the viewers' own hands and drops
 * the seed.
 *
 * <p>Awards are capped at what the team still needs to reach the target ({@link Data#capped}).
 * On the Valencian ruleset reaching the target wins a cama and resets both scores
 * ({@link Data#award}); an award of {@code -1} points is a coto, which wins the match outright.
 */
public final class TrucoState implements GameState {

  /** The points written for an award that wins the match outright. */
  public static final int COTO = -1;

  /** The version field of the codec. */
  static final String VERSION = "T1";

  /** The calls, in the order menus list them. */
  public static final List<String> TOKENS =
      List.of(
          "truco",
          "retruco",
          "vale4",
          "jocfora",
          "envido",
          "real",
          "falta",
          "flor",
          "contraflor",
          "contraresto",
          "achico",
          "quiero",
          "noquiero",
          "mazo");

  /** The reasons a hand can end. */
  private static final Set<String> REASONS =
      Set.of("tricks", "refused", "fold", "cama", "match");

  /** The kinds of pending bet an answer can concern. */
  public enum BetKind {
    TRUCO('t'),
    ENVIDO('e'),
    FLOR('f');

    private final char code;

    BetKind(char code) {
      this.code = code;
    }

    /** The codec letter of the kind. */
    public char code() {
      return code;
    }

    /** Parses a codec letter. */
    static BetKind fromCode(String code) {
      for (BetKind kind : values()) {
        if (code.length() == 1 && kind.code == code.charAt(0)) {
          return kind;
        }
      }
      throw new IllegalArgumentException("Not a bet kind: " + code);
    }
  }

  /** A call on the table, by whom. */
  public record Call(Player seat, String token) {}

  /** A standing bet: who called, and who answers. */
  public record Bet(BetKind kind, Player caller, Player answerer, String token) {}

  /** A count: the seat, its total, and the points awarded. */
  public record Count(Player seat, int total, int points) {}

  /**
   * What a hand settled to: the winning team, its points, the reason, the envido and flor counts
   * with whether each was settled by the hand's last move, the cards shown for the envido, the
   * hand's last (possibly partial) trick and the trick winners.
   */
  public record HandResult(
      int team,
      int points,
      String reason,
      Count envido,
      boolean envidoWithHand,
      List<SpanishCard> envidoCards,
      Count flor,
      boolean florWithHand,
      List<Player> finalSeats,
      List<SpanishCard> finalCards,
      List<Player> trickWinners) {

    public HandResult {
      envidoCards = List.copyOf(envidoCards);
      finalSeats = List.copyOf(finalSeats);
      finalCards = List.copyOf(finalCards);
      // List.copyOf rejects nulls, and a parda is a null winner, so the winners are copied through
      // an ArrayList.
      trickWinners = Collections.unmodifiableList(new ArrayList<>(trickWinners));
      if (finalSeats.size() != finalCards.size()) {
        throw new IllegalArgumentException("A final trick has one card per seat");
      }
      // A counted envido shows its cards (at most two); a refused one shows none.
      boolean counted = envido != null && envido.total() >= 0;
      if (counted != (!envidoCards.isEmpty())
          || envidoCards.size() > 2
          || (envido == null && envidoWithHand)
          || (flor == null && florWithHand)) {
        throw new IllegalArgumentException("Bad envido or flor in a hand result");
      }
    }

    /** The seat whose envido count was shown, or {@code null} when no count was shown. */
    public Player envidoSeat() {
      return envido == null || envido.total() < 0 ? null : envido.seat();
    }

    /** Whether the hand ended because a count reached the target. */
    public boolean endedByCount() {
      return reason.equals("match") || reason.equals("cama");
    }
  }

  // --- The immutable face ------------------------------------------------------------------

  private final Data d;

  private TrucoState(Data data) {
    d = data;
  }

  // --- Construction ------------------------------------------------------------------------

  /** A new match with a freshly dealt first hand. */
  static TrucoState start(Rng rng, int players, GameOptions options) {
    // The cast to long before the shift keeps the high half from overflowing an int. Two 30-bit
    // draws in disjoint bit ranges give a seed from 0 to 2^60 - 1, never negative.
    long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
    Data data = Data.blank(options, players, seed);
    // On four seats next(THREE) is ONE, so ONE is the mano of hand 0.
    data.dealer = players == 2 ? Player.TWO : Player.THREE;
    data.deal();
    return new TrucoState(data);
  }

  /** A hand from given hands: nothing random about the dealing. */
  static TrucoState fixed(
      GameOptions options,
      Player dealer,
      List<List<SpanishCard>> hands,
      SpanishCard muestra,
      int[] score,
      int[] camas,
      long seed) {
    Data data = Data.blank(options, hands.size(), seed);
    data.dealer = dealer;
    // Cloned so the caller's arrays are never shared with the state.
    data.score = score.clone();
    data.camas = camas.clone();
    data.muestra = muestra;
    // Each hand is copied, because startHand sorts the lists in place and later plays remove from
    // them.
    List<List<SpanishCard>> copy = new ArrayList<>();
    for (List<SpanishCard> hand : hands) {
      copy.add(new ArrayList<>(hand));
    }
    data.startHand(copy);
    TrucoState state = new TrucoState(data);
    // Runs after startHand, so a flor announced at the deal is checked as well. Inconsistent hands
    // or scores, or a muestra that does not fit the ruleset, throw IllegalArgumentException.
    validate(data);
    return state;
  }

  // --- GameState ---------------------------------------------------------------------------

  @Override
  public TrucoRules rules() {
    return TrucoRules.INSTANCE;
  }

  @Override
  public Player toMove() {
    return d.toMove();
  }

  @Override
  public int players() {
    return d.players;
  }

  /** Truco has no board pieces. */
  @Override
  public Piece pieceAt(int square) {
    return null;
  }

  /** Whether this is the full state rather than a view. */
  @Override
  public boolean isFullView() {
    return d.viewers == null;
  }

  @Override
  public GameOptions options() {
    return d.options;
  }

  private List<Move> legal;

  /** The cards and calls open to the seat to move, computed once. */
  @Override
  public List<Move> legalMoves() {
    if (legal == null) {
      // Data never changes after construction, so the list computed once stays valid.
      legal = List.copyOf(d.legal());
    }
    return legal;
  }

  @Override
  public TrucoState apply(Move move) {
    // A view lacks the hidden hands and the seed, and ending a hand deals the next one from the
    // seed.
    if (!isFullView()) {
      throw new IllegalStateException("A view cannot apply a move");
    }
    if (!legalMoves().contains(move)) {
      throw new IllegalArgumentException("Illegal Truco move: " + move);
    }
    // The move is applied to a deep copy, leaving this state unchanged.
    Data copy = d.copy();
    copy.apply(move);
    return new TrucoState(copy);
  }

  @Override
  public GameStatus status() {
    if (!d.over()) {
      return GameStatus.IN_PROGRESS;
    }
    int team = d.winningTeam();
    EnumSet<Player> side = EnumSet.noneOf(Player.class);
    for (int i = 0; i < d.players; i++) {
      if (team(Player.of(i), d.players) == team) {
        side.add(Player.of(i));
      }
    }
    return GameStatus.winFor(side);
  }

  @Override
  public TrucoState viewFor(Set<Player> viewers) {
    Data copy = d.copy();
    Set<Player> seats = EnumSet.noneOf(Player.class);
    for (Player viewer : viewers) {
      // A viewer whose hand is already hidden here is dropped, so a view of a view never shows
      // more than its source. Seats beyond the table are ignored.
      if (viewer.ordinal() < d.players && handVisible(viewer)) {
        seats.add(viewer);
      }
    }
    for (int i = 0; i < d.players; i++) {
      if (!seats.contains(Player.of(i))) {
        // Only the cards are hidden; sizes stay, so handSize still answers for every seat.
        copy.hands.set(i, null);
      }
    }
    copy.viewers = seats;
    // decode rejects a view with a nonzero seed.
    copy.seed = 0;
    return new TrucoState(copy);
  }

  /** The score of each side, plus the camas on the Valencian ruleset. */
  @Override
  public List<Info> info() {
    List<Info> out = new ArrayList<>();
    // The labels follow team(): on four seats team 0 is seats 1 and 2.
    String[] sides = d.players == 2 ? new String[] {"1", "2"} : new String[] {"12", "34"};
    out.add(new Info("score." + sides[0], d.score[0]));
    out.add(new Info("score." + sides[1], d.score[1]));
    if (d.ruleset == TrucoRuleset.VALENCIAN) {
      out.add(new Info("camas." + sides[0], d.camas[0]));
      out.add(new Info("camas." + sides[1], d.camas[1]));
    }
    return List.copyOf(out);
  }

  @Override
  public boolean infoBesideCards() {
    return true;
  }

  /** "answer" while a bet is pending, "play" otherwise. */
  @Override
  public String phaseKey() {
    return d.bets.isEmpty() ? "play" : "answer";
  }

  // --- The game ----------------------------------------------------------------------------

  /** The ruleset the match runs under. */
  public TrucoRuleset ruleset() {
    return d.ruleset;
  }

  /** Whether flor is played in this match. */
  public boolean florEnabled() {
    return d.flor;
  }

  /** The score the match plays to. */
  public int target() {
    return d.target;
  }

  /** The camas the match plays to: Valencian two (coto) or one, else zero. */
  public int camasToWin() {
    return d.camasToWin;
  }

  /** The current dealer. */
  public Player dealer() {
    return d.dealer;
  }

  /** Who opens the hand: the seat after the dealer. */
  public Player mano() {
    return d.mano();
  }

  /** The hand number, zero-based. */
  public int handNumber() {
    return d.hand;
  }

  /** Whose card is expected next. */
  public Player cardTurn() {
    return d.turn;
  }

  /** The leader of the current trick. */
  public Player trickLeader() {
    return d.leader;
  }

  /** The team of a player at this table. */
  public static int team(Player seat, int players) {
    // On four seats, ONE and TWO are team 0, and THREE and FOUR are team 1.
    return players == 2 ? seat.ordinal() : seat.ordinal() / 2;
  }

  public int team(Player seat) {
    return team(seat, d.players);
  }

  /** The seat after {@code seat} in turn order on a table of {@code players}. */
  public static Player next(Player seat, int players) {
    // The four-seat order runs ONE, FOUR, TWO, THREE, so partners alternate around the table.
    return players == 2
        ? seat.next(2)
        : switch (seat) {
          case ONE -> Player.FOUR;
          case TWO -> Player.THREE;
          case THREE -> Player.ONE;
          case FOUR -> Player.TWO;
        };
  }

  /** The score of a team. */
  public int score(int team) {
    return d.score[team];
  }

  /** The camas of a team. */
  public int camas(int team) {
    return d.camas[team];
  }

  /** The muestra card, or {@code null} when the ruleset has none. */
  public SpanishCard muestra() {
    return d.muestra;
  }

  /** Whether a seat's hand is held here (full state or the seat's own view). */
  public boolean handVisible(Player seat) {
    return d.hands.get(seat.ordinal()) != null;
  }

  /** A visible hand, or an empty list when it is hidden. */
  public List<SpanishCard> hand(Player seat) {
    List<SpanishCard> hand = d.hands.get(seat.ordinal());
    return hand == null ? List.of() : List.copyOf(hand);
  }

  /** The size of any hand, hidden or not. */
  public int handSize(Player seat) {
    return d.sizes[seat.ordinal()];
  }

  /** The seats that played a card this hand, in order. */
  public List<Player> playSeats() {
    return List.copyOf(d.playSeats);
  }

  /** The cards on the table this hand, parallel to {@link #playSeats()}. */
  public List<SpanishCard> playCards() {
    return List.copyOf(d.playCards);
  }

  /** The winners decided so far this hand ({@code null} on a parda). */
  public List<Player> trickWinners() {
    return Collections.unmodifiableList(new ArrayList<>(d.trickWinners));
  }

  /** The accepted truco level, from 0 up to the ruleset's maximum. */
  public int trucoLevel() {
    return d.trucoLevel;
  }

  /** The pending bets, oldest first; the newest is the one to answer. */
  public List<Bet> pendingBets() {
    return List.copyOf(d.bets);
  }

  /** The calls of this hand's envido ladder, in order. */
  public List<String> envidoCalls() {
    return List.copyOf(d.envidoCalls);
  }

  /** The last call made, answered or not. */
  public Call lastCall() {
    return d.lastCall;
  }

  /** The last answer given. */
  public Call lastAnswer() {
    return d.lastAnswer;
  }

  /** The envido settled this hand, or {@code null}. */
  public Count envidoResult() {
    return d.envidoResult;
  }

  /** The flor settled this hand, or {@code null}. */
  public Count florResult() {
    return d.florResult;
  }

  /** What the last settled hand showed, or {@code null}. */
  public HandResult lastHand() {
    return d.lastHand;
  }

  /** Whether the match is over and the last hand's result is still there to show. */
  public boolean countsFromLastHand() {
    return d.lastHand != null && status().isOver();
  }

  /**
   * What a legal move is worth to the side it favours, capped at what that side still needs:
   * 0 for a card, {@link #COTO} for a call worth the match.
   *
   * @throws IllegalArgumentException for a move that is not legal
   */
  public int stake(Move move) {
    if (!legalMoves().contains(move)) {
      throw new IllegalArgumentException("Not a legal Truco move: " + move);
    }
    if (move.isSingle()) {
      return 0; // a played card moves nothing
    }
    Player seat = d.toMove();
    int side = team(seat);
    Bet top = d.top(); // null when the move opens something
    return switch (move.promotion()) {
      case "truco", "retruco", "vale4", "jocfora" ->
          d.capped(side, trucoWorth(TrucoRuleset.trucoLevel(move.promotion())));
      case "envido", "real", "falta" -> {
        // A raise extends the pending ladder. Over a truco or over nothing, the envido starts a
        // new ladder of one call.
        List<String> calls = new ArrayList<>(top != null && top.kind() == BetKind.ENVIDO
            ? d.envidoCalls : List.of());
        calls.add(move.promotion());
        yield d.capped(side, move.promotion().equals("falta")
            ? d.falta(side) : d.ruleset.envidoAccepted(calls));
      }
      case "quiero" -> {
        // For an answer the cap uses the answering seat's team.
        yield switch (top.kind()) {
          case TRUCO -> d.capped(side, trucoWorth(TrucoRuleset.trucoLevel(top.token())));
          case ENVIDO -> d.capped(side, top.token().equals("falta")
              ? d.falta(side) : d.ruleset.envidoAccepted(d.envidoCalls));
          case FLOR -> switch (top.token()) {
              case "contraflor" -> d.capped(side, d.ruleset.contraflorValue());
              default -> d.capped(side, contrarestoKnown(side));
            };
        };
      }
      case "noquiero" -> {
        // A refusal pays the caller's team.
        int caller = team(top.caller());
        yield d.capped(caller, switch (top.kind()) {
          case TRUCO -> d.ruleset.trucoRefused(TrucoRuleset.trucoLevel(top.token()));
          default -> d.ruleset.envidoRefused(d.envidoCalls);
        });
      }
      // florsKnown counts only holders revealed so far, since florHolders is filled only by
      // revealFlors.
      case "flor" -> d.capped(side,
          d.ruleset == TrucoRuleset.URUGUAYAN ? 3 : 3 * florsKnown(side));
      case "contraflor" -> d.capped(side, d.ruleset.contraflorValue());
      case "contraresto" -> d.capped(side, contrarestoKnown(side));
      case "achico" -> {
        int caller = team(top.caller());
        // Three per revealed flor of the caller's team, plus one: two revealed flors give 7.
        yield d.capped(caller, 3 * florsKnown(caller) + 1);
      }
      case "mazo" -> {
        // A pending envido is refused first; both payments go to the other side, limited by
        // what it still needs.
        int other = 1 - side;
        int room = d.target - d.score[other];
        int refused = 0;
        // A copy, because foldCost reads the bets and envidoClosed as they stand once the envido
        // is refused. With envidoClosed set, the two-point early fold no longer applies, and a
        // truco under the envido is found.
        Data after = d;
        if (top != null && top.kind() == BetKind.ENVIDO) {
          refused = Math.min(d.ruleset.envidoRefused(d.envidoCalls), room);
          after = d.copy();
          after.bets.remove(after.bets.size() - 1);
          after.envidoClosed = true;
        }
        int cost = after.foldCost();
        // Worked example: room 3, refused 1, cost 2 gives 1 + min(2, 2) = 3. A cost of -1 returns
        // -1, whatever the refused envido paid.
        yield cost == COTO ? COTO : refused + Math.min(cost, room - refused);
      }
      default -> throw new IllegalArgumentException("Not a Truco call: " + move.promotion());
    };
  }

  private int trucoWorth(int level) {
    // level four is worth the match
    return level == 4 ? COTO : d.ruleset.trucoAccepted(level);
  }

  /** The revealed flor holders of a team. */
  private int florsKnown(int team) {
    return (int) d.florHolders.stream().filter(seat -> team(seat) == team).count();
  }

  /** The contraresto as far as it can be counted from the revealed flors. */
  private int contrarestoKnown(int team) {
    // The leading side, or either side on a tie, is offered what it still needs. A trailing side
    // gets the lead's gap to the target plus 3 per revealed flor. Target 30, scores 20 and 12, one
    // flor revealed: team 0 gets 10, team 1 gets 10 + 3 = 13.
    int lead = Math.max(d.score[0], d.score[1]);
    if (d.score[team] == lead) {
      return d.target - d.score[team];
    }
    return d.target - lead + 3 * (florsKnown(0) + florsKnown(1));
  }

  /**
   * Every set of calls a seat can be offered under a ruleset, cards left out, each in
   * {@link #TOKENS} order and without repeats.
   *
   * @param ruleset what can be opened and what can be raised
   * @param flor whether flor is played, adding its menus
   * @return the distinct call sets
   */
  public static List<List<String>> callSets(TrucoRuleset ruleset, boolean flor) {
    // Repeated menus are dropped, keeping the order they were first found in.
    Set<List<String>> sets = new LinkedHashSet<>();
    int max = ruleset.maxTrucoLevel();
    // no pending bet, at each accepted truco level
    for (int accepted = 0; accepted <= max; accepted++) {
      Set<String> tokens = new HashSet<>(Set.of("mazo"));
      if (accepted < max) {
        tokens.add(TrucoRuleset.trucoToken(accepted + 1));
      }
      if (accepted == 0) {
        tokens.addAll(ruleset.envidoOpenings());
      }
      sets.add(ordered(tokens));
    }
    // a pending truco at each level
    for (int level = 1; level <= max; level++) {
      Set<String> tokens = new HashSet<>(Set.of("quiero", "noquiero", "mazo"));
      if (level < max) {
        tokens.add(TrucoRuleset.trucoToken(level + 1));
      }
      // Envido can open over a pending truco only at level 1: raising accepts the lower level, and
      // canOpenEnvido needs level 0.
      if (level == 1) {
        tokens.addAll(ruleset.envidoOpenings());
      }
      sets.add(ordered(tokens));
    }
    // a pending envido: every ladder the ruleset allows, and its menu
    List<List<String>> ladders = new ArrayList<>();
    for (String opening : ruleset.envidoOpenings()) {
      ladders.add(List.of(opening));
    }
    // ladders grows while it is walked, breadth first. The loop ends only once the ruleset's
    // raises run out.
    for (int i = 0; i < ladders.size(); i++) {
      Set<String> tokens = new HashSet<>(Set.of("quiero", "noquiero", "mazo"));
      List<String> raises = ruleset.envidoRaises(ladders.get(i));
      tokens.addAll(raises);
      sets.add(ordered(tokens));
      for (String raise : raises) {
        List<String> longer = new ArrayList<>(ladders.get(i));
        longer.add(raise);
        ladders.add(longer);
      }
    }
    if (flor) {
      // answers to a flor, a contraflor and a contraresto
      sets.add(ordered(Set.of("flor", "contraflor", "contraresto", "achico")));
      sets.add(ordered(Set.of("quiero", "contraresto", "achico")));
      sets.add(ordered(Set.of("quiero", "achico")));
    }
    return List.copyOf(sets);
  }

  private static List<String> ordered(Set<String> tokens) {
    // Filtering TOKENS gives a fixed order, so equal sets give equal lists.
    return TOKENS.stream().filter(tokens::contains).toList();
  }

  // --- Codec (T1) --------------------------------------------------------------------------

  @Override
  public String encode() {
    StringBuilder sb = new StringBuilder(VERSION);
    // Default options are left out, and decode rejects them when written out, so each state has
    // one encoding.
    if (!d.options.isDefault()) {
      sb.append(':').append(d.options.encode());
    }
    // Space-separated fields: version with any options, players, dealer, hand, seed, score, camas,
    // turn, leader, muestra, plays, tricks, truco level and right, bets, envido flag and ladder,
    // flor, last call, last answer, envido result, flor result, last hand, one field per hand,
    // view marker. "-" stands for empty or null.
    sb.append(' ')
        .append(d.players)
        .append(' ')
        .append(d.dealer.code())
        .append(' ')
        .append(d.hand)
        .append(' ')
        .append(d.seed)
        .append(' ')
        .append(d.score[0])
        .append(',')
        .append(d.score[1])
        .append(' ')
        .append(d.camas[0])
        .append(',')
        .append(d.camas[1])
        .append(' ')
        .append(d.turn.code())
        .append(' ')
        .append(d.leader.code())
        .append(' ')
        .append(d.muestra == null ? "-" : Integer.toString(d.muestra.id()))
        .append(' ')
        .append(plays())
        .append(' ')
        .append(tricks())
        .append(' ')
        .append(d.trucoLevel)
        .append(',')
        .append(d.trucoRight)
        .append(' ')
        .append(bets())
        .append(' ')
        .append(d.envidoClosed ? '1' : '0')
        .append(':')
        .append(join(d.envidoCalls))
        .append(' ')
        .append(florField())
        .append(' ')
        .append(call(d.lastCall))
        .append(' ')
        .append(call(d.lastAnswer))
        .append(' ')
        .append(count(d.envidoResult))
        .append(' ')
        .append(count(d.florResult))
        .append(' ')
        .append(handResult(d.lastHand));
    for (int i = 0; i < d.players; i++) {
      List<SpanishCard> hand = d.hands.get(i);
      // A hidden hand is written as "#" followed by its size.
      sb.append(' ')
          .append(hand == null ? "#" + d.sizes[i] : SpanishDeck.encode(hand));
    }
    sb.append(' ');
    if (d.viewers == null) {
      sb.append('F');
    } else {
      sb.append('V');
      // Viewers are written in Player.values() order, so the marker is canonical.
      for (Player seat : Player.values()) {
        if (d.viewers.contains(seat)) {
          sb.append(seat.code());
        }
      }
    }
    return sb.toString();
  }

  private String plays() {
    if (d.playSeats.isEmpty()) {
      return "-";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < d.playSeats.size(); i++) {
      sb.append(i == 0 ? "" : ",")
          .append(d.playSeats.get(i).code())
          .append(':')
          .append(d.playCards.get(i).id());
    }
    return sb.toString();
  }

  private String tricks() {
    if (d.trickWinners.isEmpty()) {
      return "-";
    }
    StringBuilder sb = new StringBuilder();
    for (Player winner : d.trickWinners) {
      // "0" marks a parda.
      sb.append(sb.isEmpty() ? "" : ",").append(winner == null ? '0' : winner.code());
    }
    return sb.toString();
  }

  private String bets() {
    if (d.bets.isEmpty()) {
      return "-";
    }
    StringBuilder sb = new StringBuilder();
    for (Bet bet : d.bets) {
      sb.append(sb.isEmpty() ? "" : ",")
          .append(bet.kind().code())
          .append(':')
          .append(bet.caller().code())
          .append(':')
          .append(bet.answerer().code())
          .append(':')
          .append(bet.token());
    }
    return sb.toString();
  }

  private String florField() {
    if (d.florStage == 0) {
      return "0";
    }
    StringBuilder sb = new StringBuilder().append(d.florStage).append(':');
    for (Player seat : d.florHolders) {
      sb.append(seat.code());
    }
    return sb.toString();
  }

  private static String join(List<String> tokens) {
    return tokens.isEmpty() ? "-" : String.join(",", tokens);
  }

  private static String call(Call call) {
    return call == null ? "-" : call.seat().code() + ":" + call.token();
  }

  private static String count(Count count) {
    return count == null
        ? "-"
        : count.seat().code() + ":" + count.total() + ":" + count.points();
  }

  // --- A hand result, shape: team:points:reason:envido:cards:flor:finalTrick:winners;
  //     counts seat.total.points.withHand; cards id.id; finalTrick seat.id,...; winners seat or 0.

  private static String handResult(HandResult r) {
    if (r == null) {
      return "-";
    }
    StringBuilder cards = new StringBuilder();
    for (SpanishCard card : r.envidoCards()) {
      cards.append(cards.isEmpty() ? "" : ".").append(card.id());
    }
    StringBuilder trick = new StringBuilder();
    for (int i = 0; i < r.finalSeats().size(); i++) {
      trick.append(i == 0 ? "" : ",")
          .append(r.finalSeats().get(i).code())
          .append('.')
          .append(r.finalCards().get(i).id());
    }
    StringBuilder winners = new StringBuilder();
    for (Player winner : r.trickWinners()) {
      winners.append(winners.isEmpty() ? "" : ",").append(winner == null ? '0' : winner.code());
    }
    return r.team()
        + ":"
        + r.points()
        + ":"
        + r.reason()
        + ":"
        + settled(r.envido(), r.envidoWithHand())
        + ":"
        + (cards.isEmpty() ? "-" : cards)
        + ":"
        + settled(r.flor(), r.florWithHand())
        + ":"
        + (trick.isEmpty() ? "-" : trick)
        + ":"
        + (winners.isEmpty() ? "-" : winners);
  }

  /** A count as settled: seat, total, points and whether it was settled with the hand. */
  private static String settled(Count count, boolean withHand) {
    return count == null
        ? "-"
        : count.seat().code() + "." + count.total() + "." + count.points()
            + "." + (withHand ? '1' : '0');
  }

  /** Parses a codec string; accepts only the canonical encoding. */
  static TrucoState parse(String encoded) {
    try {
      TrucoState state = decode(encoded);
      // Re-encoding rejects every other spelling of the same state, such as "007" for 7.
      if (!state.encode().equals(encoded)) {
        throw new IllegalArgumentException("Not a canonical Truco state");
      }
      return state;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Not a Truco state: " + encoded, e);
    }
  }

  private static TrucoState decode(String encoded) {
    // The limit of -1 keeps trailing empty fields, so a trailing space fails the field count.
    String[] fields = encoded.split(" ", -1);
    if (fields.length < 2) {
      throw new IllegalArgumentException("Not a Truco state");
    }
    int players = number(fields[1]);
    if (players != 2 && players != 4) {
      throw new IllegalArgumentException("Truco takes two or four players");
    }
    // Twenty-one fixed fields come before the hands, then one field per hand and the view marker:
    // 24 fields on two seats, 26 on four.
    if (fields.length != 22 + players) {
      throw new IllegalArgumentException("Wrong field count for Truco");
    }

    GameOptions options;
    if (fields[0].equals(VERSION)) {
      options = GameOptions.DEFAULTS;
    } else if (fields[0].startsWith(VERSION + ":")) {
      options =
          GameOptions.parse(fields[0].substring(VERSION.length() + 1), TrucoRules.OPTIONS);
      if (options.isDefault()) {
        throw new IllegalArgumentException("Default options are not written");
      }
    } else {
      throw new IllegalArgumentException("Not Truco " + VERSION);
    }

    Data data = Data.blank(options, players, 0);
    data.dealer = seat(fields[2], players);
    data.hand = number(fields[3]);
    data.seed = Long.parseLong(fields[4]);
    data.score = pair(fields[5]);
    data.camas = pair(fields[6]);
    data.turn = seat(fields[7], players);
    data.leader = seat(fields[8], players);
    data.muestra = fields[9].equals("-") ? null : SpanishCard.of(number(fields[9]));
    if (!fields[10].equals("-")) {
      for (String play : fields[10].split(",", -1)) {
        String[] items = parts(play, 2);
        data.playSeats.add(seat(items[0], players));
        data.playCards.add(SpanishCard.of(number(items[1])));
      }
    }
    if (!fields[11].equals("-")) {
      for (String winner : fields[11].split(",", -1)) {
        data.trickWinners.add(winner.equals("0") ? null : seat(winner, players));
      }
    }
    String[] truco = fields[12].split(",", -1);
    if (truco.length != 2) {
      throw new IllegalArgumentException("Bad truco field");
    }
    data.trucoLevel = number(truco[0]);
    // -1 while no truco is accepted.
    data.trucoRight = signed(truco[1]);
    if (!fields[13].equals("-")) {
      for (String bet : fields[13].split(",", -1)) {
        String[] items = parts(bet, 4);
        data.bets.add(
            new Bet(
                BetKind.fromCode(items[0]),
                seat(items[1], players),
                seat(items[2], players),
                token(items[3])));
      }
    }
    String[] envido = parts(fields[14], 2);
    if (!envido[0].equals("0") && !envido[0].equals("1")) {
      throw new IllegalArgumentException("Bad envido flag");
    }
    data.envidoClosed = envido[0].equals("1");
    if (!envido[1].equals("-")) {
      for (String call : envido[1].split(",", -1)) {
        data.envidoCalls.add(token(call));
      }
    }
    String[] florField = fields[15].split(":", -1);
    data.florStage = number(florField[0]);
    // Either "0" alone, or the stage followed by at least one holder.
    if (florField.length != (data.florStage == 0 ? 1 : 2)
        || (florField.length == 2 && florField[1].isEmpty())) {
      throw new IllegalArgumentException("Bad flor field");
    }
    if (florField.length == 2) {
      for (char code : florField[1].toCharArray()) {
        data.florHolders.add(seat(String.valueOf(code), players));
      }
    }
    data.lastCall = callOf(fields[16], players);
    data.lastAnswer = callOf(fields[17], players);
    data.envidoResult = countOf(fields[18], players);
    data.florResult = countOf(fields[19], players);
    data.lastHand = handResultOf(fields[20], players, data.ruleset);
    for (int i = 0; i < players; i++) {
      String hand = fields[21 + i];
      if (hand.startsWith("#")) {
        data.hands.set(i, null);
        // A hidden hand inside a full state is rejected later by validate.
        data.sizes[i] = number(hand.substring(1));
      } else {
        data.hands.set(i, new ArrayList<>(SpanishDeck.decode(hand)));
        data.sizes[i] = data.hands.get(i).size();
      }
    }
    String view = fields[21 + players];
    if (view.equals("F")) {
      data.viewers = null;
    } else if (view.startsWith("V")) {
      data.viewers = EnumSet.noneOf(Player.class);
      for (char code : view.substring(1).toCharArray()) {
        Player viewer = Player.fromCode(code);
        // Each viewer must sit at the table, appear once, and have its hand shown.
        if (viewer.ordinal() >= players
            || !data.viewers.add(viewer)
            || data.hands.get(viewer.ordinal()) == null) {
          throw new IllegalArgumentException("Bad viewer " + code);
        }
      }
      // A view shows exactly its viewers' hands, and carries no seed.
      for (int i = 0; i < players; i++) {
        if (data.hands.get(i) != null && !data.viewers.contains(Player.of(i))) {
          throw new IllegalArgumentException("A view shows only its viewers' hands");
        }
      }
      if (data.seed != 0) {
        throw new IllegalArgumentException("A view carries no seed");
      }
    } else {
      throw new IllegalArgumentException("Bad view marker");
    }
    validate(data);
    return new TrucoState(data);
  }

  /** Checks that a decoded or dealt state is consistent and reachable. */
  private static void validate(Data data) {
    TrucoRuleset rules = data.ruleset;
    int players = data.players;
    if (data.hand < 0) {
      throw new IllegalArgumentException("Bad hand number");
    }
    // on the Valencian ruleset reaching the target resets the scores
    int scoreCap = rules == TrucoRuleset.VALENCIAN ? data.target - 1 : data.target;
    for (int t = 0; t < 2; t++) {
      if (data.score[t] < 0 || data.score[t] > scoreCap) {
        throw new IllegalArgumentException("Bad score");
      }
      if (data.camas[t] < 0 || data.camas[t] > data.camasToWin) {
        throw new IllegalArgumentException("Bad camas");
      }
    }
    // Outside the Valencian ruleset camasToWin is 0, so max(1, ...) stops 0 >= 0 from counting
    // both sides as winners.
    if ((data.camas[0] >= Math.max(1, data.camasToWin) && data.camas[1] >= Math.max(1, data.camasToWin))
        || (data.score[0] >= data.target && data.score[1] >= data.target)) {
      throw new IllegalArgumentException("Both sides cannot have won");
    }
    if ((data.muestra != null) != rules.hasMuestra()) {
      throw new IllegalArgumentException("The muestra belongs to the Uruguayan ruleset");
    }
    // every shown card belongs to the deck and appears once
    Set<SpanishCard> deck = new HashSet<>(rules.deck());
    Set<SpanishCard> seen = new HashSet<>();
    List<SpanishCard> shown = new ArrayList<>(data.playCards);
    if (data.muestra != null) {
      shown.add(data.muestra);
    }
    for (List<SpanishCard> hand : data.hands) {
      if (hand != null) {
        shown.addAll(hand);
      }
    }
    for (SpanishCard card : shown) {
      if (!deck.contains(card) || !seen.add(card)) {
        throw new IllegalArgumentException("Bad or repeated card " + card);
      }
    }
    // Each complete trick has exactly one winner entry: four seats with six plays have one.
    if (data.playSeats.size() > 3 * players
        || data.trickWinners.size() != data.playSeats.size() / players) {
      throw new IllegalArgumentException("Bad trick count");
    }
    for (int i = 0; i < players; i++) {
      Player seat = Player.of(i);
      if (data.viewers == null && data.hands.get(i) == null) {
        throw new IllegalArgumentException("The full state hides no hand");
      }
      long played = data.playSeats.stream().filter(seat::equals).count();
      // Three minus the cards played, checked for hidden hands too.
      if (data.sizes[i] != 3 - played) {
        throw new IllegalArgumentException("Bad hand size");
      }
    }
    // trucoRight is -1 exactly at level 0, and otherwise team 0 or 1.
    if (data.trucoLevel < 0
        || data.trucoLevel > rules.maxTrucoLevel()
        || (data.trucoLevel == 0) != (data.trucoRight == -1)
        || data.trucoRight < -1
        || data.trucoRight > 1) {
      throw new IllegalArgumentException("Bad truco level");
    }
    validatePlays(data);
    validateBets(data);
  }

  /** The plays were made in turn, and the trick winners, turn and leader follow from them. */
  private static void validatePlays(Data data) {
    // Replays the plays from the mano.
    Player leader = data.mano();
    Player turn = leader;
    List<Player> winners = new ArrayList<>();
    for (int i = 0; i < data.playSeats.size(); i++) {
      if (data.playSeats.get(i) != turn) {
        throw new IllegalArgumentException("A card was played out of turn");
      }
      if ((i + 1) % data.players != 0) {
        turn = next(turn, data.players);
        continue;
      }
      int start = i + 1 - data.players;
      Player winner = Data.trickWinner(
          data.ruleset,
          data.muestra,
          data.playSeats.subList(start, i + 1),
          data.playCards.subList(start, i + 1));
      winners.add(winner);
      if (Data.decideHand(winners, data.mano(), data.players) >= 0) {
        // a decided hand is dealt again — unless it is the hand that ended the match
        if (i + 1 != data.playSeats.size() || !data.over()) {
          throw new IllegalArgumentException("A decided hand was not dealt again");
        }
        break;
      }
      if (winner != null) {
        leader = winner;
      }
      turn = leader;
    }
    if (!winners.equals(data.trickWinners)) {
      throw new IllegalArgumentException("Trick winners do not match the cards played");
    }
    if (data.turn != turn || data.leader != leader) {
      throw new IllegalArgumentException("Turn or leader does not match the cards played");
    }
  }

  /** The pending bets, the envido ladder and the flor stage are consistent. */
  private static void validateBets(Data data) {
    TrucoRuleset rules = data.ruleset;
    List<Bet> bets = data.bets;
    if (data.over() && !bets.isEmpty()) {
      throw new IllegalArgumentException("A finished match has no pending bet");
    }
    // At most two pending bets: a truco with an envido or a flor called over it.
    if (bets.size() > 2
        || (bets.size() == 2
            && (bets.get(0).kind() != BetKind.TRUCO || bets.get(1).kind() == BetKind.TRUCO))) {
      throw new IllegalArgumentException("Bad pending bet stack");
    }
    Bet envidoBet = null;
    Bet florBet = null;
    for (Bet bet : bets) {
      if (team(bet.caller(), data.players) == team(bet.answerer(), data.players)) {
        throw new IllegalArgumentException("A bet is answered by the other side");
      }
      switch (bet.kind()) {
        case TRUCO -> {
          int level = TrucoRuleset.trucoLevel(bet.token());
          // A pending truco is one level above the accepted one, called by the side holding the
          // right once a truco was accepted, and answered by the next seat.
          if (level != data.trucoLevel + 1
              || level > rules.maxTrucoLevel()
              || (data.trucoLevel > 0 && team(bet.caller(), data.players) != data.trucoRight)
              || bet.answerer() != next(bet.caller(), data.players)) {
            throw new IllegalArgumentException("Bad pending truco");
          }
        }
        case ENVIDO -> {
          if (bet.answerer() != next(bet.caller(), data.players)) {
            throw new IllegalArgumentException("Bad pending envido");
          }
          envidoBet = bet;
        }
        case FLOR -> {
          if (!List.of("flor", "contraflor", "contraresto").contains(bet.token())) {
            throw new IllegalArgumentException("Bad pending flor");
          }
          florBet = bet;
        }
      }
    }
    // the ladder opens with an opening, and each later call is a raise allowed over the calls
    // before it
    List<String> calls = data.envidoCalls;
    for (int i = 0; i < calls.size(); i++) {
      // Each call must be allowed over the calls before it.
      List<String> allowed = i == 0
          ? rules.envidoOpenings()
          : rules.envidoRaises(calls.subList(0, i));
      if (!allowed.contains(calls.get(i))) {
        throw new IllegalArgumentException("Envido calls out of order");
      }
    }
    boolean envidoOpen = !data.envidoClosed && !calls.isEmpty();
    // Outside a finished match, an open ladder matches exactly one pending envido, whose token is
    // the ladder's last call.
    if ((!data.over() && envidoOpen != (envidoBet != null))
        || (envidoBet != null && !envidoBet.token().equals(calls.get(calls.size() - 1)))) {
      throw new IllegalArgumentException("Envido calls do not match the pending bet");
    }
    // Stage 1 exactly while a flor bet is pending. Any stage above 0 has the envido closed and the
    // ladder empty, as announceFlor leaves them.
    if (data.florStage < 0
        || data.florStage > 2
        || (!data.flor && data.florStage != 0)
        || (data.florStage == 1) != (florBet != null)
        || (data.florStage > 0 && !(data.envidoClosed && calls.isEmpty()))) {
      throw new IllegalArgumentException("Bad flor stage");
    }
    for (int i = 0; i < data.players; i++) {
      Player seat = Player.of(i);
      // Hidden hands are skipped, because holdsFlor needs the seat's dealt cards.
      if (data.florStage > 0
          && data.hands.get(i) != null
          && data.florHolders.contains(seat) != data.holdsFlor(seat)) {
        throw new IllegalArgumentException("Flor holders do not match the hands");
      }
    }
  }

  private static int number(String text) {
    // At most nine digits, so parseInt never overflows: 999999999 is below Integer.MAX_VALUE.
    if (text.isEmpty() || text.length() > 9 || !text.chars().allMatch(Character::isDigit)) {
      throw new IllegalArgumentException("Not a number: " + text);
    }
    return Integer.parseInt(text);
  }

  private static int signed(String text) {
    return text.startsWith("-") ? -number(text.substring(1)) : number(text);
  }

  private static int[] pair(String text) {
    // Turns "a,b" into "a:b" so parts can check there are exactly two.
    String[] p = parts(text.replace(',', ':'), 2);
    return new int[] {number(p[0]), number(p[1])};
  }

  private static String[] parts(String text, int count) {
    String[] p = text.split(":", -1);
    if (p.length != count) {
      throw new IllegalArgumentException("Bad field: " + text);
    }
    return p;
  }

  private static Player seat(String code, int players) {
    if (code.length() != 1) {
      throw new IllegalArgumentException("Not a seat: " + code);
    }
    Player seat = Player.fromCode(code.charAt(0));
    if (seat.ordinal() >= players) {
      throw new IllegalArgumentException("No such seat: " + code);
    }
    return seat;
  }

  private static String token(String token) {
    if (!TOKENS.contains(token)) {
      throw new IllegalArgumentException("Not a Truco call: " + token);
    }
    return token;
  }

  private static Call callOf(String text, int players) {
    if (text.equals("-")) {
      return null;
    }
    String[] p = parts(text, 2);
    return new Call(seat(p[0], players), token(p[1]));
  }

  private static Count countOf(String text, int players) {
    if (text.equals("-")) {
      return null;
    }
    String[] p = parts(text, 3);
    return new Count(seat(p[0], players), signed(p[1]), number(p[2]));
  }

  /** Parses a hand result field, checking its shape. */
  private static HandResult handResultOf(String text, int players, TrucoRuleset ruleset) {
    if (text.equals("-")) {
      return null;
    }
    String[] fields = parts(text, 8);
    int team = number(fields[0]);
    // number already rejects a negative team, so only 0 and 1 pass.
    if (team > 1 || !REASONS.contains(fields[2])) {
      throw new IllegalArgumentException("Bad hand result");
    }
    String[] envidoFields = fields[3].equals("-") ? null : fields[3].split("\\.", -1);
    String[] florFields = fields[5].equals("-") ? null : fields[5].split("\\.", -1);
    if ((envidoFields != null
            && (envidoFields.length != 4
                || !(envidoFields[3].equals("0") || envidoFields[3].equals("1"))))
        || (florFields != null
            && (florFields.length != 4
                || !(florFields[3].equals("0") || florFields[3].equals("1"))))) {
      throw new IllegalArgumentException("Bad envido or flor in hand result");
    }
    // An envido total may be -1 for a refused envido; a flor total must not be negative.
    Count envido = envidoFields == null ? null
        : new Count(seat(envidoFields[0], players),
            envidoFields[1].equals("-1") ? -1 : number(envidoFields[1]),
            number(envidoFields[2]));
    Count flor = florFields == null ? null
        : new Count(seat(florFields[0], players),
            number(florFields[1]), number(florFields[2]));
    List<SpanishCard> cards = new ArrayList<>();
    if (!fields[4].equals("-")) {
      for (String id : fields[4].split("\\.", -1)) {
        SpanishCard card = SpanishCard.of(number(id));
        if (cards.contains(card) || !ruleset.deck().contains(card)) {
          throw new IllegalArgumentException("Bad envido cards in hand result");
        }
        cards.add(card);
      }
    }
    List<Player> seats = new ArrayList<>();
    List<SpanishCard> played = new ArrayList<>();
    if (!fields[6].equals("-")) {
      for (String play : fields[6].split(",", -1)) {
        String[] trickFields = play.split("\\.", -1);
        if (trickFields.length != 2) {
          throw new IllegalArgumentException("Bad final trick in hand result");
        }
        Player seat = seat(trickFields[0], players);
        SpanishCard card = SpanishCard.of(number(trickFields[1]));
        // Final-trick seats must follow turn order, and each card must appear once and belong to
        // the ruleset's deck.
        if ((!seats.isEmpty() && seat != next(seats.get(seats.size() - 1), players))
            || played.contains(card)
            || !ruleset.deck().contains(card)) {
          throw new IllegalArgumentException("Bad final trick in hand result");
        }
        seats.add(seat);
        played.add(card);
      }
    }
    if (seats.size() > players) {
      throw new IllegalArgumentException("Bad final trick in hand result");
    }
    List<Player> winners = new ArrayList<>();
    if (!fields[7].equals("-")) {
      for (String winner : fields[7].split(",", -1)) {
        winners.add(winner.equals("0") ? null : seat(winner, players));
      }
    }
    boolean complete = seats.size() == players;
    // At most three winners. No winners without a final trick. A complete final trick has its
    // winner listed. A partial final trick follows at most two complete tricks. A hand ended by
    // tricks ends on a complete trick with at least two winners.
    if (winners.size() > 3
        || (seats.isEmpty() && !winners.isEmpty())
        || (complete && winners.isEmpty())
        || (!seats.isEmpty() && !complete && winners.size() > 2)
        || (fields[2].equals("tricks") && (!complete || winners.size() < 2))) {
      throw new IllegalArgumentException("Bad trick winners in hand result");
    }
    // points are read as signed so that a coto (-1) parses.
    return new HandResult(team, signed(fields[1]), fields[2], envido,
        envidoFields != null && envidoFields[3].equals("1"), cards, flor,
        florFields != null && florFields[3].equals("1"), seats, played, winners);
  }

  @Override
  public boolean equals(Object other) {
    // Compared by encoding, so a view never equals the full state; each call encodes afresh.
    return other instanceof TrucoState that && encode().equals(that.encode());
  }

  @Override
  public int hashCode() {
    return encode().hashCode();
  }

  @Override
  public String toString() {
    return encode();
  }

  // --- The mutable body --------------------------------------------------------------------

  private static final class Data {

    TrucoRuleset ruleset;
    boolean flor;
    int target;
    int camasToWin;
    GameOptions options;

    int players;
    Player dealer;
    int hand;
    long seed;
    int[] score = new int[2]; // index: team
    int[] camas = new int[2];
    List<List<SpanishCard>> hands = new ArrayList<>(); // null entry = hidden
    int[] sizes;
    SpanishCard muestra;

    List<Player> playSeats = new ArrayList<>();
    List<SpanishCard> playCards = new ArrayList<>();
    List<Player> trickWinners = new ArrayList<>();
    Player turn;
    Player leader;
    int trucoLevel;
    /**
     * -1 means no truco has been accepted yet; otherwise it holds the team allowed to raise.
     * validate ties -1 to level 0.
     */
    int trucoRight = TrucoState.COTO;
    List<Bet> bets = new ArrayList<>();
    List<String> envidoCalls = new ArrayList<>();
    boolean envidoClosed;
    int florStage;
    Set<Player> florHolders = EnumSet.noneOf(Player.class);
    Call lastCall;
    Call lastAnswer;
    Count envidoResult;
    Count florResult;
    HandResult lastHand;
    Count envidoBefore; // envidoResult before the move being applied
    Count florBefore; // florResult before the move being applied
    Set<Player> viewers; // null = full state, else the seats this view shows

    static Data blank(GameOptions options, int players, long seed) {
      // the ruleset, flor, target and camas come from the declared options
      List<GameOption> declared = TrucoRules.OPTIONS;
      Data data = new Data();
      data.options = options.restrictTo(declared);
      data.ruleset = TrucoRuleset.fromCode(options.valueOf("ruleset", declared));
      switch (data.ruleset) {
        case ARGENTINE -> {
          data.flor = options.valueOf("flor_ar", declared).equals("on");
          // The target is fixed at 30 on the Argentine ruleset and 24 on the Valencian one; the
          // Uruguayan ruleset reads it from an option. The Valencian ruleset keeps flor off, and
          // the others keep camasToWin at 0.
          data.target = 30;
        }
        case URUGUAYAN -> {
          data.flor = options.valueOf("flor_uy", declared).equals("on");
          data.target = Integer.parseInt(options.valueOf("match_uy", declared));
        }
        case VALENCIAN -> {
          data.target = 24;
          data.camasToWin = options.valueOf("match_va", declared).equals("coto") ? 2 : 1;
        }
      }
      if (players != 2 && players != 4) {
        throw new IllegalArgumentException("Truco takes two or four players");
      }
      data.players = players;
      data.seed = seed;
      data.sizes = new int[players];
      for (int i = 0; i < players; i++) {
        data.hands.add(new ArrayList<>());
      }
      return data;
    }

    Data copy() {
      Data copy = new Data();
      copy.ruleset = ruleset;
      copy.flor = flor;
      copy.target = target;
      copy.camasToWin = camasToWin;
      copy.options = options;
      copy.players = players;
      copy.dealer = dealer;
      copy.hand = hand;
      copy.seed = seed;
      copy.score = score.clone();
      copy.camas = camas.clone();
      copy.hands = new ArrayList<>();
      for (List<SpanishCard> h : hands) {
        copy.hands.add(h == null ? null : new ArrayList<>(h));
      }
      copy.sizes = sizes.clone();
      copy.muestra = muestra;
      copy.playSeats = new ArrayList<>(playSeats);
      copy.playCards = new ArrayList<>(playCards);
      copy.trickWinners = new ArrayList<>(trickWinners);
      copy.turn = turn;
      copy.leader = leader;
      copy.trucoLevel = trucoLevel;
      copy.trucoRight = trucoRight;
      copy.bets = new ArrayList<>(bets);
      copy.envidoCalls = new ArrayList<>(envidoCalls);
      copy.envidoClosed = envidoClosed;
      copy.florStage = florStage;
      copy.florHolders = EnumSet.copyOf(florHolders);
      copy.lastCall = lastCall;
      copy.lastAnswer = lastAnswer;
      copy.envidoResult = envidoResult;
      copy.florResult = florResult;
      copy.lastHand = lastHand;
      // EnumSet.copyOf of a plain collection fails when it is empty; the guard keeps an empty
      // viewer set copyable.
      copy.viewers = viewers == null ? null : EnumSet.copyOf(viewers.isEmpty() ? EnumSet.noneOf(Player.class) : viewers);
      return copy;
    }

    Player mano() {
      return TrucoState.next(dealer, players);
    }

    Player toMove() {
      // While a bet is pending, its answerer moves before any card is played.
      return bets.isEmpty() ? turn : bets.get(bets.size() - 1).answerer();
    }

    Bet top() {
      return bets.isEmpty() ? null : bets.get(bets.size() - 1);
    }

    boolean over() {
      // On the Valencian ruleset only camas end the match, since scores reset at each cama.
      if (ruleset == TrucoRuleset.VALENCIAN) {
        return camas[0] >= camasToWin || camas[1] >= camasToWin;
      }
      return score[0] >= target || score[1] >= target;
    }

    int winningTeam() {
      // On the Valencian ruleset the camas decide the match.
      if (ruleset == TrucoRuleset.VALENCIAN) {
        return camas[0] >= camasToWin ? 0 : 1;
      }
      return score[0] >= target ? 0 : 1;
    }

    boolean played(Player seat) {
      return playSeats.contains(seat);
    }

    /** A seat's dealt cards: its hand plus the cards it played this hand. */
    List<SpanishCard> dealt(Player seat) {
      // Envido and flor count all three dealt cards, played or not. The seat's hand must be
      // visible, because a null hidden hand cannot be copied.
      List<SpanishCard> cards = new ArrayList<>(hands.get(seat.ordinal()));
      for (int i = 0; i < playSeats.size(); i++) {
        if (playSeats.get(i) == seat) {
          cards.add(playCards.get(i));
        }
      }
      return cards;
    }

    boolean holdsFlor(Player seat) {
      return flor && ruleset.hasFlor(dealt(seat), muestra);
    }

    /** The number of flor holders on a team. */
    int florCount(int team) {
      int count = 0;
      for (int i = 0; i < players; i++) {
        if (team(Player.of(i), players) == team && holdsFlor(Player.of(i))) {
          count++;
        }
      }
      return count;
    }

    /** Seats in turn order starting from the mano. */
    List<Player> fromMano() {
      List<Player> out = new ArrayList<>();
      Player seat = mano();
      for (int i = 0; i < players; i++) {
        out.add(seat);
        seat = TrucoState.next(seat, players);
      }
      return out;
    }

    /** The seat with the best envido, the one nearest the mano winning ties. */
    Player bestEnvidoSeat() {
      Player best = null;
      int bestPoints = -1;
      for (Player seat : fromMano()) {
        int points = ruleset.envido(dealt(seat), muestra);
        // The strict comparison keeps the seat nearest the mano on ties.
        if (points > bestPoints) {
          best = seat;
          bestPoints = points;
        }
      }
      return best;
    }

    /** The best flor holder of a team, or of any team when {@code team} is negative. */
    Player bestFlorSeat(int team) {
      Player best = null;
      int bestValue = -1;
      for (Player seat : fromMano()) {
        if ((team < 0 || team(seat, players) == team) && holdsFlor(seat)) {
          int value = ruleset.flor(dealt(seat), muestra);
          // The strict comparison keeps the holder nearest the mano on ties.
          if (value > bestValue) {
            best = seat;
            bestValue = value;
          }
        }
      }
      return best;
    }

    /** The first opponent after a seat in turn order who holds flor, or null. */
    Player nextFlorOpponent(Player seat) {
      Player other = TrucoState.next(seat, players);
      // Looks at the other players - 1 seats once each, in turn order.
      for (int i = 1; i < players; i++) {
        if (team(other, players) != team(seat, players) && holdsFlor(other)) {
          return other;
        }
        other = TrucoState.next(other, players);
      }
      return null;
    }

    /** Envido may open once, before the seat plays and before any truco is accepted. */
    boolean canOpenEnvido(Player seat) {
      return !envidoClosed && envidoCalls.isEmpty() && trucoLevel == 0 && !played(seat);
    }

    /** Whether some seat could still open the envido. */
    boolean envidoWindowOpen() {
      // The window closes at the first accepted truco, or once every seat has played a card.
      if (trucoLevel > 0) {
        return false;
      }
      for (int i = 0; i < players; i++) {
        if (!played(Player.of(i))) {
          return true;
        }
      }
      return false;
    }

    /** What folding gives the other side. */
    int foldCost() {
      // Outside the Valencian ruleset, folding before any envido call while some seat could still
      // open one costs 2. Otherwise the newest pending truco is priced as refused, and failing
      // that the accepted level.
      if (ruleset != TrucoRuleset.VALENCIAN && envidoWindowOpen() && !envidoClosed && envidoCalls.isEmpty()) {
        return 2; // folding while the envido could still be called
      }
      for (int i = bets.size() - 1; i >= 0; i--) {
        if (bets.get(i).kind() == BetKind.TRUCO) {
          return ruleset.trucoRefused(TrucoRuleset.trucoLevel(bets.get(i).token()));
        }
      }
      return trucoPoints();
    }

    /** The worth of the accepted truco level; level four is worth the match. */
    int trucoPoints() {
      // Level four gives -1, a coto.
      return trucoLevel == 4 ? COTO : ruleset.trucoAccepted(trucoLevel);
    }

    /**
     * While the leader is below half the target, the falta is what this team needs; after that,
     * what the leader needs. Target 30: at 10 and 8 team 1 gets 22; at 20 and 8 either team gets
     * 10.
     */
    int falta(int team) {
      int lead = Math.max(score[0], score[1]);
      return lead < target / 2 ? target - score[team] : target - lead;
    }

    /**
     * Same rule as contrarestoKnown, but every flor in the dealt hands counts, so each seat's hand
     * must be visible.
     */
    int contraresto(int team) {
      int lead = Math.max(score[0], score[1]);
      if (score[team] == lead) {
        return target - score[team];
      }
      return target - lead + 3 * (florCount(0) + florCount(1));
    }

    // --- legality --------------------------------------------------------------------------

    List<Move> legal() {
      if (over()) {
        return List.of();
      }
      Player seat = toMove();
      if (hands.get(seat.ordinal()) == null) {
        return List.of(); // a view cannot move for a hidden seat
      }
      List<Move> out = new ArrayList<>();
      Set<String> tokens = new HashSet<>();
      Bet top = top();
      if (top == null) {
        // Cards are offered only while no bet is pending.
        for (SpanishCard card : hands.get(seat.ordinal())) {
          out.add(Move.place(card.id()));
        }
        // Once a truco is accepted, only the side holding the right may raise.
        if (trucoLevel < ruleset.maxTrucoLevel()
            && (trucoLevel == 0 || trucoRight == team(seat, players))) {
          tokens.add(TrucoRuleset.trucoToken(trucoLevel + 1));
        }
        if (canOpenEnvido(seat)) {
          tokens.addAll(ruleset.envidoOpenings());
        }
        tokens.add("mazo");
      } else {
        switch (top.kind()) {
          case TRUCO -> {
            int level = TrucoRuleset.trucoLevel(top.token());
            tokens.addAll(List.of("quiero", "noquiero", "mazo"));
            if (level < ruleset.maxTrucoLevel()) {
              tokens.add(TrucoRuleset.trucoToken(level + 1));
            }
            if (canOpenEnvido(seat)) {
              tokens.addAll(ruleset.envidoOpenings());
            }
          }
          case ENVIDO -> {
            tokens.addAll(List.of("quiero", "noquiero", "mazo"));
            tokens.addAll(ruleset.envidoRaises(envidoCalls));
          }
          case FLOR ->
              tokens.addAll(switch (top.token()) {
                case "flor" -> List.of("flor", "contraflor", "contraresto", "achico");
                case "contraflor" -> List.of("quiero", "contraresto", "achico");
                default -> List.of("quiero", "achico");
              });
        }
      }
      // Calls follow the cards, in TOKENS order, so the list is deterministic.
      for (String token : TrucoState.TOKENS) {
        if (tokens.contains(token)) {
          out.add(new Move(List.of(), token));
        }
      }
      return out;
    }

    // --- moves -------------------------------------------------------------------------------

    void apply(Move move) {
      envidoBefore = envidoResult;
      florBefore = florResult;
      Player seat = toMove();
      if (move.isSingle()) {
        playCard(seat, SpanishCard.of(move.to()));
      } else {
        String token = move.promotion();
        Bet top = top();
        switch (token) {
          case "truco", "retruco", "vale4", "jocfora" -> callTruco(seat, token, top);
          case "envido", "real", "falta" -> {
            if (top != null && top.kind() == BetKind.ENVIDO) {
              envidoCalls.add(token);
              raise(seat, BetKind.ENVIDO, token);
            } else {
              openEnvido(seat, token);
            }
          }
          case "quiero" -> accept(seat, top);
          case "noquiero" -> refuse(seat, top);
          case "flor" -> {
            lastAnswer = new Call(seat, token);
            // Flor answered with flor: the best flor at the table wins. The Uruguayan ruleset pays
            // 3 flat; the others pay 3 per holder on the winning team.
            Player best = bestFlorSeat(-1);
            int team = team(best, players);
            settleFlor(team, ruleset == TrucoRuleset.URUGUAYAN ? 3 : 3 * florCount(team), best);
          }
          case "contraflor", "contraresto" -> {
            lastCall = new Call(seat, token);
            lastAnswer = null;
            // The raise replaces the pending flor bet and goes to the next opponent holding flor.
            bets.set(bets.size() - 1, new Bet(BetKind.FLOR, seat, nextFlorOpponent(seat), token));
          }
          case "achico" -> {
            lastAnswer = new Call(seat, token);
            int team = team(top.caller(), players);
            // Pays the caller's team 3 per holder plus 1.
            settleFlor(team, 3 * florCount(team) + 1, bestFlorSeat(team));
          }
          case "mazo" -> fold(seat);
          default -> throw new IllegalArgumentException("Not a Truco call: " + token);
        }
      }
      // Runs after every move, so a flor holder who comes to move announces before acting.
      announceFlorIfDue();
    }

    void playCard(Player seat, SpanishCard card) {
      // Sizes are kept alongside the hands, so views with hidden hands still know every hand size.
      hands.get(seat.ordinal()).remove(card);
      sizes[seat.ordinal()]--;
      playSeats.add(seat);
      playCards.add(card);
      // A trick is complete at every multiple of the seat count.
      if (playSeats.size() % players != 0) {
        turn = TrucoState.next(seat, players);
        return;
      }
      int start = playSeats.size() - players;
      Player winner = trickWinner(
          ruleset, muestra, playSeats.subList(start, playSeats.size()), playCards.subList(start, playCards.size()));
      trickWinners.add(winner);
      int handWinner = decideHand(trickWinners, mano(), players);
      if (handWinner >= 0) {
        // A hand won by tricks pays the accepted truco level, or -1 at level four.
        finishHand(handWinner, trucoPoints(), "tricks");
      } else {
        // the trick's winner leads the next trick; after a parda the leader stays
        if (winner != null) {
          leader = winner;
        }
        turn = leader;
      }
    }

    /**
     * The winner of a trick: the seat with the strongest card, the first of them when tied
     * players are partners; null on a parda between opponents.
     */
    static Player trickWinner(
        TrucoRuleset ruleset, SpanishCard muestra, List<Player> seats, List<SpanishCard> cards) {
      int best = -1;
      for (int i = 0; i < seats.size(); i++) {
        best = Math.max(best, ruleset.strength(cards.get(i), muestra));
      }
      Player winner = null;
      // Tied seats of one team give the trick to the first of them. team() is given the trick size
      // as the table size, which holds because a complete trick has one card per seat.
      for (int i = 0; i < seats.size(); i++) {
        if (ruleset.strength(cards.get(i), muestra) == best) {
          if (winner == null) {
            winner = seats.get(i);
          } else if (team(seats.get(i), seats.size()) != team(winner, seats.size())) {
            return null; // opponents tie: a parda
          }
        }
      }
      return winner;
    }

    /**
     * The team that has won the hand from its trick winners ({@code null} for a parda), or -1
     * while the hand is undecided.
     */
    static int decideHand(List<Player> trickWinners, Player mano, int players) {
      // Teams of the trick winners, -1 for a parda. One trick never decides. Examples: A, A goes
      // to A; A, parda goes to A; parda, parda stays open; A, B, parda goes to A; parda, parda,
      // parda goes to the mano's team.
      int[] teamOf = new int[trickWinners.size()];
      for (int i = 0; i < teamOf.length; i++) {
        teamOf[i] = trickWinners.get(i) == null ? -1 : team(trickWinners.get(i), players);
      }
      if (teamOf.length == 2) {
        if (teamOf[0] == -1) {
          return teamOf[1]; // after a first parda the second trick decides, unless also parda
        }
        return teamOf[1] == -1 || teamOf[1] == teamOf[0] ? teamOf[0] : -1;
      }
      if (teamOf.length == 3) {
        if (teamOf[0] == -1) {
          // the third trick decides; all pardas go to the mano's team
          return teamOf[2] != -1 ? teamOf[2] : team(mano, players);
        }
        // the third trick's winner takes the hand; a parda there goes to the first trick's winner
        return teamOf[2] == -1 ? teamOf[0] : teamOf[2];
      }
      return -1;
    }

    void callTruco(Player seat, String token, Bet top) {
      if (top != null) {
        // raising over a pending truco accepts it first
        trucoLevel = TrucoRuleset.trucoLevel(top.token());
        trucoRight = team(seat, players);
        raise(seat, BetKind.TRUCO, token);
      } else {
        lastCall = new Call(seat, token);
        lastAnswer = null;
        bets.add(new Bet(BetKind.TRUCO, seat, TrucoState.next(seat, players), token));
      }
    }

    /** Replaces the pending bet with a raise, answered by the next seat. */
    void raise(Player seat, BetKind kind, String token) {
      lastCall = new Call(seat, token);
      lastAnswer = null;
      bets.set(bets.size() - 1, new Bet(kind, seat, TrucoState.next(seat, players), token));
    }

    void openEnvido(Player seat, String token) {
      lastCall = new Call(seat, token);
      lastAnswer = null;
      // With flor on and not yet announced, a later seat that has not played and holds flor takes
      // over from the envido. The call is never added to the ladder.
      if (flor && florStage == 0) {
        // a later seat that has not played and holds flor announces it instead
        Player other = TrucoState.next(seat, players);
        for (int i = 1; i < players; i++) {
          if (!played(other) && holdsFlor(other)) {
            announceFlor(other);
            return;
          }
          other = TrucoState.next(other, players);
        }
      }
      envidoCalls.add(token);
      bets.add(new Bet(BetKind.ENVIDO, seat, TrucoState.next(seat, players), token));
    }

    void accept(Player seat, Bet top) {
      lastAnswer = new Call(seat, "quiero");
      switch (top.kind()) {
        case TRUCO -> {
          bets.remove(bets.size() - 1);
          trucoLevel = TrucoRuleset.trucoLevel(top.token());
          trucoRight = team(seat, players); // the accepting side may raise next
        }
        case ENVIDO -> {
          bets.remove(bets.size() - 1);
          envidoClosed = true;
          // The best envido at the table wins, whoever called. A falta is measured for the
          // winner's team.
          Player winner = bestEnvidoSeat();
          int team = team(winner, players);
          int points = capped(
              team,
              top.token().equals("falta") ? falta(team) : ruleset.envidoAccepted(envidoCalls));
          envidoResult = new Count(winner, ruleset.envido(dealt(winner), muestra), points);
          scoreMidHand(team, points);
        }
        case FLOR -> {
          // The pending flor bet is removed inside settleFlor.
          Player best = bestFlorSeat(-1);
          int team = team(best, players);
          int points = top.token().equals("contraflor")
              ? ruleset.contraflorValue()
              : contraresto(team);
          settleFlor(team, points, best);
        }
      }
    }

    void refuse(Player seat, Bet top) {
      lastAnswer = new Call(seat, "noquiero");
      bets.remove(bets.size() - 1);
      int team = team(top.caller(), players);
      if (top.kind() == BetKind.TRUCO) {
        finishHand(team, ruleset.trucoRefused(TrucoRuleset.trucoLevel(top.token())), "refused");
      } else {
        refuseEnvido(top);
      }
    }

    /** Scores a refused envido; true when the award ended the hand. */
    boolean refuseEnvido(Bet top) {
      envidoClosed = true;
      int team = team(top.caller(), players);
      int points = capped(team, ruleset.envidoRefused(envidoCalls));
      // A total of -1 marks a refused envido, which shows no cards in the hand result.
      envidoResult = new Count(top.caller(), -1, points);
      return scoreMidHand(team, points);
    }

    void fold(Player seat) {
      lastAnswer = new Call(seat, "mazo");
      Bet top = top();
      if (top != null && top.kind() == BetKind.ENVIDO) {
        bets.remove(bets.size() - 1); // a pending envido is refused
        if (refuseEnvido(top)) {
          return;
        }
      }
      // Order matters here. The refused envido is paid before the flor and the fold, and a payment
      // that reaches the target stops the rest.
      if (scoreUnannouncedFlor()) {
        return;
      }
      // foldCost runs after the envido bet is removed and envidoClosed is set, so it prices only
      // the truco.
      finishHand(1 - team(seat, players), foldCost(), "fold");
    }

    /** Announces the flor of the seat to move while it has not played and holds one. */
    void announceFlorIfDue() {
      // announceFlor sets florStage to 1, so the body runs at most once.
      while (flor && florStage == 0 && !over()) {
        Player seat = toMove();
        if (played(seat) || !holdsFlor(seat)) {
          return;
        }
        announceFlor(seat);
      }
    }

    void announceFlor(Player holder) {
      florStage = 1;
      revealFlors();
      // Clearing the envido keeps validate's rule that any flor stage above 0 has a closed, empty
      // ladder.
      bets.removeIf(bet -> bet.kind() == BetKind.ENVIDO); // flor replaces the envido
      envidoCalls.clear();
      envidoClosed = true;
      lastCall = new Call(holder, "flor");
      lastAnswer = null;
      Player answerer = nextFlorOpponent(holder);
      if (answerer == null) {
        // no opponent holds flor: it scores at once
        int team = team(holder, players);
        // Pays 3 per holder on the team; the team's best flor is the one shown.
        settleFlor(team, 3 * florCount(team), bestFlorSeat(team));
      } else {
        bets.add(new Bet(BetKind.FLOR, holder, answerer, "flor"));
      }
    }

    /** Records every seat that holds flor. */
    void revealFlors() {
      florHolders.clear();
      for (int i = 0; i < players; i++) {
        if (holdsFlor(Player.of(i))) {
          florHolders.add(Player.of(i));
        }
      }
    }

    /** Scores a settled flor; true when the award ended the hand. */
    boolean settleFlor(int team, int points, Player shown) {
      points = capped(team, points);
      florStage = 2;
      bets.removeIf(bet -> bet.kind() == BetKind.FLOR);
      // The shown seat's hand must be visible for its flor to be counted.
      florResult = new Count(shown, ruleset.flor(dealt(shown), muestra), points);
      return scoreMidHand(team, points);
    }

    /**
     * Scores a flor held by a seat that has not played yet, before the hand ends; true when the
     * award ended the hand.
     */
    boolean scoreUnannouncedFlor() {
      // Only while no flor has been announced. Holders who have already played are passed over.
      if (!flor || florStage != 0) {
        return false;
      }
      // the first such holder from the mano
      Player holder = null;
      for (Player seat : fromMano()) {
        if (!played(seat) && holdsFlor(seat)) {
          holder = seat;
          break;
        }
      }
      if (holder == null) {
        return false;
      }
      revealFlors();
      envidoCalls.clear();
      envidoClosed = true;
      lastCall = new Call(holder, "flor");
      // No opponent holds flor, so the holder's team scores 3 per holder.
      if (nextFlorOpponent(holder) == null) {
        int team = team(holder, players);
        return settleFlor(team, 3 * florCount(team), bestFlorSeat(team));
      }
      // opponents both hold flor: the best one takes it
      Player best = bestFlorSeat(-1);
      int team = team(best, players);
      return settleFlor(team, ruleset == TrucoRuleset.URUGUAYAN ? 3 : 3 * florCount(team), best);
    }

    // --- scoring and settlement ----------------------------------------------------------------

    /** Caps points at what the team still needs to reach the target. */
    int capped(int team, int points) {
      // A coto (-1) passes unchanged. Target 30, score 28, 3 points gives 2.
      return points == COTO ? COTO : Math.min(points, target - score[team]);
    }

    /**
     * Banks points for a team. A coto ({@code -1}) gives the team all the camas it needs. On
     * the Valencian ruleset reaching the target wins a cama and resets both scores.
     *
     * @return whether the award reached the target
     */
    boolean award(int team, int points) {
      // A coto sets the camas directly and leaves the scores alone.
      if (points == COTO) {
        camas[team] = camasToWin;
        return true;
      }
      // Valencian example: at 22 with 3 points the score stops at 24, wins a cama and both scores
      // go back to 0. That reset is why validate caps Valencian scores at target - 1.
      score[team] = Math.min(target, score[team] + points);
      if (score[team] < target) {
        return false;
      }
      if (ruleset == TrucoRuleset.VALENCIAN) {
        camas[team]++;
        score[0] = 0;
        score[1] = 0;
      }
      return true;
    }

    /**
     * Scores points won in the middle of a hand (envido and flor); when they reach the target
     * the hand ends there.
     *
     * @return whether the hand ended
     */
    boolean scoreMidHand(int team, int points) {
      if (award(team, points)) {
        // Outside the Valencian ruleset an award reaching the target always ends the match, so
        // only "match" comes from here.
        closeHand(team, points, over() ? "match" : "cama");
        return true;
      }
      return false;
    }

    /** Ends the hand for a team, scoring an unannounced flor first. */
    void finishHand(int team, int points, String reason) {
      // An unannounced flor is scored first. Only when that award reaches the target does the hand
      // close there and these points go unscored.
      if (scoreUnannouncedFlor()) {
        return; // the flor's settlement ended the hand
      }
      // The cap is taken after the flor is scored, since the flor can raise the team's score.
      points = capped(team, points);
      award(team, points);
      closeHand(team, points, reason);
    }

    /** Records the hand's result and, while the match is open, deals the next hand. */
    void closeHand(int team, int points, String reason) {
      boolean counted = envidoResult != null && envidoResult.total() >= 0;
      List<SpanishCard> shown =
          counted ? ruleset.envidoShown(dealt(envidoResult.seat()), muestra) : List.of();
      // the last trick played, complete or not
      int from = playSeats.isEmpty() ? 0 : (playSeats.size() - 1) / players * players;
      // The sublists are views of lists that deal() clears next. HandResult copies them in its
      // constructor, so it must be built before the deal below. The withHand flags compare
      // references with the snapshots apply took, so they are true only when this move set the
      // count.
      lastHand = new HandResult(team, points, reason, envidoResult,
          envidoResult != null && envidoResult != envidoBefore, shown, florResult,
          florResult != null && florResult != florBefore,
          playSeats.subList(from, playSeats.size()), playCards.subList(from, playCards.size()),
          trickWinners);
      bets.clear();
      if (!over()) {
        dealer = TrucoState.next(dealer, players);
        hand++;
        deal();
      }
    }

    /** Deals a hand from the match seed and the hand number. */
    void deal() {
      // Each hand gets its own generator seed from the match seed and the hand number, so any hand
      // of the match can be dealt again from those two values alone. That is why viewFor drops the
      // seed.
      Rng rng = new SeededRng(seed + (-0x61c8864680b583ebL) * hand);
      List<SpanishCard> deck = SpanishDeck.shuffled(ruleset.deck(), rng);
      List<List<SpanishCard>> dealt = new ArrayList<>();
      for (int i = 0; i < players; i++) {
        dealt.add(new ArrayList<>());
      }
      int at = 0;
      // One card to each seat per round, starting from the mano, for three rounds. Where the
      // ruleset has a muestra it is the next card: card 6 on two seats, card 12 on four.
      for (int round = 0; round < 3; round++) {
        for (Player seat : fromMano()) {
          dealt.get(seat.ordinal()).add(deck.get(at++));
        }
      }
      muestra = ruleset.hasMuestra() ? deck.get(at) : null;
      startHand(dealt);
    }

    /** Puts the dealt hands in place and resets the hand's state. */
    void startHand(List<List<SpanishCard>> dealt) {
      for (List<SpanishCard> cards : dealt) {
        if (cards.size() != 3) {
          throw new IllegalArgumentException("Truco deals three cards each");
        }
        // Sorting by id makes a hand's order, and so its encoding, independent of the deal.
        cards.sort(Comparator.comparingInt(SpanishCard::id));
      }
      hands = dealt;
      sizes = new int[players];
      Arrays.fill(sizes, 3);
      playSeats.clear();
      playCards.clear();
      trickWinners.clear();
      turn = mano();
      leader = turn;
      trucoLevel = 0;
      trucoRight = TrucoState.COTO;
      bets.clear();
      envidoCalls.clear();
      envidoClosed = false;
      florStage = 0;
      florHolders.clear();
      lastCall = null;
      lastAnswer = null;
      envidoResult = null;
      florResult = null;
      // A flor held by the first seat to move is announced at once.
      announceFlorIfDue();
    }
  }
}
