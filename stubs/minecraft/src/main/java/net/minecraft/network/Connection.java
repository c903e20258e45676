// Stand-in for the host class Connection (Minecraft 1.20.1): the link between the one client and its player
// on the server. What is sent is handled at once on the receiving side, as a network thread would.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public final class Connection {
    private final ServerPlayer player;
    private final Minecraft client;
    private boolean open = true;

    public Connection(ServerPlayer player, Minecraft client) {
        this.player = player;
        this.client = client;
    }

    public ServerPlayer player() {
        return player;
    }

    public void close() {
        this.open = false;
    }

    public void sendToClient(Consumer<Minecraft> packet) {
        if (open) {
            packet.accept(client);
        }
    }

    public void sendToServer(Consumer<ServerPlayer> packet) {
        if (open) {
            packet.accept(player);
        }
    }
}
