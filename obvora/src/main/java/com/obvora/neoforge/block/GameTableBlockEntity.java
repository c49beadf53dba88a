package com.obvora.neoforge.block;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotExecutor;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.BotTiming;
import com.obvora.core.bot.Bots;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.RandomBot;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.PrizeSplit;
import com.obvora.core.game.PublicMove;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.ui.PublicAnimation;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTTags;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The table itself: what is being played, the position, who sits where, and the stakes.
 */
public class GameTableBlockEntity extends BlockEntity {
    /**
     * Compared with distanceToSqr to avoid a square root; reach is 8 blocks from the block centre.
     */
    private static final double REACH_SQUARED = 8.0 * 8.0;

    /** How long a seated player may be offline before their seat is vacated, on the level clock (~10 min). */
    public static final long SEAT_TIMEOUT_TICKS = 20L * 60 * 10;
    /** How often seats are checked for absence and watchers for walking off (~5 s). */
    private static final long TICK_INTERVAL = 100L;
    /** The comparator output while a game is in play. */
    private static final int SIGNAL_IN_PLAY = 15;

    /**
     * A stack owed to a player who could not take it yet.
     */
    private record Pending(UUID owner, ItemStack stack) {
        /**
         * The field names are the save keys for pending stacks.
         */
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(row -> row.group(
                UUIDUtil.CODEC.fieldOf("Player").forGetter(Pending::owner),
                ItemStack.CODEC.fieldOf("Item").forGetter(Pending::stack)
        ).apply(row, Pending::new));
    }
    private String gameId;
    /**
     * Set by onLoad when a stale watcher count was cleared, so the first server tick resyncs.
     */
    private boolean changedSinceLoad;
    /** Encoded position; the cache below parses it when it changes between reads. */
    private String encoded;
    /**
     * Zero means not started; stakes, settings and an opening bot all depend on it.
     */
    private int moveCount;
    /** The last dozen public board facts: seat, action, and contact squares. */
    private List<PublicMove> history = List.of();
    /**
     * -1 means there is no last move.
     */
    private int lastFrom = -1;
    private int lastTo = -1;

    /**
     * Indexed by seat ordinal, 0..3.
     */
    private final UUID[] seats = new UUID[4];
    /** Seat-screen name beside each claimed chair so the GUI needs no client profile lookup. */
    private final String[] seatNames = new String[4];
    /** When each seated player was last known online, on the level clock (for timeouts). */
    private final long[] lastSeen = new long[4];
    /** The computer seats: level by chair, or null for a seat a person (or nobody) holds. */
    private final BotLevel[] bots = new BotLevel[4];
    /** The bot turn being timed: its deal, move count and position. */
    private int botTurnDeal = -1;
    /**
     * Together with botTurnDeal and botTurnPosition this identifies the bot turn being timed.
     */
    private int botTurnMoves = -1;
    @Nullable
    private String botTurnPosition;
    /** Level-clock time the bot's move becomes due. */
    private long botReadyAt;
    /** Deal whose table start a bot turn has been authorised to follow. */
    private int botStartedDeal = -1;
    /** The position before the last move, used to time the bot's reply. */
    @Nullable
    private GameState botPrevious;
    /**
     * botPrevious is used only while this equals moveCount.
     */
    private int botPreviousMoves = -1;
    /**
     * The deal whose bot fault was last logged, so only one line is logged per deal.
     */
    private int botFaultDeal = -1;
    /** An in-flight thought, computed off the server thread and collected when the turn is due. */
    @Nullable
    private BotExecutor.Job botJob;
    /** A thinking bot set by tests; null otherwise. */
    @Nullable
    private Bot testThinker;

    /** Extra time a thinking bot gets beyond its level's deadline. */
    private static final long BOT_GRACE_MILLIS = 2_000;

    /** How long an overdue thinking bot is waited on before its turn defaults to a random move. */
    private static final long BOT_WAIT_MILLIS = 5_000;
    /** Whoever placed the table. */
    @Nullable
    private UUID owner;
    private String ownerName = "";

    /** One stake per seat. */
    private final NonNullList<ItemStack> stakes = NonNullList.withSize(4, ItemStack.EMPTY);
    /** Most undelivered stacks the table keeps. */
    public static final int PENDING_LIMIT = 64;
    /** Stacks owed to players who could not take them yet. */
    private final List<Pending> pending = new ArrayList<>();
    /** When each player last had pending stacks delivered, on the level clock. */
    private final Map<UUID, Long> returned = new HashMap<>();
    /**
     * Delivery times older than this (about 5 s) are pruned.
     */
    private static final long RETURNED_TICKS = 100L;
    /** Who alone occupies a game with one seat; null when nobody has sat. */
    @Nullable
    private UUID onePlayer;
    /** The one-player chair as the server last sent it, read on clients. */
    private int syncedOnePlayerChair = -1;
    /** The one-player chair last announced, so a change is noticed. */
    private int announcedOnePlayerChair = -1;

    /** Players (by UUID) with the table view open; dropped on leaving reach, never saved. */
    private final Set<UUID> watchers = new HashSet<>();
    /** How many are watching: the size of watchers on the server, the synced count on clients. */
    private int watching;

    /** When set, one player holds every seat, rotating between them for turn-based games. */
    private boolean solo;
    /** A solo game's dealt size, 2..4; meaningless outside solo play. */
    private int soloSeats = 2;
    /** The seat that forfeited, or -1 while the game runs by the rules. */
    private int forfeitedBy = -1;

    /** Whether the fitted board came from a board item that can be taken back out. */
    private boolean installedBoard;

    /** The current board insert or removal animation. */
    private long boardTransitionStart;
    /**
     * 0 none, 1 insert, 2 removal.
     */
    private int boardTransitionKind;
    private String boardTransitionGame = "";

    /** Remembered option values per game, so switching away and back keeps the setup. */
    private final Map<String, String> gameSettings = new TreeMap<>();

    /** Bumped every time the screen should follow a fresh deal (new game, board swap). */
    private int deal;
    /** Cached parse of {@link #encoded}; rebuilt whenever the string changes between reads. */
    @Nullable
    private GameState cached;
    /**
     * Projection and encoding caches, keyed by the identity of the state they were built from.
     */
    private GameState publicSource;
    private GameState publicProjection;
    private String publicEncoding;
    private GameState encodingSource;
    private String stateEncoding;

    /** Cached key strings; cleared whenever the table changes. */
    private String cachedSyncKey;
    /**
     * cachedBusy is the busy state the keys were built with.
     */
    private String cachedInteractionKey;
    private boolean cachedBusy;

    /** The comparator's last reading; a change is the only event it needs. */
    private int lastComparatorSignal = -1;
    /** The server's per-viewer projection, adopted over the public one on this side. */
    @Nullable
    private String clientView;
    @Nullable
    private GameState cachedClientView;

    /**
     * Starts on the default game's initial position, so gameId and encoded are never null.
     */
    public GameTableBlockEntity(BlockPos pos, BlockState state) {
        super(TTBlockEntities.GAME_TABLE.get(), pos, state);
        GameRules rules = Games.defaultGame();
        gameId = rules.id();
        encoded = rules.initial().encode();
        Arrays.fill(seatNames, "");
    }

    public boolean isLarge() {
        return getBlockState().getBlock() instanceof LargeGameTableBlock;
    }

    /** Whether a board is fitted; without one the table is scenery. */
    public boolean isPlayable() {
        // Every table block's state must declare FITTED, since it is read here even on small
        // tables.
        return getBlockState().getValue(LargeGameTableBlock.FITTED);
    }

    public boolean isPhysicalTable() {
        return isLarge() || getBlockState().getBlock() instanceof SmallGameTableBlock;
    }

    public long boardTransitionStart() { return boardTransitionStart; }

    public int boardTransitionKind() { return boardTransitionKind; }

    public String boardTransitionGame() { return boardTransitionGame; }

    /** Length of a board insert or removal, in ticks. */
    public int boardTransitionDuration() { return 20; }

    /**
     * Busy for 20 ticks after a transition. Clients judge this from the synced start time and
     * their own clock.
     */
    public boolean boardBusy() {
        return level != null && boardTransitionKind != 0
                && level.getGameTime() - boardTransitionStart < boardTransitionDuration();
    }

    public String fitBoard(Player player, ItemStack held) {
        if (!(level instanceof ServerLevel server) || !isPhysicalTable()) return "frame";
        if (!canManage(player)) return "owner";
        if (boardBusy()) return "busy";
        if (isPlayable()) return "occupied";
        if (!(held.getItem() instanceof BoardInsertItem item) || held.isEmpty()) return "frame";
        if (item.large() != isLarge()) return "size";
        GameRules nextRules = Games.get(item.gameId()).orElse(null);
        if (nextRules == null || !completeFrame()) return "frame";
        CompoundTag itemData = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID token = null;
        CompoundTag snapshot = null;
        GameState position;
        boolean stale = false;
        if (itemData.contains("BoardSave")) {
            if (itemData.read("BoardSave", UUIDUtil.CODEC).isEmpty()) return "missing";
            token = itemData.read("BoardSave", UUIDUtil.CODEC).orElseThrow();
            snapshot = BoardGameSaves.get(server).peek(token);
            if (snapshot == null || snapshot.getIntOr("Version", 0) != 1
                    || !snapshot.getStringOr("Game", "").equals(item.gameId())) return "missing";
        try {
            position = nextRules.parse(snapshot.getStringOr("State", ""));
            if (!position.isFullView()) return "missing";
        } catch (IllegalArgumentException invalid) {
            // An unreadable saved position is dealt afresh rather than losing the board and its token.
            ObvoRa.LOGGER.warn("Saved {} board {} held an unreadable position; dealing it afresh",
                    item.gameId(), token, invalid);
            position = nextRules.initial(new SeededRng(server.getRandom().nextLong()), nextRules.minPlayers(),
                    rememberedOptions(nextRules));
            stale = true;
        } catch (RuntimeException broken) { return "missing"; }
        } else position = nextRules.initial(new SeededRng(server.getRandom().nextLong()), nextRules.minPlayers(),
                rememberedOptions(nextRules));
        gameId = item.gameId();
        cached = position;
        encoded = position.encode();
        deal++;
        moveCount = snapshot != null && !stale ? snapshot.getIntOr("Moves", 0) : 0;
        readHistory(stale ? null : snapshot);
        lastFrom = snapshot == null || stale ? -1 : snapshot.getIntOr("LastFrom", 0);
        lastTo = snapshot == null || stale ? -1 : snapshot.getIntOr("LastTo", 0);
        forfeitedBy = snapshot == null || stale ? -1 : snapshot.getIntOr("Forfeit", 0);
        solo = snapshot != null && snapshot.getBooleanOr("Solo", false);
        soloSeats = snapshot == null ? 2 : Math.max(2, Math.min(4, snapshot.getIntOr("SoloSeats", 0)));
        for (int i = 0; i < 4; i++) {
            String seatKey = "Seat" + (i + 1);
            seats[i] = snapshot != null && snapshot.read(seatKey, UUIDUtil.CODEC).isPresent()
                    ? snapshot.read(seatKey, UUIDUtil.CODEC).orElseThrow() : null;
            seatNames[i] = seats[i] == null ? "" : snapshot.getStringOr("SeatName" + (i + 1), "");
            lastSeen[i] = seats[i] == null ? 0 : now();
            bots[i] = snapshot == null || seats[i] != null ? null : readBot(snapshot, i);
        }
        clientView = null;
        cachedClientView = null;
        recordOnePlayer(position);
        if (snapshot != null) onePlayer = snapshot.read("OnePlayer", UUIDUtil.CODEC).orElse(onePlayer);
        installedBoard = true;
        setPhysicalFitted(true);
        if (token != null) BoardGameSaves.get(server).consume(token);
        held.shrink(1);
        transition(1);
        changed();
        play(SoundEvents.WOOD_PLACE, 0.6f, 0.8f);
        return null;
    }

    public String removeBoard(Player player) {
        if (!(level instanceof ServerLevel) || !isPhysicalTable()) return "frame";
        if (!canManage(player)) return "owner";
        if (boardBusy()) return "busy";
        if (!installedBoard || !isPlayable()) return "empty";
        refundStakes();
        ItemStack board = saveInstalledBoard();
        setPhysicalFitted(false);
        transition(2);
        // Without a board there is no game to sit at, so every seat is cleared.
        for (int i = 0; i < 4; i++) vacate(i);
        Arrays.fill(bots, null);
        watchers.clear();
        watching = 0;
        player.getInventory().placeItemBackInInventory(board, Prediction.SERVER_ONLY);
        changed();
        play(SoundEvents.WOOD_STEP, 0.6f, 1.15f);
        return null;
    }

    private ItemStack saveInstalledBoard() {
        state();
        if (!installedBoard || !(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        BoardInsertItem item = TTBoardItems.byGame(gameId);
        if (item == null) return ItemStack.EMPTY;
        CompoundTag snapshot = new CompoundTag();
        snapshot.putInt("Version", 1);
        snapshot.putString("Game", gameId);
        snapshot.putString("State", encoded);
        snapshot.putInt("Moves", moveCount);
        snapshot.putInt("LastFrom", lastFrom);
        snapshot.putInt("LastTo", lastTo);
        writeHistory(snapshot);
        snapshot.putBoolean("Solo", solo);
        snapshot.putInt("SoloSeats", soloSeats);
        snapshot.putInt("Forfeit", forfeitedBy);
        if (onePlayer != null) snapshot.store("OnePlayer", UUIDUtil.CODEC, onePlayer);
        for (int i = 0; i < 4; i++) if (seats[i] != null) {
            snapshot.store("Seat" + (i + 1), UUIDUtil.CODEC, seats[i]);
            snapshot.putString("SeatName" + (i + 1), seatNames[i]);
        }
        writeBots(snapshot);
        UUID token = BoardGameSaves.get(server).put(snapshot);
        ItemStack board = new ItemStack(item);
        CompoundTag reference = new CompoundTag();
        reference.store("BoardSave", UUIDUtil.CODEC, token);
        board.set(DataComponents.CUSTOM_DATA, CustomData.of(reference));
        installedBoard = false;
        setChanged();
        return board;
    }

    /** A persisted installed board becomes a portable copy-of-state when its support disappears. */
    public void dropBoard() {
        if (installedBoard) drop(saveInstalledBoard());
    }

    private void transition(int kind) {
        boardTransitionKind = kind;
        boardTransitionGame = gameId;
        boardTransitionStart = level.getGameTime();
    }

    /**
     * All nine parts must be loaded large-table blocks with this block as centre and the same
     * facing; an unloaded part counts as incomplete. A small table is always complete.
     */
    private boolean completeFrame() {
        if (!isLarge()) return true;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos part = worldPosition.offset(x, 0, z);
            if (!level.hasChunkAt(part)) return false;
            BlockState state = level.getBlockState(part);
            if (!(state.getBlock() instanceof LargeGameTableBlock)
                    || !LargeGameTableBlock.center(part, state).equals(worldPosition)
                    || state.getValue(GameTableBlock.FACING) != facing()) return false;
        }
        return true;
    }

    private void setPhysicalFitted(boolean fitted) {
        if (isLarge()) setLargeFitted(fitted);
        else level.setBlock(worldPosition,
                getBlockState().setValue(LargeGameTableBlock.FITTED, fitted), Block.UPDATE_ALL);
    }

    public GameRules rules() {
        return Games.get(gameId).orElseGet(Games::defaultGame);
    }

    /**
     * When the cache is empty the position is parsed again. A failed parse on the server redeals
     * and resets the move count, history, last move and forfeit; on a client it falls back to the
     * initial position without bumping the deal.
     */
    public GameState state() {
        // When hidden information is in play the server ships this table a per-viewer view
        // instead of the full table, so a spectator never learns another seat's hand from the
        // wire. The adopted view stands whenever it exists; everywhere else (the server itself,
        // games of perfect information) the table's full state is truth.
        if (clientView != null && rules().hiddenInformation()) {
            if (cachedClientView == null) {
                try {
                    cachedClientView = rules().parse(clientView);
                } catch (IllegalArgumentException e) {
                    ObvoRa.LOGGER.warn("Table at {} received an unreadable view; ignoring it",
                            worldPosition, e);
                    // Clearing the adopted view stops it being parsed again on every call.
                    clientView = null;
                }
            }
            if (cachedClientView != null) return cachedClientView;
        }
        if (cached == null) {
            GameRules rules = rules();
            try {
                cached = rules.parse(encoded);
            } catch (IllegalArgumentException e) {
                // A corrupt save must not crash the renderer. The server deals a fresh position at
                // the current headcount; a client shows the initial position as a fallback.
                ObvoRa.LOGGER.warn("Table at {} held an unreadable {} position; resetting it",
                        worldPosition, gameId, e);
                if (level == null || level.isClientSide()) {
                    cached = rules.initial();
                } else {
                    // Deal at the current seat count when the rules accept it, otherwise at the minimum.
                    int players = Math.max(rules.minPlayers(), playersFor(rules));
                    try {
                        cached = rules.initial(bound -> level.getRandom().nextInt(bound), players,
                                rememberedOptions(rules));
                    } catch (IllegalArgumentException unfit) {
                        cached = rules.initial(bound -> level.getRandom().nextInt(bound),
                                rules.minPlayers(), rememberedOptions(rules));
                    }
                    moveCount = 0;
                    history = List.of();
                    lastFrom = -1;
                    lastTo = -1;
                    forfeitedBy = -1;
                    recordOnePlayer(cached);
                }
                encoded = cached.encode();
                // Only the server bumps the deal; clients take it from the synced data.
                if (level == null || !level.isClientSide()) deal++;
                invalidateSyncKeys();
            }
        }
        return cached;
    }

    /**
     * A view for no seats hides every seat's private information. The cache is keyed by object
     * identity, so any new state object recomputes it.
     */
    public GameState publicState() {
        GameState source = state();
        if (source != publicSource) {
            publicProjection = source.viewFor(Set.of());
            publicSource = source;
            publicEncoding = null;
        }
        return publicProjection;
    }

    public String publicStateKey() {
        GameState projection = publicState();
        if (publicEncoding == null) publicEncoding = projection.encode();
        return publicEncoding;
    }

    public String stateKey() {
        GameState source = state();
        if (source != encodingSource) {
            stateEncoding = source.encode();
            encodingSource = source;
        }
        return stateEncoding;
    }

    public String encoded() {
        return encoded;
    }

    /**
     * A forfeit seat at 4 or above, or beyond the dealt player count, settles as a draw.
     */
    public GameStatus status() {
        if (forfeitedBy < 0) return state().status();
        if (forfeitedBy >= 4) return GameStatus.DRAW;
        // A forfeit settles like a resignation at any seat count.
        if (forfeitedBy >= state().players()) return GameStatus.DRAW;
        return rules().forfeitOutcome(com.obvora.core.game.Player.of(forfeitedBy), state().players());
    }

    /** The seat that forfeited, if any. */
    public Optional<com.obvora.core.game.Player> forfeitedBy() {
        return forfeitedBy < 0 || forfeitedBy >= 4
                ? Optional.empty() : Optional.of(com.obvora.core.game.Player.of(forfeitedBy));
    }

    public int moveCount() { return moveCount; }

    public int lastFrom() { return lastFrom; }

    public int lastTo() { return lastTo; }

    /** The facing of the block the table is built from; all part seats orbit this. */
    public Direction facing() {
        return getBlockState().getOptionalValue(GameTableBlock.FACING).orElse(Direction.SOUTH);
    }

    @Nullable
    public UUID seat(com.obvora.core.game.Player seat) {
        return seats[seat.ordinal()];
    }

    /** The world side a seat sits on, by player id relative to the facing. */
    public Direction sideFor(com.obvora.core.game.Player seat) {
        Direction f = facing();
        return switch (seat) {
            case ONE -> f;
            case TWO -> f.getOpposite();
            case THREE -> f.getClockWise();
            case FOUR -> f.getCounterClockWise();
        };
    }

    /** The chair position for a seat: one block out from a small table, two from a large one. */
    public BlockPos chairPos(com.obvora.core.game.Player seat) {
        // A large table is 3x3 around this centre, so its chairs stand two blocks out.
        return worldPosition.relative(sideFor(seat), isLarge() ? 2 : 1);
    }

    /** Whether a chair facing this table sits in that seat's position. Larger boards only use the
     *  seats their rules accept, but all four positions are physical sit places. */
    public boolean hasChair(com.obvora.core.game.Player seat) {
        if (level == null) return false;
        BlockState state = level.getBlockState(chairPos(seat));
        return state.getBlock() instanceof GameChairBlock
                && state.getValue(GameChairBlock.FACING) == sideFor(seat).getOpposite();
    }

    public boolean isSolo() {
        return solo;
    }

    public int soloSeats() {
        return soloSeats;
    }

    public String seatName(com.obvora.core.game.Player seat) {
        return seatNames[seat.ordinal()];
    }

    /** The computer at a seat, or null when a person (or nobody) holds it. */
    @Nullable
    public BotLevel bot(com.obvora.core.game.Player seat) {
        return bots[seat.ordinal()];
    }

    private boolean occupied(int index) { return seats[index] != null || bots[index] != null; }

    public boolean isOccupied(com.obvora.core.game.Player seat) { return occupied(seat.ordinal()); }

    public boolean anyBot() {
        for (BotLevel bot : bots) if (bot != null) return true;
        return false;
    }

    public boolean isSeated(UUID player, com.obvora.core.game.Player seat) {
        return player.equals(seats[seat.ordinal()]);
    }

    public boolean isSeated(UUID player) {
        return !seatsOf(player).isEmpty();
    }

    /** Every seat the player holds. */
    public Set<com.obvora.core.game.Player> seatsOf(UUID player) {
        Set<com.obvora.core.game.Player> held = EnumSet.noneOf(com.obvora.core.game.Player.class);
        for (com.obvora.core.game.Player seat : com.obvora.core.game.Player.values()) {
            if (isSeated(player, seat)) held.add(seat);
        }
        return held;
    }

    public boolean seatsEmpty() {
        return occupiedSeats() == 0;
    }

    /** How many seats hold a sitter, bots included. */
    public int occupiedSeats() {
        int count = 0;
        for (int i = 0; i < 4; i++) if (occupied(i)) count++;
        return count;
    }

    /** The highest occupied seat plus one. */
    public int occupiedSeatSpan() {
        for (int i = 3; i >= 0; i--) if (occupied(i)) return i + 1;
        return 0;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public boolean isOwner(UUID player) {
        return player.equals(owner);
    }

    /** The owner or a gamemaster; seated play stays separate. */
    public boolean canManage(Player player) {
        return isOwner(player.getUUID()) || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** How many players are watching the table, readable on clients from the synced data. */
    public int watching() {
        return watching;
    }

    /** The last dozen public moves, oldest first. */
    public List<PublicMove> history() {
        return history;
    }

    public ItemStack stake(com.obvora.core.game.Player seat) {
        return stakes.get(seat.ordinal());
    }

    public boolean hasStakes() {
        for (ItemStack stake : stakes) if (!stake.isEmpty()) return true;
        return false;
    }

    /** Stakes may be deposited and changed before the first move, only in a game between people. */
    public boolean stakesOpen() {
        return isPlayable() && state().players() > 1 && !solo && !anyBot() && !boardBusy() && moveCount == 0 && !status().isOver();
    }

    /** The game's dealt size; 0 while bots are seated but no person sits within the dealt seats. */
    public int playersFor(GameRules rules) {
        // Example: a four-player game with bots at ONE and TWO and nobody else deals 2 by seat
        // count (when the rules allow it) but returns 0 here, because no person sits within those
        // 2 seats.
        int players = dealtFor(rules);
        return players > 0 && anyBot() && !personWithin(players) ? 0 : players;
    }

    private boolean personWithin(int players) {
        for (int i = 0; i < Math.min(players, 4); i++) if (seats[i] != null) return true;
        return false;
    }

    /** The seat math without the bot restriction; 0 means the game cannot deal at all yet. */
    private int dealtFor(GameRules rules) {
        if (!isPlayable()) return 0;
        if (solo) {
            if (rules.maxPlayers() <= 2) return rules.maxPlayers();
            int hands = Math.max(rules.minPlayers(), Math.min(rules.maxPlayers(), soloSeats));
            // Step down to a seat count the rules allow.
            while (hands > rules.minPlayers() && !rules.allowsPlayers(hands)) hands--;
            return hands;
        }
        // One seat alone deals a one-player game when the rules accept it.
        if (rules.minPlayers() == 1 && occupiedSeats() == 1) return 1;
        // Two-player games deal both seats unless a seat beyond them is taken without a full run;
        // larger games deal the leading run of occupied seats.
        int run = seatRun();
        // Example: a two-player game with ONE and THREE occupied has span 3 and run 1, so it deals
        // 0; with ONE, TWO and THREE occupied the run is 3 and it deals 2.
        if (rules.maxPlayers() <= 2) return occupiedSeatSpan() > rules.maxPlayers()
                && run < rules.maxPlayers() ? 0 : rules.maxPlayers();
        // Example: max 4 with ONE, TWO and FOUR occupied gives a run of 2, which deals 2 only if
        // the rules allow 2.
        int players = Math.min(run, rules.maxPlayers());
        return players < rules.minPlayers() || !rules.allowsPlayers(players) ? 0 : players;
    }

    /** How many seats, from the first, are occupied without a gap. */
    private int seatRun() {
        // Example: ONE, TWO and FOUR occupied give a run of 2.
        int run = 0;
        while (run < 4 && occupied(run)) run++;
        return run;
    }

    /** Why the seats hold no game, when they do not: the seat-screen shortfall the player should
     *  hear, since an unstarted game reads as a broken table otherwise. Null when the game is
     *  dealing. */
    @Nullable
    public String seatRefusal(GameRules rules) {
        if (playersFor(rules) > 0) return null;
        if (!isPlayable()) return "screen.obvora.game_table.seats_refused.no_board";
        if (dealtFor(rules) > 0) return "screen.obvora.game_table.seats_refused.no_person";
        if (rules.minPlayers() <= 1) return "screen.obvora.game_table.seats_refused.chair_one";
        if (rules.maxPlayers() > 2 && seatRun() >= rules.minPlayers()) {
            return "screen.obvora.game_table.seats_refused.count";
        }
        return "screen.obvora.game_table.seats_refused."
                + (rules.minPlayers() == 2 ? "pair" : "run");
    }

    public boolean canMove(UUID player) {
        return moveRefusal(player) == null;
    }

    /** Why the player may not move yet, or null when they may. */
    @Nullable
    public String moveRefusal(UUID player) {
        String prefix = "screen.obvora.game_table.refused.";
        if (!isPlayable() || boardBusy()) return prefix + "busy";
        if (status().isOver()) return prefix + "over";
        if (!isSeated(player)) return prefix + "not_seated";
        if (moveCount == 0) {
            int dealt = playersFor(rules());
            if (dealt == 0) return seatRefusal(rules());
            if (dealt != state().players()) return prefix + "press_start";
        }
        // A move is allowed from the player's own seat in a multi-player deal, from any seat in
        // solo play, or through participantSeats, which covers the one-player claim on seat ONE.
        boolean mine = (isSeated(player, state().toMove()) && state().players() > 1)
                || (solo && isSeated(player))
                || participantSeats(player).contains(state().toMove());
        if (mine) return null;
        if (botWaitsForStart()) return prefix + "bot_start";
        return state().players() == 1 ? prefix + "other_chair" : prefix + "not_your_turn";
    }

    /** A bot that opens the game waits until someone starts this deal. */
    public boolean botWaitsForStart() {
        if (!isPlayable() || moveCount != 0 || status().isOver()) return false;
        com.obvora.core.game.Player seat = state().toMove();
        return seat != null && bots[seat.ordinal()] != null && botStartedDeal != deal;
    }

    /** Who may begin a table game; the seat count is checked by the overload taking rules. */
    public boolean canStartGame(UUID player) {
        // The owner may always start. A seated player may start when no game is in play, or when
        // they take part in the running one.
        return isPlayable() && (isOwner(player) || isSeated(player) && (!inPlay() || !participantSeats(player).isEmpty()));
    }

    /** Whether the player may start a game of these rules with the seats as they are. */
    public boolean canStartGame(UUID player, GameRules rules) {
        return canStartGame(player) && playersFor(rules) > 0;
    }

    public boolean inPlay() {
        return isPlayable() && moveCount > 0 && !status().isOver();
    }

    /**
     * The redstone reading: 0 without a board, 15 while a game runs, otherwise the number of
     * occupied seats.
     */
    public int analogSignal() {
        // Occupied seats give 0..4, so they never reach the in-play value of 15.
        if (!isPlayable()) return 0;
        if (inPlay()) return SIGNAL_IN_PLAY;
        return occupiedSeats();
    }

    // ── synced data ────────────────────────────────────────────────────────

    /** The interaction key plus the watcher count. */
    public String syncKey() {
        refreshSyncKeys();
        return cachedSyncKey;
    }

    /** Pieces, hand, turn, and stakes — everything the player's own screen needs as it changes.
     *  The watcher count is not in it, so a spectator walking past changes the key for nobody. */
    public String interactionKey() {
        refreshSyncKeys();
        return cachedInteractionKey;
    }

    private void invalidateSyncKeys() {
        cachedSyncKey = null;
        cachedInteractionKey = null;
    }

    /** Rebuilds the keys when cleared, or when the board's busy state flips. */
    private void refreshSyncKeys() {
        // The busy flag ends with time rather than with a change, so it is checked on every read
        // and the keys are rebuilt once the animation ends.
        boolean busy = boardBusy();
        if (cachedSyncKey != null && cachedBusy == busy) return;
        cachedBusy = busy;
        cachedInteractionKey = buildInteractionKey();
        // The watcher count is appended only to the sync key.
        cachedSyncKey = cachedInteractionKey + "|" + watching;
    }

    private String buildInteractionKey() {
        StringBuilder key = new StringBuilder(gameId).append('|').append(encoded).append('|')
                .append(moveCount).append('|').append(deal).append('|').append(lastFrom)
                .append('|').append(lastTo).append('|').append(clientView).append('|').append(owner)
                .append('|').append(solo).append('|').append(soloSeats).append('|').append(forfeitedBy)
                .append('|').append(onePlayerChair());
        for (int i = 0; i < 4; i++) {
            key.append('|').append(seats[i]).append('|').append(bots[i]).append('|')
                    .append(stakes.get(i).getCount()).append('x').append(stakes.get(i).getItem());
        }
        return key.append('|').append(boardTransitionStart)
                .append('|').append(boardTransitionKind).append('|').append(isPlayable()).append('|')
                .append(boardBusy()).toString();
    }

    /** Adopt a server-issued view of this table, replacing the locally computed one. */
    public void setClientView(String view) {
        if (Objects.equals(clientView, view)) return;
        clientView = view;
        cachedClientView = null;
        invalidateSyncKeys();
    }

    /** Whether this player is close enough to reach the table. */
    public boolean inReach(Player player) {
        return player.level() == level && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= REACH_SQUARED;
    }

    // ── seats and play ─────────────────────────────────────────────────────

    /** Record who placed this table. */
    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().name();
        changed();
    }

    /** Seat a player at an empty seat; a player holds at most one seat. */
    public boolean sit(Player player, com.obvora.core.game.Player seat) {
        int index = seat.ordinal();
        UUID id = player.getUUID();
        if (player instanceof ServerPlayer serverPlayer) deliverPending(serverPlayer);
        if (!canSit(id, seat)) return false;

        boolean changed = false;
        UUID recorded = onePlayer;
        for (int i = 0; i < 4; i++) {
            if (i != index && id.equals(seats[i])) {
                vacate(i);
                changed = true;
            }
        }
        // Example: taking one's own chair again skips this step.
        if (!occupied(index)) {
            seats[index] = id;
            seatNames[index] = player.getGameProfile().name();
            lastSeen[index] = now();
            changed = true;
        }
        // Moving between chairs keeps the one-player claim that vacating the old chair cleared.
        if (id.equals(recorded)) onePlayer = recorded;
        if (changed) changed();
        return true;
    }

    /**
     * Switch solo play, where one seated player takes every seat's turn, on or off. Turning it on
     * needs exactly one occupied seat and refunds any stakes.
     */
    public boolean setSolo(Player player, boolean on) {
        return setSolo(player, on, 0);
    }

    /**
     * As {@link #setSolo(Player, boolean)}, dealing a solo game the given number of seats
     * (clamped to 2..4). Zero keeps the current seat count.
     */
    public boolean setSolo(Player player, boolean on, int seats) {
        if (!isPlayable() || !isSeated(player.getUUID())) return false;
        if (on && occupiedSeats() != 1) return false;
        int wanted = seats <= 0 ? soloSeats : Math.max(2, Math.min(4, seats));
        // Asking for the state already in force succeeds without a change.
        if (solo == on && wanted == soloSeats) return true;
        if (on && !solo) refundStakes();      // turning on: return every stake
        solo = on;
        soloSeats = wanted;
        changed();
        return true;
    }

    /** The chair holding the one-player claim, else the first seat with an online player; -1 for
     *  none. Clients use the value the server sent. */
    public int onePlayerChair() {
        if (level != null && level.isClientSide()) return syncedOnePlayerChair;
        for (int i = 0; i < 4; i++) if (onePlayer != null && onePlayer.equals(seats[i])) return i;
        for (int i = 0; i < 4; i++) if (seats[i] != null && isOnline(seats[i])) return i;
        return -1;
    }

    @Nullable
    private UUID onePlayerHolder() {
        int chair = onePlayerChair();
        return chair < 0 ? null : seats[chair];
    }

    @Nullable
    public UUID onePlayer() {
        return onePlayer;
    }

    /** A one-player deal with a single seated player records that player; otherwise the claim clears. */
    private void recordOnePlayer(GameState dealt) {
        onePlayer = null;
        if (dealt.players() == 1 && occupiedSeats() == 1) {
            for (UUID holder : seats) if (holder != null) onePlayer = holder;
        }
    }

    /** Whether the player may take this seat. */
    public boolean canSit(UUID player, com.obvora.core.game.Player seat) {
        UUID holder = seats[seat.ordinal()];
        if (!isPlayable() || (holder != null && !holder.equals(player)) || bots[seat.ordinal()] != null) return false;
        if (solo && !isSeated(player)) return false;
        if (!player.equals(holder) && state().players() == 1 && !status().isOver()
                && (rules().maxPlayers() <= 1 || inPlay())) {
            UUID current = onePlayerHolder();
            if (current != null && !current.equals(player)) return false;
        }
        return true;
    }

    /** Seats where the player may actually make a decision: held seats within the dealt player
     *  count, or seat one for whoever holds a one-player game. */
    public Set<com.obvora.core.game.Player> participantSeats(UUID player) {
        EnumSet<com.obvora.core.game.Player> active = EnumSet.noneOf(com.obvora.core.game.Player.class);
        if (state().players() == 1) {
            if (player.equals(onePlayerHolder())) active.add(com.obvora.core.game.Player.ONE);
            return active;
        }
        for (com.obvora.core.game.Player seat : seatsOf(player)) {
            if (seat.ordinal() < state().players()) active.add(seat);
        }
        return active;
    }

    public boolean canForfeit(UUID player) {
        return inPlay() && !boardBusy() && !solo && !participantSeats(player).isEmpty();
    }

    /** The seats a player moves and claims for: all of them in solo play, own otherwise. */
    public Set<com.obvora.core.game.Player> controlledSeats(UUID player) {
        if (solo && isSeated(player)) {
            return EnumSet.range(com.obvora.core.game.Player.ONE,
                    com.obvora.core.game.Player.of(state().players() - 1));
        }
        return participantSeats(player);
    }

    /** Leave the given seat, if the player holds it. */
    public boolean standFrom(Player player, com.obvora.core.game.Player seat) {
        int index = seat.ordinal();
        if (!player.getUUID().equals(seats[index])) return false;
        vacate(index);
        changed();
        return true;
    }

    /** Leave whatever seat the player holds. */
    public boolean stand(Player player) {
        boolean any = false;
        for (int i = 0; i < 4; i++) if (player.getUUID().equals(seats[i])) { vacate(i); any = true; }
        if (any) changed();
        return any;
    }

    /**
     * Remove whoever holds a seat. A manager may remove anyone; a seated player may only remove
     * someone who is offline.
     */
    public boolean kick(Player actor, com.obvora.core.game.Player seat) {
        int index = seat.ordinal();
        if (seats[index] == null) return false;
        boolean allowed = canManage(actor)
                || (isSeated(actor.getUUID()) && !isOnline(seats[index]));
        if (!allowed) return false;
        vacate(index);
        changed();
        return true;
    }

    /**
     * Does not call changed(), so callers must. The sitter is dismounted only when riding this
     * seat's own chair in this level. When no seat is left, solo play turns off. The stake goes
     * back to the holder.
     */
    private void vacate(int index) {
        invalidateSyncKeys();
        UUID holder = seats[index];
        if (holder != null && holder.equals(onePlayer)) onePlayer = null;
        seats[index] = null;
        seatNames[index] = "";
        lastSeen[index] = 0;
        ServerPlayer sitter = holder == null ? null : onlinePlayer(holder);
        if (sitter != null && sitter.getVehicle() instanceof ChairSeatEntity chair
                && chair.level() == level
                && chair.blockPosition().equals(chairPos(com.obvora.core.game.Player.of(index)))) {
            sitter.stopRiding();
        }
        // Un-solo once everyone has left, so the next sitting party starts fresh.
        if (solo && seatsEmpty()) solo = false;
        // Seats are their players': standing up hands the stake back, as unstaking would.
        ItemStack stake = stakes.get(index);
        if (!stake.isEmpty()) {
            stakes.set(index, ItemStack.EMPTY);
            // A null holder makes give drop the stake at the table.
            give(holder, stake);
        }
    }

    /** Make a move for the player if they may, matching it against the legal moves. */
    public boolean move(Player player, int from, int to, @Nullable String promotion) {
        if (moveRefusal(player.getUUID()) != null) return false;
        GameState current = state();
        Optional<Move> move = current.findMove(from, to, promotion);
        if (move.isEmpty()) return false;
        // A one-player game without a claim belongs to whoever moves first.
        if (current.players() == 1 && onePlayer == null) onePlayer = player.getUUID();
        applyMove(current, move.get());
        return true;
    }

    private void applyMove(GameState current, Move move) {
        GameState next = current.apply(move);
        cached = next;
        encoded = next.encode();
        moveCount++;
        botPrevious = current;
        botPreviousMoves = moveCount;
        // moveCount has already been incremented, so entries are numbered from 1.
        history = PublicMove.append(history, PublicMove.of(moveCount, current, move, next));
        lastFrom = move.from();
        lastTo = move.to();
        // Stakes are settled before changed(), so the payout is saved and synced together with the
        // final position.
        if (next.status().isOver()) settle(next.status());
        changed();
        playMoveSounds(current, next);
    }

    // ── computer players ───────────────────────────────────────────────────

    /** Why this seat cannot have a computer placed in it (or removed, for a null level), or null
     *  when it can. */
    @Nullable
    public String botRefusal(Player player, com.obvora.core.game.Player seat, @Nullable BotLevel level) {
        String prefix = "screen.obvora.game_table.bot_refused.";
        GameRules rules = rules();
        int index = seat.ordinal();
        if (!isPlayable() || boardBusy()) return prefix + "busy";
        // A manager may place bots without sitting.
        if (!canManage(player) && !isSeated(player.getUUID())) return prefix + "not_seated";
        if (inPlay() && (level != null || personWithin(state().players()))) return prefix + "started";
        if (solo) return prefix + "solo";
        if (level == null) return bots[index] == null ? prefix + "no_bot" : null;
        if (!Bots.levels(rules).contains(level)) return prefix + "unavailable";
        if (occupied(index)) return prefix + "taken";
        // A seat at or beyond the rules' maximum would never be dealt.
        if (index >= rules.maxPlayers()) return prefix + "unused";
        for (int i = 0; i < index; i++) if (!occupied(i)) return prefix + "gap";
        return personWithin(rules.maxPlayers()) ? null : prefix + "no_person";
    }

    /** Seat a computer at the given level, or take it away (null). Refuses anything
     *  {@link #botRefusal} refuses. Placing one refunds the stakes. */
    public boolean setBot(Player player, com.obvora.core.game.Player seat, @Nullable BotLevel level) {
        // Clearing the turn position restarts bot timing, and clearing botStartedDeal makes an
        // opening bot wait for a fresh start.
        if (botRefusal(player, seat, level) != null) return false;
        if (level != null) refundStakes();
        bots[seat.ordinal()] = level;
        botTurnPosition = null;
        botStartedDeal = -1;
        changed();
        return true;
    }

    /** Why the bot at this seat will not move, or null when it may. The bots' analogue of
     *  {@link #moveRefusal}. */
    @Nullable
    private String botMoveRefusal(com.obvora.core.game.Player seat) {
        if (!isPlayable() || boardBusy() || status().isOver() || bots[seat.ordinal()] == null) return "idle";
        GameState current = state();
        // A bot seat beyond the dealt player count never moves.
        if (seat != current.toMove() || seat.ordinal() >= current.players()) return "not_its_turn";
        if (moveCount == 0) {
            int dealt = playersFor(rules());
            // Before the first move, a bot waits until the seats still deal this position and
            // someone has started the deal.
            if (dealt == 0 || dealt != current.players() || botStartedDeal != deal) {
                return "press_start";
            }
        }
        // Bots only play while a person seated in the game is online.
        for (int i = 0; i < current.players(); i++) {
            if (seats[i] != null && isOnline(seats[i])) return null;
        }
        return "no_person";
    }

    /** Called every server tick: times each bot turn, starts its thinking, and plays its move once
     *  the delay has passed. */
    private void tickBot() {
        if (!(level instanceof ServerLevel server) || !isPlayable() || !anyBot()) {
            botTurnPosition = null;
            dropBotJob();
            return;
        }
        GameState current = state();
        com.obvora.core.game.Player seat = current.toMove();
        if (seat == null || botMoveRefusal(seat) != null) {
            botTurnPosition = null;
            // The turn moved on before the answer came; the work is no longer needed.
            dropBotJob();
            return;
        }
        long time = level.getGameTime();
        // A turn is identified by deal, move count and encoded position together, so a redeal to
        // the same position still counts as a new turn.
        if (botTurnDeal != deal || botTurnMoves != moveCount || !encoded.equals(botTurnPosition)) {
            // A new bot turn: time its delay and start thinking.
            botTurnDeal = deal;
            botTurnMoves = moveCount;
            botTurnPosition = encoded;
            dropBotJob();
            // The previous position is used only when it is the one just before the current move;
            // otherwise timing runs without it.
            GameState before = botPreviousMoves == moveCount ? botPrevious : null;
            try {
                botReadyAt = time + BotTiming.delayTicks(before, current, lastFrom, lastTo);
                startThinking(server, current, seat);
            } catch (RuntimeException | StackOverflowError fault) {
                // A timing fault parks the turn instead of retrying on every tick.
                botReadyAt = Long.MAX_VALUE;
                dropBotJob();
                logBotFault(rules(), "could not time its turn; it waits until the position changes", fault);
            }
            return;
        }
        if (time < botReadyAt) return;
        GameRules rules = rules();
        BotLevel botLevel = bots[seat.ordinal()];
        try {
            // The bot sees only its own seat's view, never the full hidden state.
            GameState view = current.viewFor(Set.of(seat));
            Bots.Choice choice;
            if (botThinks(rules, botLevel)) {
                // A null job means the first submit failed or the job was dropped, so submission
                // is retried here.
                if (botJob == null && !startThinking(server, current, seat)) {
                    // No free bot thread: wait a while, then play a random move rather than stall.
                    if (time - botReadyAt < TICK_INTERVAL) return;
                    botReadyAt = Long.MAX_VALUE;
                    logBotFault(rules, "found no free bot thread and played a random move instead", null);
                    choice = new Bots.Choice(
                            RandomBot.INSTANCE.choose(view, seat, botLevel,
                                    new SeededRng(server.getRandom().nextLong()), Budget.nodes(1)), null);
                } else {
                    BotExecutor.Job job = botJob;
                    if (!job.done()) {
                        // The configured level carries its own deadline, a grace period covers
                        // delivery, and a ceiling bounds the wait.
                        if (!job.overdue(thinkMillis(rules, botLevel), BOT_GRACE_MILLIS, BOT_WAIT_MILLIS)) return;
                        dropBotJob();
                        botReadyAt = Long.MAX_VALUE;
                        logBotFault(rules, "thought too long and played a random move instead", null);
                        choice = new Bots.Choice(RandomBot.INSTANCE.choose(view, seat, botLevel,
                                new SeededRng(server.getRandom().nextLong()), Budget.nodes(1)), null);
                    } else {
                        botJob = null;
                        botReadyAt = Long.MAX_VALUE;
                        Bots.Choice answer = job.result();
                        if (answer == null) {
                            // The job finished without an answer.
                            logBotFault(rules, "failed and played a random move instead", job.failure());
                            choice = new Bots.Choice(RandomBot.INSTANCE.choose(view, seat, botLevel,
                                    new SeededRng(server.getRandom().nextLong()), Budget.nodes(1)), null);
                        } else {
                            choice = answer;
                        }
                    }
                }
            } else {
                // A bot that does not think off-thread picks its move on the server thread, within
                // the level's play budget.
                botReadyAt = Long.MAX_VALUE;
                choice = Bots.choose(rules, view, seat, botLevel,
                        new SeededRng(server.getRandom().nextLong()),
                        Bots.playBudget(Bots.effectiveLevel(rules, botLevel)));
            }
            if (choice.fellBack()) {
                // A fault absorbed by the random move is still worth a log line.
                logBotFault(rules, "failed and played a random move instead", choice.fault());
            }
            Move move = choice.move();
            // The table checks legality again, whatever the bot returned.
            if (!current.isLegal(move)) {
                // An illegal choice falls back to a random move.
                logBotFault(rules, "chose " + move + ", which the table refused; trying a random move",
                        null);
                move = RandomBot.INSTANCE.choose(view, seat, botLevel,
                        new SeededRng(server.getRandom().nextLong()), Budget.nodes(1));
                // Every branch above has already set botReadyAt to Long.MAX_VALUE, so a second
                // illegal move leaves the turn parked.
                if (!current.isLegal(move)) return;
            }
            applyMove(current, move);
        } catch (RuntimeException | StackOverflowError fault) {
            // A faulting bot must not take the server down; its turn waits instead.
            botReadyAt = Long.MAX_VALUE;
            dropBotJob();
            logBotFault(rules, "failed; its turn waits until the position changes", fault);
        }
    }

    /** Whether this bot thinks off the server thread. */
    private boolean botThinks(GameRules rules, BotLevel botLevel) {
        return testThinker != null || Bots.thinks(rules, botLevel);
    }

    private static long thinkMillis(GameRules rules, BotLevel botLevel) {
        return switch (Bots.effectiveLevel(rules, botLevel)) {
            case EASY -> 0L;
            case NORMAL -> 300L;
            case HARD -> 1000L;
        };
    }

    /** Submit off-thread work when the bot thinks; returns false when it does not or the work
     *  could not be submitted. */
    private boolean startThinking(ServerLevel server, GameState current, com.obvora.core.game.Player seat) {
        GameRules rules = rules();
        BotLevel botLevel = bots[seat.ordinal()];
        if (!botThinks(rules, botLevel)) return false;
        GameState view = current.viewFor(Set.of(seat));
        long seed = server.getRandom().nextLong();
        Bot test = testThinker;
        BotLevel playing = Bots.effectiveLevel(rules, botLevel);
        botJob = BotExecutor.SHARED.submit(test != null
                ? () -> new Bots.Choice(test.choose(view, seat, playing, new SeededRng(seed),
                        Bots.playBudget(playing)), null)
                : () -> Bots.choose(rules, view, seat, botLevel, new SeededRng(seed),
                        Bots.playBudget(playing)));
        return botJob != null;
    }

    /**
     * Cancels the job, so a dropped thought is never collected later.
     */
    private void dropBotJob() {
        if (botJob != null) {
            botJob.cancel();
            botJob = null;
        }
    }

    /** Swap in a thinking test bot; null restores the shipped levels. */
    public void setTestThinker(@Nullable Bot bot) {
        testThinker = bot;
    }

    /** Whether a bot's thought is in flight. */
    public boolean botThinking() {
        return botJob != null;
    }

    /** The block is gone: cancel any bot thought still running for it. */
    @Override
    public void setRemoved() {
        // Cancels any running thought once the block is gone.
        super.setRemoved();
        dropBotJob();
    }

    /** Server-log a bot fault, once per deal. */
    private void logBotFault(GameRules rules, String what, @Nullable Throwable fault) {
        if (botFaultDeal == deal) return;
        botFaultDeal = deal;
        ObvoRa.LOGGER.warn("The {} bot at {} {}", rules.id(), worldPosition, what, fault);
    }

    // ── starting games ─────────────────────────────────────────────────────

    /** Deal a new game of the given kind; a physical table only redeals its fitted game. */
    public boolean newGame(Player player, String newGameId) {
        if (!isPlayable() || boardBusy()) return false;
        Optional<GameRules> rules = Games.get(newGameId);
        if (rules.isEmpty()) return false;
        if (isPhysicalTable() && !newGameId.equals(gameId)) return false;
        boolean allowed = canStartGame(player.getUUID(), rules.get())
                || (canManage(player) && playersFor(rules.get()) > 0);
        if (!allowed) return false;
        // Without a level every random draw is 0.
        Rng rng = level == null ? bound -> 0 : bound -> level.getRandom().nextInt(bound);
        startGame(rules.get(), rng);
        // A started game lets a bot make the opening move.
        botStartedDeal = deal;
        return true;
    }

    private void startGame(GameRules rules, Rng rng) {
        // Returns null on success or a refusal key. Checks run in order: frame, owner, busy,
        // occupied, item, size, frame again. A saved board has to point to a version 1 snapshot of
        // the same game. The token is used up only after the table has taken the state, so any
        // refusal leaves the saved board intact.
        startGame(rules, rng, playersFor(rules));
    }

    /** Deal {@code players} seats with the current options for the same game, or the remembered
     *  ones for another. */
    private void startGame(GameRules rules, Rng rng, int players) {
        startGame(rules, rng, players, rules.id().equals(gameId) ? state().options() : rememberedOptions(rules));
    }

    /** Deal a fresh game. Stakes beyond the dealt seats go back, or all of them when the game
     *  changes, is in play, or has a single player. */
    private void startGame(GameRules rules, Rng rng, int players, GameOptions options) {
        if (inPlay() || !rules.id().equals(gameId) || players <= 1) refundStakes();
        else refundStakesFrom(players);
        gameId = rules.id();
        cached = rules.initial(rng, players, options);
        encoded = cached.encode();
        deal++;
        // Version 1 here must match the version saveInstalledBoard writes.
        recordOnePlayer(cached);
        moveCount = 0;
        history = List.of();
        lastFrom = -1;
        // A snapshot holding only a partial view cannot be restored.
        lastTo = -1;
        forfeitedBy = -1;
        changed();
    }

    /** The deal count: bumped whenever the screen should follow a fresh position. */
    public int deal() {
        return deal;
    }

    /** A game's last-used options; the rule set's defaults for a game not yet visited. */
    private GameOptions rememberedOptions(GameRules rules) {
        return GameOptions.read(gameSettings.get(rules.id()), rules.options());
    }

    /** Why the player may not edit the dealt settings in place, or null when they may. Once
     *  anything is staked or any move is made, settings stay as dealt. */
    @Nullable
    public String settingsRefusal(UUID player) {
        String prefix = "screen.obvora.game_table.settings_refused.";
        if (!isPlayable() || boardBusy()) return prefix + "busy";
        // Clamped to 2..4. Example: a value of 7 becomes 4, and an absent key reads 0 and becomes
        // 2.
        if (moveCount > 0 || status().isOver()) return prefix + "started";
        if (hasStakes()) return prefix + "stakes";
        if (!isSeated(player)) return prefix + "not_seated";
        return seatRefusal(rules());
    }

    /** Apply a dealt-setting change by redealing with the new values. Stakes (none, by
     *  {@link #settingsRefusal}) and the seated players survive it. */
    public boolean setOption(Player player, String key, String value) {
        if (settingsRefusal(player.getUUID()) != null) return false;
        GameRules rules = rules();
        List<GameOption> declared = rules.options();
        // The saved claim, if any, overrides the one recordOnePlayer just derived from the seats.
        GameOptions current = state().options();
        // Options hidden by their prerequisites count as unknown here too.
        Optional<GameOption> option = rules.option(key);
        if (option.isEmpty() || !option.get().allows(value) || !option.get().shownUnder(current, declared)) return false;
        // Choosing the current value succeeds without a redeal.
        if (current.valueOf(key, declared).equals(value)) return true;
        GameOptions next = current.with(key, value, declared);
        // Default options are not remembered.
        if (next.isDefault()) gameSettings.remove(rules.id());
        else gameSettings.put(rules.id(), next.encode());
        Rng rng = level == null ? bound -> 0 : bound -> level.getRandom().nextInt(bound);
        startGame(rules, rng, playersFor(rules), next);
        // The board is saved before the seats are vacated, so the returned item carries the seats,
        // bots and solo state. Stakes are refunded first because the snapshot does not store them.
        return true;
    }

    /**
     * Command surgery: set the table position from an encoded string. The move count becomes at
     * least one so the game counts as started.
     */
    public boolean setPosition(String newEncoded) {
        if (!isPlayable() || boardBusy()) return false;
        GameState parsed;
        try {
            parsed = rules().parse(newEncoded);
        } catch (IllegalArgumentException e) {
            return false;
        }
        cached = parsed;
        encoded = parsed.encode();
        deal++;
        moveCount = Math.max(moveCount, 1);
        history = List.of();

        lastFrom = -1;
        lastTo = -1;
        forfeitedBy = -1;
        if (parsed.status().isOver()) settle(parsed.status());
        changed();
        return true;
    }

    /**
     * Command surgery: deal a specific game from a seed. A table with an installed board only
     * redeals that board's game.
     */
    public boolean deal(String newGameId, long seed) {
        if (boardBusy() || installedBoard && !newGameId.equals(gameId)) return false;
        Optional<GameRules> rules = Games.get(newGameId);
        if (rules.isEmpty()) return false;
        boolean emptyPhysical = isPhysicalTable() && !isPlayable();
        if (isPhysicalTable() && isLarge() != isLargeCompatible(newGameId)) return false;
        int players = playersFor(rules.get());
        if (emptyPhysical) {
            // Fitting by command happens only on the server, with a complete frame.
            if (level == null || level.isClientSide() || !completeFrame()) return false;
            players = Math.max(1, rules.get().minPlayers());
        } else if (players == 0) return false;
        startGame(rules.get(), new SeededRng(seed), players);
        if (isPhysicalTable()) {
            installedBoard = true;
            setPhysicalFitted(true);
            changed();
        }
        return true;
    }

    private static boolean isLargeCompatible(String id) {
        BoardInsertItem board = TTBoardItems.byGame(id);
        return board != null && board.large();
    }

    /** Set the fitted flag on every part of a large table that belongs to this centre. */
    private void setLargeFitted(boolean fitted) {
        if (level == null || !isLarge()) return;
        BlockState centre = getBlockState();
        BlockPos origin = LargeGameTableBlock.center(worldPosition, centre);
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
            BlockPos part = origin.offset(x - 1, 0, z - 1);
            BlockState state = level.getBlockState(part);
            if (state.getBlock() instanceof LargeGameTableBlock
                    && LargeGameTableBlock.center(part, state).equals(origin)
                    && state.getValue(GameTableBlock.FACING) == centre.getValue(GameTableBlock.FACING)) {
                level.setBlock(part, state.setValue(LargeGameTableBlock.FITTED, fitted), Block.UPDATE_ALL);
            }
        }
    }

    // ── bets ───────────────────────────────────────────────────────────────

    /**
     * Forfeit the game for the player's seat; the rules decide the outcome.
     */
    public boolean forfeit(Player player) {
        if (!canForfeit(player.getUUID())) return false;
        // The forfeit is taken on the lowest participant seat.
        forfeitSeat(participantSeats(player.getUUID()).iterator().next().ordinal());
        changed();
        return true;
    }

    private void forfeitSeat(int index) {
        forfeitedBy = index;
        settle(status());
        if (level != null && !level.isClientSide()) {
            play(status().isDraw() ? SoundEvents.BELL_BLOCK : SoundEvents.PLAYER_LEVELUP,
                    0.7f, status().isDraw() ? 0.8f : 1.2f);
        }
    }

    /**
     * Stake an item from the player's hand on their seat. Stakes stay open until movement begins.
     */
    public boolean stake(Player player, ItemStack held) {
        if (held.isEmpty() || !held.is(TTTags.STAKES) || !stakesOpen()) return false;
        Set<com.obvora.core.game.Player> mine = participantSeats(player.getUUID());
        if (mine.isEmpty()) return false;
        int index = mine.iterator().next().ordinal();
        ItemStack slot = stakes.get(index);
        int moved;
        if (slot.isEmpty()) {
            moved = Math.min(held.getCount(), held.getMaxStackSize());
            stakes.set(index, held.copyWithCount(moved));
        } else if (ItemStack.isSameItemSameComponents(slot, held)) {
            moved = Math.min(held.getCount(), slot.getMaxStackSize() - slot.getCount());
            slot.grow(moved);
        } else {
            return false;  // one kind per stake
        }
        if (moved <= 0) return false;
        held.shrink(moved);
        changed();
        return true;
    }

    /** Take back the player's own stakes while the game is still open. */
    public boolean unstake(Player player) {
        if (!stakesOpen()) return false;
        boolean any = false;
        for (com.obvora.core.game.Player seat : seatsOf(player.getUUID())) {
            ItemStack stake = stakes.get(seat.ordinal());
            if (!stake.isEmpty()) {
                stakes.set(seat.ordinal(), ItemStack.EMPTY);
                give(player.getUUID(), stake);
                any = true;
            }
        }
        if (any) changed();
        return any;
    }

    /** Settle the stakes by the prize split among the winners. Wagers need a game between
     *  people with winners inside the dealt seats; anything else refunds every stake. */
    private void settle(GameStatus status) {
        int players = state().players();
        if (players <= 1 || solo || anyBot() || status.winners().isEmpty()
                || status.winners().stream().anyMatch(seat -> seat.ordinal() >= players)) {
            refundStakes();   // no valid wager: return every stake
            return;
        }
        refundStakesFrom(players);
        // Pool matching items across seats, so each kind of item settles on its own.
        List<ItemStack> kinds = new ArrayList<>();
        List<Integer> totals = new ArrayList<>();
        for (int i = 0; i < players; i++) {
            ItemStack slot = stakes.get(i);
            if (slot.isEmpty()) continue;
            int index = -1;
            for (int k = 0; k < kinds.size(); k++) {
                if (ItemStack.isSameItemSameComponents(kinds.get(k), slot)) { index = k; break; }
            }
            if (index < 0) {
                // A one-item copy keeps the item and its components as the template for each kind.
                kinds.add(slot.copyWithCount(1));
                totals.add(slot.getCount());
            } else {
                totals.set(index, totals.get(index) + slot.getCount());
            }
            stakes.set(i, ItemStack.EMPTY);
        }
        for (int k = 0; k < kinds.size(); k++) {
            ItemStack kind = kinds.get(k);
            for (Map.Entry<com.obvora.core.game.Player, Integer> share
                    : PrizeSplit.divide(totals.get(k), status.winners()).entrySet()) {
                // Example: seats staking 32 and 48 of the same item with one winner pool to 80,
                // which is handed out as stacks of 64 and 16 when the maximum stack size is 64.
                for (int remaining = share.getValue(); remaining > 0;) {
                    int amount = Math.min(remaining, kind.getMaxStackSize());
                    // A winner's seat that is empty by now passes null, and give then drops the
                    // stack.
                    give(seats[share.getKey().ordinal()], kind.copyWithCount(amount));
                    remaining -= amount;
                }
            }
        }
    }

    private void refundStakes() { refundStakesFrom(0); }

    /**
     * Example: first = 2 refunds THREE and FOUR.
     */
    private void refundStakesFrom(int first) {
        for (int i = Math.max(0, first); i < 4; i++) {
            ItemStack stake = stakes.get(i);
            if (stake.isEmpty()) continue;
            stakes.set(i, ItemStack.EMPTY);
            give(seats[i], stake);
        }
    }

    /** Spill every stake and undelivered stack at the table. */
    public void dropStakes() {
        for (int i = 0; i < 4; i++) {
            ItemStack stake = stakes.get(i);
            if (!stake.isEmpty()) {
                stakes.set(i, ItemStack.EMPTY);
                drop(stake);
            }
        }
        for (Pending held : pending) drop(held.stack());
        pending.clear();
    }

    /** Hand a stack to its owner if they can take it, keep it pending while they are away, or
     *  drop it at the table. */
    private void give(@Nullable UUID recipient, ItemStack stack) {
        if (stack.isEmpty()) return;
        ServerPlayer player = recipient == null ? null : onlinePlayer(recipient);
        if (player != null && canReceive(player)) {
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        } else if (recipient != null && level != null && !level.isClientSide()
                && pending.size() < PENDING_LIMIT) {
            pending.add(new Pending(recipient, stack.copy()));
            setChanged();
        } else {
            drop(stack);
        }
    }

    /**
     * A dead or disconnected player gets pending stacks instead.
     */
    private static boolean canReceive(ServerPlayer player) {
        // A dead or disconnected player cannot take items.
        return player.isAlive() && !player.isRemoved() && !player.hasDisconnected();
    }

    /** Defensive copies of a player's undelivered stakes for the screen to display. */
    public List<ItemStack> pendingFor(UUID player) {
        List<ItemStack> held = new ArrayList<>();
        for (Pending entry : pending) if (entry.owner().equals(player)) held.add(entry.stack().copy());
        return held;
    }

    private void pruneReturned() {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        returned.values().removeIf(time -> now - time > RETURNED_TICKS);
    }

    /** The authoritative delivery time or -1. */
    public long returnedAt(UUID player) {
        return returned.getOrDefault(player, -1L);
    }

    /** Hand the player any stacks waiting for them. */
    public boolean deliverPending(ServerPlayer player) {
        if (level == null || level.isClientSide() || pending.isEmpty() || !canReceive(player)) return false;
        boolean any = false;
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending entry = it.next();
            if (entry.owner().equals(player.getUUID())) {
                it.remove();
                player.getInventory().placeItemBackInInventory(entry.stack(), Prediction.SERVER_ONLY);
                any = true;
            }
        }
        if (any) {
            returned.put(player.getUUID(), level.getGameTime());
            changed();
        }
        return any;
    }

    private void drop(ItemStack stack) {
        if (level == null || level.isClientSide()) return;
        // Items drop at the centre of the top, 1.1 above the block's base.
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.1,
                worldPosition.getZ() + 0.5, stack);
    }

    // ── proximity watching ─────────────────────────────────────────────────

    /** Register or release a spectator. Watching only starts while a board is fitted. */
    public boolean setWatching(Player player, boolean open) {
        if (open && player instanceof ServerPlayer serverPlayer) deliverPending(serverPlayer);
        if (open && !isPlayable()) return false;
        boolean changed = open ? watchers.add(player.getUUID()) : watchers.remove(player.getUUID());
        if (changed) {
            watching = watchers.size();
            watchersChanged();
            // Send the new watcher its view right away.
            if (open && player instanceof ServerPlayer serverPlayer) sendViewTo(serverPlayer);
        }
        return changed;
    }

    /** Watchers came or went: refresh the synced data. */
    private void watchersChanged() {
        invalidateSyncKeys();
        broadcast();
    }

    /**
     * The saved watcher count can be stale after loading. It is cleared here, and the resync waits
     * for the first server tick through changedSinceLoad.
     */
    public void onLoad() {
        // Watchers from an earlier load are no longer watching.
        if (level != null && !level.isClientSide()) {
            watchers.clear();
            if (watching != 0) {
                watching = 0;
                changedSinceLoad = true;
            }
        }
    }

    /** Server tick: run bots, and every few seconds vacate seats of long-absent players and drop
     *  watchers who walked off. */
    public void serverTick() {
        if (changedSinceLoad && level != null && !level.isClientSide()) {
            changedSinceLoad = false;
            changed();
        }
        if (level == null || level.isClientSide()) return;
        tickBot();
        if (level.getGameTime() % TICK_INTERVAL != 0) return;
        boolean seatsChanged = expireSeats(now());
        pruneReturned();
        seatsChanged |= onePlayerChair() != announcedOnePlayerChair;
        int previousWatching = watching;
        Iterator<UUID> it = watchers.iterator();
        while (it.hasNext()) {
            ServerPlayer player = onlinePlayer(it.next());
            // A watcher who went offline, changed level or walked out of reach is dropped.
            if (player == null || !inReach(player)) it.remove();
        }
        watching = watchers.size();
        if (seatsChanged) changed();
        else if (watching != previousWatching) watchersChanged();
    }

    /**
     * Check every held chair's absence: refresh the last-seen time of the online, and vacate the
     * chair of anyone offline past the timeout. Returns whether any seat was vacated.
     */
    public boolean expireSeats(long now) {
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (seats[i] == null) continue;
            // Off a server level no logout time is known, and it reads 0.
            long logout = level instanceof ServerLevel server
                    ? SeatOfflineTimes.get(server).lastLogout(seats[i]) : 0;
            // A logout after the last sighting moves the last-seen time forward.
            if (logout > lastSeen[i]) { lastSeen[i] = logout; setChanged(); }

            if (!isOnline(seats[i]) && (lastSeen[i] != 0 || logout != 0)) {
                long offlineSince = Math.max(lastSeen[i], logout);
                if (now - offlineSince >= SEAT_TIMEOUT_TICKS) {
                    vacate(i);
                    changed = true;
                }
            } else if (lastSeen[i] != now) {
                lastSeen[i] = now;
                setChanged();
            }
        }
        return changed;
    }

    /** The level clock, floored at 1 so 0 is free to mean "never offline". */
    private long now() {
        return level == null ? 1 : Math.max(1, level.getGameTime());
    }

    @Nullable
    private ServerPlayer onlinePlayer(UUID id) {
        if (level == null) return null;
        MinecraftServer server = level.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    private boolean isOnline(UUID id) {
        return onlinePlayer(id) != null;
    }

    /** Mark the table changed: save it, update comparators, and resync clients. */
    private void changed() {
        invalidateSyncKeys();
        setChanged();
        if (level != null && !level.isClientSide()) announcedOnePlayerChair = onePlayerChair();
        if (level != null && !level.isClientSide()
                && lastComparatorSignal != analogSignal()) {
            lastComparatorSignal = analogSignal();
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            if (isLarge()) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos part = worldPosition.offset(x, 0, z);
                if (!level.hasChunkAt(part)) continue;
                BlockState state = level.getBlockState(part);
                if (state.getBlock() instanceof LargeGameTableBlock
                        && LargeGameTableBlock.center(part, state).equals(worldPosition)) {
                    level.updateNeighbourForOutputSignal(part, state.getBlock());
                }
            }
        }
        broadcast();
        sendViews();
    }

    /** Send this block's data to the clients tracking it. */
    public void broadcast() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Push each seated player and watcher a view of the state for their own seats. A no-op
     *  unless the table hides information. */
    private void sendViews() {
        if (level == null || level.isClientSide() || !rules().hiddenInformation()) return;
        // Watchers plus the seated: a seated player standing away from the block is not "nearby",
        // but is still entitled to their own hand.
        Set<UUID> sent = new HashSet<>();
        for (UUID id : seats) if (id != null) sent.add(id);
        sent.addAll(watchers);
        for (UUID id : sent) {
            ServerPlayer player = onlinePlayer(id);
            if (player != null) sendViewTo(player);
        }
    }

    public void sendViewTo(ServerPlayer player) {
        // A player in another level gets nothing. The view is an empty string for games of perfect
        // information.
        if (level == null || level.isClientSide() || player.level() != level) return;
        String view = rules().hiddenInformation()
                ? state().viewFor(controlledSeats(player.getUUID())).encode() : "";
        // Block data first, then the viewer's own view of the state.
        player.connection.send(getUpdatePacket());
        Platform.sendToPlayer(player, new TableViewPayload(worldPosition, view));
    }

    /** Sounds for a move: fewer pieces afterwards means a capture. */
    private void playMoveSounds(GameState before, GameState after) {
        if (level == null || level.isClientSide()) return;
        boolean capture = pieceCount(after) < pieceCount(before);
        if (capture) {
            play(SoundEvents.WOOD_BREAK, 0.6f, 1.4f);
        } else {
            play(SoundEvents.WOOD_PLACE, 0.5f, 1.6f);
        }
        GameStatus status = after.status();
        if (status.isDraw()) {
            play(SoundEvents.BELL_BLOCK, 0.7f, 0.8f);
        } else if (status.isOver()) {
            play(SoundEvents.PLAYER_LEVELUP, 0.7f, 1.2f);
        }
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static int pieceCount(GameState state) {
        int count = 0;
        for (int square = 0; square < state.rules().squareCount(); square++) {
            if (state.pieceAt(square) != null) count++;
        }
        return count;
    }

    private void writeHistory(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PublicMove entry : history) {
            CompoundTag row = new CompoundTag();
            row.putInt("Number", entry.number());
            row.putInt("Seat", entry.seat());
            row.putString("Action", entry.action());
            row.putIntArray("Squares", entry.squares().stream().mapToInt(Integer::intValue).toArray());
            list.add(row);
        }
        tag.put("PublicHistory", list);
    }

    /**
     * Reads at most the last 12 entries and keeps only those numbered up to moveCount in rising
     * order, so moveCount must already be set before this is called; both fitBoard and
     * loadAdditional set it first. A null tag leaves the history empty.
     */
    private void readHistory(@Nullable CompoundTag tag) {
        ArrayList<PublicMove> result = new ArrayList<>();
        if (tag != null) {
            ListTag list = tag.getListOrEmpty("PublicHistory");
            // Example: a list of 20 entries reads only indexes 8 to 19.
            for (int i = Math.max(0, list.size() - 12); i < list.size(); i++) {
                CompoundTag row = list.getCompoundOrEmpty(i);
                try {
                    PublicMove entry = new PublicMove(row.getIntOr("Number", 0), row.getIntOr("Seat", 0),
                            row.getStringOr("Action", ""), Arrays.stream(row.getIntArray("Squares")
                                    .orElseGet(() -> new int[0])).boxed().toList());
                    // Keep only entries in increasing order up to the current move count; the
                    // position stays authoritative over its history.
                    if (entry.number() <= moveCount && (result.isEmpty()
                            || entry.number() > result.get(result.size() - 1).number())) {
                        result.add(entry);
                    }
                } catch (IllegalArgumentException ignored) {
                    // An unreadable entry is skipped.
                }
            }
        }
        history = List.copyOf(result);
    }

    /** Lets the table block handle its removal while this block entity still exists. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()
                && state.getBlock() instanceof GameTableBlock table) {
            table.beforeTableRemoval(state, level, pos);
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Loads from a raw tag, discarding any problems reported while reading.
     */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    /**
     * Keys Bot1 to Bot4 hold the level id.
     */
    private void writeBots(CompoundTag tag) {
        for (int i = 0; i < 4; i++) if (bots[i] != null) tag.putString("Bot" + (i + 1), bots[i].id());
    }

    @Nullable
    private static BotLevel readBot(CompoundTag tag, int index) {
        return BotLevel.byId(tag.getStringOr("Bot" + (index + 1), "")).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        tag.putString("Game", gameId);
        // Parse, and repair if needed, the position before it is saved.
        if (level == null || !level.isClientSide()) state();
        tag.putString("State", encoded);
        tag.putBoolean("InstalledBoard", installedBoard);
        tag.putLong("BoardTransitionStart", boardTransitionStart);
        tag.putInt("BoardTransitionKind", boardTransitionKind);
        tag.putString("BoardTransitionGame", boardTransitionGame);
        tag.putInt("Moves", moveCount);
        writeHistory(tag);
        tag.putInt("LastFrom", lastFrom);
        tag.putInt("LastTo", lastTo);
        for (int i = 0; i < 4; i++) {
            if (seats[i] == null) continue;
            tag.store("Seat" + (i + 1), UUIDUtil.CODEC, seats[i]);
            tag.putString("SeatName" + (i + 1), seatNames[i]);
            tag.putLong("LastSeen" + (i + 1), lastSeen[i]);
        }
        writeBots(tag);
        // An absent key loads as -1.
        if (botStartedDeal >= 0) tag.putInt("BotStarted", botStartedDeal);
        if (owner != null) {
            tag.store("Owner", UUIDUtil.CODEC, owner);
            tag.putString("OwnerName", ownerName);
        }
        // Stakes and pending deliveries are saved as real items.
        ContainerHelper.saveAllItems(output, stakes);
        ValueOutput.TypedOutputList<Pending> held = output.list("Pending", Pending.CODEC);
        for (Pending entry : pending) held.add(entry);
        // Saved so clients get the count in the update tag; the server resets it on load.
        tag.putInt("Watching", watching);
        tag.putBoolean("Solo", solo);
        if (onePlayer != null) tag.store("OnePlayer", UUIDUtil.CODEC, onePlayer);

        tag.putInt("SoloSeats", soloSeats);
        tag.putInt("Forfeit", forfeitedBy);
        tag.putInt("Deal", deal);
        if (!gameSettings.isEmpty()) {
            CompoundTag settings = new CompoundTag();
            gameSettings.forEach(settings::putString);
            tag.put("GameSettings", settings);
        }
        output.store(NbtState.CODEC, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = input.read(NbtState.CODEC).orElseGet(CompoundTag::new);
        String previousGame = gameId;
        String previousEncoded = encoded;
        invalidateSyncKeys();
        lastComparatorSignal = -1;
        long previousBoardTransition = boardTransitionStart;
        boolean previousInstalled = installedBoard;
        installedBoard = tag.getBooleanOr("InstalledBoard", false);
        boardTransitionStart = tag.getLongOr("BoardTransitionStart", 0);
        boardTransitionKind = tag.getIntOr("BoardTransitionKind", 0);
        boardTransitionGame = tag.getStringOr("BoardTransitionGame", "");
        gameId = tag.getStringOr("Game", "");
        // An unknown game id falls back to the default game.
        if (Games.get(gameId).isEmpty()) gameId = Games.defaultGame().id();
        // Without the flag, a fitted board of the table's size counts as installed.
        if (!tag.contains("InstalledBoard") && isPhysicalTable() && isPlayable()
                && isLarge() == isLargeCompatible(gameId)) installedBoard = true;
        // Without a State key the table starts at the rules' initial position.
        encoded = tag.contains("State") ? tag.getStringOr("State", "") : rules().initial().encode();
        moveCount = tag.getIntOr("Moves", 0);
        // Must follow the move count read above, since readHistory drops entries past it.
        readHistory(tag);
        lastFrom = tag.contains("LastFrom") ? tag.getIntOr("LastFrom", 0) : -1;
        lastTo = tag.contains("LastTo") ? tag.getIntOr("LastTo", 0) : -1;
        for (int i = 0; i < 4; i++) {
            String key = "Seat" + (i + 1);
            seats[i] = tag.read(key, UUIDUtil.CODEC).isPresent() ? tag.read(key, UUIDUtil.CODEC).orElseThrow() : null;
            seatNames[i] = seats[i] == null ? "" : tag.getStringOr("SeatName" + (i + 1), "");
            lastSeen[i] = seats[i] == null ? 0 : tag.getLongOr("LastSeen" + (i + 1), 0L);
            // Bots load only where no person sits.
            bots[i] = seats[i] == null ? readBot(tag, i) : null;
        }
        botStartedDeal = tag.contains("BotStarted") ? tag.getIntOr("BotStarted", -1) : -1;
        owner = tag.read("Owner", UUIDUtil.CODEC).isPresent() ? tag.read("Owner", UUIDUtil.CODEC).orElseThrow() : null;
        ownerName = owner == null ? "" : tag.getStringOr("OwnerName", "");
        stakes.clear();
        ContainerHelper.loadAllItems(input, stakes);
        pending.clear();
        for (Pending entry : input.listOrEmpty("Pending", Pending.CODEC)) {
            // Loading keeps the same cap as give and skips empty or ownerless entries.
            if (pending.size() < PENDING_LIMIT && entry.owner() != null
                    && entry.stack() != null && !entry.stack().isEmpty()) pending.add(entry);
        }
        // Clients take the one-player chair from the server's update tag.
        this.syncedOnePlayerChair = tag.getIntOr("OnePlayerChair", -1);
        returned.clear();
        ListTag delivered = tag.getListOrEmpty("Returned");
        for (int i = 0; i < delivered.size(); i++) {
            CompoundTag row = delivered.getCompoundOrEmpty(i);
            row.read("Player", UUIDUtil.CODEC)
                    .ifPresent(player -> returned.put(player, row.getLongOr("Time", 0L)));
        }
        // On the server the count restarts at 0; clients take the server's count.
        watching = level != null && !level.isClientSide() ? 0 : tag.getIntOr("Watching", 0);
        if (level != null && !level.isClientSide()) {
            watchers.clear();
        }
        solo = tag.getBooleanOr("Solo", false);
        onePlayer = tag.read("OnePlayer", UUIDUtil.CODEC).orElse(null);
        soloSeats = tag.contains("SoloSeats")
                ? Math.max(2, Math.min(4, tag.getIntOr("SoloSeats", 0))) : 2;
        forfeitedBy = tag.contains("Forfeit") ? tag.getIntOr("Forfeit", 0) : -1;
        // A new deal drops the adopted hidden-information view.
        int previousDeal = deal;
        deal = tag.getIntOr("Deal", 0);
        if (deal != previousDeal) {
            clientView = null;
            cachedClientView = null;
        }
        gameSettings.clear();
        CompoundTag settings = tag.getCompoundOrEmpty("GameSettings");
        for (String game : settings.keySet()) {
            if (Games.get(game).isPresent()) gameSettings.put(game, settings.getStringOr(game, ""));
        }
        // The cache is dropped only when the game or the position changed, which also keeps the
        // reference-keyed projection caches valid.
        if (!gameId.equals(previousGame) || !encoded.equals(previousEncoded)) cached = null;
        if (!gameId.equals(previousGame)
                || previousBoardTransition != boardTransitionStart
                || previousInstalled != installedBoard) {
            clientView = null;
            cachedClientView = null;
        }
    }

    /**
     * The client copy removes absence times and pending stacks and adds the one-player chair and
     * recent deliveries. For hidden information it replaces State with the public projection, so
     * full hands never travel in block data.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        // Removes the keys LastSeen1 to LastSeen4.
        for (int i = 1; i <= 4; i++) {
            tag.remove("LastSeen" + i);
        }
        // Pending deliveries stay on the server.
        tag.remove("Pending");
        tag.putInt("OnePlayerChair", onePlayerChair());
        // Old delivery times are pruned before being sent.
        pruneReturned();
        ListTag delivered = new ListTag();
        returned.forEach((player, time) -> {
            CompoundTag row = new CompoundTag();
            row.store("Player", UUIDUtil.CODEC, player);
            row.putLong("Time", time);
            delivered.add(row);
        });
        tag.put("Returned", delivered);
        if (rules().hiddenInformation()) {
            tag.putString("State", publicStateKey());
            // Hide the last move's squares unless the game's animation may show them.
            if (!PublicAnimation.exposesEndpoints(rules())) {
                tag.putInt("LastFrom", -1);
                tag.putInt("LastTo", -1);
            }
        }

        return tag;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
