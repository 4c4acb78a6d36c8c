// Stand-in for the NeoForge dedicated server: loads the @Mod class named by its argument, then runs
// 20 ticks a second and the console lines (see the README) on that thread until "stop".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Main {
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerPlayer> seen = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        String modId = modClass.getAnnotation(Mod.class).value();
        // Only the class named in args[0] is built, with a fresh container and bus; NeoForge
        // instead discovers mods by scanning mod jars and their metadata.
        modClass.getConstructor(ModContainer.class, IEventBus.class).newInstance(new ModContainer(modId), BusBuilder.builder().build());
        new Main().run();
    }

    private void run() throws InterruptedException {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) lines.add(in.nextLine().trim());
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();
        System.out.println("Done! Type a command, or stop.");
        while (true) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) return;
                try {
                    handle(line.split("\\s+"), line);
                } catch (Exception e) {
                    System.out.println("Can't run '" + line + "': " + e.getMessage());
                }
            }
            // A flat 50 ms sleep after each pass, so ticks fall below 20 a second whenever work
            // takes time; the real server schedules ticks against the clock and catches up.
            Thread.sleep(50);
        }
    }

    private void handle(String[] words, String line) {
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                String name = word(words, 1);
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                ServerPlayer player = seen.computeIfAbsent(name, n -> new ServerPlayer(server, server.overworld(), new GameProfile(uuid, n)));
                // A name already online is refused; Minecraft instead disconnects the older
                // session when the same profile logs in again.
                if (server.getPlayerList().getPlayers().contains(player)) throw new IllegalArgumentException(name + " is online already");
                server.getPlayerList().getPlayers().add(player);
                System.out.println(name + " joined the game");
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            case "leave" -> {
                server.getPlayerList().getPlayers().remove(online(words));
                System.out.println(words[1] + " left the game");
            }
            case "die" -> {
                ServerPlayer player = online(words);
                System.out.println(words[1] + " died");
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player));
            }
            case "respawn" -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(online(words)));
            case "op", "deop" -> {
                online(words).permissionLevel = words[0].equals("op") ? 4 : 0;
                System.out.println(words[1] + (words[0].equals("op") ? " is now" : " is no longer") + " an operator");
            }
            case "as" -> command(word(line.split("\\s+", 3), 2), new CommandSourceStack(server, online(words)));
            case "tp" -> {
                ServerLevel level = server.getLevel(new ResourceKey<>(word(words, 2).contains(":") ? words[2] : "minecraft:" + words[2]));
                if (level == null) throw new IllegalArgumentException("no dimension " + words[2]);
                // This tp always lands at 0.5, 64, 0.5 in the named dimension, unlike Minecraft's
                // teleport commands, which take coordinates.
                online(words).teleportTo(level, 0.5, 64, 0.5, 0, 0);
            }
            case "spawnpoint" -> {
                ServerPlayer player = online(words);
                float angle = words.length > 5 ? Float.parseFloat(words[5]) : 0;
                player.setRespawnPosition(player.serverLevel().dimension(), blockPos(words, 2), angle);
                System.out.println("Set " + words[1] + "'s respawn point to " + player.getRespawnPosition() + " angle " + angle);
            }
            case "setworldspawn" -> {
                server.worldSpawn = blockPos(words, 1);
                System.out.println("Set the world spawn to " + server.worldSpawn);
            }
            default -> command(line, new CommandSourceStack(server, null));
        }
    }

    private void command(String input, CommandSourceStack source) {
        try {
            dispatcher.execute(input.startsWith("/") ? input.substring(1) : input, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    private ServerPlayer online(String[] words) {
        String name = word(words, 1);
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().getName().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no player named " + name + " is online"));
    }

    private static String word(String[] words, int index) {
        if (words.length <= index) throw new IllegalArgumentException("a value is missing");
        return words[index];
    }

    private static BlockPos blockPos(String[] words, int start) {
        return new BlockPos(Integer.parseInt(word(words, start)), Integer.parseInt(word(words, start + 1)), Integer.parseInt(word(words, start + 2)));
    }
}
