/*
 * Punishes a player who dies in a configured dimension, either by recording a ban and kicking them
 * or by recording a spectator sentence. A configured duration of 0 or less makes the punishment
 * permanent. Spectator switching is deferred to the next respawn through the toSpectator set. On
 * login, expired bans are lifted and announced, banned players are kicked, and players whose
 * spectator time is over are restored. A per-tick scan restores online spectators when their time
 * ends. Op-only /hardcorehc commands change the duration and mode stored in the server config.
 */
package com.example.hardcorehc;

import com.example.hardcorehc.config.HardcoreConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(HardcoreHcMod.MOD_ID)
public class HardcoreHcMod {

    public static final String MOD_ID = "hardcorehc";

    private final HardcoreBanManager banManager;
    /**
     * Receives the same expiry scheme as bans: epoch milliseconds, with Long.MAX_VALUE meaning
     * permanent.
     */
    private final HardcoreSpectatorManager spectatorManager;

    /**
     * This set lives only in memory, so a restart empties it. onPlayerLogin re-adds players whose
     * sentence is still running.
     */
    private final Set<UUID> toSpectator = new HashSet<>(); // для SPECTATOR режима

    public HardcoreHcMod(ModContainer container, IEventBus modBus) {
        // Config values are read through HardcoreConfig.INSTANCE when each event fires, so command
        // changes apply to the next death.
        container.registerConfig(ModConfig.Type.SERVER, HardcoreConfig.CONFIG_SPEC);

        // The path is relative to the server process's working directory.
        Path configDir = Path.of("config");
        this.banManager = new HardcoreBanManager(configDir.resolve("hardcorehc_bans.json"));
        this.spectatorManager = new HardcoreSpectatorManager(configDir.resolve("hardcorehc_spectators.json"));

        // Game events go on the NeoForge bus, not on modBus.
        NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    private void onLivingDeath(LivingDeathEvent event) {
        // Only server-side player deaths are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        HardcoreConfig cfg = HardcoreConfig.INSTANCE;

        // A resource-location string such as "minecraft:overworld".
        String dimId = player.serverLevel().dimension().location().toString();
        if (!cfg.isWorldEnabled(dimId)) return;

        // hasPermissions(2) is true for permission level 2 or higher.
        if (cfg.opsBypass.get() && player.hasPermissions(2)) return;

        HardcoreConfig.Mode mode = cfg.mode.get();
        // The switch has no default, so a mode that is not listed leaves the death unhandled.
        switch (mode) {
            case BAN -> handleBanMode(player, cfg);
            case SPECTATOR -> handleSpectatorModeOnDeath(player, cfg);
        }
    }

    private void handleBanMode(ServerPlayer player, HardcoreConfig cfg) {
        long durationSeconds = cfg.banDurationSeconds.get();
        long until;
        // For example, 3600 gives until = now + 3,600,000 ms.
        if (durationSeconds <= 0) {
            until = Long.MAX_VALUE; // навсегда
        } else {
            until = System.currentTimeMillis() + durationSeconds * 1000L;
        }

        // The ban is saved before the disconnect, so the login handler finds it when the player
        // reconnects.
        banManager.ban(player.getUUID(), until);

        String msg;
        if (until == Long.MAX_VALUE) {
            msg = "You died in hardcore mode.\nYou are banned permanently.";
        } else {
            msg = "You died in hardcore mode.\nYou are banned for " + formatDuration(durationSeconds) + ".";
        }

        player.connection.disconnect(Component.literal(msg));
    }

    private void handleSpectatorModeOnDeath(ServerPlayer player, HardcoreConfig cfg) {
        long durationSeconds = cfg.banDurationSeconds.get();
        // Uses the same rule as ban mode: 0 or less means permanent.
        if (durationSeconds <= 0) {
            // "навсегда" для спектатора:
            spectatorManager.putSpectator(player.getUUID(), Long.MAX_VALUE);
        } else {
            long until = System.currentTimeMillis() + durationSeconds * 1000L;
            spectatorManager.putSpectator(player.getUUID(), until);
        }

        // The death event fires before respawn, so the game-mode change waits until
        // onPlayerRespawn consumes this entry.
        toSpectator.add(player.getUUID());
        // Переход в спектатор будет при респавне
    }

    private void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        // remove runs first and always clears the pending flag, even if the sentence has expired
        // in the meantime.
        if (toSpectator.remove(uuid) && spectatorManager.isStillBanned(uuid)) {
            // Перевод в спектатор после респавна
            player.setGameMode(GameType.SPECTATOR);
            player.sendSystemMessage(Component.literal("You died in hardcore mode and are now a spectator."));
        }
    }

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        MinecraftServer server = player.server;

        // 1) Обработка бана
        // Если время бана вышло — снимаем бан и пишем в сообщение в чат
        if (banManager.unbanIfExpired(uuid)) {
            String name = player.getGameProfile().getName();

            // Сообщение в чат
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal(name + " был разблокирован."),
                    false
            );
        }

        // Сейчас всё ещё забанен? -> кикаем с сообщением
        if (banManager.isStillBanned(uuid)) {
            // Permanent bans return -1, which falls through to the permanent message.
            long remainingSeconds = banManager.getRemainingSeconds(uuid);
            String msg;
            if (remainingSeconds > 0 && !banManager.isPermanent(uuid)) {
                msg = "You are still banned for " + formatDuration(remainingSeconds)
                        + " because you died in hardcore mode.";
            } else {
                msg = "You are permanently banned because you died in hardcore mode.";
            }
            player.connection.disconnect(Component.literal(msg));
            // Returning here skips spectator handling for a player who has been kicked.
            return;
        }

        // 2) Обработка спектатора
        long remaining = spectatorManager.getRemainingSeconds(uuid);
        if (remaining == 0L) {
            spectatorManager.clear(uuid);
            if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                restoreFromSpectator(player);
            }
        } else if (spectatorManager.isStillBanned(uuid)) {
            // Queues the player again, since the set was emptied by a restart or cleared at
            // respawn.
            toSpectator.add(uuid);
        }
    }


    /**
     * Runs after every server tick for every online player, so a player is restored within a tick
     * of their remaining time reaching 0.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();

            long remaining = spectatorManager.getRemainingSeconds(uuid);
            if (remaining == 0L) {
                // время спектатора вышло
                spectatorManager.clear(uuid);
                // A player who is no longer in spectator mode is not teleported.
                if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                    restoreFromSpectator(player);
                }
            }
        }
    }

    private void restoreFromSpectator(ServerPlayer player) {
        MinecraftServer server = player.server;

        // Пытаемся взять точку RESPAWN
        ResourceKey<Level> respawnDim = player.getRespawnDimension();
        // getLevel returns null when that dimension is not loaded.
        ServerLevel level = server.getLevel(respawnDim);

        if (level == null) {
            // если вдруг нет такого уровня (удалён), телепортируем в overworld
            level = server.overworld();
        }

        // Точка респавна игрока (кровать/якорь); если её нет — спавн мира
        var respawnPos = player.getRespawnPosition();
        // Null means no bed or anchor was set. The world spawn is then used with zero yaw.
        if (respawnPos == null) {
            respawnPos = level.getSharedSpawnPos();
            // Adding 0.5 centres the player on the block.
            player.teleportTo(level, respawnPos.getX() + 0.5, respawnPos.getY(), respawnPos.getZ() + 0.5, 0.0F, 0.0F);
        } else {
            player.teleportTo(level, respawnPos.getX() + 0.5, respawnPos.getY(), respawnPos.getZ() + 0.5, player.getRespawnAngle(), 0.0F);
        }

        // The player always returns to SURVIVAL, whatever mode they had before death.
        player.setGameMode(GameType.SURVIVAL);

        String name = player.getGameProfile().getName();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal(name + " был разблокирован."),
                false
        );

        player.sendSystemMessage(Component.literal("Your hardcore spectator time has ended. You are back in survival."));
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check on the root node applies to every subcommand.
        dispatcher.register(
                Commands.literal("hardcorehc")
                        .requires(src -> src.hasPermission(2)) // только OP
                        .then(
                                Commands.literal("setDuration")
                                        .then(
                                                Commands.argument("seconds", LongArgumentType.longArg(0))
                                                        .executes(ctx -> {
                                                            // longArg(0) rejects negatives, and 0 makes later
                                                            // punishments permanent.
                                                            long seconds = LongArgumentType.getLong(ctx, "seconds");
                                                            // Existing records keep their stored expiry. Only
                                                            // later deaths use the new value.
                                                            HardcoreConfig.INSTANCE.banDurationSeconds.set(seconds);

                                                            // Passing true also broadcasts the feedback to other
                                                            // ops.
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("Hardcore duration set to " + seconds + " seconds."),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                        )
                        )
                        .then(
                                Commands.literal("getDuration")
                                        .executes(ctx -> {
                                            long seconds = HardcoreConfig.INSTANCE.banDurationSeconds.get();
                                            // Passing false shows the reply only to the caller.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Current hardcore duration: " + seconds + " seconds."),
                                                    false
                                            );
                                            return 1;
                                        })
                        )
                        .then(
                                Commands.literal("setMode")
                                        .then(
                                                Commands.literal("ban")
                                                        .executes(ctx -> {
                                                            HardcoreConfig.INSTANCE.mode.set(HardcoreConfig.Mode.BAN);
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("Hardcore mode set to BAN."),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                        )
                                        .then(
                                                Commands.literal("spectator")
                                                        .executes(ctx -> {
                                                            HardcoreConfig.INSTANCE.mode.set(HardcoreConfig.Mode.SPECTATOR);
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("Hardcore mode set to SPECTATOR."),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                        )
                        )
        );
    }

    /**
     * For example, 90061 gives "1d 1h 1m 1s", 3600 gives "1h" and 0 gives "0s".
     */
    private String formatDuration(long totalSeconds) {
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = (totalSeconds / 3600) % 24;
        long days = totalSeconds / 86400;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // The isEmpty check makes an input of 0 print "0s". trim then drops a trailing space, as
        // in "1h ".
        if (seconds > 0 || sb.isEmpty()) sb.append(seconds).append("s");

        return sb.toString().trim();
    }
}
