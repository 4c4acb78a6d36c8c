/*
 * Drives the hardcore mod end to end on the stub server: the mod is built once, its commands are
 * registered on a shared dispatcher, and most tests post login, death, respawn and tick events or
 * run commands, then assert on the text the stubs print. Every helper goes through run, which
 * captures System.out around exactly one event post or one dispatch. Tests share the server, the
 * dispatcher, the config file and HardcoreConfig.INSTANCE, so most first set the mode and duration
 * they need, and the test that changes exemption settings puts them back. Timed records lapse in
 * real time, hence the Thread.sleep calls.
 */
package com.example.hardcorehc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.example.hardcorehc.config.HardcoreConfig;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod as the server does, once per JVM since NeoForge.EVENT_BUS is static. */
class HardcoreHcModTest {
    /**
     * One server for every test; players added by earlier tests stay in its player list unless
     * something disconnects them.
     */
    static final MinecraftServer SERVER = new MinecraftServer();
    static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /**
     * Relative config path; it is deleted before the mod loads so a JVM never starts from a file
     * left by an earlier run, and serverConfigFile reads and rewrites it.
     */
    static final Path CONFIG = Path.of("config/hardcorehc-server.toml");

    @BeforeAll
    static void loadTheModAsTheHostDoes() throws Exception {
        Files.deleteIfExists(CONFIG);
        // Builds the mod as Main does, with the id from its @Mod annotation and a fresh mod bus;
        // the tests rely on its listeners being on the static NeoForge.EVENT_BUS.
        new HardcoreHcMod(new ModContainer(HardcoreHcMod.class.getAnnotation(Mod.class).value()), BusBuilder.builder().build());
        // Posted once, this fills DISPATCHER with the hardcorehc commands; no test registers them
        // again.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    /** What the server prints while the event is posted, or the command is run when event is null. */
    static String run(Event event, ServerPlayer player, String command) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush makes each println reach buffer at once, so the returned text holds everything
        // printed during the call.
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            if (event != null) NeoForge.EVENT_BUS.post(event);
            else DISPATCHER.execute(command, new CommandSourceStack(SERVER, player));
        } catch (CommandSyntaxException e) {
            // A refused command turns into a "refused: " line instead of failing the test, so
            // tests can assert that a command was rejected.
            System.out.println("refused: " + e.getMessage());
        } finally {
            // Restored in finally so later output goes to the real console even when a handler
            // throws.
            System.setOut(console);
        }
        return buffer.toString(UTF_8);
    }

    static String console(String command) {
        // With a null player, CommandSourceStack acts as the console at permission level 4, so
        // these commands always pass the op check.
        return run(null, null, command);
    }

    static void setUp(String mode, long seconds) {
        console("hardcorehc setMode " + mode);
        console("hardcorehc setDuration " + seconds);
    }

    static String join(ServerPlayer player) {
        // Added to the online list before the login event, as Main does, so a handler that
        // disconnects the player finds them there.
        SERVER.getPlayerList().getPlayers().add(player);
        return run(new PlayerLoggedInEvent(player), null, null);
    }

    static ServerPlayer player(String name) {
        // A random UUID per call keeps records from different tests apart even when names repeat.
        ServerPlayer player = new ServerPlayer(SERVER, SERVER.overworld(), new GameProfile(UUID.randomUUID(), name));
        join(player);
        return player;
    }

    static String die(ServerPlayer player) {
        return run(new LivingDeathEvent(player), null, null);
    }

    static String respawn(ServerPlayer player) {
        return run(new PlayerRespawnEvent(player), null, null);
    }

    static String tick() {
        return run(new ServerTickEvent.Post(SERVER), null, null);
    }

    @Test
    void timedBanOnDeath() throws Exception {
        setUp("ban", 3600);
        ServerPlayer ann = player("ann");
        // 3600 seconds prints as "1h". The expected text holds a two-character backslash-n because
        // disconnect escapes the real newline in the reason. 90061 = 86400 + 3600 + 60 + 1, giving
        // "1d 1h 1m 1s".
        assertEquals("ann was disconnected: You died in hardcore mode.\\nYou are banned for 1h.\n", die(ann));
        assertTrue(Files.readString(Path.of("config/hardcorehc_bans.json")).contains(ann.getUUID().toString()));
        setUp("ban", 90061);
        assertTrue(die(player("dora")).contains("You are banned for 1d 1h 1m 1s."));
    }

    @Test
    void permanentBan() {
        // A duration of 0 gives a permanent ban, which the ban message and a later join both
        // report.
        setUp("ban", 0);
        ServerPlayer ben = player("ben");
        assertTrue(die(ben).contains("You are banned permanently."));
        assertTrue(join(ben).contains("You are permanently banned because you died in hardcore mode."));
    }

    @Test
    void rejoinDuringTimedBan() throws Exception {
        setUp("ban", 60);
        ServerPlayer cid = player("cid");
        die(cid);
        // Ten milliseconds into a 60-second ban the message says 59s, so the remaining seconds are
        // rounded down, not up.
        Thread.sleep(10);
        assertEquals("cid was disconnected: You are still banned for 59s because you died in hardcore mode.\n", join(cid));
    }

    @Test
    void banExpiryAtJoin() throws Exception {
        setUp("ban", 1);
        ServerPlayer eve = player("eve");
        die(eve);
        // 1100 ms is past the 1-second ban, so the join lifts it instead of refusing.
        Thread.sleep(1100);
        assertEquals("[to all] eve был разблокирован.\n", join(eve));
        // An expired ban leaves the player online.
        assertTrue(SERVER.getPlayerList().getPlayers().contains(eve));
    }

    @Test
    void spectatorOnDeathForGood() {
        setUp("spectator", 0);
        ServerPlayer fay = player("fay");
        // In spectator mode a death prints nothing; the switch happens on the next respawn.
        assertEquals("", die(fay));
        assertEquals("fay's game mode is now SPECTATOR\n[to fay] You died in hardcore mode and are now a spectator.\n", respawn(fay));
        // A second respawn is silent, yet after a rejoin the next respawn reports the spectator
        // state again.
        assertEquals("", respawn(fay));
        join(fay);
        assertTrue(respawn(fay).contains("now a spectator."));
        // A period set with duration 0 never ends, so a tick prints nothing.
        assertEquals("", tick());
    }

    @Test
    void spectatorTimeEndsOnATickAtTheRespawnPointOrTheWorldSpawn() throws Exception {
        setUp("spectator", 1);
        ServerPlayer gil = player("gil");
        ServerPlayer hal = player("hal");
        // The respawn point 10, 70, -5 in the nether yields a teleport to 10.5 70.0 -4.5 with yaw
        // 90, the block centre in x and z; hal has none and goes to the world spawn 0, 64, 0 as
        // 0.5 64.0 0.5.
        gil.setRespawnPosition(Level.NETHER, new BlockPos(10, 70, -5), 90);
        for (ServerPlayer player : List.of(gil, hal)) {
            die(player);
            respawn(player);
        }
        ServerPlayer kay = player("kay");
        // kay dies but never respawns into spectator, and after the period lapses her respawn
        // prints nothing.
        die(kay);
        Thread.sleep(1100);
        // A single tick ends both lapsed periods, so one captured text holds gil's and hal's
        // lines.
        String tick = tick();
        assertEquals("", respawn(kay));
        assertTrue(tick.contains("gil teleported to minecraft:the_nether 10.5 70.0 -4.5 (yaw 90.0, pitch 0.0)\n"
                + "gil's game mode is now SURVIVAL\n[to all] gil был разблокирован.\n"
                + "[to gil] Your hardcore spectator time has ended. You are back in survival.\n"), tick);
        assertTrue(tick.contains("hal teleported to minecraft:overworld 0.5 64.0 0.5 (yaw 0.0, pitch 0.0)"), tick);
    }

    @Test
    void spectatorTimeEndedOffline() throws Exception {
        setUp("spectator", 1);
        ServerPlayer ida = player("ida");
        die(ida);
        respawn(ida);
        // Taking ida off the online list with no event stands for leaving; her period lapses
        // offline and ends at her next login.
        SERVER.getPlayerList().getPlayers().remove(ida);
        Thread.sleep(1100);
        assertTrue(join(ida).endsWith("[to ida] Your hardcore spectator time has ended. You are back in survival.\n"));
    }

    @Test
    void exemptionsByDimensionAndOpsBypass() {
        setUp("ban", 0);
        ServerPlayer jan = player("jan");
        // With the whitelist naming only the nether, jan's death in the overworld is ignored; the
        // empty list set next makes it count again.
        HardcoreConfig.INSTANCE.worldsWhitelist.set(List.of("minecraft:the_nether"));
        assertEquals("", die(jan));
        HardcoreConfig.INSTANCE.worldsWhitelist.set(List.of());
        // Level 2 is enough for opsBypass to spare jan.
        jan.permissionLevel = 2;
        assertEquals("", die(jan));
        HardcoreConfig.INSTANCE.opsBypass.set(false);
        assertTrue(die(jan).contains("You are banned permanently."));
        // Puts the shared setting back for later tests.
        HardcoreConfig.INSTANCE.opsBypass.set(true);
    }

    @Test
    void opCommands() throws Exception {
        ServerPlayer kim = player("kim");
        kim.permissionLevel = 2;
        // lou at level 4 is online, so the feedback to kim is echoed to lou in brackets, while kim
        // as sender gets no echo.
        player("lou").permissionLevel = 4;
        assertEquals("[to kim] Hardcore duration set to 42 seconds.\n[to lou] [kim: Hardcore duration set to 42 seconds.]\n",
                run(null, kim, "hardcorehc setDuration 42"));
        assertEquals("[to kim] Current hardcore duration: 42 seconds.\n", run(null, kim, "hardcorehc getDuration"));
        assertTrue(run(null, kim, "hardcorehc setMode spectator").contains("Hardcore mode set to SPECTATOR."));
        assertEquals(HardcoreConfig.Mode.SPECTATOR, HardcoreConfig.INSTANCE.mode.get());

        // At level 1 even getDuration is refused.
        kim.permissionLevel = 1;
        assertTrue(run(null, kim, "hardcorehc getDuration").startsWith("refused: "));
        // -1 is below the duration argument's minimum and "five" is no number; both are refused,
        // so the value stays 42.
        assertTrue(console("hardcorehc setDuration -1").startsWith("refused: "));
        assertTrue(console("hardcorehc setDuration five").startsWith("refused: "));
        assertEquals(42L, HardcoreConfig.INSTANCE.banDurationSeconds.get());
    }

    @Test
    void serverConfigFile() throws Exception {
        console("hardcorehc setDuration 5");
        String toml = Files.readString(CONFIG);
        assertTrue(toml.contains("[hardcorehc]") && toml.contains("#0 or negative = permanent ban / infinite spectator."), toml);
        for (String key : List.of("mode = ", "banDurationSeconds = 5\n", "worldsWhitelist = ", "opsBypass = ")) {
            assertTrue(toml.contains(key), key);
        }
        // The file is edited and the spec registered again on a new container, after which
        // getDuration reports 7200, read from the file.
        Files.writeString(CONFIG, toml.replace("banDurationSeconds = 5", "banDurationSeconds = 7200"));
        new ModContainer(HardcoreHcMod.MOD_ID).registerConfig(ModConfig.Type.SERVER, HardcoreConfig.CONFIG_SPEC);
        assertEquals("Current hardcore duration: 7200 seconds.\n", console("hardcorehc getDuration"));
    }

    @Test
    void recordsSurviveARestart(@TempDir Path dir) throws Exception {
        UUID uuid = UUID.randomUUID();
        Path file = dir.resolve("records.json");
        // A record written by one manager is read back by a fresh one on the same file, and
        // Long.MAX_VALUE counts as permanent.
        new HardcoreSpectatorManager(file).putSpectator(uuid, Long.MAX_VALUE);
        assertTrue(new HardcoreSpectatorManager(file).isPermanent(uuid));
        // A key that is no UUID is skipped without failing the load, and an end time of 2 ms after
        // the epoch is long past, so 0 seconds remain.
        Files.writeString(file, "{\"not-a-uuid\": 1, \"" + uuid + "\": 2}");
        assertEquals(0, new HardcoreBanManager(file).getRemainingSeconds(uuid));
        // Empty and truncated JSON both load without throwing and give -1.
        for (String text : List.of("", "{")) {
            Files.writeString(file, text);
            assertEquals(-1, new HardcoreBanManager(file).getRemainingSeconds(uuid));
        }
    }

    @Test
    void modsTomlNamesTheModId() throws Exception {
        // neoforge.mods.toml must declare the same modId as MOD_ID.
        assertTrue(new String(HardcoreHcMod.class.getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes())
                .contains("modId=\"" + HardcoreHcMod.MOD_ID + "\""));
    }
}
