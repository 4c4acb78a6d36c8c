// Stand-in for Minecraft's ServerPlayer: its state, and a console line for each change.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /**
     * Minecraft derives permission levels from the server's op list; here any code sets this field
     * directly.
     */
    public int permissionLevel;
    private ServerLevel level;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(profile);
        this.server = server;
        this.level = level;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    public void setGameMode(GameType gameType) {
        gameMode.gameType = gameType;
        System.out.println(getGameProfile().getName() + "'s game mode is now " + gameType);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // Only the level is kept; coordinates and angles are printed, never stored, unlike
        // Minecraft, which moves the player.
        this.level = level;
        System.out.println(getGameProfile().getName() + " teleported to " + level.dimension().location()
                + " " + x + " " + y + " " + z + " (yaw " + yaw + ", pitch " + pitch + ")");
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos position, float angle) {
        respawnDimension = dimension;
        respawnPosition = position;
        respawnAngle = angle;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }
}
