// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void disconnect(Component reason) {
        // Removed at once; Minecraft removes the player only when the connection closes.
        player.server.getPlayerList().getPlayers().remove(player);
        System.out.println(player.getGameProfile().getName() + " was disconnected: "
                + reason.getString().replace("\n", "\\n"));
    }
}
