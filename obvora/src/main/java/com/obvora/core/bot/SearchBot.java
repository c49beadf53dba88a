package com.obvora.core.bot;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.List;

/**
 * A Monte Carlo tree search over the seat's view, using nothing but {@link GameState#legalMoves()},
 * {@link GameState#apply(Move)} and {@link GameState#status()}.
 *
 * <p>Every position the search creates, in the tree or in a random playout, counts against the
 * budget's nodes. A node is expanded all at once, so a move that wins on the spot is always seen
 * from the root, and a reply that wins on the spot proves the position lost for the side that
 * allowed it. Each node keeps a reward per seat and each seat picks for itself (max-n), so the same
 * search serves two players or four. A view that is not {@link GameState#isFullView() full}
 * cannot be played forward (hidden hands and future dice are not in it), so there the search stops
 * and the move is drawn at random.
 */
final class SearchBot implements Bot {

    static final SearchBot INSTANCE = new SearchBot();

    /** Plies of random play after a leaf before the position is judged by its material. */
    private static final int PLAYOUT_PLIES = 32;

    /** The exploration weight of the UCT formula. */
    private static final double EXPLORATION = 1.2;

    private SearchBot() {}

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> moves = view.legalMoves();
        if (moves.size() < 2 || !view.isFullView() || view.status().isOver()) {
            // One move needs no thought, and a scrubbed view cannot be looked ahead in.
            return RandomBot.INSTANCE.choose(view, seat, level, rng, budget);
        }
        return new Run(rng, budget).best(view, moves);
    }

    /** One search: the budget spent so far and the tree grown. */
    private static final class Run {
        private final Rng rng;
        private final int nodeLimit;
        private final long deadline;
        private int visited;

        Run(Rng rng, Budget budget) {
            this.rng = rng;
            this.nodeLimit = budget.nodes();
            long now = System.nanoTime();
            // A limit past the end of the clock means no time limit at all.
            this.deadline = budget.millis() >= (Long.MAX_VALUE - now) / 1_000_000L
                    ? Long.MAX_VALUE : now + budget.millis() * 1_000_000L;
        }

        Move best(GameState view, List<Move> moves) {
            Node root = new Node(view, null);
            root.moves = moves;
            expand(root);
            if (root.proven != null && root.winning != null) {
                return root.winning.move;
            }
            List<Node> path = new ArrayList<>();
            while (!spent()) {
                path.clear();
                iterate(root, path);
            }
            return pick(root);
        }

        /** The most visited move of the root; ties go to the better mean, then to the first. */
        private Move pick(Node root) {
            Node best = null;
            for (Node child : root.children) {
                if (best == null || child.visits > best.visits
                        || child.visits == best.visits && child.mean(root.mover) > best.mean(root.mover)) {
                    best = child;
                }
            }
            return best.move;
        }

        /** One descent from the root to a leaf, and the leaf's reward carried back up. */
        private void iterate(Node root, List<Node> path) {
            Node node = root;
            path.add(node);
            double[] reward;
            while (true) {
                if (node.proven != null) {
                    reward = node.proven;
                    break;
                }
                if (node.children == null) {
                    if (node.visits == 0 || spent()) {
                        reward = playout(node.state);
                        break;
                    }
                    expand(node);
                    if (node.proven != null) {
                        reward = node.proven;
                        break;
                    }
                }
                if (node.children.isEmpty()) {
                    reward = judge(node.state);
                    break;
                }
                node = select(node);
                path.add(node);
            }
            for (Node step : path) {
                step.visits++;
                for (int i = 0; i < reward.length; i++) {
                    step.reward[i] += reward[i];
                }
            }
        }

        /** An unvisited child at random, else the child with the best UCT score for the mover. */
        private Node select(Node node) {
            List<Node> children = node.children;
            int unvisited = 0;
            for (Node child : children) {
                if (child.visits == 0) unvisited++;
            }
            if (unvisited > 0) {
                int pick = rng.nextInt(unvisited);
                for (Node child : children) {
                    if (child.visits == 0 && pick-- == 0) return child;
                }
            }
            double logVisits = Math.log(Math.max(1, node.visits));
            Node best = children.get(0);
            double bestScore = Double.NEGATIVE_INFINITY;
            for (Node child : children) {
                double score = child.mean(node.mover)
                        + EXPLORATION * Math.sqrt(logVisits / child.visits);
                if (score > bestScore) {
                    bestScore = score;
                    best = child;
                }
            }
            return best;
        }

        /**
         * Creates the node's children in random order, as far as the budget allows. A child that
         * ends the game in the mover's favour proves the node: the mover will take it.
         */
        private void expand(Node node) {
            if (node.moves == null) {
                node.moves = node.state.legalMoves();
            }
            List<Move> order = new ArrayList<>(node.moves);
            shuffle(order);
            node.children = new ArrayList<>(order.size());
            for (Move move : order) {
                // The root always gets one child, so there is a move to answer with.
                if (!node.children.isEmpty() && spent()) break;
                Node child = new Node(node.state.apply(move), move);
                visited++;
                node.children.add(child);
                if (child.proven != null && child.proven[node.mover] >= 1.0) {
                    node.proven = child.proven;
                    node.winning = child;
                    return;
                }
            }
        }

        /** Random play from {@code state} until the game ends, the plies run out or the budget does. */
        private double[] playout(GameState state) {
            GameState current = state;
            for (int ply = 0; ply < PLAYOUT_PLIES && !spent(); ply++) {
                GameStatus status = current.status();
                if (status.isOver()) return reward(status, current.players());
                if (!current.isFullView()) break;
                List<Move> moves = current.legalMoves();
                if (moves.isEmpty()) break;
                current = current.apply(moves.get(rng.nextInt(moves.size())));
                visited++;
            }
            GameStatus last = current.status();
            if (last.isOver()) return reward(last, current.players());
            return judge(current);
        }

        /** Whether the nodes or the time are used up, or the thinking thread was told to stop. */
        private boolean spent() {
            return visited >= nodeLimit
                    || deadline != Long.MAX_VALUE && System.nanoTime() - deadline >= 0
                    || Thread.currentThread().isInterrupted();
        }

        private void shuffle(List<Move> moves) {
            for (int i = moves.size() - 1; i > 0; i--) {
                int j = rng.nextInt(i + 1);
                Move swap = moves.get(i);
                moves.set(i, moves.get(j));
                moves.set(j, swap);
            }
        }
    }

    /** A position in the tree with its visits and the rewards summed per seat. */
    private static final class Node {
        final GameState state;
        final Move move;
        /** The seat choosing among this node's children. */
        final int mover;
        final double[] reward = new double[Player.MAX];
        int visits;
        List<Move> moves;
        List<Node> children;
        /** The exact reward once known: the game is over here, or the mover wins on the spot. */
        double[] proven;
        /** The child that proves this node, when one does. */
        Node winning;

        Node(GameState state, Move move) {
            this.state = state;
            this.move = move;
            GameStatus status = state.status();
            Player toMove = status.isOver() ? null : state.toMove();
            this.mover = toMove == null ? 0 : toMove.ordinal();
            if (status.isOver()) {
                proven = reward(status, state.players());
            }
        }

        double mean(int seat) {
            return visits == 0 ? 0.5 : reward[seat] / visits;
        }
    }

    /** One for each winner and nothing for the rest; a draw gives every seat a half. */
    static double[] reward(GameStatus status, int players) {
        double[] reward = new double[Player.MAX];
        if (status.isDraw()) {
            for (int i = 0; i < players; i++) reward[i] = 0.5;
        }
        for (Player winner : status.winners()) {
            reward[winner.ordinal()] = 1.0;
        }
        return reward;
    }

    /**
     * An unfinished position judged by material: the pieces each seat has on the board against the
     * average of the others, squashed into (0, 1) around an even half.
     */
    static double[] judge(GameState state) {
        int players = Math.max(1, Math.min(Player.MAX, state.players()));
        double[] reward = new double[Player.MAX];
        for (int i = 0; i < players; i++) reward[i] = 0.5;
        if (players < 2 || !state.isFullView()) return reward;
        GameRules rules = state.rules();
        double[] material = new double[Player.MAX];
        double total = 0;
        for (int square = 0; square < rules.squareCount(); square++) {
            if (!rules.isPlayable(square)) continue;
            Piece piece = state.pieceAt(square);
            if (piece == null || piece.owner().ordinal() >= players) continue;
            int count = state.countAt(square);
            material[piece.owner().ordinal()] += count;
            total += count;
        }
        if (total == 0) return reward;
        // A difference of a tenth of everything on the board is worth about a fifth of a win.
        double scale = Math.max(1.0, total / 10.0);
        for (int i = 0; i < players; i++) {
            double others = (total - material[i]) / (players - 1);
            reward[i] = 0.5 + 0.45 * Math.tanh((material[i] - others) / (scale * 2.0));
        }
        return reward;
    }
}
