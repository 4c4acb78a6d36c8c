// Stand-in for Minecraft's CommandSourceStack: who runs a command and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final int permissionLevel;

    /** The console when player is null, at permission level 4; else that player at theirs. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        this.name = player == null ? "Server" : player.getGameProfile().getName();
        this.permissionLevel = player == null ? 4 : player.permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        if (player == null) {
            System.out.println(text.getString());
        } else {
            player.sendSystemMessage(text);
        }
        // Here allowLogging alone decides the echo to ops; Minecraft also checks the
        // logAdminCommands game rule first.
        if (!allowLogging) return;
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && op.hasPermissions(2)) {
                op.sendSystemMessage(Component.literal("[" + name + ": " + text.getString() + "]"));
            }
        }
    }
}
