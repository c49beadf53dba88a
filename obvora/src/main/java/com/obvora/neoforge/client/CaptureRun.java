/*
 * Runs an unattended capture session on the client whenever the capture property is set. Each call
 * to tick does at most one step, in a fixed order: it checks the account identity, then the world
 * connection, then a running game driver, block mining, an await condition, a picture burst and a
 * delayed shot, and finally counts down wait before taking the next script line. Plain lines go to
 * the server as slash commands. Lines starting with #! go to directive, which drives screens, the
 * camera, input and the world, and logs results into recorded or refused. All state sits in static
 * fields shared by these methods, and wait is the main countdown. When the script runs out, or a
 * check fails, finish counts down a cooldown, writes a manifest and stops the client unless the
 * run is held open.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.entity.ChairSeatEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

import org.lwjgl.glfw.GLFW;

/**
 * Unattended capture driven by a script. The triggering property names a file
 * of slash commands, one per line, run in order. Special lines beginning #! are
 * client-side directives, such as #!shot NAME to take a picture and #!wait N to
 * hold between commands. Pictures are written under the game directory's
 * screenshots folder.
 */
public final class CaptureRun {

    /**
     * The script path. Setting this property to any value is what turns capture on, through
     * isCapturing.
     */
    private static final String PROPERTY = "obvora.capture";
    /**
     * Optional subfolder under the screenshots folder. When it is unset or empty, pictures and the
     * manifest go straight into screenshots.
     */
    private static final String OUT_PROPERTY = "obvora.capture.out";
    /**
     * Starting value of wait. It is only decremented once a world is connected, so the first
     * script line runs 60 connected ticks after joining.
     */
    private static final int WARMUP_TICKS = 60;
    /**
     * Default pause after most commands. Because tick pre-decrements wait, setting it to 8 lets
     * the next line run on the eighth following tick, and setting it to 1 lets it run on the very
     * next tick.
     */
    private static final int BETWEEN_COMMANDS = 8;
    /**
     * Delay before a #!shot picture. With wait set to 4, the pending-shot branch counts 3, 2, 1, 0
     * and takes the picture on the fourth tick.
     */
    private static final int SHUTTER_TICKS = 4;
    /**
     * finish counts wait down to -40 before writing. Setting wait to -COOLDOWN_TICKS - 1, which is
     * -41, skips that countdown, because -41 > -40 is false.
     */
    private static final int COOLDOWN_TICKS = 40;

    /**
     * Null until prepare reads the file, then polled one line per step. If reading fails, prepare
     * stores an empty deque, so the run goes straight to finish.
     */
    private static Deque<String> script;
    /**
     * Picture file names in the order they were taken. The size of this list also numbers unnamed
     * shots.
     */
    private static final java.util.List<String> taken = new java.util.ArrayList<>();
    /**
     * Observations written under "Seen by this client" in the manifest.
     */
    private static final java.util.List<String> recorded = new java.util.ArrayList<>();
    /**
     * Failures and rejected directives, written under "Refused". A refusal does not stop the
     * script, except when an await times out.
     */
    private static final java.util.List<String> refused = new java.util.ArrayList<>();
    /**
     * The shared tick countdown. Positive values delay the next script line. Zero and negative
     * values are used by finish for its cooldown.
     */
    private static int wait = WARMUP_TICKS;
    /**
     * Set on the first connected tick, so prepare runs once.
     */
    private static boolean prepared;
    /**
     * Set once the manifest has been written. After that, tick returns at once.
     */
    private static boolean finished;
    /**
     * Set by #!hold. It keeps the screen open during the cooldown and stops finish from calling
     * client.stop.
     */
    private static boolean holdOpen;
    /**
     * Name of a picture to take once wait reaches zero. Null means no shot is pending.
     */
    private static String pendingShot;
    /**
     * Pictures still to take in the current burst. The burst branch takes one per tick until this
     * reaches zero.
     */
    private static int burstRemaining;
    /**
     * Size of the current burst. It is kept so that burstTotal - burstRemaining + 1 numbers the
     * pictures from 1 up to the total.
     */
    private static int burstTotal;
    /**
     * Prefix for burst picture names, for example a prefix of board gives board_1, board_2 and so
     * on.
     */
    private static String burstName;
    /**
     * The split tokens of an await directive. Index 0 holds the kind and the rest are that kind's
     * arguments. While this is non-null, tick polls the condition every tick instead of reading
     * the script.
     */
    private static String[] pendingAwait;
    /**
     * Ticks left before the pending await is refused and the rest of the script is dropped.
     */
    private static int awaitTicks;
    /**
     * Block being broken by #!mineblock. While it is non-null, tick keeps breaking it every tick.
     */
    private static net.minecraft.core.BlockPos mining;
    /**
     * The face reported by the crosshair hit when mining began. It is reused on every continue
     * call.
     */
    private static net.minecraft.core.Direction miningFace;
    /**
     * Ticks left before mining is given up. It starts at 240.
     */
    private static int miningTicks;
    /**
     * While this is non-null, the driver takes over every tick. Once its tick reports done, the
     * script resumes 12 ticks later.
     */
    private static CaptureGameDriver gameDriver;
    /**
     * Selection stored by "#!selection remember". Later selection checks compare against it.
     */
    private static String rememberedSelection;
    /**
     * Makes the identity check run once per run, on the first capturing tick.
     */
    private static boolean identityChecked;
    /**
     * Consecutive ticks with no connected world. It is reset to zero whenever a world is seen or
     * the backup prompt is confirmed.
     */
    private static int disconnectedTicks;
    /**
     * Limits the backup-and-join press to one per run.
     */
    private static boolean fixtureUpgradeConfirmed;

    private CaptureRun() {}

    /**
     * Presses the backup-and-join button only when all of these hold: the fixture property names
     * exactly saves/port-capture under the game directory, a marker file exists in that save, and
     * the backup confirm screen is open with an active button showing that message. It returns
     * true only when it pressed the button.
     */
    private static boolean confirmOwnedFixtureBackup(Minecraft client) {
        String requestedWorld = System.getProperty("obvora.capture.fixture");
        if (requestedWorld == null || fixtureUpgradeConfirmed) {
            return false;
        }
        // Both paths are made absolute and normalized before they are compared. A relative fixture
        // property resolves against the JVM's working directory, not the game directory, so it
        // only matches when the two are the same folder.
        Path expected = client.gameDirectory.toPath().toAbsolutePath().normalize()
                .resolve("saves/port-capture");
        Path requested = Path.of(requestedWorld).toAbsolutePath().normalize();
        if (!requested.equals(expected)
                || !java.nio.file.Files.isRegularFile(expected.resolve(".obvora-port-fixture"))) {
            return false;
        }
        if (!(client.gui.screen() instanceof BackupConfirmScreen confirm)) {
            return false;
        }
        // Finds the button by its message component rather than by its position among the screen's
        // children. An inactive button is skipped.
        for (GuiEventListener child : confirm.children()) {
            if (child instanceof Button button && button.active
                    && button.getMessage().equals(BackupConfirmScreen.BACKUP_AND_JOIN)) {
                // The flag is set before pressing, so even if the same prompt shows again, no
                // second press happens.
                fixtureUpgradeConfirmed = true;
                ObvoRa.LOGGER.info("capture: creating backup and upgrading owned fixture {}", expected);
                // Calls onPress directly, with an Enter key event as the triggering input.
                button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                return true;
            }
        }
        return false;
    }

    /**
     * True whenever the script property is present, whatever its value.
     */
    public static boolean isCapturing() {
        return System.getProperty(PROPERTY) != null;
    }

    /**
     * Handles one step per call. Each branch returns after acting, so a running driver, mining,
     * await, burst or pending shot blocks the script until it ends. The script line is only taken
     * when none of these is active and wait has reached zero.
     */
    public static void tick() {
        if (finished || !isCapturing()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The identity check runs before any connection check, so a wrong account is refused even
        // if the world never loads.
        if (!identityChecked) {
            identityChecked = true;
            String directory = client.gameDirectory.toPath().toAbsolutePath().normalize()
                    .getFileName().toString();
            // Strips a run-capture- or run-expansion- prefix. For example, run-capture-two gives
            // the suffix two. A directory without the prefix, or a suffix missing from the map,
            // yields null, and then no check is made.
            String suffix = directory.replaceFirst("^run-(?:capture|expansion)-", "");
            // Fixed map from a directory suffix to the account name that directory must run as.
            String expected = java.util.Map.of("one", "Camera", "two", "Camera2",
                    "three", "Camera3", "four", "Camera4").get(suffix);
            if (expected != null && !expected.equals(client.getUser().getName())) {
                refused.add("Capture identity mismatch: " + directory
                        + " requires " + expected + ", got " + client.getUser().getName()
                        + ". Start clients sequentially.");
                // -41 makes finish write the manifest on this very call and stop the client, since
                // holdOpen cannot have been set yet.
                wait = -COOLDOWN_TICKS - 1;
                finish(client);
                return;
            }
        }
        // There is no world yet, or it was lost. Only the backup prompt and the timeouts are
        // handled until a player and connection exist.
        if (client.level == null || client.player == null || client.player.connection == null) {
            // A Continue through the backup prompt is an explicit, fixture-bound action.
            if (confirmOwnedFixtureBackup(client)) {
                disconnectedTicks = 0;
                return;
            }
            // On exactly the 200th disconnected tick, logs the current screen's class and title
            // once and saves one diagnostic picture, capture-startup.png.
            if (disconnectedTicks == 200) {
                ObvoRa.LOGGER.info("capture: awaiting world, screen={}",
                        client.gui.screen() == null
                                ? "none"
                                : client.gui.screen().getClass().getName()
                                        + ": " + client.gui.screen().getTitle().getString());
                net.minecraft.client.Screenshot.grab(client.gameDirectory, "capture-startup.png",
                        client.gameRenderer.mainRenderTarget(), 1,
                        message -> ObvoRa.LOGGER.info("capture: {}", message.getString()));
            }
            disconnectedTicks++;
            // 1200 consecutive ticks without a world ends the run through the immediate-finish
            // value of wait.
            if (disconnectedTicks >= 1200) {
                refused.add("Capture had no connected world for 60 seconds; ending the owned client.");
                wait = -COOLDOWN_TICKS - 1;
                finish(client);
            }
            return;
        }
        // Resetting here gives a later disconnection a fresh 1200-tick allowance.
        disconnectedTicks = 0;
        // prepare is deferred until a world is connected, so the HUD, options and window it
        // touches are in use, and the warm-up begins from the join.
        if (!prepared) {
            prepare(client);
        }
        if (gameDriver != null) {
            // The driver receives the same recorded and refused lists, so its results reach the
            // manifest.
            if (gameDriver.tick(client, recorded, refused)) {
                gameDriver = null;
                wait = 12;
            }
            return;
        }
        // Mining succeeds when the client sees air at the block. It fails once miningTicks,
        // counted down from 240, reaches zero. Both outcomes stop the destroy action and release
        // the script after BETWEEN_COMMANDS.
        if (mining != null) {
            if (client.level.getBlockState(mining).isAir()) {
                recorded.add("Survival mined " + mining.toShortString());
                client.gameMode.stopDestroyBlock();
                mining = null;
                wait = BETWEEN_COMMANDS;
            } else if (--miningTicks <= 0) {
                refused.add("mineblock timed out: " + mining.toShortString());
                client.gameMode.stopDestroyBlock();
                mining = null;
                wait = BETWEEN_COMMANDS;
            } else {
                client.gameMode.continueDestroyBlock(mining, miningFace);
            }
            return;
        }
        if (pendingAwait != null) {
            boolean ready;
            // awaitplayer is ready once the named profile appears among the connection's online
            // players.
            if (pendingAwait[0].equals("awaitplayer")) {
                ready = client.player.connection.getOnlinePlayers().stream()
                        .anyMatch(info -> info.getProfile().name().equals(pendingAwait[1]));
            } else if (pendingAwait[0].equals("awaitrider") || pendingAwait[0].equals("awaitdismount")) {
                boolean mounted = pendingAwait[0].equals("awaitrider");
                ready = client.level.players().stream().anyMatch(
                        player -> player.getGameProfile().name().equals(pendingAwait[1])
                                && (mounted ? player.getVehicle() instanceof ChairSeatEntity
                                        : player.getVehicle() == null));
            } else {
                // Every other kind reads the table position from tokens 1 to 3. A table missing
                // from the client leaves ready false until the timeout.
                BlockPos awaited = new BlockPos(Integer.parseInt(pendingAwait[1]),
                        Integer.parseInt(pendingAwait[2]), Integer.parseInt(pendingAwait[3]));
                if (pendingAwait[0].equals("awaitgame")) {
                    ready = client.level.getBlockEntity(awaited) instanceof GameTableBlockEntity table
                            && table.rules().id().equals(pendingAwait[4]);
                } else if (pendingAwait[0].equals("awaitwatchers")) {
                    ready = client.level.getBlockEntity(awaited) instanceof GameTableBlockEntity table
                            && table.watching() == Integer.parseInt(pendingAwait[4]);
                } else if (pendingAwait[0].equals("awaitboardburst")) {
                    // Ready only while the matching transition is still running. For example, with
                    // a start of 100 and a duration of 10, game time 105 is ready, because 5 < 10,
                    // but game time 110 is not.
                    ready = client.level.getBlockEntity(awaited) instanceof GameTableBlockEntity table
                            && table.boardTransitionKind() == Integer.parseInt(pendingAwait[4])
                            && client.level.getGameTime() - table.boardTransitionStart() < table.boardTransitionDuration();
                } else if (pendingAwait[0].equals("awaitposition")) {
                    // The expected position is tokens 4 onward joined by single spaces. The split
                    // has already collapsed runs of whitespace, so the script must match the
                    // encoded text word for word.
                    String expected = String.join(" ", java.util.Arrays.copyOfRange(pendingAwait, 4, pendingAwait.length));
                    ready = client.level.getBlockEntity(awaited) instanceof GameTableBlockEntity table
                            && table.state().encode().equals(expected);
                } else {
                    // Covers awaitmove and awaitmoveburst. Both are ready once the table's move
                    // count reaches at least token 4.
                    ready = client.level.getBlockEntity(awaited) instanceof GameTableBlockEntity table
                            && table.moveCount() >= Integer.parseInt(pendingAwait[4]);
                }
            }
            if (ready) {
                ObvoRa.LOGGER.info("capture: observed {}", String.join(" ", pendingAwait));
                // Burst kinds take the picture name at token 5 and the count at token 7, clamped
                // to between 1 and 240, with 12 as the default. Token 6 is the timeout. For
                // example, "awaitmoveburst 1 64 2 5 name 600 500" takes 240 pictures.
                if (pendingAwait[0].equals("awaitmoveburst") || pendingAwait[0].equals("awaitboardburst")) {
                    burstName = pendingAwait[5];
                    burstRemaining = burstTotal = pendingAwait.length > 7
                            ? Math.max(1, Math.min(240, Integer.parseInt(pendingAwait[7]))) : 12;
                }
                pendingAwait = null;
                // The burst branch runs before the wait check, so a burst begins on the next tick.
                // Without a burst, the next line also follows one tick later.
                wait = 1;
            } else if (--awaitTicks <= 0) {
                refused.add("Timed out: " + String.join(" ", pendingAwait));
                pendingAwait = null;
                script.clear();
            }
            return;
        }
        // Bursts ignore wait and take one picture per tick. The wait set here only delays what
        // follows the final picture. For example, a count of 3 gives name_1, name_2 and name_3 on
        // three consecutive ticks.
        if (burstRemaining > 0) {
            takeShot(client, burstName + "_" + (burstTotal - burstRemaining + 1));
            burstRemaining--;
            wait = BETWEEN_COMMANDS;
            return;
        }
        // A pending shot shares wait with the script, so nothing else runs before the picture is
        // taken.
        if (pendingShot != null) {
            if (--wait > 0) {
                return;
            }
            takeShot(client, pendingShot);
            pendingShot = null;
            wait = BETWEEN_COMMANDS;
            return;
        }
        if (--wait > 0) {
            return;
        }

        // A profile started by #!profile is closed once its wait has run out, and the returned
        // text is recorded.
        if (CaptureMetrics.active()) {
            recorded.add(CaptureMetrics.finish());
        }
        // With an empty script, finish is called on every later tick until it writes the manifest.
        if (script == null || script.isEmpty()) {
            finish(client);
            return;
        }
        String line = script.poll().trim();
        // Blank lines and plain # comments cost one tick and no pause.
        if (line.isEmpty() || (line.startsWith("#") && !line.startsWith("#!"))) {
            wait = 1;
            return;
        }
        if (line.startsWith("#!")) {
            directive(client, line.substring(2).trim());
            return;
        }
        ObvoRa.LOGGER.info("capture: /{}", line);
        // Rewrites two old gamerule names to namespaced ones, for example "gamerule
        // doDaylightCycle false" becomes "gamerule minecraft:advance_time false". The trailing
        // space means only the name followed by a value matches. The log line above shows the
        // script's original text.
        line = line.replace("gamerule doDaylightCycle ", "gamerule minecraft:advance_time ")
                .replace("gamerule sendCommandFeedback ", "gamerule minecraft:send_command_feedback ");
        // The command text is sent without a leading slash.
        client.player.connection.sendCommand(line);
        wait = BETWEEN_COMMANDS;
    }

    /**
     * Runs once, on the first connected tick. It sets up the client for pictures and loads the
     * whole script.
     */
    private static void prepare(Minecraft client) {
        prepared = true;
        // Hide the HUD and keep the world running even when the window loses focus.
        if (!client.gui.hud.isHidden()) {
            client.gui.hud.toggle();
        }
        client.options.pauseOnLostFocus = false;
        try {
            // The script is read once, in full. Lines keep their raw form and are trimmed when
            // polled.
            script = new ArrayDeque<>(Files.readAllLines(
                    Path.of(System.getProperty(PROPERTY)), StandardCharsets.UTF_8));
            ObvoRa.LOGGER.info("capture: {} lines from {}, window {}x{}, pictures into {}",
                    script.size(), System.getProperty(PROPERTY),
                    client.getWindow().getWidth(), client.getWindow().getHeight(),
                    directory(client));
        } catch (IOException exception) {
            ObvoRa.LOGGER.error("capture: could not read the script", exception);
            // An unreadable script leaves an empty deque. The run then finishes with no pictures
            // after the warm-up.
            script = new ArrayDeque<>();
        }
    }

    /**
     * Carries out one #! directive. The text is split on whitespace, with the keyword first. Each
     * case does its action, records any failure in refused without stopping the script, and sets
     * wait to the pause before the next line. Missing tokens or non-numeric arguments throw out of
     * this method and out of tick, because nothing here catches them.
     */
    private static void directive(Minecraft client, String directive) {
        String[] parts = directive.split("\\s+");
        switch (parts[0]) {
            // Sends key code token 1, with optional modifiers in token 2, to whatever screen is
            // open. It is refused when no screen is open or the screen does not handle the key.
            case "key" -> {
                if (client.gui.screen() == null || !client.gui.screen()
                        .keyPressed(new KeyEvent(Integer.parseInt(parts[1]), 0,
                                parts.length > 2 ? Integer.parseInt(parts[2]) : 0))) {
                    refused.add(directive + ": key not handled");
                }
                wait = BETWEEN_COMMANDS;
            }
            // Subcommands of the practice screen. The last form, "practice N value", asserts the
            // screen's state through captureMatches after recording it. Every practice directive
            // pauses 12 ticks.
            case "practice" -> {
                if (client.gui.screen() instanceof PracticeScreen screen) {
                    if (parts[1].equals("key")) {
                        if (!screen.keyPressed(Integer.parseInt(parts[2]), 0,
                                parts.length > 3 ? Integer.parseInt(parts[3]) : 0)) {
                            refused.add(directive + ": key not handled");
                        }
                    } else if (parts[1].equals("click")) {
                        if (!screen.captureClick(Integer.parseInt(parts[2]))) {
                            refused.add(directive + ": click refused");
                        }
                    } else if (parts[1].equals("at")) {
                        if (!screen.captureAt(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]))) {
                            refused.add(directive + ": target refused");
                        }
                    } else if (parts[1].equals("target")) {
                        if (!screen.captureTarget(String.join(" ", java.util.Arrays.copyOfRange(parts, 2, parts.length)))) {
                            refused.add(directive + ": target not found");
                        }
                    } else if (parts[1].equals("stage")) {
                        // The state is recorded before switching stages, so the manifest shows
                        // what the previous stage ended with.
                        recorded.add("Practice " + screen.captureState());
                        if (!screen.captureStage(Integer.parseInt(parts[2]))) {
                            refused.add(directive + ": wrong exercise");
                        }
                    } else if (parts[1].equals("targets")) {
                        recorded.add("Practice targets " + screen.captureTargets());
                    } else if (parts[1].equals("press")) {
                        if (!screen.capturePress(String.join(" ", java.util.Arrays.copyOfRange(parts, 2, parts.length)))) {
                            refused.add(directive);
                        }
                    } else {
                        recorded.add("Practice " + screen.captureState());
                        if (!screen.captureMatches(Integer.parseInt(parts[1]), parts[2])) {
                            refused.add("Practice assertion: " + directive);
                        }
                    }
                } else {
                    refused.add(directive + ": no practice screen");
                }
                wait = 12;
            }
            case "profile" -> {
                CaptureMetrics.start(parts[1]);
                // The profiling window is clamped to between 20 and 1200 ticks. For example, 5
                // becomes 20 and 5000 becomes 1200. tick closes the profile once this wait has
                // passed.
                wait = Math.max(20, Math.min(1200, Integer.parseInt(parts[2])));
            }
            case "shot" -> {
                // Without a name, the shot is numbered by the pictures taken so far. After three
                // pictures it is named shot3.
                pendingShot = parts.length > 1 ? parts[1] : "shot" + taken.size();
                wait = SHUTTER_TICKS;
            }
            case "screen" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                // The table screen opens only when this client has the table's block entity
                // loaded. Otherwise the attempt is refused.
                if (client.level.getBlockEntity(pos) instanceof GameTableBlockEntity) {
                    client.gui.setScreen(new GameTableScreen(pos));
                } else {
                    refused.add("screen " + pos.toShortString() + ": no table there on the client");
                    ObvoRa.LOGGER.warn("capture: no table at {} on the client", pos.toShortString());
                }
                wait = BETWEEN_COMMANDS;
            }
            case "close" -> {
                // The cast picks the Screen overload of setScreen, because a bare null would be
                // ambiguous.
                client.gui.setScreen((net.minecraft.client.gui.screens.Screen) null);
                wait = BETWEEN_COMMANDS;
            }
            // The sneak key stays held or released until another sneak directive changes it.
            case "sneak" -> { client.options.keyShift.setDown(Boolean.parseBoolean(parts[1])); wait = BETWEEN_COMMANDS; }
            case "hud" -> {
                // "hud true" shows the HUD and "hud false" hides it. toggle only runs when the
                // current hidden state equals the argument. For example, "hud true" while the HUD
                // is hidden gives true == true, so it toggles to shown.
                if (client.gui.hud.isHidden() == Boolean.parseBoolean(parts[1])) client.gui.hud.toggle();
                wait = BETWEEN_COMMANDS;
            }
            case "riderstate" -> {
                // Record this client's controlled seats and vehicle for the given table.
                BlockPos pos = new BlockPos(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                net.minecraft.world.entity.Entity vehicle = client.player.getVehicle();
                String seats = client.level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                        ? table.controlledSeats(client.player.getUUID()).toString() : "no table";
                String line = "Rider " + parts[1] + " seats=" + seats + " vehicle="
                        + (vehicle == null ? "none" : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()))
                        + " playerPos=" + client.player.position()
                        + (vehicle == null ? "" : " vehiclePos=" + vehicle.position() + " chair=" + vehicle.blockPosition());
                recorded.add(line);
                ObvoRa.LOGGER.info("capture: {}", line);
                wait = BETWEEN_COMMANDS;
            }
            case "fov" -> {
                client.options.fov().set(Integer.parseInt(parts[1]));
                wait = BETWEEN_COMMANDS;
            }
            case "awaitgame", "awaitwatchers", "awaitplayer", "awaitrider", "awaitdismount", "awaitmove", "awaitmoveburst", "awaitboardburst",
                    "awaitposition" -> {
                // Every token is kept, because tick reads the kind's arguments from this array.
                pendingAwait = parts;
                // Timeout argument may be omitted (defaults to 2400 ticks)
                int timeoutIndex = parts[0].equals("awaitplayer") || parts[0].equals("awaitrider")
                        || parts[0].equals("awaitdismount")
                        ? 2
                        : parts[0].equals("awaitmoveburst") || parts[0].equals("awaitboardburst") ? 6 : 5;
                // awaitposition always uses 2400 ticks, because its trailing tokens are taken up
                // by the position text.
                awaitTicks = parts[0].equals("awaitposition") ? 2400
                        : parts.length > timeoutIndex ? Integer.parseInt(parts[timeoutIndex]) : 2400;
                wait = 1;
            }
            case "burst" -> {
                burstName = parts[1];
                // A burst of 12 pictures is the default. The pictures begin on the next tick.
                burstRemaining = burstTotal = parts.length > 2 ? Integer.parseInt(parts[2]) : 12;
                wait = 1;
            }
            case "worldmoveburst" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]));
                int target = Integer.parseInt(parts[4]);
                // Sends the move at index token 4 of the client's list of legal moves. This only
                // happens with no screen open, a table this player may move at, and an index in
                // range. A refused move starts no burst.
                if (client.gui.screen() == null
                        && client.level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                        && table.canMove(client.player.getUUID())
                        && target >= 0 && target < table.state().legalMoves().size()) {
                    var move = table.state().legalMoves().get(target);
                    com.obvora.neoforge.platform.Platform.sendToServer(
                            com.obvora.neoforge.network.TableActionPayload.move(
                                    client.level.dimension().identifier(), pos,
                                    move.from(), move.to(), move.promotion()));
                    burstName = parts[5];
                    // The burst starts straight after sending, so the pictures follow the move's
                    // effect from the tick after. The default count is 24.
                    burstRemaining = burstTotal = parts.length > 6 ? Integer.parseInt(parts[6]) : 24;
                } else {
                    refused.add("worldmoveburst: unavailable legal action " + directive);
                }
                wait = 1;
            }
            case "hold" -> {
                holdOpen = true;
                wait = 1;
            }
            // A bare #!wait pauses 20 ticks. This directive leaves the pause to its own argument.
            case "wait" -> wait = parts.length > 1 ? Integer.parseInt(parts[1]) : 20;
            case "resize" -> {
                // Resizes the real window through GLFW. It then waits 30 ticks before continuing.
                org.lwjgl.glfw.GLFW.glfwSetWindowSize(client.getWindow().handle(),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                wait = 30;
            }
            case "blockstate" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                String line = "Block " + pos.toShortString() + " " + client.level.getBlockState(pos);
                recorded.add(line);
                ObvoRa.LOGGER.info("capture: {}", line);
                wait = BETWEEN_COMMANDS;
            }
            case "items" -> {
                // Dropped items near a spot, with their count and whether they carry a saved game.
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                double radius = Double.parseDouble(parts[4]);
                java.util.List<net.minecraft.world.entity.item.ItemEntity> items =
                        client.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                                new net.minecraft.world.phys.AABB(pos.getX() - radius, pos.getY() - radius,
                                        pos.getZ() - radius, pos.getX() + 1 + radius, pos.getY() + 1 + radius,
                                        pos.getZ() + 1 + radius));
                StringBuilder line = new StringBuilder("Items near " + pos.toShortString() + ":");
                if (items.isEmpty()) {
                    line.append(" none");
                }
                for (net.minecraft.world.entity.item.ItemEntity item : items) {
                    net.minecraft.world.item.ItemStack stack = item.getItem();
                    line.append(' ')
                            .append(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()))
                            .append(" x").append(stack.getCount());
                    // Items whose stored data contains a BoardSave entry are marked as holding a
                    // saved game.
                    if (com.obvora.neoforge.item.ItemData.read(stack).contains("BoardSave")) {
                        line.append(" [saved game]");
                    }
                }
                recorded.add(line.toString());
                ObvoRa.LOGGER.info("capture: {}", line);
                wait = BETWEEN_COMMANDS;
            }
            case "state" -> {
                // Record the table's game and encoded state as this client sees it.
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                if (client.level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
                    String who = client.player.getGameProfile().name();
                    String line = who + " @ " + pos.toShortString() + ": "
                            + table.rules().id() + " | " + table.state().encode();
                    recorded.add(line);
                    ObvoRa.LOGGER.info("capture: state {}", line);
                } else {
                    refused.add("state " + pos.toShortString() + ": no table there on the client");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "settings" -> {
                // Only the word open opens settings. Any other word, or no argument, passes false.
                // The log calls a missing argument close.
                boolean open = parts.length > 1 && parts[1].equals("open");
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.captureSettings(open)) {
                    ObvoRa.LOGGER.info("capture: settings {}", parts.length > 1 ? parts[1] : "close");
                } else {
                    refused.add("settings: no table screen open, or this game has no settings");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "rules" -> {
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    screen.showRules(Integer.parseInt(parts[1]));
                    ObvoRa.LOGGER.info("capture: rules page {}", parts[1]);
                } else {
                    refused.add("rules " + parts[1] + ": no table screen open");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "press" -> {
                // Press a button by the word on it, so a capture never depends on where
                // that button happens to sit on the screen.
                String label = directive.substring("press".length()).trim();
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.press(label)) {
                    ObvoRa.LOGGER.info("capture: pressed {}", label);
                } else {
                    refused.add("press " + label + ": no table screen open, or no button reads that");
                    ObvoRa.LOGGER.warn("capture: press {} refused", label);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "guidekey" -> {
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.guideKey(Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0)) {
                    recorded.add("guidekey " + parts[1] + " " + screen.captureGuideState());
                } else {
                    refused.add("guidekey: no open tutorial");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "guide" -> {
                if (!(client.gui.screen() instanceof GameTableScreen screen)
                        || !screen.captureGuide(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))) {
                    refused.add("guide: unavailable lesson example " + directive);
                }
                // The shorter two-tick pause lets a lesson example be pictured almost at once.
                wait = 2;
            }
            case "click", "clickburst" -> {
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.clickSquare(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))) {
                    ObvoRa.LOGGER.info("capture: clicked {} {}", parts[1], parts[2]);
                } else {
                    refused.add("click " + parts[1] + " " + parts[2] + ": no table screen open, or no such square");
                    ObvoRa.LOGGER.warn("capture: click {} {} refused", parts[1], parts[2]);
                }
                // The burst of 12 pictures starts even if the click was refused, so the pictures
                // show the screen either way.
                if (parts[0].equals("clickburst")) {
                    burstName = parts[3];
                    burstTotal = 12;
                    burstRemaining = burstTotal;
                }
                wait = BETWEEN_COMMANDS;
            }
            case "hover", "hoverburst", "hovercard", "hoverat" -> {
                boolean moved = false;
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    // hovercard picks a card by index, and hoverat takes screen coordinates. hover
                    // and hoverburst pick a board square by column and row.
                    moved = switch (parts[0]) {
                        case "hovercard" -> screen.hoverCard(Integer.parseInt(parts[1]));
                        case "hoverat" -> screen.hoverAt(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                        default -> screen.hoverSquare(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    };
                }
                if (!moved) {
                    refused.add(directive + ": no matching hover target");
                }
                // A hover burst takes 40 pictures, one per tick, so a hover effect can be followed
                // frame by frame.
                if (parts[0].equals("hoverburst")) {
                    burstName = parts[3];
                    burstTotal = 40;
                    burstRemaining = burstTotal;
                }
                wait = BETWEEN_COMMANDS;
            }
            case "choice" -> {
                if (!(client.gui.screen() instanceof GameTableScreen screen)
                        || !screen.clickChoice(Integer.parseInt(parts[1]))) {
                    refused.add(directive + ": no matching choice");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "card" -> {
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.clickCard(Integer.parseInt(parts[1]))) {
                    ObvoRa.LOGGER.info("capture: clicked card {}", parts[1]);
                } else {
                    refused.add("card " + parts[1] + ": no card table open, or no such card in hand");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "play" -> {
                if (client.gui.screen() instanceof GameTableScreen screen
                        && screen.clickPlayable(Integer.parseInt(parts[1]))) {
                    ObvoRa.LOGGER.info("capture: played card {}", parts[1]);
                } else {
                    refused.add("play " + parts[1] + ": no card table open, or too few playable cards");
                    ObvoRa.LOGGER.warn("capture: play {} refused", parts[1]);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "hand" -> {
                // Seats are numbered from 1 in the script and from 0 for Player.of. For example,
                // "hand 1" asks for Player.of(0).
                Player seat = Player.of(Integer.parseInt(parts[1]) - 1);
                if (client.gui.screen() instanceof GameTableScreen screen && screen.clickHand(seat)) {
                    ObvoRa.LOGGER.info("capture: clicked hand {}", parts[1]);
                } else {
                    refused.add("hand " + parts[1] + ": no card table open, or no such seat");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "selection" -> {
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    String selection = screen.captureSelection();
                    recorded.add("Selection " + parts[1] + " " + selection);
                    // "selection remember" stores the current selection. Any other word compares
                    // the current selection with the stored one and refuses it if it changed.
                    if (parts[1].equals("remember")) rememberedSelection = selection;
                    else if (!selection.equals(rememberedSelection)) refused.add("selection changed: " + selection);
                } else refused.add("selection: no table screen");
                wait = BETWEEN_COMMANDS;
            }
            case "watch" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                com.obvora.neoforge.platform.Platform.sendToServer(
                        com.obvora.neoforge.network.TableActionPayload.watch(client.level.dimension().identifier(), pos, Boolean.parseBoolean(parts[4])));
                wait = BETWEEN_COMMANDS;
            }
            case "stand" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                com.obvora.neoforge.platform.Platform.sendToServer(
                        com.obvora.neoforge.network.TableActionPayload.stand(client.level.dimension().identifier(), pos));
                wait = BETWEEN_COMMANDS;
            }
            case "sendmove" -> {
                // Bypass screen placement and send the move action to the server directly.
                com.obvora.neoforge.platform.Platform.sendToServer(
                        com.obvora.neoforge.network.TableActionPayload.move(
                                net.minecraft.resources.Identifier.parse(parts[1]),
                                new BlockPos(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])),
                                Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), parts.length > 7 ? parts[7] : null));
                wait = 20;
            }
            // Sets no wait. From the next tick on, the driver branch in tick runs before the
            // countdown. Once the driver finishes, the script resumes after 12 ticks.
            case "drive" -> gameDriver = new CaptureGameDriver(new BlockPos(Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3])),
                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
            // The same as drive, with one extra integer argument passed to the driver.
            case "driveuntil" -> gameDriver = new CaptureGameDriver(new BlockPos(Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3])),
                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]));
            case "itemreview" -> {
                // Every token after the keyword becomes the list handed to the review screen.
                client.gui.setScreen(new ItemReviewScreen(java.util.Arrays.asList(parts).subList(1, parts.length)));
                wait = BETWEEN_COMMANDS;
            }
            case "takecrafted" -> {
                // Shift-click the crafting output when it is the expected item.
                net.minecraft.resources.Identifier expected = net.minecraft.resources.Identifier.parse(parts[1]);
                net.minecraft.world.inventory.AbstractContainerMenu menu = client.player.containerMenu;
                // In a crafting menu, slot 0 is the result slot. A quick-move shift-clicks the
                // output into the inventory, and only when it is the expected item.
                if (menu instanceof net.minecraft.world.inventory.CraftingMenu
                        && net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                                menu.getSlot(0).getItem().getItem()).equals(expected)) {
                    client.gameMode.handleContainerInput(menu.containerId, 0, 0,
                            net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, client.player);
                } else {
                    refused.add("takecrafted: output is not " + expected);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "inventorycount" -> {
                // A TreeMap keeps item ids sorted so the manifest reads the same each time. Stacks
                // of one item are summed across slots, so 64 plus 10 becomes 74.
                java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
                for (int slot = 0; slot < client.player.getInventory().getContainerSize(); slot++) {
                    net.minecraft.world.item.ItemStack stack = client.player.getInventory().getItem(slot);
                    if (!stack.isEmpty()) {
                        counts.merge(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
                    }
                }
                recorded.add("Inventory " + parts[1] + " survival="
                        + !client.player.isCreative() + " " + counts);
                wait = BETWEEN_COMMANDS;
            }
            case "lookat" -> {
                // Set view angles directly; a screenshot needs only the resulting camera.
                double dx = Double.parseDouble(parts[1]) - client.player.getX();
                double dz = Double.parseDouble(parts[3]) - client.player.getZ();
                double dy = Double.parseDouble(parts[2]) - client.player.getEyeY();
                // Yaw is atan2(-dx, dz) in degrees, so yaw 0 faces positive Z. A target 10 blocks
                // toward positive X gives atan2(-10, 0), which is -90. A target above eye height
                // gives a positive dy and so a negative pitch, which looks up.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
                // Setting the previous-tick rotations as well stops the renderer from blending
                // from the old view during the next frame.
                client.player.setYRot(yaw); client.player.yRotO = yaw;
                client.player.setXRot(pitch); client.player.xRotO = pitch;
                wait = BETWEEN_COMMANDS;
            }
            case "mineblock" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                // Needs a non-creative player whose crosshair already hits this exact block. The
                // hit's face is kept so that tick can continue breaking the block until it turns
                // to air or 240 ticks pass.
                if (!client.player.isCreative()
                        && client.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                        && hit.getBlockPos().equals(pos)) {
                    mining = pos; miningFace = hit.getDirection(); miningTicks = 240;
                    client.gameMode.startDestroyBlock(pos, miningFace);
                } else refused.add("mineblock: requires survival and aimed block " + pos.toShortString());
                wait = BETWEEN_COMMANDS;
            }
            case "perspective" -> {
                // Only first, front and back are accepted. Any other word throws out of tick.
                client.options.setCameraType(switch (parts[1]) {
                    case "first" -> net.minecraft.client.CameraType.FIRST_PERSON;
                    case "front" -> net.minecraft.client.CameraType.THIRD_PERSON_FRONT;
                    case "back" -> net.minecraft.client.CameraType.THIRD_PERSON_BACK;
                    default -> throw new IllegalArgumentException("Unknown perspective " + parts[1]);
                });
                wait = BETWEEN_COMMANDS;
            }
            case "inventory" -> {
                client.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(client.player));
                wait = BETWEEN_COMMANDS;
            }
            case "tableparts" -> {
                // Count large-table blocks and table owners around the center, then
                // record the block state at each of the four chair positions.
                BlockPos center = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                int blocks = 0;
                int owners = 0;
                // Scans the 3 by 3 area around the center at the same height. It counts
                // large-table blocks and positions holding a table block entity separately.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        BlockPos pos = center.offset(x, 0, z);
                        if (client.level.getBlockState(pos).getBlock() instanceof com.obvora.neoforge.block.LargeGameTableBlock) blocks++;
                        if (client.level.getBlockEntity(pos) instanceof GameTableBlockEntity) owners++;
                    }
                }
                recorded.add("Structure " + center.toShortString()
                        + " parts=" + blocks + " owners=" + owners
                        + " held=" + client.player.getMainHandItem());
                // Records the block two steps from the center in each of the four horizontal
                // directions.
                for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    BlockPos pos = center.relative(side, 2);
                    recorded.add("Chair " + pos.toShortString() + " "
                            + client.level.getBlockState(pos));
                }
                wait = BETWEEN_COMMANDS;
            }
            case "breakblock" -> {
                // Break the block under the crosshair; only allowed in creative mode.
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                if (client.player.isCreative()
                        && client.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                        && hit.getBlockPos().equals(pos)) {
                    // Starts a single destroy at the aimed face. In creative mode that one call is
                    // all the script issues.
                    client.gameMode.startDestroyBlock(pos, hit.getDirection());
                } else {
                    refused.add("breakblock " + pos + ": requires creative mode and actual crosshair hit");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "useblock" -> {
                // Use the held item on the block under the crosshair only.
                BlockPos pos = new BlockPos(Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                if (client.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                        && hit.getBlockPos().equals(pos)) {
                    // Uses the main hand item on the actual hit result, so the clicked face and
                    // point come from where the crosshair is.
                    client.gameMode.useItemOn(client.player,
                            net.minecraft.world.InteractionHand.MAIN_HAND, hit);
                    ObvoRa.LOGGER.info("capture: used aimed block {} at {}", pos, hit.getLocation());
                } else {
                    refused.add("useblock " + pos + ": crosshair is not on the requested block");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "dropitem" -> {
                if (client.player.getMainHandItem().isEmpty()) {
                    refused.add("dropitem: empty hand");
                } else {
                    // Passing false asks to drop a single item rather than the whole stack.
                    client.player.drop(false);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "lookatitem" -> {
                // Aim at an already spawned client render entity without moving the item.
                net.minecraft.resources.Identifier expected = net.minecraft.resources.Identifier.parse(parts[1]);
                net.minecraft.world.entity.item.ItemEntity found = null;
                // Takes the first matching item entity within 20 blocks, in the order the level
                // lists render entities.
                for (net.minecraft.world.entity.Entity candidate : client.level.entitiesForRendering()) {
                    if (candidate instanceof net.minecraft.world.entity.item.ItemEntity item
                            && item.distanceTo(client.player) < 20.0f
                            && net.minecraft.core.registries.BuiltInRegistries.ITEM
                                    .getKey(item.getItem().getItem()).equals(expected)) {
                        found = item; break;
                    }
                }
                if (found == null) refused.add("lookatitem: no nearby " + expected);
                else {
                    double dx = found.getX() - client.player.getX();
                    double dz = found.getZ() - client.player.getZ();
                    // The aim point sits 0.12 above the item entity's position. Yaw and pitch are
                    // worked out the same way as in lookat.
                    double dy = found.getY() + 0.12 - client.player.getEyeY();
                    float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
                    client.player.setYRot(yaw); client.player.yRotO = yaw;
                    client.player.setXRot(pitch); client.player.xRotO = pitch;
                    recorded.add("Dropped item " + expected + " at " + found.position());
                }
                wait = BETWEEN_COMMANDS;
            }
            case "selectitem" -> {
                // Select the first hotbar slot holding the given registry id.
                net.minecraft.resources.Identifier expected = net.minecraft.resources.Identifier.parse(parts[1]);
                int selected = -1;
                // Only the nine hotbar slots, 0 to 8, are searched, and the lowest matching slot
                // wins.
                for (int slot = 0; slot < 9; slot++) {
                    if (net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(client.player.getInventory().getItem(slot).getItem())
                            .equals(expected)) { selected = slot; break; }
                }
                if (selected < 0) refused.add("selectitem: no hotbar " + expected);
                else client.player.getInventory().setSelectedSlot(selected);
                wait = BETWEEN_COMMANDS;
            }
            case "scroll" -> {
                // Send a mouse wheel scroll to the open table screen.
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    // Sends a vertical wheel amount from token 1 at pointer position 0, 0. There
                    // is no horizontal component.
                    screen.mouseScrolled(0, 0, 0, Double.parseDouble(parts[1]));
                } else refused.add("scroll: no table screen open");
                wait = BETWEEN_COMMANDS;
            }
            case "canvasclick", "canvashover" -> {
                if (!(client.gui.screen() instanceof GameTableScreen screen)
                        || !screen.captureCanvasPoint(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                                parts[0].equals("canvasclick"))) {
                    refused.add("canvas point: not handled " + directive);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "layout" -> {
                // Record the table screen's current layout on this client.
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    recorded.add("Layout " + screen.captureLayout());
                } else {
                    refused.add("layout: no game screen");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "clickat" -> {
                double x = Double.parseDouble(parts[1]);
                double y = Double.parseDouble(parts[2]);
                if (!(client.gui.screen() instanceof GameTableScreen screen) || !screen.clickAtLayout(x, y)) {
                    refused.add("clickat: not handled " + directive);
                }
                wait = BETWEEN_COMMANDS;
            }
            case "clicktarget" -> {
                String label = directive.substring("clicktarget".length()).trim();
                if (!(client.gui.screen() instanceof GameTableScreen screen) || !screen.clickTarget(label)) {
                    refused.add(directive + ": click not handled");
                }
                wait = BETWEEN_COMMANDS;
            }
            case "target" -> {
                // Name the region by the label a player sees rather than by its position.
                String label = directive.substring("target".length()).trim();
                if (!(client.gui.screen() instanceof GameTableScreen screen) || !screen.captureTarget(label)) {
                    refused.add(directive + ": target not found");
                }
                wait = BETWEEN_COMMANDS;
            }
            // Unlike most screen directives, this one records nothing and refuses nothing when no
            // table screen is open.
            case "targets" -> {
                if (client.gui.screen() instanceof GameTableScreen screen) {
                    recorded.add("Table targets " + screen.captureTargets());
                }
                wait = BETWEEN_COMMANDS;
            }
            case "guiscale" -> {
                client.options.guiScale().set(Integer.parseInt(parts[1]));
                // resizeGui applies the new scale at once, so the next picture shows it.
                client.resizeGui();
                wait = BETWEEN_COMMANDS;
            }
            case "cleartoasts" -> {
                // Remove notifications before a shot.
                client.gui.toastManager().clear();
                wait = BETWEEN_COMMANDS;
            }
            case "pointer" -> {
                // Move the real mouse cursor within the window.
                org.lwjgl.glfw.GLFW.glfwSetCursorPos(client.getWindow().handle(),
                        Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                wait = BETWEEN_COMMANDS;
            }
            case "hoverbutton" -> {
                // Hover a control by its label, then wait long enough for its tooltip to appear.
                String label = directive.substring("hoverbutton".length()).trim();
                if (!(client.gui.screen() instanceof GameTableScreen screen) || !screen.hoverButton(label)) {
                    refused.add("hoverbutton: missing " + label);
                }
                // 25 ticks leaves time for the tooltip to appear before any following shot.
                wait = 25;
            }
            case "recipe" -> {
                net.minecraft.resources.Identifier result =
                        net.minecraft.resources.Identifier.parse(parts[1]);
                var displayContext = net.minecraft.world.item.crafting.display.SlotDisplayContext
                        .fromLevel(client.level);
                // Searches every recipe book collection for the first entry whose displayed result
                // resolves to a stack of the requested item.
                java.util.Optional<net.minecraft.world.item.crafting.display.RecipeDisplayEntry> recipe =
                        client.player.getRecipeBook().getCollections().stream()
                        .flatMap(collection -> collection.getRecipes().stream())
                        .filter(entry -> entry.display().result().resolveForStacks(displayContext)
                                .stream().anyMatch(stack -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                                        .getKey(stack.getItem()).equals(result)))
                        .findFirst();
                // The recipe is only placed when a crafting menu is open and a matching entry was
                // found. Otherwise the attempt is refused.
                if (client.player.containerMenu instanceof net.minecraft.world.inventory.CraftingMenu
                        && !recipe.isEmpty()) {
                    client.gameMode.handlePlaceRecipe(client.player.containerMenu.containerId,
                            recipe.get().id(), false);
                } else {
                    refused.add("recipe: missing crafting table/menu or recipe " + parts[1]);
                }
                wait = BETWEEN_COMMANDS;
            }
            // An unknown keyword is refused and logged. The script then moves on after one tick.
            default -> {
                refused.add("unknown directive " + directive);
                ObvoRa.LOGGER.warn("capture: unknown directive #!{}", directive);
                wait = 1;
            }
        }
    }

    /**
     * Returns the screenshots folder under the game directory, or the named subfolder inside it
     * when OUT_PROPERTY is set.
     */
    private static java.io.File directory(Minecraft client) {
        java.io.File dir = new java.io.File(client.gameDirectory, "screenshots");
        String out = System.getProperty(OUT_PROPERTY, "");
        return out.isEmpty() ? dir : new java.io.File(dir, out);
    }

    private static void takeShot(Minecraft client, String name) {
        // The folder is created first so that a subfolder named by OUT_PROPERTY exists before the
        // picture is written into it.
        java.io.File dir = directory(client);
        dir.mkdirs();
        // The relative name matches the layout of directory. For example, an output of runA and a
        // name of board gives runA/board.png.
        String relative = System.getProperty(OUT_PROPERTY, "").isEmpty() ? name + ".png"
                : System.getProperty(OUT_PROPERTY) + "/" + name + ".png";
        net.minecraft.client.Screenshot.grab(client.gameDirectory, relative,
                client.gameRenderer.mainRenderTarget(), 1,
                message -> ObvoRa.LOGGER.info("capture: {}", message.getString()));
        // The manifest lists the bare file name without the subfolder. The log also records the
        // selection outline diagnostic at the moment of the picture.
        taken.add(name + ".png");
        ObvoRa.LOGGER.info("capture: shot {} ({} so far)", name, taken.size());
        ObvoRa.LOGGER.info("capture: hover {}", SelectionOutline.diagnostic());
    }

    /**
     * Called on every tick once the run ends. Starting from wait 0, the screen is closed on the
     * calls at 0 and -1, and the calls count down to -40. That makes 40 calls that return early,
     * and the manifest is written on the next call. Starting at -41, it writes at once without
     * touching the screen.
     */
    private static void finish(Minecraft client) {
        // Count down a short cooldown before writing the manifest, closing the
        // screen once along the way unless the run is held open.
        if (wait > -COOLDOWN_TICKS) {
            if (wait >= -1 && !holdOpen) client.gui.setScreen((net.minecraft.client.gui.screens.Screen) null);
            wait--;
            return;
        }
        // Set first, so tick ignores every later call even if writing the manifest fails.
        finished = true;
        java.io.File dir = directory(client);
        dir.mkdirs();
        StringBuilder manifest = new StringBuilder()
                .append("Capture run of ").append(java.time.LocalDateTime.now()).append('\n')
                .append("Script: ").append(System.getProperty(PROPERTY)).append('\n')
                .append("Files: ").append(taken.size()).append('\n');
        taken.forEach(shot -> manifest.append("  ").append(shot).append('\n'));
        if (!recorded.isEmpty()) {
            manifest.append("Seen by this client:\n");
            recorded.forEach(line -> manifest.append("  ").append(line).append('\n'));
        }
        if (!refused.isEmpty()) {
            manifest.append("Refused:\n");
            refused.forEach(reason -> manifest.append("  ").append(reason).append('\n'));
        }
        // Earlier files in the folder are never deleted, so only the names listed in the manifest
        // belong to this run.
        manifest.append("Anything else in this directory is left over from an earlier run.\n");
        try {
            Files.writeString(new java.io.File(dir, "manifest.txt").toPath(), manifest.toString(),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            ObvoRa.LOGGER.error("capture: could not write the manifest", exception);
        }
        ObvoRa.LOGGER.info("capture run: complete, {} pictures, hold open={}", taken.size(), holdOpen);
        // A held run leaves the client open after the manifest is written.
        if (!holdOpen) {
            client.stop();
        }
    }
}
